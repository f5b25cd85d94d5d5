/*
 * Loads a packed binary sprite set of module sizes, part layouts, palettes and pixel data, then
 * draws modules and text from it through javax.microedition.lcdui. loadData must run first because
 * it fills every array the drawing methods read. Text flows from measureText and drawText through
 * drawPart, drawPiece and decodePixels; each glyph is a part of frame 0, and its pixels are
 * decoded into the shared argbBuffer before becoming an RGB Image. The static textStart/textEnd
 * and textWidth/textHeight are shared by every instance, and drawMultilineText uses
 * textStart/textEnd to hand one line at a time to drawText.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BitmapFont {

    // ===== Data sprite hasil loadData =====
    int frameCount; // jumlah modul gambar
    /**
     * Allocated only when header flag 0x2 is set, otherwise left null; one entry per module,
     * alongside offsetY.
     */
    byte[] offsetX;
    byte[] offsetY;
    /**
     * Module width in pixels, stored signed but always read with & 0xFF, so values run 0 to 255; a
     * zero width or height makes drawPiece draw nothing.
     */
    byte[] glyphWidth;
    byte[] glyphHeight;
    byte[] moduleCounts;    // jumlah bagian per frame
    short[] moduleIndex;     // indeks bagian pertama per frame
    byte[] frameTable; // 4 byte per bagian: modul, x, y, flags
    byte[] extraTypes;
    short[] extraValues;
    /**
     * Raw copy of the 5-byte entries from the stream, kept as read.
     */
    byte[] frameData;
    /**
     * Sixteen slots are allocated, but only the first paletteCount are filled; decodePixels
     * returns null when the slot at currentPalette is null.
     */
    int[][] palettes;
    int paletteCount;
    private int currentPalette;
    /**
     * Set when any colour in any palette is not fully opaque, and then applied to every Image
     * created by drawPiece.
     */
    boolean hasAlpha;
    /**
     * Selects the decoder branch in decodePixels; an unmatched value leaves argbBuffer unchanged
     * and returns it.
     */
    short pixelFormat;
    byte[] pixelData;
    int[] pixelOffsets; // awal data pixel tiap modul di pixelData
    Image[][] imageCache; // cache gambar per palet dan modul

    // hasil measureText
    static int textWidth;
    /**
     * Static, so each measureText call overwrites the values for all instances; read them right
     * after the call.
     */
    static int textHeight;

    /**
     * Maps a character code from 0 to 255 to a glyph index, which is a part number within frame 0.
     */
    byte[] charMap;
    /**
     * Extra pixels added between lines on top of the height of module 0.
     */
    private int lineSpacing = 0;

    // batas bagian string yang diproses; -1 berarti seluruh string
    static int textStart = -1;
    static int textEnd = -1;

    // buffer ARGB bersama untuk hasil decode modul
    public static int[] argbBuffer = new int[16384];

    BitmapFont() {
    }

    /**
     * Parses sections in a fixed order, each prefixed by a little-endian 2-byte count: module
     * sizes, part table, frames, frame data, extra entries, palettes and pixels. offset advances
     * through data by exactly the bytes each section consumes, so every section must be present,
     * even if only as a zero count.
     */
    void loadData(byte[] data, int offset) {
        // Any exception while parsing is caught and ignored; fields already assigned keep their
        // values and the remaining fields stay as they were.
        try {
            System.gc();
            int flags; // bit 2: ada offset per modul
            short dataType;

            // Every multi-byte value in the stream is little-endian: low byte first, then the
            // higher bytes shifted into place.
            dataType = (short) ((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
            flags = ((data[offset++] & 0xFF))
                    | ((data[offset++] & 0xFF) << 8)
                    | ((data[offset++] & 0xFF) << 16)
                    | ((data[offset++] & 0xFF) << 24);

            // The module count sizes the offset, size and pixel arrays and also decides whether
            // palette and pixel sections follow.
            this.frameCount = ((data[offset++] & 0xFF)
                    | ((data[offset++] & 0xFF) << 8));
            // --- baca offset / ukuran modul ---
            if (this.frameCount > 0) {
                if ((flags & 0x2) != 0) {
                    this.offsetX = new byte[this.frameCount];
                    this.offsetY = new byte[this.frameCount];
                }

                this.glyphWidth = new byte[this.frameCount];
                this.glyphHeight = new byte[this.frameCount];

                for (int i = 0; i < this.frameCount; ++i) {
                    if ((flags & 0x2) != 0) {
                        this.offsetX[i] = data[offset++];
                        this.offsetY[i] = data[offset++];
                    }
                    this.glyphWidth[i] = data[offset++];
                    this.glyphHeight[i] = data[offset++];
                }
            }

            // --- baca frame tile table ---
            int frameTableCount = ((data[offset++] & 0xFF)
                    | ((data[offset++] & 0xFF) << 8));
            if (frameTableCount > 0) {
                // Each part entry takes 4 bytes, so a count of 3 copies 12 bytes.
                this.frameTable = new byte[frameTableCount << 2];
                System.arraycopy(data, offset, this.frameTable, 0, this.frameTable.length);
                offset += this.frameTable.length;
            }

            // --- baca frame (susunan bagian) ---
            int moduleCount = ((data[offset++] & 0xFF)
                    | ((data[offset++] & 0xFF) << 8));
            if (moduleCount > 0) {
                this.moduleCounts = new byte[moduleCount];
                this.moduleIndex = new short[moduleCount];

                // Each frame record is 4 bytes: the part count, one byte that is skipped, and the
                // 2-byte index of the frame's first part in frameTable.
                for (int i = 0; i < moduleCount; ++i) {
                    this.moduleCounts[i] = data[offset++];
                    offset++;
                    this.moduleIndex[i] = (short) ((data[offset++] & 0xFF)
                            | ((data[offset++] & 0xFF) << 8));
                }

                // lewati blok 4 byte per frame yang tidak dipakai
                offset += moduleCount << 2;
            }

            // --- baca frame data ---
            int frameDataCount = ((data[offset++] & 0xFF)
                    | ((data[offset++] & 0xFF) << 8));
            if (frameDataCount > 0) {
                // Each frame data entry takes 5 bytes and is copied as one block.
                this.frameData = new byte[frameDataCount * 5];
                System.arraycopy(data, offset, this.frameData, 0, this.frameData.length);
                offset += this.frameData.length;
            }

            // --- baca extra entries ---
            int extraCount = ((data[offset++] & 0xFF)
                    | ((data[offset++] & 0xFF) << 8));
            if (extraCount > 0) {
                this.extraTypes = new byte[extraCount];
                this.extraValues = new short[extraCount];

                // Each extra entry is 3 bytes: one type byte followed by a 2-byte value.
                for (int i = 0; i < extraCount; ++i) {
                    this.extraTypes[i] = data[offset++];
                    this.extraValues[i] = (short) ((data[offset++] & 0xFF)
                            | ((data[offset++] & 0xFF) << 8));
                }
            }

            // --- baca palet dan pixel data ---
            if (this.frameCount <= 0) {
                // Without modules the stream carries no palette or pixel block, so parsing ends
                // here.
                System.gc();
                return;
            }

            short paletteType = (short) ((data[offset++] & 0xFF)
                    | ((data[offset++] & 0xFF) << 8));
            // Palette count and colour count are single unsigned bytes; every palette has the same
            // colour count.
            this.paletteCount = data[offset++] & 0xFF;

            // 0 berarti 256 warna
            int colorCount = data[offset++] & 0xFF;
            if (colorCount == 0) {
                colorCount = 256;
            }

            this.palettes = new int[16][];
            for (int i = 0; i < this.paletteCount; ++i) {
                this.palettes[i] = new int[colorCount];

                switch (paletteType) {
                    case (short) 25861: // RGB565
                        for (int j = 0; j < colorCount; ++j) {
                            int color = ((data[offset++] & 0xFF))
                                    | ((data[offset++] & 0xFF) << 8);

                            int alpha = 0xFF000000;
                            if (color == 0xF81F) {
                                alpha = 0;
                                this.hasAlpha = true;
                            }

                            // Expands 5-6-5 bits into 8-bit channels; for example, 0x07E0 yields
                            // green 0x7E0 << 5 = 0xFC00, giving 0xFF00FC00. Only the exact value
                            // 0xF81F becomes fully transparent.
                            this.palettes[i][j] = alpha
                                    | ((color & 0xF800) << 8)
                                    | ((color & 0x7E0) << 5)
                                    | ((color & 0x1F) << 3);
                        }
                        break;
                    case (short) 21781: // A1R5G5B5
                        for (int j = 0; j < colorCount; ++j) {
                            int color = ((data[offset++] & 0xFF))
                                    | ((data[offset++] & 0xFF) << 8);

                            int alpha = 0xFF000000;
                            // A clear top bit makes the colour fully transparent; otherwise it is
                            // opaque.
                            if ((color & 0x8000) != 32768) {
                                alpha = 0;
                                this.hasAlpha = true;
                            }

                            // For example, 0xFC00 has the top bit set and red bits 0x7C00 << 9 =
                            // 0xF80000, giving 0xFFF80000.
                            this.palettes[i][j] = alpha
                                    | ((color & 0x7C00) << 9)
                                    | ((color & 0x3E0) << 6)
                                    | ((color & 0x1F) << 3);
                        }
                        break;
                    case (short) 17476: // A4R4G4B4
                        for (int j = 0; j < colorCount; ++j) {
                            int color = ((data[offset++] & 0xFF))
                                    | ((data[offset++] & 0xFF) << 8);

                            if ((color & 0xF000) != 61440) {
                                this.hasAlpha = true;
                            }

                            // Each 4-bit channel is duplicated into both nibbles of its byte; for
                            // example, 0x8F40 becomes 0x88FF4400.
                            this.palettes[i][j] = ((color & 0xF000) << 16)
                                    | ((color & 0xF000) << 12)
                                    | ((color & 0xF00) << 12)
                                    | ((color & 0xF00) << 8)
                                    | ((color & 0xF0) << 8)
                                    | ((color & 0xF0) << 4)
                                    | ((color & 0xF) << 4)
                                    | (color & 0xF);
                        }
                        break;
                    case (short) -30584: // ARGB8888
                        for (int j = 0; j < colorCount; ++j) {
                            int color = ((data[offset++] & 0xFF))
                                    | ((data[offset++] & 0xFF) << 8)
                                    | ((data[offset++] & 0xFF) << 16)
                                    | ((data[offset++] & 0xFF) << 24);

                            // 32-bit colours are stored as they are, and any alpha below 0xFF
                            // marks the set as having transparency.
                            if ((color & 0xFF000000) != 0xFF000000) {
                                this.hasAlpha = true;
                            }

                            this.palettes[i][j] = color;
                        }
                        break;
                }
            }

            this.pixelFormat = (short) ((data[offset++] & 0xFF)
                    | ((data[offset++] & 0xFF) << 8));
            if (this.frameCount > 0) {
                this.pixelOffsets = new int[this.frameCount];
                int totalPixelBytes = 0;
                // The first pass only walks the length prefixes, sizing one contiguous pixelData
                // array and recording each module's start; lengths 10 and 6 give offsets 0 and 10
                // and a total of 16.
                int pos = offset;

                // hitung total panjang pixel data per frame
                for (int i = 0; i < this.frameCount; ++i) {
                    int pixelLen = ((data[pos++] & 0xFF)
                            | ((data[pos++] & 0xFF) << 8));
                    this.pixelOffsets[i] = totalPixelBytes;
                    pos += pixelLen;
                    totalPixelBytes += pixelLen;
                }

                this.pixelData = new byte[totalPixelBytes];

                // baca pixel data per frame
                for (int i = 0; i < this.frameCount; ++i) {
                    int pixelLen = ((data[offset++] & 0xFF)
                            | ((data[offset++] & 0xFF) << 8));
                    // The second pass walks the same prefixes again from offset and copies each
                    // block to the start recorded in the first pass.
                    System.arraycopy(data, offset, this.pixelData, this.pixelOffsets[i], pixelLen);
                    offset += pixelLen;
                }
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    // gambar semua bagian dari satu frame
    void drawModule(Graphics g, int id, int x, int y, int flags, int reserved1, int reserved2) {
        // Draws every part of frame id in table order, so later parts are painted over earlier
        // ones.
        int moduleCount = this.moduleCounts[id] & 0xFF;
        for (int i3 = 0; i3 < moduleCount; i3++) {
            drawPart(g, id, i3, x, y, flags, reserved1, reserved2);
        }
    }

    // gambar satu bagian frame; flags bit 1 = flip horizontal, bit 2 = flip vertikal
    void drawPart(Graphics g, int id, int page, int x, int y, int flags, int reserved1, int reserved2) {
        // A frame's parts are consecutive 4-byte entries starting at moduleIndex[id]; page selects
        // one of them.
        int tileIndex = (this.moduleIndex[id] + page) << 2;
        int partFlags = this.frameTable[tileIndex + 3] & 0xFF;
        int tileId = this.frameTable[tileIndex] & 0xFF;

        if ((flags & 1) != 0) {
            // When flipping horizontally, the part's x offset is negated so the part mirrors
            // around the origin.
            x -= this.frameTable[tileIndex + 1];
        } else {
            x += this.frameTable[tileIndex + 1];
        }

        if ((flags & 2) != 0) {
            y -= this.frameTable[tileIndex + 2];
        } else {
            y += this.frameTable[tileIndex + 2];
        }

        if ((flags & 1) != 0) {
            // The width is also subtracted so the mirrored part keeps its extent; an x offset of 3
            // and width of 5 cover x-8 to x-3 instead of x+3 to x+8.
            x -= this.glyphWidth[tileId] & 0xFF;
        }
        if ((flags & 2) != 0) {
            y -= this.glyphHeight[tileId] & 0xFF;
        }

        // The part's own flip bits are XORed with the caller's, so a part that is already flipped
        // turns back when the whole frame is flipped.
        drawPiece(g, tileId, x, y, flags ^ (partFlags & 0xF));
    }

    // gambar satu modul, dari cache bila ada, selain itu hasil decode
    void drawPiece(Graphics g, int piece, int x, int y, int flags) {
        // Draws one module at its top-left corner, applying flags bit 1 as a mirror and bit 2 as a
        // vertical flip.
        int width = (this.glyphWidth[piece] & 0xFF);
        int height = (this.glyphHeight[piece] & 0xFF);

        if (width > 0 && height > 0) {
            Image image = null;

            // A cached Image is used only if the cache row for the current palette exists and
            // holds this module.
            if (this.imageCache != null && this.imageCache[currentPalette] != null) {
                image = this.imageCache[currentPalette][piece];
            }

            if (image == null) {
                int[] pixels = null;
                // decodePixels fills the shared argbBuffer, so the Image is created right away
                // before any other decode can overwrite it.
                pixels = decodePixels(piece, flags);

                if (pixels == null) {
                    return;
                }

                image = Image.createRGBImage(pixels, width, height, this.hasAlpha);
            }

            int imgWidth = image.getWidth();
            int imgHeight = image.getHeight();

            // Both flips together equal a 180-degree rotation, and a vertical flip alone is a
            // mirror rotated 180 degrees.
            if ((flags & 1) != 0) {
                if ((flags & 2) != 0) {
                    g.drawRegion(image, 0, 0, imgWidth, imgHeight, Sprite.TRANS_ROT180, x, y, 0);
                } else {
                    g.drawRegion(image, 0, 0, imgWidth, imgHeight, Sprite.TRANS_MIRROR, x, y, 0);
                }
            } else if ((flags & 2) != 0) {
                g.drawRegion(image, 0, 0, imgWidth, imgHeight, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
            } else {
                // Anchor 0 is treated as TOP|LEFT by drawRegion, so x and y give the module's
                // top-left corner.
                g.drawRegion(image, 0, 0, imgWidth, imgHeight, Sprite.TRANS_NONE, x, y, 0);
            }

        }
    }

    // decode pixel satu modul ke argbBuffer sesuai pixelFormat
    int[] decodePixels(int piece, int flags) {
        // Returns null when pixels or the selected palette are missing; otherwise returns the
        // static argbBuffer filled row by row with width*height ARGB values for this module.
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }

        int width = (this.glyphWidth[piece] & 0xFF);
        int height = (this.glyphHeight[piece] & 0xFF);

        // argbBuffer is shared by every instance and every call, so the returned array holds only
        // the most recent decode.
        int[] pixels = argbBuffer;
        int[] palette = this.palettes[currentPalette];

        if (palette == null) {
            return null;
        }

        byte[] pixelData = this.pixelData;
        int srcPos = this.pixelOffsets[piece];
        int dstPos = 0;
        int total = width * height;

        if (pixelFormat == (short) 10225) {
            // RLE: byte > 127 = run satu warna, selain itu satu pixel berindeks
            while (dstPos < total) {
                int runInfo = pixelData[srcPos++] & 0xFF;
                int runLength;
                int colorIndex;

                // A byte above 127 encodes a run: 0x83 followed by 0x05 writes three pixels of
                // palette[5]. A byte of 127 or less is itself one palette index.
                if (runInfo > 127) {
                    int rawIndex = pixelData[srcPos++];
                    runLength = runInfo - 128;
                    colorIndex = rawIndex & 0xFF;

                    for (int i6 = runLength; i6 > 0; i6--) {
                        pixels[dstPos++] = palette[colorIndex];
                    }
                } else {
                    colorIndex = runInfo;
                    int i5 = palette[colorIndex];

                    pixels[dstPos++] = i5;
                }
            }
        } else if (pixelFormat == (short) 5632) {
            // 4-bit index-based pixel
            while (dstPos < total) {
                // Each byte holds two indices with the high nibble first.
                pixels[dstPos++] = palette[(pixelData[srcPos] >> 4) & 15];
                pixels[dstPos++] = palette[pixelData[srcPos] & 15];
                ++srcPos;
            }
        } else if (pixelFormat == (short) 1024) {
            // 2-bit index-based pixel
            while (dstPos < total) {
                // Each byte holds four indices, with the most significant bit pair first.
                pixels[dstPos++] = palette[(pixelData[srcPos] >> 6) & 3];
                pixels[dstPos++] = palette[(pixelData[srcPos] >> 4) & 3];
                pixels[dstPos++] = palette[(pixelData[srcPos] >> 2) & 3];
                pixels[dstPos++] = palette[pixelData[srcPos] & 3];
                ++srcPos;
            }
        } else if (pixelFormat == (short) 512) {
            // 1-bit index-based pixel
            while (dstPos < total) {
                // Each byte holds eight indices, with the most significant bit first.
                pixels[dstPos++] = palette[(pixelData[srcPos] >> 7) & 1];
                pixels[dstPos++] = palette[(pixelData[srcPos] >> 6) & 1];
                pixels[dstPos++] = palette[(pixelData[srcPos] >> 5) & 1];
                pixels[dstPos++] = palette[(pixelData[srcPos] >> 4) & 1];
                pixels[dstPos++] = palette[(pixelData[srcPos] >> 3) & 1];
                pixels[dstPos++] = palette[(pixelData[srcPos] >> 2) & 1];
                pixels[dstPos++] = palette[(pixelData[srcPos] >> 1) & 1];
                pixels[dstPos++] = palette[pixelData[srcPos] & 1];
                ++srcPos;
            }
        } else if (pixelFormat == (short) 22018) {
            // 8-bit index-based pixel tanpa kompresi
            while (dstPos < total) {
                pixels[dstPos++] = palette[pixelData[srcPos++] & 255];
            }
        } else if (pixelFormat == (short) 22258) {
            // 8-bit RLE: byte > 127 = deretan indeks literal, selain itu run satu warna
            while (dstPos < total) {
                int runInfo = pixelData[srcPos++] & 0xFF;
                int colorIndex;
                int runLength;

                // Above 127, the next (byte-128) bytes are literal indices, so 0x82 0x01 0x02
                // writes palette[1] then palette[2]. Otherwise, 0x03 0x07 writes palette[7] three
                // times.
                if (runInfo > 127) {
                    runLength = runInfo - 128;

                    while (runLength-- > 0) {
                        int i5 = palette[pixelData[srcPos++] & 255];
                        pixels[dstPos++] = i5;
                    }
                } else {
                    colorIndex = pixelData[srcPos++] & 255;
                    int i4 = palette[colorIndex];
                    runLength = runInfo;

                    while (runLength-- > 0) {
                        pixels[dstPos++] = i4;
                    }
                }
            }
        }

        return pixels;
    }

    /**
     * Chooses the palette slot and the cache row used by later draws; drawText may change it
     * temporarily through control code 1.
     */
    void setPalette(int palette) {
        this.currentPalette = palette;
    }

    /**
     * Changes the line pitch used by measureText, drawText and drawMultilineText.
     */
    void setLineSpacing(int gap) {
        lineSpacing = gap;
    }

    // hitung lebar dan tinggi teks ke textWidth/textHeight, termasuk kode kontrol
    void measureText(String text) {
        // Walks the same characters and control codes as drawText but only adds up advances, so
        // the two stay in step. Height starts at one line, the height of module 0.
        textWidth = 0;
        textHeight = glyphHeight[0] & 255;
        int lineWidth = 0;

        // A negative bound means the whole string; drawMultilineText sets both bounds to measure
        // one line.
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();

        for (int i = start; i < end; ++i) {
            int effectiveChar = text.charAt(i);
            int glyphIndex;

            if (effectiveChar > 32) {
                if (effectiveChar > 255) {
                    // Characters above 255 are treated as code 0, so they stay inside the
                    // 256-entry charMap.
                    effectiveChar = 0;
                }

                // Without a charMap, measuring stops at the first printable character, and only
                // the width counted so far is kept.
                if (charMap == null) {
                    break;
                }

                // ubah kode karakter ke indeks glyph
                glyphIndex = charMap[effectiveChar] & 255;
            } else if (effectiveChar == 32) {
                // spasi
                lineWidth += (glyphWidth[0] & 255) + frameTable[1];
                // A space advances by the width of module 0 plus the gap taken from the x byte of
                // the first part entry.
                continue;
            } else if (effectiveChar == 10) {
                // baris baru
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }

                lineWidth = 0;
                // Each newline closes the current line's width and adds one line pitch to the
                // height.
                textHeight += lineSpacing + (glyphHeight[0] & 255);
                continue;
            } else if (effectiveChar == 1) {
                // kode 1: ganti palet, argumennya dilewati
                ++i;
                // Code 1 and the palette character after it take up no width; other codes below 32
                // are skipped.
                continue;
            } else if (effectiveChar != 2) {
                continue;
            } else {
                // kode 2: indeks glyph langsung dari karakter berikutnya
                ++i;
                // Code 2 uses the next character's code directly as the glyph index, bypassing
                // charMap.
                glyphIndex = text.charAt(i);
            }

            int frameIndex = frameTable[glyphIndex << 2] & 255;
            // The advance is the glyph's module width minus its part x offset, plus the gap; with
            // a gap of 1, widths 5 and 6 and zero offsets, the two glyphs add 6 + 7 = 13.
            lineWidth += ((glyphWidth[frameIndex] & 255) - frameTable[(glyphIndex << 2) + 1] + frameTable[1]);
        }

        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }

        if (textWidth > 0) {
            // The gap after the last glyph is removed, so the example above measures 12.
            textWidth -= frameTable[1];
        }
    }

    // gambar teks dengan anchor Graphics
    void drawText(Graphics g, String text, int x, int y, int anchor) {
        // Draws text with the anchor bits for alignment, handling the same control codes as
        // measureText; palette changes made with code 1 last only until the call returns.
        int destX1 = x;
        // The baseline is raised by the y byte of the first part entry.
        int destY1 = y - frameTable[2];

        // geser posisi sesuai anchor
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
            // Text is measured only for right, centre or bottom anchors; left and top need no
            // size.
            measureText(text);

            if ((anchor & Graphics.RIGHT) != 0) {
                // With x 100 and a width of 12, RIGHT starts drawing at 88, while HCENTER starts
                // at 100 - 6 = 94.
                destX1 = x - textWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                destX1 = x - (textWidth >> 1);
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                // BOTTOM raises the text by its full measured height, including lineSpacing
                // between lines.
                destY1 = destY1 - textHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                destY1 = destY1 - (textHeight >> 1);
            }
        }

        int penX = destX1;
        int penY = destY1;

        // Saved so that palette switches made by code 1 inside the string are undone at the end.
        int oldPalette = currentPalette;

        int i = textStart >= 0 ? textStart : 0;
        int len = textEnd >= 0 ? textEnd : text.length();

        while (i < len) {
            int effectiveChar = text.charAt(i);
            int tileIndex;

            if (effectiveChar > 32) {
                // As in measureText, characters above 255 are mapped as character 0 so the
                // 256-entry charMap is never indexed out of range.
                if (effectiveChar > 255) {
                    effectiveChar = 0;
                }
                // Unlike measureText, there is no null check on charMap here.
                tileIndex = charMap[effectiveChar] & 255;
            } else if (effectiveChar == 32) {
                // spasi
                penX += (glyphWidth[0] & 255) + frameTable[1];
                ++i;
                continue;
            } else if (effectiveChar == 10) {
                // baris baru
                penX = destX1;
                // A newline returns the pen to the aligned start x and moves down one line pitch.
                penY += lineSpacing + (glyphHeight[0] & 255);
                ++i;
                continue;
            } else if (effectiveChar == 1) {
                // kode 1: palet dari karakter berikutnya
                currentPalette = text.charAt(++i);
                // Code 1 sets currentPalette to the next character's numeric code, then skips both
                // characters.
                ++i;
                continue;
            } else if (effectiveChar != 2) {
                ++i;
                continue;
            } else {
                // kode 2: indeks glyph langsung dari karakter berikutnya
                tileIndex = text.charAt(++i);
            }

            // The module index comes from the glyph's part entry and is used only to compute the
            // advance.
            int frameIndex = frameTable[tileIndex << 2] & 255;

            // Each glyph is drawn as part tileIndex of frame 0, with no flip flags.
            drawPart(g, 0, tileIndex, penX, penY, 0, 0, 0);

            // This is the same advance as in measureText, so the measured width matches the pen's
            // movement.
            penX += (glyphWidth[frameIndex] & 255) - frameTable[(tileIndex << 2) + 1]
                    + frameTable[1];
            ++i;
        }

        // kembalikan palet semula
        currentPalette = oldPalette;
    }

    // gambar teks multi-baris, tiap baris diratakan sendiri
    void drawMultilineText(Graphics g, String text, int x, int y, int anchor) {
        // Splits the text at each newline and draws every line through drawText with the same
        // anchor, so each line is aligned horizontally on its own. The whole block is shifted once
        // for vertical anchors.
        int[] delimiters = new int[100];
        int count = 0;
        int len = text.length();

        // catat posisi setiap '\n'
        for (int i = 0; i < len; ++i) {
            if (text.charAt(i) == 10) {
                delimiters[count++] = i;
            }
        }
        // The string length is added as the final end, so text without newlines forms one line.
        delimiters[count++] = len;

        // tinggi satu baris
        int yPos = lineSpacing + (glyphHeight[0] & 255);
        // With 3 lines, glyph height 10 and spacing 2, the pitch is 12, so BOTTOM raises y by 24
        // and VCENTER raises it by 24 >> 1 = 12.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= (yPos * (count - 1));
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= yPos * (count - 1) >> 1;
        }

        // gambar per baris
        for (int line = 0; line < count; ++line) {
            // Each line starts just after the previous newline and ends before the next, excluding
            // the newline itself.
            textStart = line > 0 ? delimiters[line - 1] + 1 : 0;
            textEnd = delimiters[line];
            drawText(g, text, x, y + (line * yPos), anchor);
        }

        // kembali ke seluruh string
        textStart = -1;
        // The bounds are restored to -1 so that later measureText and drawText calls cover whole
        // strings again.
        textEnd = -1;
    }
}
