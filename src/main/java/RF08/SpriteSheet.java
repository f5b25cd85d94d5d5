/*
 * Loads packed sprite sheets from resources, decodes run-length-compressed, palette-indexed frames
 * into ARGB pixels, and draws them through nested layout tables. load reads the resource and parse
 * fills the frame sizes, part lists, frame records, palettes and pixel blocks; depending on kind,
 * load then either pre-builds Image objects per palette with buildImages and drops the raw pixels,
 * or keeps the raw data for drawing on demand. Drawing runs from draw or drawAt through drawFrame,
 * drawGroup and drawPart to drawImage, each step adding offsets and XOR-ing flip bits. The static
 * paletteTable, paletteRows, pixelBuffer and bitmaps are shared by every sheet, and the first
 * sheet whose parse reaches the palette section fills paletteTable.
 */
package RF08;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {
    public static SpriteSheet[] sheets;
    /**
     * Chooses how load builds images and how drawImage picks pixels; parse does not set it, so it
     * must be assigned before load.
     */
    public int kind;
    /**
     * Set from header flag 4096; when true, parse skips the partData bytes.
     */
    boolean isCompact;
    int frameCount;
    /**
     * Per-frame width and height, stored as bytes and read unsigned, so each is 0 to 255; a zero
     * side makes drawImage and buildImages skip the frame.
     */
    byte[] widths;
    byte[] heights;
    /**
     * For each group, how many parts it has and the index of its first part; part p of group g
     * sits at partParams[(partStarts[g] + p) * 4].
     */
    byte[] partCounts;
    short[] partStarts;
    byte[] partData;
    /**
     * Four shorts per part: the frame's low byte, x offset, y offset, and an attribute byte whose
     * bits 6-7 become frame bits 8-9 and whose low 4 bits are flip flags.
     */
    short[] partParams;
    /**
     * Per frame, a byte read by getGroup and the first record index into frameRecords used by
     * drawFrame.
     */
    byte[] frameGroups;
    short[] frameStarts;
    /**
     * Five bytes per record; drawFrame reads bytes 0, 2, 3 and 4.
     */
    byte[] frameRecords;
    /**
     * Per-sheet ARGB palettes, filled only when paletteTable was already set and kind is not 1;
     * decodeFrame indexes it with currentPalette.
     */
    int[][] palettes;
    int paletteCount;
    /**
     * Row used for decoding and image lookup; bit 128 is a one-shot marker consumed by drawGroup.
     */
    private int currentPalette;
    /**
     * Passed as processAlpha to drawRGB when a frame is drawn straight from decoded pixels.
     */
    boolean hasAlpha;
    /**
     * Selects which of the two run-length loops decodePixels runs.
     */
    short codec;
    int codeMask;
    int codeShift;
    /**
     * All frames' compressed bytes packed end to end, with each frame's start offset in
     * dataOffsets; releaseData nulls both, after which decodePixels returns null.
     */
    byte[] pixelData;
    int[] dataOffsets;
    /**
     * Prebuilt images indexed [palette][frame]; a palette row may share Image objects with another
     * row when buildImages is given a source.
     */
    Image[][] images;
    /**
     * Shared ARGB palettes filled by the first parse that reaches the palette section;
     * buildPalette copies slices of its rows.
     */
    public static int[][] paletteTable;
    /**
     * Set by load to the last kind 0 sheet loaded.
     */
    public static SpriteSheet current;
    public static int defaultKind = GameCanvas.defaultSheetKind;
    private int state = 0;
    static int cachedId = -1;
    static int lastLoaded = -1;
    /**
     * Composed palettes built by buildPalette and used by drawImage for kind 0 and 1 sheets; only
     * columns 0 to 31 are written here.
     */
    private static int[][] paletteRows = new int[50][44];
    /**
     * Single decode target shared by all sheets; every decodePixels call overwrites it, so a
     * frame's width times height must not exceed 7000 and the returned array is valid only until
     * the next decode.
     */
    static int[] pixelBuffer = new int[7000];
    /**
     * Sized by allocate; drawImage reads entry 101 for kind 1 sheets.
     */
    public static Image[] bitmaps;

    /**
     * Drops the layout tables, per-sheet palettes and prebuilt images so the garbage collector can
     * reclaim them; pixelData, dataOffsets and the static tables are left as they are.
     */
    void clear() {
        widths = null;
        heights = null;
        partCounts = null;
        partStarts = null;
        partData = null;
        partParams = null;
        frameGroups = null;
        frameStarts = null;
        frameRecords = null;
        if (palettes != null) {
            for (int index = 0; index < palettes.length; index++) {
                palettes[index] = null;
            }
            palettes = null;
        }
        images = null;
    }

    /**
     * Reads the resource "/RF08" plus name as a big-endian 4-byte length followed by that many
     * bytes, then hands them to parse, which reads little-endian fields. Any exception is printed
     * and swallowed, leaving the sheet partly filled.
     */
    void load(String name) {
        try {
            DataInputStream stream = new DataInputStream((name.getClass()).getResourceAsStream(("/RF08" + name)));
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            stream.close();
            parse(data, 0);
            // A kind 0 sheet becomes current and builds the composed palette rows, which relies on
            // paletteTable already being filled.
            if (kind == 0) {
                current = this;
                initPalettes();
            } else {
                // Kinds 9, 8, 7 and 1 keep their raw pixel data and build no images, so they are
                // decoded on every draw.
                if (kind == 9) {
                    return;
                }
                if (kind != 8 && kind != 7) {
                    if (kind != 1) {
                        if (kind == 3) {
                            // Kind 3 prebuilds only the palette chosen by GameCanvas.ammoSetting.
                            buildImages(GameCanvas.ammoSetting, 0, -1, -1);
                        } else if (name.indexOf(GameCanvas.strings[515]) != -1 || name.indexOf(GameCanvas.strings[516]) != -1 || name.indexOf(GameCanvas.strings[517]) != -1) {
                            // Names containing any of the three listed strings get palettes 0, 4
                            // and 5, plus 1 and 6 for kind 24, or only 0 for kind 22.
                            buildImages(0, 0, -1, -1);
                            if (kind != 22) {
                                buildImages(4, 0, -1, -1);
                                buildImages(5, 0, -1, -1);
                                if (kind == 24) {
                                    buildImages(1, 0, -1, -1);
                                    buildImages(6, 0, -1, -1);
                                }
                            }
                            // these sheets keep their pixel data
                            return;
                        } else if (kind >= 23 && kind <= 32) {
                            // Kinds 23 to 32 build palette 0 and, if the sheet has a second
                            // palette, palette 1.
                            buildImages(0, 0, -1, -1);
                            if (paletteCount > 1) {
                                buildImages(1, 0, -1, -1);
                            }
                        } else {
                            buildImages(0, 0, -1, -1);
                        }

                        // Kind 2 adds palettes 1 to 4 on top of palette 0.
                        if (kind == 2) {
                            buildImages(1, 0, -1, -1);
                            buildImages(2, 0, -1, -1);
                            buildImages(3, 0, -1, -1);
                            buildImages(4, 0, -1, -1);
                        }

                        // From here on, frames without a prebuilt image draw nothing, because
                        // decodePixels returns null once pixelData is gone.
                        releaseData();
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the layout as little-endian fields starting at pos; each section is a 16-bit count
     * followed by its entries, and a zero count leaves that array null. Exceptions are swallowed,
     * so truncated data leaves later fields unset.
     */
    void parse(byte[] data, int pos) {
        try {
            System.gc();
            // This first format value only advances pos; it is reassigned before it is tested.
            short format = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            int flags = (data[pos++] & 255)
 + ((data[pos++] & 255) << 8)
 + ((data[pos++] & 255) << 16)
 + ((data[pos++] & 255) << 24);
            this.isCompact = (flags & 4096) != 0;
            this.frameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (this.frameCount > 0) {
                this.widths = new byte[this.frameCount];
                this.heights = new byte[this.frameCount];

                for (int frame = 0; frame < this.frameCount; frame++) {
                    this.widths[frame] = data[pos++];
                    this.heights[frame] = data[pos++];
                }
            }

            int count = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (count > 0) {
                // Without flag 1024 each part takes four signed bytes; with it, the x and y
                // offsets are 16-bit, so a part takes six bytes.
                if ((flags & 1024) == 0) {
                    this.partParams = new short[count << 2];

                    for (int index = 0; index < this.partParams.length; index++) {
                        this.partParams[index] = (short)data[pos++];
                    }
                } else {
                    this.partParams = new short[count << 2];

                    for (int index = 0; index < this.partParams.length; index += 4) {
                        this.partParams[index] = (short)data[pos++];
                        // The cast to short makes values above 32767 negative, e.g. bytes 0xFE,
                        // 0xFF give -2.
                        this.partParams[index + 1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        this.partParams[index + 2] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        this.partParams[index + 3] = (short)data[pos++];
                    }
                }
            }

            count = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (count > 0) {
                this.partCounts = new byte[count];
                this.partStarts = new short[count];

                for (int group = 0; group < count; group++) {
                    this.partCounts[group] = data[pos++];
                    this.partStarts[group] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }

                // Non-compact sheets carry four extra bytes per group.
                if (!this.isCompact) {
                    int length = count * 4;
                    this.partData = new byte[length];

                    for (int index = 0; index < length; index++) {
                        this.partData[index] = data[pos++];
                    }
                }
            }

            count = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (count > 0) {
                this.frameRecords = new byte[count * 5];
                System.arraycopy(data, pos, this.frameRecords, 0, this.frameRecords.length);
                pos += this.frameRecords.length;
            }

            count = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (count > 0) {
                this.frameGroups = new byte[count];
                this.frameStarts = new short[count];

                for (int index = 0; index < count; index++) {
                    this.frameGroups[index] = data[pos++];
                    this.frameStarts[index] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            }

            // Sheets without frames have no palette or pixel section.
            if (this.frameCount <= 0) {
                System.gc();
            } else {
                format = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                this.paletteCount = data[pos++] & 255;
                int colors = data[pos++] & 255;
                // The color count is a single byte, so a stored 0 means 256.
                if (colors == 0) {
                    colors = 256;
                }

                // Only the first sheet to reach here fills the shared table, sized by its own
                // palette and color counts.
                if (paletteTable == null) {
                    paletteTable = new int[this.paletteCount][colors];

                    for (int palette = 0; palette < this.paletteCount; palette++) {
                        this.hasAlpha = true;

                        for (int color = 0; color < colors; color++) {
                            int argb = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                            // anything not fully opaque becomes transparent
                            if ((argb & -16777216) != -16777216) {
                                argb = 0;
                            }

                            paletteTable[palette][color] = argb;
                        }
                    }
                } else if (kind == 1) {
                    // Kind 1 sheets draw with paletteRows, so their palette bytes are skipped.
                    pos += this.paletteCount * colors * 4;
                } else {
                    // Other sheets keep their own palettes; color bytes are read only when format
                    // equals the value tested below, and hasAlpha is set if any entry is not fully
                    // opaque.
                    this.palettes = new int[this.paletteCount][];

                    for (int palette = 0; palette < this.paletteCount; palette++) {
                        this.palettes[palette] = new int[colors];
                        if (format == -30584) {
                            for (int color = 0; color < colors; color++) {
                                int argb = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                                if ((argb & -16777216) != -16777216) {
                                    this.hasAlpha = true;
                                }

                                this.palettes[palette][color] = argb;
                            }
                        }
                    }
                }

                this.codec = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                if (this.codec == 25840) {
                    // low bits select the color, the remaining bits hold the run length
                    int remaining = colors - 1;
                    // The loop counts the bits needed for the highest color index; e.g. 16 colors
                    // give remaining 15, four shifts, codeMask 15 and codeShift 4, so byte 0x37
                    // means color 7 with run value 3.
                    this.codeMask = 1;
                    this.codeShift = 0;

                    while (remaining != 0) {
                        remaining >>= 1;
                        this.codeMask <<= 1;
                        ++this.codeShift;
                    }

                    --this.codeMask;
                }

                // Each frame block is a 16-bit length then its bytes; a first pass sums the
                // lengths to size one array and records offsets, a second copies the blocks. E.g.
                // lengths 10 and 6 give offsets 0 and 10 and a 16-byte pixelData.
                if (this.frameCount > 0) {
                    this.dataOffsets = new int[this.frameCount];

                    int total = 0;
                    int scan = pos;
                    for (int frame = 0; frame < this.frameCount; frame++) {
                        int length = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
                        this.dataOffsets[frame] = total;
                        scan += length;
                        total += length;
                    }

                    this.pixelData = new byte[total];

                    for (int frame = 0; frame < this.frameCount; frame++) {
                        int length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                        System.arraycopy(data, pos, this.pixelData, this.dataOffsets[frame] & -1, length);
                        pos += length;
                    }
                }

                System.gc();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Frees the compressed pixels; images already built stay usable.
     */
    void releaseData() {
        this.pixelData = null;
        this.dataOffsets = null;
        System.gc();
    }

    /**
     * Fills images[palette][first..last], with last -1 meaning the final frame; palette must be
     * below paletteCount. With source 0 or more it shares the Image objects of row source, which
     * must already be built; otherwise it decodes each frame with currentPalette temporarily set
     * to palette and restores it afterwards.
     */
    void buildImages(int palette, int first, int last, int source) {
        if (this.frameCount == 0) {
            return;
        }

        if (last == -1) {
            last = this.frameCount - 1;
        }

        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }

        if (this.images[palette] == null) {
            this.images[palette] = new Image[this.frameCount];
        }

        if (source >= 0) {
            for (int frame = first; frame <= last; frame++) {
                this.images[palette][frame] = this.images[source][frame];
            }
        } else {
            int savedPalette = this.currentPalette;
            this.currentPalette = palette;
            System.gc();

            for (int frame = first; frame <= last; frame++) {
                int width = this.widths[frame] & 255;
                int height = this.heights[frame] & 255;
                if (width > 0 && height > 0) {
                    // decodeFrame returns the shared pixelBuffer, or null when pixels or that
                    // palette are missing, in which case the slot stays null.
                    int[] pixels = this.decodeFrame(frame, 0);
                    if (pixels != null) {
                        boolean translucent = false;
                        int pixelCount = width * height;

                        // processAlpha is requested only if some pixel is not fully opaque.
                        for (int index = 0; index < pixelCount; index++) {
                            if ((pixels[index] & -16777216) != -16777216) {
                                translucent = true;
                                break;
                            }
                        }

                        this.images[palette][frame] = Image.createRGBImage(pixels, width, height, translucent);
                        pixels = null;
                    }

                }
            }

            System.gc();
            this.currentPalette = savedPalette;
        }

        System.gc();
    }

    /**
     * Reads a frame's byte from frameGroups as 0 to 255.
     */
    int getGroup(int frame) {
        return this.frameGroups[frame] & 255;
    }

    /**
     * Draws the group named by record frameStarts[frame] + index. The group is byte 0 plus bits
     * 6-7 of byte 4 as bits 8-9, e.g. bytes 0x10 and 0x41 give group 272, and the low 4 bits of
     * byte 4 are XOR-ed into the flip flags.
     */
    void drawFrame(Graphics graphics, int frame, int index, int x, int y, int flags, int offsetX, int offsetY) {
        int record = (this.frameStarts[frame] + index) * 5;
        int group = this.frameRecords[record] & 255 | (this.frameRecords[record + 4] & 192) << 2;

        int dx;
        // With zero incoming offsets the group lands at x plus the record offset, or x minus it
        // when flipped, mirroring it about the anchor.
        if ((flags & 1) != 0) {
            dx = offsetX + this.frameRecords[record + 2];
        } else {
            dx = offsetX - this.frameRecords[record + 2];
        }

        int dy;
        if ((flags & 2) != 0) {
            dy = offsetY + this.frameRecords[record + 3];
        } else {
            dy = offsetY - this.frameRecords[record + 3];
        }

        // & binds tighter than ^, so only the record's low 4 bits toggle the flags.
        this.drawGroup(graphics, group, x - dx, y - dy, flags ^ this.frameRecords[record + 4] & 15, dx, dy);
    }

    /**
     * Parts are drawn in order, so later parts paint over earlier ones.
     */
    void drawGroup(Graphics graphics, int group, int x, int y, int flags, int offsetX, int offsetY) {
        int parts = this.partCounts[group] & 255;
        // bit 0x80 of the palette index hides part 101 on kind 1 sheets for this call
        boolean skipMarked = (this.currentPalette & 128) != 0;
        // Clearing the marker keeps currentPalette a valid row index for the parts and for later
        // calls.
        this.currentPalette &= -129;

        for (int part = 0; part < parts; part++) {
            // + binds tighter than <<, so this reads entry (partStarts[group] + part) * 4, whose
            // low byte is the part's frame.
            if (!skipMarked || kind != 1 || (this.partParams[this.partStarts[group] + part << 2] & 255) != 101) {
                this.drawPart(graphics, group, part, x, y, flags, offsetX, offsetY);
            }
        }

    }

    /**
     * Places one part at the group origin plus its offset, mirrored when a flip bit is set.
     */
    void drawPart(Graphics graphics, int group, int part, int x, int y, int flags, int offsetX, int offsetY) {
        int base = this.partStarts[group] + part << 2;
        int attributes = this.partParams[base + 3] & 255;
        int frame = this.partParams[base] & 255 | (attributes & 192) << 2;

        int partX;
        if ((flags & 1) != 0) {
            partX = x - this.partParams[base + 1];
        } else {
            partX = x + this.partParams[base + 1];
        }

        int partY;
        if ((flags & 2) != 0) {
            partY = y - this.partParams[base + 2];
        } else {
            partY = y + this.partParams[base + 2];
        }

        // When flipped, the part's width is also subtracted so its far edge lands where its near
        // edge would be; e.g. x 100, offset 10, width 16 gives 110 unflipped and 74 flipped.
        if ((flags & 1) != 0) {
            partX -= this.widths[frame] & 255;
        }

        if ((flags & 2) != 0) {
            partY -= this.heights[frame] & 255;
        }

        // Part flip bits are XOR-ed with the incoming ones, so a part flipped in the data comes
        // out unflipped when the whole group is flipped.
        this.drawImage(graphics, frame, partX, partY, flags ^ attributes & 15);
    }

    /**
     * Skips frames with a zero side or lying fully outside the 240 by 320 screen, then picks the
     * pixel source by kind.
     */
    void drawImage(Graphics graphics, int frame, int x, int y, int flags) {
        Image image = null;
        int width = this.widths[frame] & 255;
        int height = this.heights[frame] & 255;
        if (width > 0 && height > 0) {
            if (x + width >= 0 && x < 240) {
                if (y + height >= 0 && y < 320) {
                    // Other kinds use the prebuilt image for currentPalette when there is one, and
                    // otherwise decode on the fly.
                    if (kind != 0 && kind != 1) {
                        if (this.images != null && this.images[this.currentPalette] != null) {
                            image = this.images[this.currentPalette][frame];
                        }

                        if (image == null) {
                            int[] pixels = this.decodeFrame(frame, flags);
                            if (pixels != null) {
                                graphics.drawRGB(pixels, 0, width, x, y, width, height, this.hasAlpha);
                                pixels = null;
                            }
                        } else {
                            int imageWidth = image.getWidth();
                            int imageHeight = image.getHeight();
                            // Flags map to MIDP Sprite transforms: bit 0 alone gives 2 (mirror),
                            // bit 1 alone gives 1 (mirror rotated 180, a vertical flip), both give
                            // 3 (rotate 180).
                            if ((flags & 1) != 0) {
                                if ((flags & 2) != 0) {
                                    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 3, x, y, 0);
                                } else {
                                    graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 2, x, y, 0);
                                }
                            } else if ((flags & 2) != 0) {
                                graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 1, x, y, 0);
                            } else {
                                graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 0, x, y, 0);
                            }
                        }

                        image = null;
                    } else if (kind == 1 && 101 == frame) {
                        graphics.drawRegion(bitmaps[frame], 0, 0, width, height, encodeFlags((flags & 1) != 0, (flags & 2) != 0), x, y, 0);
                    } else {
                        // Kinds 0 and 1 decode with the composed paletteRows row, always with
                        // processAlpha on.
                        graphics.drawRGB(this.decodePixels(frame, flags, paletteRows[this.currentPalette]), 0, width, x, y, width, height, true);
                    }
                }
            }
        }
    }

    /**
     * Decodes with this sheet's own palette for currentPalette, so palettes must be set and hold
     * that row.
     */
    int[] decodeFrame(int frame, int flags) {
        int[] pixels;
        pixels = this.decodePixels(frame, flags, palettes[this.currentPalette]);
        return pixels;
    }

    /**
     * Expands one frame into pixelBuffer row by row and returns it, or null when pixel data or the
     * palette is missing. The compressed bytes must cover width times height pixels; any other
     * codec value returns the buffer without writing.
     */
    int[] decodePixels(int frame, int flags, int[] palette) {
        if (this.pixelData != null && this.dataOffsets != null) {
            int width = this.widths[frame] & 255;
            int height = this.heights[frame] & 255;
            int[] output = pixelBuffer;
            int[] colors = palette;
            if (colors == null) {
                return null;
            } else {
                byte[] source = this.pixelData;
                int src = this.dataOffsets[frame] & -1;
                int dst = 0;
                int total = width * height;
                int code;
                int color;
                int run;
                if (this.codec == 25840) {
                    // Each byte holds a color index in its low codeShift bits and a run in the
                    // rest, and writes run plus one pixels; with codeShift 4, 0x37 writes four
                    // pixels of color 7.
                    if ((flags & 1) == 0) {
                        while (dst < total) {
                            code = source[src++] & 255;
                            color = colors[code & this.codeMask];
                            run = code >> this.codeShift;

                            while (run-- >= 0) {
                                output[dst++] = color;
                            }
                        }
                    } else {
                        // mirrored: each row is filled from its right end
                        int column = width;
                        // total counts down the pixels left; e.g. with width 4 a row is written at
                        // offsets 3, 2, 1, 0, then dst moves to the next row and column resets.
                        while (total > 0) {
                            code = source[src++] & 255;
                            color = colors[code & this.codeMask];
                            run = code >> this.codeShift;
                            total -= run + 1;

                            while (run-- >= 0) {
                                --column;
                                output[dst + column] = color;
                                if (column <= 0) {
                                    column = width;
                                    dst += width;
                                }
                            }
                        }
                    }
                } else if (this.codec == 22258) {
                    // A byte above 127 is followed by that many minus 128 literal color indices,
                    // e.g. 0x83 then three indices; otherwise it repeats the next index, e.g. 0x05
                    // then one index gives five pixels. Flip flags are not used here.
                    while (dst < total) {
                        code = source[src++] & 255;
                        if (code > 127) {
                            for (code = code - 128; code-- > 0; output[dst++] = colors[source[src++] & 255]) {
                            }
                        } else {
                            color = colors[source[src++] & 255];

                            while (code-- > 0) {
                                output[dst++] = color;
                            }
                        }
                    }
                }

                return output;
            }
        } else {
            return null;
        }
    }

    /**
     * Sets the row used by later draws; draw and drawAt override it only for the kinds they list.
     */
    void setPalette(int palette) {
        this.currentPalette = palette;
    }

    /**
     * Builds composed rows 0 to 5 from fixed paletteTable rows, so paletteTable must already hold
     * rows up to 20 and GameCanvas.paletteBase plus 3.
     */
    public static void initPalettes() {
        buildPalette(0, 19, 0, 0, 0, 0, 0, false, true, 0, 0);
        buildPalette(1, 19, 4, 4, 4, 4, 0, false, true, 4, 0);
        buildPalette(2, 6, 6, 6, 6, 6, 6, false, false, -1, 0);
        buildPalette(3, 6, 6, 6, 6, 6, 6, false, false, -1, 0);
        buildPalette(4, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
        buildPalette(5, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
    }

    /**
     * Composes paletteRows[row] slot by slot from slices of paletteTable rows. keySource -1, -2
     * and -3 select special modes; any other value takes the normal path, where each argument
     * names the paletteTable row for a slot range.
     */
    public static void buildPalette(int row, int keySource, int lowSource, int midSource, int upperSource, int baseSource, int accentSource, boolean accentTrim, boolean fullTrim, int trimSource, int detailSource) {
        int index;
        if (keySource == -1) {
            // Mode -1 fills 32 slots with fully opaque black and leaves slot 31 transparent.
            for (index = 0; index < 32; index++) {
                paletteRows[row][index] = -16777216;
            }

            paletteRows[row][31] = 0;
        } else if (keySource == -2) {
            // Mode -2 clears 32 slots to transparent and copies slots 2-9, 21-23 and 24-29 from
            // three rows.
            for (index = 0; index < 32; index++) {
                paletteRows[row][index] = 0;
            }

            System.arraycopy(paletteTable[lowSource], 2, paletteRows[row], 2, 8);
            System.arraycopy(paletteTable[upperSource], 21, paletteRows[row], 21, 3);
            System.arraycopy(paletteTable[midSource], 24, paletteRows[row], 24, 6);
        } else if (keySource == -3) {
            // Mode -3 fills one fixed opaque color with slot 31 transparent.
            for (index = 0; index < 32; index++) {
                paletteRows[row][index] = -11184811;
            }

            paletteRows[row][31] = 0;
        } else {
            // Normal path: slots 1-4 from lowSource, 5-8 midSource, 9-11 upperSource, 12-14
            // accentSource, 16-19 baseSource, 15, 20, 22 and 23 detailSource, 31 keySource; slots
            // 21-23 are later replaced from row GameCanvas.paletteBase plus 3.
            paletteRows[row][23] = paletteTable[detailSource][23];
            paletteRows[row][20] = paletteTable[detailSource][20];
            paletteRows[row][22] = paletteTable[detailSource][22];
            System.arraycopy(paletteTable[baseSource], 16, paletteRows[row], 16, 4);
            System.arraycopy(paletteTable[accentSource], 12, paletteRows[row], 12, 3);
            paletteRows[row][15] = paletteTable[detailSource][15];
            paletteRows[row][31] = paletteTable[keySource][31];
            System.arraycopy(paletteTable[lowSource], 1, paletteRows[row], 1, 4);
            System.arraycopy(paletteTable[upperSource], 9, paletteRows[row], 9, 3);
            System.arraycopy(paletteTable[midSource], 5, paletteRows[row], 5, 4);
            // accentTrim takes slots 29 and 30 from accent slots 14 and 13; otherwise slot 30
            // repeats the key color and 29 takes low slot 4.
            if (accentTrim) {
                paletteRows[row][29] = paletteTable[accentSource][14];
                paletteRows[row][30] = paletteTable[accentSource][13];
            } else {
                paletteRows[row][30] = paletteTable[keySource][31];
                paletteRows[row][29] = paletteTable[lowSource][4];
            }

            // With fullTrim, slots 24-25 and 28 come from trimSource, or from low slots 3-4 and 4
            // when it is negative, and 26-27 from low 2-3; without it, 26-28 come from base 17-19
            // and 24-25 as before.
            if (fullTrim) {
                if (trimSource >= 0) {
                    paletteRows[row][28] = paletteTable[trimSource][28];
                    System.arraycopy(paletteTable[trimSource], 24, paletteRows[row], 24, 2);
                } else {
                    paletteRows[row][28] = paletteTable[lowSource][4];
                    System.arraycopy(paletteTable[lowSource], 3, paletteRows[row], 24, 2);
                }

                System.arraycopy(paletteTable[lowSource], 2, paletteRows[row], 26, 2);
            } else {
                System.arraycopy(paletteTable[baseSource], 17, paletteRows[row], 26, 3);
                if (trimSource >= 0) {
                    System.arraycopy(paletteTable[trimSource], 24, paletteRows[row], 24, 2);
                } else {
                    System.arraycopy(paletteTable[lowSource], 3, paletteRows[row], 24, 2);
                }
            }

            System.arraycopy(paletteTable[GameCanvas.paletteBase + 3], 21, paletteRows[row], 21, 3);
            if (row == 2 || row == 3) {
                paletteRows[row][0] = paletteTable[6][0];
            }

            paletteRows[row][0] = paletteTable[baseSource][0];
        }
    }

    /**
     * Maps flips to the same transform numbers drawImage uses.
     */
    public static int encodeFlags(boolean flipX, boolean flipY) {
        if (flipX) {
            return flipY ? 3 : 2;
        } else {
            return flipY ? 1 : 0;
        }
    }

    /**
     * Clips to the full 240 by 320 screen, or in phase 15 to the band from y 24 to 295, then draws
     * a group at x, y with flip bits 1 and 2. palette is applied only for kinds 0 to 3 and 23 to
     * 32; other kinds keep currentPalette.
     */
    public void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int group, int palette) {
        if (GameState.phase == 15) {
            graphics.setClip(0, 24, 240, 272);
        } else {
            graphics.setClip(0, 0, 240, 320);
        }

        if (kind == 0 || kind == 1 || kind == 2 || kind == 3 || kind >= 23 && kind <= 32) {
            this.currentPalette = palette;
        }

        this.drawGroup(graphics, group, x, y, (flipX ? 1 : 0) | (flipY ? 2 : 0), 0, 0);
    }

    /**
     * Same clip and palette rules as draw, but draws record index of frame through drawFrame with
     * the caller's flags.
     */
    public void drawAt(Graphics graphics, int frame, int index, int x, int y, int flags, int palette) {
        if (GameState.phase == 15) {
            graphics.setClip(0, 24, 240, 272);
        } else {
            graphics.setClip(0, 0, 240, 320);
        }

        if (kind == 0 || kind == 1 || kind == 2 || kind == 3 || kind >= 23 && kind <= 32) {
            this.currentPalette = palette;
        }

        this.drawFrame(graphics, frame, index, x, y, flags, 0, 0);
    }

    /**
     * Replaces the shared bitmaps array with one empty slot per frame of this sheet.
     */
    public void allocate() {
        bitmaps = new Image[this.frameCount];
    }
}
