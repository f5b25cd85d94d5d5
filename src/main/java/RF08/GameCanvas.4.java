/*
 * Draws side 0's squad screen and rearranges squad slots between 11 field rows and 10 bench rows
 * on each of two sides. Each side's 21 slots have a 14-byte record in cellData, a name in labels
 * and an entry in graphicsData that says which unit or bench slot a row currently holds. drawPanel
 * reads these shared static arrays to draw the list, the selected slot's sprite, traits and stats,
 * and uses drawComparison, drawBar and drawSplitBar for the stat table. placeItem checks a
 * requested move and either swaps at once through swapItems or records a pending exchange in
 * graphicsData. resetSlots later commits those pending exchanges into keyBuffer and formationData,
 * spending channelMap.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
   public static int screenState = 1;
   private static Graphics g;
   public static String[] strings;
   static int counter;
   static int offsetX;
   static int offsetY;
   public static short[][] mapData;
   public static int subState;
   public static int levelId;
   private static boolean leftKeyBound;
   private static Image backgroundImage3;
   private static Image hudImage;
   private static Image backImage;
   public static boolean idle = true;
   public static boolean debugMode = false;
   static int compareIndex = -1;
   public static int menuChoice;
   private static StringBuffer textBuffer = new StringBuffer();
   /**
    * A stored stat v from 0 to 7 is shown as percentValues[7 - v], so 0 reads 95 and 7 reads 60.
    */
   public static final int[] percentValues = new int[]{60, 65, 70, 75, 80, 85, 90, 95};
   public static int lastSelected = -1;
   /**
    * Per side, 21 entries start at 21 * side: entries 0 to 10 are field rows and 11 to 20 are
    * bench rows. A value under 11 names a field unit, 11 to 41 names a bench slot, and 42 or more
    * marks a bench slot already used, which % 42 maps back to the slot.
    */
   public static byte[] graphicsData;
   public static byte[] formationData;
   /**
    * Substitutions left per side: placeItem refuses bench moves when this is 0, and resetSlots
    * lowers it once per committed exchange.
    */
   public static byte[] channelMap = new byte[]{3, 3};
   public static byte[] keyBuffer = new byte[6];
   public static byte[] entry;
   static byte[][][] animTable;
   public static byte difficulty = 0;
   static int cursorX = 0;
   static int cursorY = 0;
   private static int animFrame;
   private static int comboStreak;
   private static int[] blankSlots = new int[2];
   public static boolean paused2 = false;
   private static boolean animatingFlag = false;
   public static int index;
   /**
    * Byte offsets, within a 14-byte record, of the six stats drawDomparison shows.
    */
   public static byte[] statOffsets;
   static String[] sideNames = new String[2];
   public static String[][] labels = new String[2][21];
   // 14 bytes per slot, 21 slots per side
   public static byte[] cellData = new byte[588];
   private static short[] itemIds = new short[58];
   private static int boardType = 0;

   private static void drawPanel() {
      int firstRow = 0;
      int y = 76;
      // The full list and the right-hand box are drawn only while animatingFlag is set; otherwise
      // only the sprite, the overlays and small background patches are redrawn below.
      if(animatingFlag) {
         drawRoundedFill(6, 35, 124, 14, 4, 13816534, false);
         if(hudImage != null) {
            drawIcon(g, boardType == 0?blankSlots[0]:(int)itemIds[blankSlots[0]], 9, 37);
         } else {
            drawPortrait(0, 9, 37);
         }

         drawText(g, sideNames[0], 34, 39, 1, 1, 5);
         drawRoundedOutline(2, 71, 132, 197, 4, 7104883);
         g.setColor(15132394);
         g.fillRect(6, y - 2, 129, 196);
         int percentWidth = measureText("99%", 2);

         // Eleven rows starting at menuChoice are drawn 18 px apart; rows above 10 are bench rows
         // and get a grey band.
         for(int row = menuChoice; row < menuChoice + 11; ++row) {
            g.setClip(0, 0, 240, 320);
            if(row > 10) {
               g.setColor(10855847);
               g.setColor(10855847);
               g.fillRect(6, y - 3, 129, 17);
            } else if(GameState.active2.units[row].state == 1) {
               g.setColor(7566195);
               g.fillRect(6, y - 3, 129, 17);
            }

            if(levelId == 51) {
               int fillColor = 0;
               int shadeColor = 0;
               int lightColor = 0;
               // On level 51 the compared row gets a red band and the selected row an orange one.
               // The selected-row band shows only while not idle or while paused2 is set, and
               // comparison wins when both match.
               if(row == compareIndex) {
                  lightColor = 16731754;
                  shadeColor = 7667731;
                  fillColor = 14745636;
               } else if(row == comboStreak && (!idle || paused2)) {
                  lightColor = 16687203;
                  shadeColor = 9714690;
                  fillColor = 16739340;
               }

               if(fillColor != 0) {
                  g.setColor(lightColor);
                  g.drawLine(6, y - 3, 134, y - 3);
                  g.setColor(shadeColor);
                  g.drawLine(6, y - 3 + 18 - 2, 134, y - 3 + 18 - 2);
                  g.setColor(fillColor);
                  g.fillRect(6, y - 2, 129, 15);
               }
            }

            // The row's graphicsData entry, reduced modulo 42, picks the slot whose label and
            // record byte 4 are shown. Entry 53 therefore still shows slot 11.
            int slot = graphicsData[row] % 42;
            String rankLabel = "";
            if(row >= 11) {
               // Bench rows take their rank label from the low bits of record byte 7: all three
               // clear gives strings[225]; otherwise for bit 1 to 3 the mask 1 << (bit - 1) is
               // tested, so a byte 7 of 4 gives strings[228].
               for(int bit = 0; bit < 4; ++bit) {
                  if((cellData[0 + row * 14 + 7] & 7) == 0 && bit == 0) {
                     rankLabel = strings[225];
                     break;
                  }

                  if((cellData[0 + row * 14 + 7] & 1 << bit - 1) != 0) {
                     rankLabel = strings[225 + bit];
                     break;
                  }
               }
            } else {
               rankLabel = strings[225 + GameState.sides[0].units[row].rank];
            }

            int textColor = 5;
            if(row == compareIndex) {
               textColor = 2;
            } else if(row == comboStreak && (!idle || paused2)) {
               textColor = 1;
            } else if(row > 10) {
               textColor = 6;
            } else if(GameState.active2.units[row].state == 1) {
               textColor = 0;
            }

            drawText(g, rankLabel, 7, y + 1, 2, 1, textColor);
            drawText(g, labels[0][slot], 27, y + 1, 2, 1, textColor);
            textBuffer.delete(0, textBuffer.length());
            if(row < 11) {
               // A field row shows 99 minus half its fatigue clamped to 0..99: fatigue 40 gives
               // 79%, fatigue 99 gives 50%. A row whose entry points at a bench slot shows 99%.
               int percent = 99 - (graphicsData[row] > 10?0:clamp(GameState.active2.units[row].fatigue, 0, 99) >> 1);
               if(percent < 10) {
                  textBuffer.append('0');
               }

               textBuffer.append(percent);
               textBuffer.append("%");
            } else if(paused2) {
               textBuffer.append("--%");
            } else {
               textBuffer.append("99%");
            }

            drawText(g, textBuffer.toString(), 133, y + 1, 2, 4, textColor);
            // The status icon sits 12 px wide just left of the percentage column. y is lowered by
            // one for this cell and restored before the row divider is drawn.
            int iconX = 136 - percentWidth - 6 - 12;
            y--;
            // The 12x12 clip shows one cell of the vertical strip backImage, and shifting the
            // image up 12 px per step chooses the cell. Burst 1 uses cell 4 and burst above 1 uses
            // cell 5; otherwise record byte 4 values 0 to 2 pick cells 0 to 2 and any other value
            // picks cell 3.
            g.setClip(iconX, y, 12, 12);
            g.setColor(0);
            g.fillRect(iconX, y, 12, 12);
            byte iconType = cellData[0 + slot * 14 + 4];
            if(row < 11 && graphicsData[row] < 11 && GameState.active2.units[row].burst > 0) {
               int iconRow = GameState.active2.units[row].burst > 1?5:4;
               g.drawImage(backImage, iconX, y - 12 * iconRow, 4 | 16);
            } else if(iconType == 0) {
               g.drawImage(backImage, iconX, y, 4 | 16);
            } else if(iconType == 1) {
               g.drawImage(backImage, iconX, y - 12, 4 | 16);
            } else if(iconType == 2) {
               g.drawImage(backImage, iconX, y - 24, 4 | 16);
            } else {
               g.drawImage(backImage, iconX, y - 36, 4 | 16);
            }

            y++;
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawLine(6, y + 18 - 4, 134, y + 18 - 4);
            y += 18;
         }

         g.setColor(16777215);
         g.setClip(0, 0, 240, 320);
         int nameColumnX = 25;
         g.drawLine(nameColumnX, 74, nameColumnX, 269);
         int iconColumnX = 136 - percentWidth - 7 - 12;
         g.drawLine(iconColumnX, 74, iconColumnX, 269);
         int percentColumnX = 136 - percentWidth - 6;
         g.drawLine(percentColumnX, 74, percentColumnX, 269);
         g.setClip(0, 0, 240, 320);
         drawRoundedOutline(143, 71, 91, 197, 4, 7104883);
         drawRoundedFill(147, 75, 83, backgroundImage3.getHeight(), 4, 15394538, false);
         // The image is scaled by 320/256 wide and 281/256 high, centred on x 192 and
         // bottom-aligned with the drawn image. A 64 px wide image gives 80 px and left edge (384
         // - 80) / 2 = 152.
         int scaledWidth = backgroundImage3.getWidth() * 320 >> 8;
         int scaledHeight = backgroundImage3.getHeight() * 281 >> 8;
         setBounds((384 - scaledWidth) / 2, 77 - scaledHeight + backgroundImage3.getHeight(), scaledWidth, scaledHeight);
         g.drawImage(backgroundImage3, 192, 77, 16 | 1);
      }

      for(int unitIndex = 0; unitIndex < 11; ++unitIndex) {
         byte flags = cellData[0 + unitIndex * 14 + 7];
         Unit unit = GameState.sides[0].units[unitIndex];
         int rank = unit.rank;
         // Since + binds before <<, the x argument is -((-16 + (healBonus + 16) / 2) << 5).
         // healBonus 16 gives 0 and healBonus 0 gives 256. Pointers are drawn only for units whose
         // active2 state is 0.
         computeHand(0, -(-16 + (unit.healBonus + 16) / 2 << 5), unit.moraleBonus << 5);
         if(GameState.active2.units[unitIndex].state == 0) {
            drawUnitPointer(cursorX - 3, cursorY - 3, rank, unitIndex == comboStreak && !idle);
         }
      }

      String traits = "";
      int selectedSlot = graphicsData[comboStreak] % 42;
      if(!animatingFlag) {
         g.setClip(172, 19, 32, 40);
         drawBackground();
      }

      g.setClip(0, 0, 240, 320);
      g.setColor(13816534);
      g.fillArc(172, 51, 32, 16, 0, 360);
      Actor.playerVehicle.loops = true;
      Actor.playerVehicle.advanceFrame();
      // animFrame is mapped to a pose 0..7 in 50-frame steps; poses above 4 are mirrored as 8 -
      // pose with the sprite flipped, so frames 79 to 83 swing back and forth. animFrame 150 gives
      // (350 / 50) = 7, drawn as pose 1 flipped.
      int pose = (animFrame + 200) % 400 / 50;
      if(pose > 4) {
         pose = 8 - pose;
         Actor.playerVehicle.flipped = true;
      } else {
         Actor.playerVehicle.flipped = false;
      }

      Actor.playerVehicle.setFrameRange(79 + pose, false);
      byte palette;
      // Palette 0 while idle; 2 when the selected record's byte 7 has no low rank bits; otherwise
      // record byte 9.
      if(idle) {
         palette = 0;
      } else if((cellData[0 + selectedSlot * 14 + 7] & 7) == 0) {
         palette = 2;
      } else {
         palette = cellData[selectedSlot * 14 + 9];
      }

      Actor.playerVehicle.sprite.draw(g, 188, 59, Actor.playerVehicle.flipped, Actor.playerVehicle.frameIndex, Actor.playerVehicle.frameImage, palette);

      // Each set bit of record byte 6 adds strings[230 + bit] followed by strings[457], joined by
      // "  | ", and trim drops only the leading spaces.
      for(int bit = 0; bit < 8; ++bit) {
         if((cellData[selectedSlot * 14 + 6] & 1 << bit) != 0) {
            traits = traits + "  | " + strings[230 + bit] + strings[457];
         }
      }

      int selectedOffset = 0 + selectedSlot * 14;
      // debugMode switches the right box from the wheel, rank and specialty view to the numeric
      // stat table of drawComparison.
      if(!debugMode) {
         if(!traits.equals("")) {
            drawCenteredText(traits.trim(), 148, 249, 83, 18);
         }

         if(animatingFlag) {
            drawRoundedFill(147, 208, 83, 56, 4, 15394538, false);
            drawWheel(difficulty, 193, 173, 22, comboStreak == 0 || comboStreak == 11);
            drawShape(193, 173, 2, cellData, selectedOffset, 1, 16777215);
            // The second shape is drawn in the comparison colour over the selected one; the
            // blended shape is added only when a different row is compared.
            if(compareIndex != -1) {
               int compareOffset = 0 + graphicsData[compareIndex] % 42 * 14;
               int sameUnit = comboStreak == compareIndex?1:0;
               drawShapeColored(193, 173, 2, cellData, compareOffset, 2, 16777215, 49139);
               if(sameUnit == 0) {
                  drawBlended(193, 173, 2, cellData, cellData, compareOffset, selectedOffset);
               }
            }

            int textY = 212;
            String rankText = "";

            for(int bit = 0; bit < 4; ++bit) {
               if((cellData[0 + selectedSlot * 14 + 7] & 7) == 0 && bit == 0) {
                  rankText = rankText + strings[225];
               } else if((cellData[0 + selectedSlot * 14 + 7] & 1 << bit - 1) != 0) {
                  if(rankText != strings[466]) {
                     rankText = rankText + ' ';
                  }

                  rankText = rankText + strings[225 + bit];
               }
            }

            drawText(g, rankText, 188, textY, 2, 2, 5);
            byte specialty = cellData[0 + selectedSlot * 14 + 12];
            textY += 12;
            drawText(g, strings[124], 188, textY, 2, 2, 4);
            // Record byte 12 is a 1-based specialty; 0 shows no specialty line, and n shows
            // strings[124 + n].
            if(specialty != 0) {
               textY += 12;
               drawText(g, strings[125 + specialty - 1], 188, textY, 2, 2, 7);
            }
         } else {
            g.setClip(222, 168, 8, 11);
            drawBackground();
            g.setClip(0, 0, 240, 320);
         }

         // The small animated icon cycles through frame group 34 by animFrame modulo its frame
         // count.
         int frameCount = Actor.iconActor.sprite.frameCount(34);
         Actor.iconActor.sprite.drawFrame(g, 34, animFrame % frameCount, 222, 168, 0, 0);
      } else if(animatingFlag) {
         drawComparison(cellData, selectedOffset, comboStreak == 0 || comboStreak == 11);
      }

      if(!animatingFlag) {
         g.setClip(68, 58, 11, 10);
         drawBackground();
         g.setClip(68, 276, 11, 10);
         drawBackground();
      }

      drawHoverItem(68, 172, 112, 0);
   }

   /**
    * Draws six stat rows from a 14-byte record at offset, using statOffsets to find each stat.
    * isLeader swaps in different labels for the first and third rows. The left column shows the
    * compared row's value, or the selected record's own value when compareIndex is -1, because
    * compareOffset then stays equal to offset.
    */
   public static void drawComparison(byte[] stats, int offset, boolean isLeader) {
      drawRoundedFill(147, 142, 83, 120, 4, 15394538, false);
      Object unusedRef = null;
      byte[] offsets = statOffsets;
      int font = 2;
      int[] labelIds = new int[]{175 + (isLeader?2:0), 176, 174 + (isLeader?0:4), 173, 180, 179};
      int compareOffset = offset;
      int highlightColor = 16739340;
      if(compareIndex != -1) {
         compareOffset = 0 + graphicsData[compareIndex] % 42 * 14;
      }

      for(int stat = 0; stat < 6; ++stat) {
         drawText(g, strings[labelIds[stat]], 191, 144 + stat * 20, font, 2, 4);
         if(compareIndex != -1) {
            int ownColor = 4;
            int otherColor = 4;
            // Colour 7 goes to the side whose stored value is smaller, which is the larger
            // percentage, since percentValues is read in reverse.
            if(stats[offsets[stat] + offset] < stats[offsets[stat] + compareOffset]) {
               ownColor = 7;
            } else if(stats[offsets[stat] + offset] > stats[offsets[stat] + compareOffset]) {
               otherColor = 7;
            }

            drawText(g, "" + percentValues[7 - stats[offsets[stat] + compareOffset]], 148, 156 + stat * 20 - 2, font, 1, otherColor);
            drawText(g, "" + percentValues[7 - stats[offsets[stat] + offset]], 234, 156 + stat * 20 - 2, font, 4, ownColor);
            // Both shares are shifted by 3 so the split never reaches either end. Values 0 and 2
            // split the bar 3 : 5.
            drawSplitBar(171, 156 + stat * 20, 3 + stats[offsets[stat] + offset], 3 + stats[offsets[stat] + compareOffset]);
         } else {
            drawText(g, "" + percentValues[7 - stats[offsets[stat] + compareOffset]], 148, 156 + stat * 20 - 2, font, 1, 4);
            // Without a comparison the bar fills 10 - v of its ten segments, so a stored 0 fills
            // it completely.
            drawBar(171, 156 + stat * 20, 1, 10 - stats[offsets[stat] + offset]);
         }
      }

   }

   /**
    * Draws ten 4 px segments, filling the first filled segments with a colour ramp, then black
    * dividers and a frame. The clip is reset to the full 240x320 screen afterwards.
    */
   private static void drawBar(int x, int y, int style, int filled) {
      // Style 0 starts blue and adds 6144 to the colour per segment; any other style starts yellow
      // and subtracts 6144, so segment 9 is 16776960 - 55296.
      int baseColor = style == 0?255:16776960;
      int colorStep = style == 0?6144:-6144;
      g.setClip(x - 1, y - 1, 43, 6);

      for(int segment = 0; segment < 10; ++segment) {
         if(segment < filled) {
            g.setColor(baseColor + segment * colorStep);
            g.fillRect(x + segment * 4, y, 4, 4);
         }

         g.setColor(0);
         g.drawLine(x + segment * 4, y, x + segment * 4, y + 4 - 1);
      }

      g.setColor(0);
      g.drawLine(x + 41 - 1, y - 1, x + 41 - 1, y + 4);
      g.drawRect(x, y - 1, 40, 5);
      g.setClip(0, 0, 240, 320);
   }

   private static void drawSplitBar(int x, int y, int left, int right) {
      int start = 0;
      // The red part gets left's share of 41 px and the green part the rest: left 3 and right 5
      // give 123 / 8 = 15 px red.
      int split = left * 41 / (left + right);
      g.setClip(x - 1, y - 1, 43, 6);
      g.setColor(16711680);
      g.fillRect(x, y, split, 4);
      g.setColor(65280);
      g.fillRect(x + split, y, 41 - split, 4);
      g.setColor(0);
      g.drawLine(x + split, y - 1, x + split, y + 4);
      g.drawRect(x, y - 1, 40, 5);
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Swaps slot from with slot to on one side; nothing happens unless from is a field row. Two
    * field rows are swapped through GameState.swapUnits. A field-to-bench swap exchanges the
    * 14-byte records at side * 294 + slot * 14, the labels and, outside screenState 2 or while
    * paused2, the positions of from and to in the side's 21-entry entry table.
    */
   static void swapItems(int side, int from, int to) {
      int fromOffset = side * 294 + from * 14;
      int toOffset = side * 294 + to * 14;
      if(from < 11) {
         Unit unit = GameState.sides[side].units[from];
         if(to < 11) {
            GameState.swapUnits(unit, GameState.sides[side].units[to]);
         } else {
            for(int k = 0; k < 14; ++k) {
               byte tmp = cellData[fromOffset + k];
               cellData[fromOffset + k] = cellData[toOffset + k];
               cellData[toOffset + k] = tmp;
            }

            String label = labels[side][from];
            labels[side][from] = labels[side][to];
            labels[side][to] = label;
            byte fromEntry = -1;
            byte toEntry = -1;
            if(screenState != 2 || paused2) {
               for(byte k = 0; k < 21; ++k) {
                  if(entry[side * 21 + k] == from) {
                     fromEntry = k;
                  }

                  if(entry[side * 21 + k] == to) {
                     toEntry = k;
                  }
               }

               byte tmp = entry[side * 21 + fromEntry];
               entry[side * 21 + fromEntry] = entry[side * 21 + toEntry];
               entry[side * 21 + toEntry] = tmp;
            }

            // The unit now holds a different record, so its burst is cleared and its aim reset
            // from index before the common aim update below.
            unit.burst = 0;
            unit.initAim(index);
         }

         unit.lastAim = index - 1;
         unit.setTargetAim(index);
      }

   }

   /**
    * Checks a move between two rows of one side and either performs it or records it as pending in
    * graphicsData; at least one row must be a field row. Bench moves are refused when no
    * substitutions remain, when the bench entry is already used or when the field unit's state is
    * not 0.
    */
   static void placeItem(int side, int from, int to) {
      if(from != to && (from < 11 || to < 11)) {
         if(from > to) {
            int tmp = from;
            from = to;
            to = tmp;
         }

         int base = 21 * side;
         int limit = 42;
         if(to >= 11 && (channelMap[side] == 0 || graphicsData[base + to] >= limit || GameState.sides[side].units[from].state != 0)) {
            return;
         }

         // Rejects any pair touching row 0 or row 11 except the pair 0 and 11 itself. For 0 and 5
         // the product is 0 but 11 * 16 = 176 leaves 55 mod 121, so it is refused; for 0 and 11,
         // 11 * 22 = 242 is divisible by 121.
         if(from * to % 11 == 0 && (from + 11) * (to + 11) % 121 != 0) {
            return;
         }

         // Side 0 outside paused2 swaps at once; otherwise the move is only recorded in
         // graphicsData until resetSlots.
         if(side != 1 && !paused2) {
            swapItems(side, from, to);
         } else {
            if(side == 1 || to >= 11) {
               byte occupied = 0;

               // Counts bench entries already holding a field unit or marked used, stopping at 3;
               // once more than two are taken, a field unit may not be moved onto a free bench
               // row.
               for(int k = 0; k < 10; ++k) {
                  if(graphicsData[base + 11 + k] < 11 || graphicsData[base + 11 + k] >= limit) {
                     ++occupied;
                  }

                  if(occupied > 2) {
                     break;
                  }
               }

               if(occupied > 2 && graphicsData[base + from] < 11 && graphicsData[base + to] > 10) {
                  return;
               }

               // A field row that already points at a bench slot is first restored, undoing its
               // earlier pending exchange, unless the new target is that same slot.
               byte fromSlot = graphicsData[base + from];
               if(fromSlot > 10 && fromSlot != to) {
                  graphicsData[base + from] = graphicsData[base + fromSlot];
                  graphicsData[base + fromSlot] = fromSlot;
               }

               if(fromSlot != to && graphicsData[base + to] < 11) {
                  swapItems(side, graphicsData[base + from], graphicsData[base + to]);
               } else {
                  byte tmp = graphicsData[base + from];
                  graphicsData[base + from] = graphicsData[base + to];
                  graphicsData[base + to] = tmp;
               }

               lastSelected = side;
               return;
            }

            // Reached only for side 0 while paused2, with both rows on the field. The units are
            // swapped at once, then any pending bench mapping on either row is redirected so that
            // the bench entry points at the unit's new row.
            byte fromSlot = graphicsData[from];
            byte toSlot = graphicsData[to];
            swapItems(0, from, to);
            if(fromSlot >= 11) {
               graphicsData[fromSlot] = (byte)to;
               graphicsData[to] = fromSlot;
               graphicsData[from] = toSlot >= 11?toSlot:(byte)from;
            }

            if(toSlot >= 11) {
               graphicsData[toSlot] = (byte)from;
               graphicsData[from] = toSlot;
               graphicsData[to] = fromSlot >= 11?fromSlot:(byte)to;
            }

            GameState.active2.units[from].bounceOffWalls();
            GameState.active2.units[to].bounceOffWalls();
         }
      }
   }

   /**
    * Commits pending exchanges for one side. Each bench entry holding a field unit stores that
    * unit in keyBuffer and in the upper half of the side's six formationData entries, lowers
    * channelMap and is marked used as 42 + its row. Other unused bench entries return to their own
    * index.
    */
   public static void resetSlots(int side) {
      int remaining = channelMap[side];
      int base = 21 * side;
      int limit = 42;

      for(int k = 0; k < 10; ++k) {
         if(graphicsData[base + 11 + k] < 11) {
            // With channelMap 3 on side 0, the first committed unit goes to keyBuffer[0] and
            // formationData[3], the next to keyBuffer[1] and formationData[4].
            keyBuffer[3 * side + 3 - channelMap[side]] = graphicsData[base + 11 + k];
            formationData[6 * side + 6 - channelMap[side]] = graphicsData[base + 11 + k];
            channelMap[side]--;
            graphicsData[base + 11 + k] = (byte)(limit + 11 + k);
         } else if(graphicsData[base + 11 + k] < limit) {
            graphicsData[base + 11 + k] = (byte)(11 + k);
         }
      }

      // Field rows that pointed at bench slots record those slots in formationData entries 0 to 2
      // of the side, counted from the channelMap value before the bench loop. Every field row then
      // points at itself again.
      for(int k = 0; k < 11; ++k) {
         if(graphicsData[base + k] > 10) {
            formationData[6 * side + 3 - remaining] = graphicsData[base + k];
            remaining--;
         }

         graphicsData[base + k] = (byte)k;
      }

   }

}
