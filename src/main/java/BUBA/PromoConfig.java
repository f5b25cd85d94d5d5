/*
 * Builds the promotion menu data from the host application's properties. reload runs initPromos,
 * which fills up to five link slots (promoUrls, ids 0–4) and three key categories (promoValues,
 * ids 5–7), and appends each id that yields a usable value to activeIndices. When
 * URL-TEMPLATE-GAME is present, values come from ';'-separated name=value lists spliced into a
 * template by parseParam; otherwise each value is read from its own URL-... property. isValidValue
 * filters every value. operatorUrl and optText are read before slot 3 and category 2 are loaded,
 * since both depend on them, and hasPromos records whether anything was found.
 */
package BUBA;

public class PromoConfig {
  static int counter = 0;
  static int pending = 0;

  static final String[] urlPrefixes = { "URL-WN", "URL-BS", "URL" };
  static String templateUrl;
  static boolean templateEnabled;
  static boolean hasPromos;
  static int frameDelay;
  static int activeCount;
  static int[] activeIndices;
  /**
   * One row per category, holding only the values that passed validation, packed from index 0;
   * promoKeyIndices holds each packed value's position in its key list.
   */
  static String[][] promoValues;
  static int[][] promoKeyIndices;
  /**
   * Indexed by the key's original position, not the packed one, and set to positionBase plus that
   * position.
   */
  static int[][] promoPositions;
  static int[] promoCounts;
  static String[] promoUrls;
  static String pageText;
  static String operatorUrl;
  static String optText;

  public static void reload() {
  initPromos();
  frameDelay = 13;
  }

  // flags: 1 = must not be empty, 2 = must not be "DEL", 4 = must not be "NO" or "0"
  static boolean isValidValue(String value, int flags) {
  // A null value passes only when emptiness is allowed, so flags 7 reject it while flags 2 accept
  // it.
  if (value == null) return (flags & 1) == 0;

  String trimmed = value.trim();
  // With flags 7, " no " trims to "no" and fails the third test, "DEL" fails the second, and "abc"
  // passes all three.
  return ((flags & 1) == 0 || trimmed.length() != 0) &&
  ((flags & 2) == 0 || trimmed.toUpperCase().compareTo("DEL") != 0) &&
  ((flags & 4) == 0 || trimmed.toUpperCase().compareTo("NO") != 0 && trimmed.toUpperCase().compareTo("0") != 0);
  }

  // Reads "name=value" from a ';'-separated list and puts the value in place of XXXX in the template
  private static String parseParam(String text, String name, String template) {
  String result = "";
  try {
  if (template != null && text != null && name != null) {
  int nameIndex = text.indexOf(name + "=");
  String trimmedTemplate = template.trim();
  // A missing name or a blank template gives "".
  if (nameIndex < 0 || trimmedTemplate.length() <= 0) return result;

  int valueStart = nameIndex + (name.length() + 1);
  // The value runs to the next ';' or, for the last entry, to the end of the text.
  int valueEnd = text.indexOf(";", valueStart);
  if (valueEnd < 0) {
  valueEnd = text.length();
  }

  result = text.substring(valueStart, valueEnd).trim();
  // Example: text "BBRK=abc;RRRA=0" with template "g=XXXX" gives "g=abc" for BBRK but "" for RRRA;
  // a "DEL" value comes back as "DEL" without the template, so the caller's DEL check can still
  // reject it.
  if (result.length() != 0 && result.compareTo("0") != 0 && result.toUpperCase().compareTo("NO") != 0) {
  if (result.toUpperCase().compareTo("DEL") != 0) {
  int markerIndex = trimmedTemplate.indexOf("XXXX");
  result = trimmedTemplate.substring(0, markerIndex) + result + trimmedTemplate.substring(markerIndex + "XXXX".length());
  }
  } else {
  result = "";
  }
  }
  } catch (Exception e) {
  // Any failure, such as a template without XXXX making substring throw, yields "".
  result = "";
  }
  return result;
  }

  /**
   * Fills link slot index and appends it to activeIndices when the value passes flags; with the
   * template, suffix is looked up inside the named property's list, otherwise the code reads
   * URL-DEMO-suffix for IGP-DEMOS or URL-suffix for the rest.
   */
  private static void loadUrl(int index, String suffix, int flags, String propertyName, String fallback) {
  try {
  if (templateEnabled) {
  promoUrls[index] = parseParam(SplashScreen.host.getAppProperty(propertyName), suffix, fallback);
  } else if (propertyName == "IGP-DEMOS") {
  promoUrls[index] = SplashScreen.host.getAppProperty("URL-DEMO-" + suffix);
  } else {
  promoUrls[index] = SplashScreen.host.getAppProperty("URL-" + suffix);
  }

  if (isValidValue(promoUrls[index], flags)) {
  activeIndices[activeCount++] = index;
  // Only reachable when flags lack bit 4, as for slots 0–2 (flags 2): the slot stays active but
  // its URL becomes empty.
  if (promoUrls[index].toUpperCase().compareTo("NO") == 0 || promoUrls[index].toUpperCase().compareTo("0") == 0) {
  promoUrls[index] = "";
  }
  }
  } catch (Exception e) {
  }
  }

  /**
   * Checks keys in order, packs the accepted values into promoValues[index] and appends activeId
   * once if at least one key passed; count matches keys.length in all three calls, and positions
   * are indexed by k.
   */
  private static void loadCategory(int index, String[] keys, int activeId, int count, int positionBase, String propertyName) {
  promoValues[index] = new String[count];
  promoKeyIndices[index] = new int[count];
  promoPositions[index] = new int[count];
  int keyCount = 0;
  String template = "";

  if (templateEnabled) {
  try {
  // In template mode the parameter is swapped from a property name to that property's
  // ';'-separated text.
  propertyName = SplashScreen.host.getAppProperty(propertyName);
  if (index != 2) {
  template = templateUrl;
  } else if (operatorUrl.length() > 0) {
  template = operatorUrl + "&ctg=XXXX";
  }
  } catch (Exception e) {
  }
  }

  for (int k = 0; k < keys.length; k++) {
  try {
  String value = "";
  // For categories 0 and 1 the last key (WN or BS) is a link to the whole group rather than a list
  // entry: the URL-WN or URL-BS property, or in template mode its entry in IGP-CATEGORIES.
  if (index != 2 && k == count - 1) {
  if (!templateEnabled) {
  value = SplashScreen.host.getAppProperty(urlPrefixes[index]);
  } else if (operatorUrl.length() > 0) {
  value = parseParam(SplashScreen.host.getAppProperty("IGP-CATEGORIES"), keys[k], operatorUrl + "&ctg=XXXX");
  }
  } else if (templateEnabled) {
  if (keys[k].compareTo("OPERATOR") == 0) {
  value = operatorUrl;
  } else {
  value = parseParam(propertyName, keys[k], template);
  }
  } else {
  value = SplashScreen.host.getAppProperty(urlPrefixes[index] + "-" + keys[k]);
  }

  // GOTW and OPER exclude each other: GOTW is dropped when optText was set, OPER when it was not.
  if (keys[k].compareTo("GOTW") == 0 && optText != null ||
  keys[k].compareTo("OPER") == 0 && optText == null) {
  value = null;
  }

  if (isValidValue(value, 7)) {
  promoValues[index][keyCount] = value;
  promoKeyIndices[index][keyCount++] = k;
  // Example: category 1 with positionBase 15 puts KIKO (k = 1) at position 16 even if MMN was
  // rejected.
  promoPositions[index][k] = positionBase + k;
  }
  } catch (Exception e) {
  }
  }

  if (keyCount > 0) {
  activeIndices[activeCount++] = activeId;
  promoCounts[index] = keyCount;
  }
  }

  private static void initPromos() {
  String[] groupKeys = { "BBRK", "RRRA", "RF07" };
  String[] demoKeys = { "BCDE" };

  String[][] groupTable = {
  { "STTH", "DEHO", "DOGZ", "RNBL", "WN" },
  { "MMN", "KIKO", "ASP3", "GANG", "BS" },
  { "GOTW", "ARCADE", "OPERATOR", "OPER" }
  };

  activeCount = 0;
  // Sized 8 to hold ids 0–4 from loadUrl and 5–7 from the categories.
  activeIndices = new int[8];
  promoUrls = new String[8];
  promoValues = new String[3][];
  promoKeyIndices = new int[3][];
  promoPositions = new int[3][];
  promoCounts = new int[3];

  try {
  // If the property is missing, trim throws and templateEnabled is not set here.
  templateUrl = SplashScreen.host.getAppProperty("URL-TEMPLATE-GAME").trim();
  templateEnabled = true;
  } catch (Exception e) {
  }

  for (int i = 0; i < 3; i++) {
  loadUrl(i, groupKeys[i], 2, "IGP-PROMOS", templateUrl);
  }

  try {
  String value = SplashScreen.host.getAppProperty("URL-OPERATOR");
  if (isValidValue(value, 7)) {
  operatorUrl = value;
  }

  String raw = SplashScreen.host.getAppProperty("URL-PT");
  pageText = "";
  int length = raw == null ? 0 : raw.length();

  // Turn the two-character sequence "\n" into a real line break
  for (int i = 0; i < length; i++) {
  char ch = raw.charAt(i);
  if (i < length - 1 && ch == '\\' &&
  (raw.charAt(i + 1) == 'n' || raw.charAt(i + 1) == 'N')) {
  pageText = pageText + '\n';
  // Skips the 'n' so the pair becomes one line break; the text A\nb ends as A, a line break and B
  // after uppercasing.
  i++;
  } else {
  pageText = pageText + ch;
  }
  }

  pageText = pageText.toUpperCase();
  if (!isValidValue(pageText, 7)) {
  pageText = null;
  }

  if (operatorUrl.length() > 0) {
  if (templateEnabled) {
  // Looks up the OPER entry, the same value loadCategory reads for key OPER.
  value = parseParam(SplashScreen.host.getAppProperty("IGP-CATEGORIES"), groupTable[2][3], operatorUrl + "&ctg=XXXX");
  } else {
  value = SplashScreen.host.getAppProperty(urlPrefixes[2] + "-" + groupTable[2][3]);
  }

  optText = SplashScreen.host.getAppProperty("URL-OPTXT");
  // optText survives only when both the OPER entry and URL-OPTXT are usable; it then decides
  // between GOTW and OPER in category 2.
  if (!isValidValue(value, 7) || !isValidValue(optText, 7)) {
  optText = null;
  }
  }
  } catch (Exception e) {
  }

  // Slot 3 is tried only with a usable operator URL, its template being that URL plus &ctg=XXXX.
  if (isValidValue(operatorUrl, 7)) {
  loadUrl(3, "PROMO", 7, "IGP-CATEGORIES", operatorUrl + "&ctg=XXXX");
  }

  for (int i = 0; i < 1; i++) {
  loadUrl(4 + i, demoKeys[i], 7, "IGP-DEMOS", templateUrl);
  }

  loadCategory(0, groupTable[0], 5, 5, 10, "IGP-WN");
  loadCategory(1, groupTable[1], 6, 5, 15, "IGP-BS");
  loadCategory(2, groupTable[2], 7, 4, 20, "IGP-CATEGORIES");

  hasPromos = activeCount > 0;
  }
  }
