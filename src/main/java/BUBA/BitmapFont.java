/*
 * Loads a packed font and sprite resource and draws it through MIDP Graphics. The resource holds
 * glyph sizes, a table of entries, frames made of entries, sequences made of parts, palettes and
 * palette-indexed pixel streams. readStream must run before anything else, because every other
 * method indexes the arrays it fills. Glyph pixels are decoded into a shared static buffer and
 * then either drawn directly with drawRGB or turned into Images that are cached per palette. Text
 * methods map each character through charMap to an entry, advance a pen by glyph width plus
 * spacing, and share static textWidth, textHeight, clipStart and clipEnd.
 */
package BUBA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Bitmap font / sprite atlas reader and renderer. */
class BitmapFont {

  /**
   * Number of glyph bitmaps; widths and heights are parallel arrays of this length and are always
   * read as unsigned bytes, so each dimension is 0 to 255.
   */
  protected int glyphCount;
  protected byte[] widths;
  protected byte[] heights;

  /**
   * The glyph and palette that drawGlyph last cached for a flipped draw; when cacheEnabled is set,
   * the cache row for lastPage is dropped as soon as a different glyph or palette is drawn.
   */
  protected int lastGlyph;
  protected int lastPage;

  /**
   * Per frame: advances holds how many table entries the frame draws (unsigned), and frameStarts
   * holds the table index of its first entry.
   */
  protected byte[] advances;
  protected short[] frameStarts;

  /**
   * offsets stores four bytes per frame (signed x and y offset, unsigned width and height) and is
   * read by fillRect; table stores 4 bytes per entry, or 6 when compact, and is read only through
   * entryValue.
   */
  protected byte[] offsets;
  protected byte[] table;

  /**
   * Per sequence: the part count and the index of its first part. Each part is 5 bytes: frame
   * index, the byte that partParam returns, signed x and y offsets, and flip flags in the low four
   * bits.
   */
  protected byte[] frameCounts;
  protected short[] frameOffsets;
  protected byte[] parts;

  /**
   * Up to 16 palette slots of ARGB colours, of which paletteCount are filled. hasAlpha becomes
   * true if any colour's alpha is below full, and drawRGB is then told to blend.
   */
  protected int[][] palettes;
  protected int paletteCount;
  protected int currentPalette;
  protected boolean hasAlpha;

  /**
   * The compression code picks the decoder branch in decodeGlyph. runMask and runShift are set
   * only for code 25840. pixelData holds every glyph stream end to end, and dataOffsets holds
   * where each one starts, read unsigned.
   */
  protected short compression;
  protected int runMask;
  protected int runShift;
  protected byte[] pixelData;
  protected short[] dataOffsets;

  /**
   * imageCache is indexed [palette][glyph]. directDraw and cacheEnabled choose the unflipped path
   * in drawGlyph, and compact chooses 6-byte table entries.
   */
  protected Image[][] imageCache;
  protected boolean directDraw;
  protected boolean cacheEnabled;
  protected boolean compact;

  /**
   * Results of the last measureText call; they are static, so they are shared by every instance
   * and overwritten by nested measuring.
   */
  static int textWidth;
  static int textHeight;

  /**
   * Maps character codes above space to entry indices, indexed by the character value, so it must
   * be long enough for the highest code drawn.
   */
  byte[] charMap;
  /**
   * Extra pixels added to heights[0] for each newline when measuring and drawing.
   */
  private int lineSpacing = 0;

  /**
   * A half-open character range [clipStart, clipEnd) used by measureText and drawText; -1 on
   * either end means the start or the end of the text.
   */
  static int clipStart = -1;
  static int clipEnd   = -1;

  /**
   * Reads, in fixed order: a discarded short, a flags int, glyph sizes, entries, frames with their
   * offsets, parts, sequences and, only when glyphs exist, palettes, the compression code and the
   * pixel streams. length is the whole stream length, so offset counts toward the bytes consumed.
   * Any exception is printed and swallowed, which leaves fields partly filled.
   */
  void readStream(final InputStream stream, int offset, final int length) {
    try {
      // Wraps the stream and counts the bytes consumed, so remaining() can size pixelData.
      // Multi-byte values are little-endian: bytes 0x34 0x12 read as 0x1234.
      class DataStream {
        int position, limit;
        DataInputStream input;
        DataStream() {
          this.input = new DataInputStream(stream);
          this.limit = length;
          this.position = 0;
        }

        long readBytes(byte[] buffer, int bufferOff, int count) throws IOException {
          this.position += count;
          this.input.readFully(buffer, bufferOff, count);
          return count;
        }
        /**
         * read() returns -1 at the end of the stream, which this cast turns into the byte -1.
         */
        byte readByte() throws IOException {
          this.position++;
          return (byte)this.input.read();
        }
        short readShort() throws IOException {
          this.position += 2;
          return (short)((this.input.read() & 0xff) + ((this.input.read() & 0xff) << 8));
        }
        int readInt() throws IOException {
          this.position += 4;
          return (this.input.read() & 0xff) + ((this.input.read() & 0xff) << 8) + ((this.input.read() & 0xff) << 16) + ((this.input.read() & 0xff) << 24);
        }
        void skip(int amount) throws IOException {
          this.position += amount;
          this.input.skip(amount);
        }
        /**
         * Bytes still expected before the declared length is reached; this relies on every read
         * going through these methods.
         */
        int remaining() {
          return this.limit - this.position;
        }
      }

      DataStream s = new DataStream();
      s.skip(offset);
      System.gc();
      s.readShort();
      // Bit 0x400 of the header int chooses 6-byte table entries over 4-byte entries.
      this.compact = ((s.readInt() & 0x400) != 0);
      // A signed short, so zero or negative means no glyph arrays and the early return below.
      this.glyphCount = s.readShort();
      if(this.glyphCount > 0) {
        this.widths = new byte[this.glyphCount];
        this.heights = new byte[this.glyphCount];
        for (int i = 0; i < this.glyphCount; i++) {
          this.widths[i] = s.readByte();
          this.heights[i] = s.readByte();
        }
      }
      short entryTotal = s.readShort();
      if (entryTotal > 0) {
        if (this.compact) {
          this.table = new byte[entryTotal * 6];
        } else {
          this.table = new byte[entryTotal << 2];
        }
        s.readBytes(this.table, 0, this.table.length);
      } 
      // Each frame record is an advance byte, one ignored byte and a start short; all the 4-byte
      // offset records follow afterward as a separate block.
      short frameTotal = s.readShort();
      if (frameTotal > 0) {
        this.advances = new byte[frameTotal];
        this.frameStarts = new short[frameTotal];
        for (int i = 0; i < frameTotal; i++) {
          this.advances[i] = s.readByte();
          s.skip(1);
          this.frameStarts[i] = s.readShort();
        } 
        int offsetBytes = frameTotal << 2;
        this.offsets = new byte[offsetBytes];
        for (int i = 0; i < offsetBytes; i++)
          this.offsets[i] = s.readByte(); 
      } 
      short partTotal = s.readShort();
      if (partTotal > 0) {
        this.parts = new byte[partTotal * 5];
        s.readBytes(this.parts, 0, this.parts.length);
      } 
      // Sequence records have the same 4-byte layout as frame records: a count byte, one ignored
      // byte and a start short.
      short sequenceTotal = s.readShort();
      if (sequenceTotal > 0) {
        this.frameCounts = new byte[sequenceTotal];
        this.frameOffsets = new short[sequenceTotal];
        for (int i = 0; i < sequenceTotal; i++) {
          this.frameCounts[i] = s.readByte();
          s.skip(1);
          this.frameOffsets[i] = s.readShort();
        } 
      } 
      // Without glyphs there is no palette or pixel section, so reading stops here.
      if (this.glyphCount <= 0) {
        System.gc();
        return;
      } 
      short paletteFormat = s.readShort();
      // Both counts are unsigned bytes; a colour count of 0 stands for 256.
      this.paletteCount = s.readByte() & 0xFF;
      int colorCount = s.readByte() & 0xFF;
      if (colorCount == 0)
        colorCount = 256;
      this.palettes = new int[16][];
      for (int p = 0; p < this.paletteCount; p++) {
        this.palettes[p] = new int[colorCount];
        // Colours are filled only for this format. Each short packs four 4-bit channels with alpha
        // in the top nibble, and each nibble is doubled into a byte: 0xF84C becomes 0xFF8844CC.
        if (paletteFormat == 17476) {
          for (int i = 0; i < colorCount; i++) {
            short color = s.readShort();
            // Any alpha nibble below full marks the font as needing alpha blending.
            if ((color & 0xF000) != 61440)
              this.hasAlpha = true; 
            // expand each 4-bit ARGB channel to 8 bits
            this.palettes[p][i] = ((color & 0xF000) << 16) | ((color & 0xF000) << 12) | ((color & 0xF00) << 12) | ((color & 0xF00) << 8) | ((color & 0xF0) << 8) | ((color & 0xF0) << 4) | ((color & 0xF) << 4) | color & 0xF;
          } 
        } 
      } 
      this.compression = s.readShort();
      // runShift becomes the number of bits needed for colorCount-1, and runMask keeps those low
      // bits. With 16 colours, bits starts at 15 and the loop runs four times, giving runShift 4
      // and runMask 15.
      if (this.compression == 25840) {
        int bits = colorCount - 1;
        this.runMask = 1;
        this.runShift = 0;
        while (bits != 0) {
          bits >>= 1;
          this.runMask <<= 1;
          this.runShift++;
        }
        this.runMask--;
      } 
      if (this.glyphCount > 0) {
        this.dataOffsets = new short[this.glyphCount];
        // The rest of the stream, minus one 2-byte length prefix per glyph, is exactly the total
        // pixel bytes. Each glyph's offset is the running sum of the earlier sizes.
        this.pixelData = new byte[s.remaining() - (this.glyphCount << 1)];
        int dataPos = 0;
        for (int i = 0; i < this.glyphCount; i++) {
          short size = s.readShort();
          this.dataOffsets[i] = (short)dataPos;
          s.readBytes(this.pixelData, this.dataOffsets[i] & 0xFFFF, size);
          dataPos += size;
        } 
      } 
      System.gc();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }

  /**
   * Passes data.length as the limit, so remaining() counts from the array start and offset is
   * included in the bytes consumed.
   */
  void load(byte[] data, int offset) {
    readStream(new ByteArrayInputStream(data), offset, data.length);
  }

  /**
   * Caches the inclusive glyph range [start, end]; an end of -1 means the last glyph. A
   * mirrorPalette of 0 or more copies Image references from that palette's row, which must already
   * be built, so both palettes share the same Images; otherwise each glyph is decoded.
   */
  void cacheGlyphs(int palette, int start, int end, int mirrorPalette) {
    if (this.glyphCount == 0)
      return; 
    if (end == -1)
      end = this.glyphCount - 1; 
    if (this.imageCache == null)
      this.imageCache = new Image[this.paletteCount][]; 
    if (this.imageCache[palette] == null)
      this.imageCache[palette] = new Image[this.glyphCount]; 
    int i;
    if (mirrorPalette >= 0) {
      for (i = start; i <= end; i++)
        this.imageCache[palette][i] = this.imageCache[mirrorPalette][i]; 
    } else {
      for (i = start; i <= end; i++)
        cacheGlyph(palette, i); 
    } 
    System.gc();
  }

  /**
   * Nulls every cached Image and then the table itself, so the next cache call rebuilds rows sized
   * by paletteCount.
   */
  void clearCache() {
    if (this.imageCache != null) {
      for (int i = 0; i < this.imageCache.length; i++) {
        Image[] images = this.imageCache[i];
        if (images != null)
          for (int j = 0; j < images.length; j++)
            images[j] = null;  
      } 
      this.imageCache = null;
    } 
  }

  /**
   * Does nothing if the glyph is already cached or has a zero size. currentPalette is switched
   * only for the decode, because decodeGlyph reads its palette from that field. Alpha is checked
   * on the real pixels, so an opaque glyph gets an Image without alpha.
   */
  void cacheGlyph(int paletteIndex, int glyphIndex) {
    if (this.glyphCount == 0) return;
    if (this.imageCache == null) this.imageCache = new Image[this.paletteCount][];
    if (this.imageCache[paletteIndex] == null) this.imageCache[paletteIndex] = new Image[this.glyphCount];
    if (this.imageCache[paletteIndex][glyphIndex] != null) return;
    int width = this.widths[glyphIndex] & 0xFF;
    int height = this.heights[glyphIndex] & 0xFF;
    if (width <= 0 || height <= 0) return;
    int previousPalette = this.currentPalette;
    this.currentPalette = paletteIndex;
    int[] pixels = decodeGlyph(glyphIndex, 0);
    this.currentPalette = previousPalette;
    if (pixels == null) return;
    boolean hasAlpha = false;
    int total = width * height;
    for (int index = 0; index < total; index++) {
      if ((pixels[index] & 0xFF000000) != 0xFF000000) {
        hasAlpha = true;
        break;
      }
    }
    this.imageCache[paletteIndex][glyphIndex] = Image.createRGBImage(pixels, width, height, hasAlpha);
    pixels = null;
  }

  /**
   * Walks a frame's entries; an entry with flag 0x10 refers to another frame and is cached
   * recursively, and any other entry is a glyph.
   */
  void cacheFrame(int paletteIndex, int frameIndex) {
    int advance = getAdvance(frameIndex);
    for (int i = 0; i < advance; i++) {
      int partIndex = this.frameStarts[frameIndex] + i;
      int glyphIndex = entryValue(partIndex, 0);
      if ((entryValue(partIndex, 3) & 0x10) != 0) {
        cacheFrame(paletteIndex, glyphIndex);
      } else {
        cacheGlyph(paletteIndex, glyphIndex);
      }
    }
  }


  public String toString() {
    return "";
  }


  /**
   * Byte 1 of a sequence part, read unsigned.
   */
  int partParam(int sequence, int index) {
    return this.parts[(this.frameOffsets[sequence] + index) * 5 + 1] & 0xff;
  }


  int frameCount(int sequence) {
    return this.frameCounts[sequence] & 0xff;
  }


  int getAdvance(int frame) {
    return this.advances[frame] & 0xff;
  }


  /**
   * In compact mode, channels 0 and 3 are unsigned bytes, and channels 1 and 2 are little-endian
   * 16-bit values with a signed high byte: 0x10 0xFF gives 16 + (-1 << 8) = -240. Otherwise each
   * channel is one signed byte.
   */
  int entryValue(int index, int channel) {
    if (this.compact) {
      int pos = index * 6;
      switch (channel) {
        case 0: return this.table[pos] & 0xff;
        case 1: return (this.table[pos + 1] & 0xff) + (this.table[pos + 2] << 8);
        case 2: return (this.table[pos + 3] & 0xff) + (this.table[pos + 4] << 8);
        case 3: return this.table[pos + 5] & 0xff;
        default: return 0;
      }
    } else {
      return this.table[(index << 2) + channel];
    }
  }


  /**
   * Computes a part's bounding box in fixed point with 8 fraction bits. Flag 0x20 first moves the
   * anchor by the part's offset, mirrored by flip bits 1 (horizontal) and 2 (vertical). Because &
   * binds tighter than ^, only the part's low four flag bits are XORed in, so two flips on the
   * same axis cancel.
   */
  void fillPart(int[] rect, int sequence, int index, int x, int y, int flags, int anchorX, int anchorY) {
    int pos = (this.frameOffsets[sequence] + index) * 5;
    int frame = this.parts[pos] & 0xff;
    if((flags & 0x20) != 0) {
      if((flags & 1) != 0) {
        anchorX += this.parts[pos + 2];
      } else {
        anchorX -= this.parts[pos + 2];
      }
      if((flags & 2) != 0) {
        anchorY += this.parts[pos + 3];
      } else {
        anchorY -= this.parts[pos + 3];
      }
    }
    fillRect(rect, frame, x, y, flags ^ this.parts[pos + 4] & 0xf, anchorX, anchorY);
  }


  /**
   * Fills rect with left, top, right and bottom, where x and y are already shifted by 8. With
   * offsetX 3, width 10 and anchorX 0 unflipped, left is -3 and rect[0] = x + 768; when flipped,
   * left is 13 and rect[0] = x - 3328.
   */
  void fillRect(int[] rect, int frame, int x, int y, int flags, int anchorX, int anchorY) {
    int pos = frame << 2;
    byte offsetX = this.offsets[pos++];
    byte offsetY = this.offsets[pos++];
    int w = this.offsets[pos++] & 0xff;
    int h = this.offsets[pos++] & 0xff;
    int left;
    if((flags & 1) != 0) {
      left = anchorX + (offsetX + w);
    } else {
      left = anchorX - offsetX;
    }
    int top;
    if((flags & 2) != 0) {
      top = anchorY + (offsetY + h);
    } else {
      top = anchorY - offsetY;
    }
    rect[0] = x - (left << 8);
    rect[1] = y - (top << 8);
    rect[2] = rect[0] + (w << 8);
    rect[3] = rect[1] + (h << 8);
  }


  /**
   * A nested frame entry takes that frame's box at the origin and then translates it by the pen
   * plus the entry offset; a plain glyph entry uses only the glyph size. The entry offsets are
   * shifted into fixed point first.
   */
  void fillFrameGlyph(int[] rect, int frame, int index, int x, int y, int flags, int anchorX, int anchorY) {
    int entry = this.frameStarts[frame] + index;
    int entryFlags = entryValue(entry, 3);
    int target = entryValue(entry, 0);
    int dx = entryValue(entry, 1) << 8;
    int dy = entryValue(entry, 2) << 8;
    if((entryFlags & 0x10) != 0) {
      fillRect(rect, target, 0, 0, (flags ^ entryFlags & 0xf), anchorX, anchorY);
      rect[0] += x + dx;
      rect[1] += y + dy;
      rect[2] += x + dx;
      rect[3] += y + dy;
    } else {
      setQuad(rect, target, x + dx, y + dy, entryFlags);
    }
  }


  void setQuad(int[] rect, int glyph, int x, int y, int flags) {
    rect[0] = x;
    rect[1] = y;
    rect[2] = x + ((this.widths[glyph] & 0xff) << 8);
    rect[3] = y + ((this.heights[glyph] & 0xff) << 8);
  }


  /**
   * Places the frame so that the part's offset, mirrored on flipped axes, sits at the anchor, and
   * then passes that shifted anchor down.
   */
  void drawPart(Graphics g, int sequence, int index, int x, int y, int flags, int anchorX, int anchorY) {
    int pos = (this.frameOffsets[sequence] + index) * 5;
    int frame = this.parts[pos] & 0xff;
    int offX;
    if((flags & 1) != 0) {
      offX = anchorX + this.parts[pos + 2];
    } else {
      offX = anchorX - this.parts[pos + 2];
    }
    int offY;
    if((flags & 2) != 0) {
      offY = anchorY + this.parts[pos + 3];
    } else {
      offY = anchorY - this.parts[pos + 3];
    }
    drawFrame(g, frame, x - offX, y - offY, flags ^ this.parts[pos + 4] & 0xf, offX, offY);
  }


  /**
   * Draws the frame's entries in table order, so later entries paint over earlier ones.
   */
  void drawFrame(Graphics g, int frame, int x, int y, int flags, int anchorX, int anchorY) {
    int count = this.advances[frame] & 0xff;
    for(int i = 0; i < count; i++) {
      drawFrameGlyph(g, frame, i, x, y, flags, anchorX, anchorY);
    }
  }


  /**
   * On flipped axes the entry offset is subtracted, and a glyph is moved back by its own size so
   * its mirrored image covers the mirrored span. Nested frames recurse with the combined flip
   * bits.
   */
  void drawFrameGlyph(Graphics g, int frame, int index, int x, int y, int flags, int anchorX, int anchorY) {
    int entry = this.frameStarts[frame] + index;
    int entryFlags = entryValue(entry, 3);
    int target = entryValue(entry, 0);
    if((flags & 1) != 0) {
      x -= entryValue(entry, 1);
    } else {
      x += entryValue(entry, 1);
    }
    if((flags & 2) != 0) {
      y -= entryValue(entry, 2);
    } else {
      y += entryValue(entry, 2);
    }
    if((entryFlags & 0x10) != 0) {
      drawFrame(g, target, x, y, flags ^ entryFlags & 0xf, anchorX, anchorY);
    } else {
      if((flags & 1) != 0) {
        x -= this.widths[target] & 0xff;
      }
      if((flags & 2) != 0) {
        y -= this.heights[target] & 0xff;
      }
      drawGlyph(g, target, x, y, flags ^ entryFlags & 0xf);
    }
  }


  /**
   * Flipped glyphs are always drawn from a cached Image with a transform. Unflipped glyphs are
   * decoded and drawn with drawRGB unless directDraw is set and cacheEnabled is clear, in which
   * case a cached Image is used. Any exception ends the draw silently.
   */
  void drawGlyph(final Graphics g, int glyphIndex, int xpos, int ypos, int flags) {
    try {
      if (this.cacheEnabled && (glyphIndex != this.lastGlyph || this.lastPage != this.currentPalette) && this.imageCache != null &&
          this.imageCache[this.currentPalette] != null)
        this.imageCache[this.lastPage] = null; 
      int width = this.widths[glyphIndex] & 0xFF;
      int height = this.heights[glyphIndex] & 0xFF;
      if (width <= 0 || height <= 0)
        return; 
      Image glyphImage = null;
      if (this.imageCache != null && this.imageCache[this.currentPalette] != null)
        glyphImage = this.imageCache[this.currentPalette][glyphIndex]; 
      if (glyphImage == null) {
        if ((flags & 0x3) != 0) {
          cacheGlyphs(this.currentPalette, glyphIndex, glyphIndex, -1);
          glyphImage = this.imageCache[this.currentPalette][glyphIndex];
          this.lastGlyph = glyphIndex;
          this.lastPage = this.currentPalette;
        } else if (!this.directDraw || this.cacheEnabled) {
          int[] pixels = decodeGlyph(glyphIndex, flags);
          if (pixels == null) return;
          int xOff = 0, yOff = 0, scanLength = width;
          // Negative positions are clipped by starting the read inside the buffer: xpos -3 and
          // width 10 give xOff 3, a width of 7 and a draw at x 0.
          if (xpos < 0) {
            xOff -= xpos;
            width += xpos;
            xpos = 0;
          }
          if (ypos < 0) {
            yOff -= ypos;
            height += ypos;
            ypos = 0;
          }
          if (width <= 0 || height <= 0) return;
          g.drawRGB(pixels, yOff * scanLength + xOff, scanLength, xpos, ypos, width, height, this.hasAlpha);
          return;
        } else {
          cacheGlyphs(this.currentPalette, glyphIndex, glyphIndex, -1);
          glyphImage = this.imageCache[this.currentPalette][glyphIndex];
        }
      }
      if (glyphImage == null) return;
      int regionW = glyphImage.getWidth(), regionH = glyphImage.getHeight(), regionX = 0, regionY = 0;
      // On a mirrored axis the source region still starts at 0, because after mirroring the pixels
      // hidden off-screen come from the far end of the source.
      if (xpos < 0) { if ((flags & 0x1) == 0) regionX -= xpos; regionW += xpos; xpos = 0; }
      if (ypos < 0) { if ((flags & 0x2) == 0) regionY -= ypos; regionH += ypos; ypos = 0; }
      if (regionW <= 0 || regionH <= 0) return;
      // These are the standard Sprite transform values: 2 mirrors horizontally, 1 flips
      // vertically, and 3 (a 180-degree rotation) does both; anchor 0 means top-left.
      if ((flags & 0x1) != 0) {
        if ((flags & 0x2) != 0) {
          g.drawRegion(glyphImage, regionX, regionY, regionW, regionH, 3, xpos, ypos, 0);
        } else {
          g.drawRegion(glyphImage, regionX, regionY, regionW, regionH, 2, xpos, ypos, 0);
        } 
      } else if ((flags & 0x2) != 0) {
        g.drawRegion(glyphImage, regionX, regionY, regionW, regionH, 1, xpos, ypos, 0);
      } else {
        g.drawRegion(glyphImage, regionX, regionY, regionW, regionH, 0, xpos, ypos, 0);
      } 
    } catch (Exception e) { return; }
  }

  // Shared buffer for decoded glyph pixels
  static int[] pixelBuffer = new int[16384];
  static int cachedKey = -1;
  static int cachedGlyph = -1;

  /**
   * Decodes into the shared static pixelBuffer, so the result is overwritten by the next decode
   * and width*height must fit in its 16384 ints. Packed formats write whole bytes with no padding
   * at row ends, so up to seven extra pixels can be written past the total.
   */
  int[] decodeGlyph(int glyphIndex, int flags) {
    if (this.pixelData == null || this.dataOffsets == null) return null;
    if (glyphIndex == cachedGlyph && this.hashCode() == cachedKey) {
      cachedGlyph = glyphIndex;
      cachedKey = hashCode();
      return pixelBuffer;
    }
    int width = this.widths[glyphIndex] & 0xFF;
    int height = this.heights[glyphIndex] & 0xFF;
    int[] output = pixelBuffer;
    // Uses the palette selected by currentPalette; cacheGlyph switches that field before calling
    // here.
    int[] palette = this.palettes[this.currentPalette];
    if (palette == null) return null;
    byte[] data = this.pixelData;
    int dataPos = this.dataOffsets[glyphIndex] & 0xFFFF;
    int pixelCount = 0;
    int total = width * height;
    if (this.compression == 25840) {
      // Run length and palette index packed into one byte
      while (pixelCount < total) {
        int runInfo = data[dataPos++] & 0xFF;
        // With runShift 4, the byte 0x37 selects palette[7] with a count of 3, and the
        // post-decrement loop writes count+1, so four pixels.
        int color = palette[runInfo & this.runMask];
        int count = runInfo >> this.runShift;
        while (count-- >= 0) output[pixelCount++] = color;
      }
    } else if (this.compression == 10225) {
      // Single literal pixels or runs of one color
      while (pixelCount < total) {
        // Codes 0 to 127 are single palette indices. A higher code means the next byte is a colour
        // repeated code-128 times, so 0x85 0x02 gives five pixels of palette[2].
        int code = data[dataPos++] & 0xFF;
        if (code > 127) {
          int color = palette[data[dataPos++] & 0xFF];
          code -= 128;
          while (code-- > 0) output[pixelCount++] = color;
        } else {
          output[pixelCount++] = palette[code];
        }
      }
    } else if (this.compression == 22258) {
      // Runs of literal pixels or runs of one color
      while (pixelCount < total) {
        // 0x83 followed by three bytes gives three literal pixels, and 0x04 0x07 gives four pixels
        // of palette[7].
        int run = data[dataPos++] & 0xFF;
        if (run > 127) {
          run -= 128;
          while (run-- > 0) output[pixelCount++] = palette[data[dataPos++] & 0xFF];
        } else {
          int color = palette[data[dataPos++] & 0xFF];
          while (run-- > 0) output[pixelCount++] = color;
        }
      }
    } else if (this.compression == 5632) {
      // 4-bit
      while (pixelCount < total) {
        // High nibble first, so within each byte the left pixel comes from bits 7 to 4.
        output[pixelCount++] = palette[(data[dataPos] >> 4) & 0xF];
        output[pixelCount++] = palette[data[dataPos] & 0xF];
        dataPos++;
      }
    } else if (this.compression == 1024) {
      // 2-bit
      while (pixelCount < total) {
        // The most significant bit pair is the leftmost of the four pixels.
        output[pixelCount++] = palette[(data[dataPos] >> 6) & 3];
        output[pixelCount++] = palette[(data[dataPos] >> 4) & 3];
        output[pixelCount++] = palette[(data[dataPos] >> 2) & 3];
        output[pixelCount++] = palette[data[dataPos] & 3];
        dataPos++;
      }
    } else if (this.compression == 512) {
      // 1-bit
      while (pixelCount < total) {
        // The most significant bit is the leftmost of the eight pixels.
        output[pixelCount++] = palette[(data[dataPos] >> 7) & 1];
        output[pixelCount++] = palette[(data[dataPos] >> 6) & 1];
        output[pixelCount++] = palette[(data[dataPos] >> 5) & 1];
        output[pixelCount++] = palette[(data[dataPos] >> 4) & 1];
        output[pixelCount++] = palette[(data[dataPos] >> 3) & 1];
        output[pixelCount++] = palette[(data[dataPos] >> 2) & 1];
        output[pixelCount++] = palette[(data[dataPos] >> 1) & 1];
        output[pixelCount++] = palette[data[dataPos] & 1];
        dataPos++;
      }
    } else if (this.compression == 22018) {
      // Raw 8-bit
      while (pixelCount < total) {
        output[pixelCount++] = palette[data[dataPos++] & 0xFF];
      }
    }
    return output;
  }


  void setPalette(int i) {
    this.currentPalette = i;
  }

  int getCurrentPalette() { return this.currentPalette; }

  int getLineSpacing() { return this.lineSpacing; }

  /** Sets the extra space between text lines, which getLineSpacing returns. */
  void setScroll(int spacing) { this.lineSpacing = spacing; }

  /**
   * Static, so the range applies to every instance until it is reset to -1.
   */
  static void setClip(int start, int end) {
    clipStart = start;
    clipEnd   = end;
  }

  /**
   * textWidth ends up as the widest line and textHeight as one line height plus one more per
   * newline. One spacing is removed because the last glyph's spacing is not visible: two glyphs of
   * width 5 with spacing 1 give 12, then 11.
   */
  void measureText(String s, boolean applyColors) {
    int spacing = entryValue(0, 1);
    textWidth = 0;
    textHeight = this.heights[0] & 0xff;
    int lastLine = measureRange(s, (clipStart >= 0) ? clipStart : 0, (clipEnd >= 0) ? clipEnd : s.length(), applyColors, true);
    if(lastLine > textWidth) {
      textWidth = lastLine;
    }
    if(textWidth > 0) {
      textWidth -= spacing;
    }
  }


  // '^' + digit selects a palette, '\001' + char sets the palette, '\002' + char is a direct glyph index
  int measureRange(String s, int start, int end, boolean applyColors, boolean trackLines) {
    // Entry 0's channel 1 is the inter-glyph spacing, and drawText uses its channel 2 as a
    // vertical shift.
    int spacing = entryValue(0, 1);
    int lineWidth = 0;
    if(start < 0) {
      start = 0;
    }
    if(end < 0) {
      end = s.length();
    }
    for(int pos = start; pos < end; pos++) {
      char c = s.charAt(pos);
      // '^' always consumes the next character; when applyColors is set, currentPalette changes
      // and measuring does not restore it.
      if(c == '^') {
        pos++;
        if(applyColors) {
          selectPaletteByDigit((byte)s.charAt(pos));
        }
      } else {
        int glyph;
        // Width is the glyph width at entry channel 0, minus the entry's channel 1, plus spacing:
        // width 7, channel 1 equal to 1 and spacing 1 add 7.
        if(c > ' ') {
          glyph = this.charMap[c] & 0xff;
        } else {
          if(c == ' ') {
            lineWidth += (this.widths[0] & 0xff) + spacing;
            continue;
          }
          if(c == '\n') {
            // Only when trackLines is set does a newline fold this line into textWidth and add a
            // line height; otherwise the newline just adds nothing.
            if(trackLines) {
              if(lineWidth > textWidth) {
                textWidth = lineWidth;
              }
              lineWidth = 0;
              textHeight += this.lineSpacing + (this.heights[0] & 0xff);
            }
            continue;
          }
          // The palette byte after \001 is skipped, so palette codes never change measured width.
          if(c == '\001') {
            pos++;
            continue;
          } 
          // Other control characters are ignored; after \002 the next character is used as an
          // entry index directly.
          if(c != '\002')
            continue; 
          pos++;
          glyph = s.charAt(pos);
        } 
        int entry = entryValue(glyph, 0);
        lineWidth += (this.widths[entry] & 0xff) - entryValue(glyph, 1) + spacing;
      } 
    } 
    return lineWidth;
  }


  /**
   * The anchor bits match the Graphics constants RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER 2,
   * together 0x2b, and the text is measured only when one of them is set. The baseline is first
   * raised by entry 0's channel 2.
   */
  void drawText(Graphics g, String s, int x, int y, int anchor) {
    int spacing = entryValue(0, 1);
    y -= entryValue(0, 2);
    if((anchor & 0x2b) != 0) {
      measureText(s, false);
      if((anchor & 8) != 0) {
        x -= textWidth;
      } else if((anchor & 1) != 0) {
        x -= textWidth >> 1;
      } 
      if((anchor & 0x20) != 0) {
        y -= textHeight;
      } else if((anchor & 2) != 0) {
        y -= textHeight >> 1;
      } 
    } 
    int penX = x;
    int penY = y;
    // The palette is restored at the end, so '^' and \001 codes last only for this call.
    int savedPalette = this.currentPalette;
    int start = (clipStart >= 0) ? clipStart : 0;
    int end = (clipEnd >= 0) ? clipEnd : s.length();
    for(int pos = start; pos < end; pos++) {
      char c = s.charAt(pos);
      int glyph;
      if(c > ' ') {
        if(c == '^') {
          pos++;
          selectPaletteByDigit((byte)s.charAt(pos));
          continue;
        } 
        glyph = this.charMap[c] & 0xff;
      } else {
        if(c == ' ') {
          penX += (this.widths[0] & 0xff) + spacing;
          continue;
        }
        if(c == '\n') {
          penX = x;
          penY += this.lineSpacing + (this.heights[0] & 0xff);
          continue;
        }
        if(c == '\001') {
          pos++;
          // Unlike '^', the next character's code itself becomes the palette index, with no digit
          // decoding or range check.
          this.currentPalette = s.charAt(pos);
          continue;
        }
        if(c != '\002')
          continue;
        pos++;
        glyph = s.charAt(pos);
      } 
      int widthGlyph = glyph;
      // For a nested frame entry, the advance width comes from the glyph of that frame's first
      // entry.
      if((entryValue(glyph, 3) & 0x10) != 0) {
        widthGlyph = this.frameStarts[entryValue(glyph, 0)];
      } 
      int entry = entryValue(widthGlyph, 0);
      // Frame 0 with index glyph draws table entry frameStarts[0] + glyph, unflipped and with a
      // zero anchor.
      drawFrameGlyph(g, 0, glyph, penX, penY, 0, 0, 0);
      penX += (this.widths[entry] & 0xff) - entryValue(glyph, 1) + spacing;
    } 
    this.currentPalette = savedPalette;
  }


  /**
   * Byte overload of the String measurer; bytes are read unsigned, and the byte values 94, 32, 10,
   * 1 and 2 play the roles of '^', space, newline and the two control codes.
   */
  void measureText(byte[] text, boolean applyColors) {
    int spacing = entryValue(0, 1);
    textWidth = 0;
    textHeight = this.heights[0] & 0xff;
    int lastLine = measureRange(text, (clipStart >= 0) ? clipStart : 0, (clipEnd >= 0) ? clipEnd : text.length, applyColors, true);
    if(lastLine > textWidth) {
      textWidth = lastLine;
    }
    if(textWidth > 0) {
      textWidth -= spacing;
    }
  }


  int measureRange(byte[] text, int start, int end, boolean applyColors, boolean trackLines) {
    int spacing = entryValue(0, 1);
    int lineWidth = 0;
    if(start < 0) {
      start = 0;
    }
    if(end < 0) {
      end = text.length;
    }
    for(int pos = start; pos < end; pos++) {
      int c = text[pos] & 0xff;
      if(c == 94) {
        pos++;
        if(applyColors) {
          selectPaletteByDigit((byte)(text[pos] & 0xff));
        }
      } else {
        int glyph;
        if(c > 32) {
          glyph = this.charMap[c] & 0xff;
        } else {
          if(c == 32) {
            lineWidth += (this.widths[0] & 0xff) + spacing;
            continue;
          }
          if(c == 10) {
            if(trackLines) {
              if(lineWidth > textWidth) {
                textWidth = lineWidth;
              }
              lineWidth = 0;
              textHeight += this.lineSpacing + (this.heights[0] & 0xff);
            }
            continue;
          }
          if(c == 1) {
            pos++;
            continue;
          }
          if(c != 2)
            continue;
          pos++;
          glyph = text[pos] & 0xff;
        } 
        int entry = entryValue(glyph, 0);
        lineWidth += (this.widths[entry] & 0xff) - entryValue(glyph, 1) + spacing;
      } 
    } 
    return lineWidth;
  }


  /**
   * Same as the String version, except that the palette after \001 is read as an unsigned byte.
   */
  void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
    int spacing = entryValue(0, 1);
    y -= entryValue(0, 2);
    if((anchor & 0x2b) != 0) {
      measureText(text, false);
      if((anchor & 8) != 0) {
        x -= textWidth;
      } else if((anchor & 1) != 0) {
        x -= textWidth >> 1;
      } 
      if((anchor & 0x20) != 0) {
        y -= textHeight;
      } else if((anchor & 2) != 0) {
        y -= textHeight >> 1;
      } 
    } 
    int penX = x;
    int penY = y;
    int savedPalette = this.currentPalette;
    int start = (clipStart >= 0) ? clipStart : 0;
    int end = (clipEnd >= 0) ? clipEnd : text.length;
    for(int pos = start; pos < end; pos++) {
      int c = text[pos] & 0xff;
      int glyph;
      if(c > 32) {
        if(c == 94) {
          pos++;
          selectPaletteByDigit((byte)(text[pos] & 0xff));
          continue;
        } 
        glyph = this.charMap[c] & 0xff;
      } else {
        if(c == 32) {
          penX += (this.widths[0] & 0xff) + spacing;
          continue;
        }
        if(c == 10) {
          penX = x;
          penY += this.lineSpacing + (this.heights[0] & 0xff);
          continue;
        }
        if(c == 1) {
          pos++;
          this.currentPalette = text[pos] & 0xff;
          continue;
        }
        if(c != 2)
          continue;
        pos++;
        glyph = text[pos] & 0xff;
      } 
      int widthGlyph = glyph;
      if((entryValue(glyph, 3) & 0x10) != 0) {
        widthGlyph = this.frameStarts[entryValue(glyph, 0)];
      } 
      int entry = entryValue(widthGlyph, 0);
      drawFrameGlyph(g, 0, glyph, penX, penY, 0, 0, 0);
      penX += (this.widths[entry] & 0xff) - entryValue(glyph, 1) + spacing;
    } 
    this.currentPalette = savedPalette;
  }


  /**
   * Splits the text at newline bytes (at most 99, as lineEnds holds 100) and draws each line
   * through the clip range. The vertical anchor is applied to the total height here and again by
   * drawText for each single line, and the horizontal anchor is applied per line. The clip range
   * is left at -1 afterward.
   */
  int drawWrapped(Graphics g, byte[] text, int x, int y, int anchor) {
    int lineCount = 0;
    int length = text.length;
    int[] lineEnds = new int[100];
    int lineHeight = this.lineSpacing + (this.heights[0] & 0xff);
    int totalHeight = 0;
    for(int i = 0; i < length; i++) {
      if((text[i] & 0xff) == 10) {
        lineEnds[lineCount++] = i;
        totalHeight += lineHeight;
      } 
    } 
    lineEnds[lineCount++] = length;
    if((anchor & 0x20) != 0) {
      y -= totalHeight;
    } else if((anchor & 2) != 0) {
      y -= totalHeight >> 1;
    } 
    for(int line = 0; line < lineCount; line++) {
      clipStart = (line > 0) ? lineEnds[line - 1] + 1 : 0;
      clipEnd = lineEnds[line];
      drawText(g, text, x, y, anchor);
      y += lineHeight;
    } 
    clipStart = -1;
    clipEnd = -1;
    return lineCount;
  }


  /**
   * Takes only the ASCII digits '0' to '9'. Digits at or above paletteCount clamp to the last
   * palette, so '7' with 4 palettes selects 3; any other byte is ignored.
   */
  void selectPaletteByDigit(byte index) {
    if(index >= 48 && index <= 57) {
      int digit = index - 48;
      if(digit < this.paletteCount) {
        this.currentPalette = digit;
      } else {
        this.currentPalette = this.paletteCount - 1;
      } 
    } 
  }
  


  /**
   * Uses the same width formula as measureRange, including spacing; control characters below space
   * give 0.
   */
  int charWidth(int c) {
    if(c > ' ') {
      int glyph = this.charMap[c] & 0xff;
      int entry = entryValue(glyph, 0);
      return (this.widths[entry] & 0xff) - entryValue(glyph, 1) + entryValue(0, 1);
    } 
    if(c == ' ') {
      return (this.widths[0] & 0xff) + entryValue(0, 1);
    } 
    return 0;
  }


  int getLineHeight() {
    return this.heights[0] & 0xff;
  }


  /**
   * end is inclusive, hence end+1 for the half-open clip. The clip range and textWidth are saved
   * and restored around the call, so callers can measure words in the middle of other measuring.
   */
  int measureWidth(byte[] text, int start, int end) {
    int clipStartBak = clipStart;
    int clipEndBak   = clipEnd;
    int textWidthBak = textWidth;
    setClip(start, end + 1);
    measureText(text, false);
    int measured = textWidth;
    clipStart = clipStartBak;
    clipEnd   = clipEndBak;
    textWidth = textWidthBak;
    // This adds back the trailing spacing that measureText removed. textHeight is not restored.
    return measured + entryValue(0, 1);
  }


  /**
   * Returns the index of the last byte before the next space or newline. A start on a space
   * returns start-1, and a start past the end returns -1.
   */
  int findWordEnd(byte[] text, int i) {
    if(i >= text.length) {
      return -1;
    } 
    while(i < text.length) {
      if(text[i] == 32 || text[i] == 10) {
        return i - 1;
      } 
      i++;
    } 
    return text.length - 1;
  }


  int wrapLines(byte[] text, int maxWidth) {
    return wrapLines(text, maxWidth, true);
  }


  /**
   * Rewraps in place: with wordWrap, old newlines first become spaces. Words are then added
   * greedily, and when a word pushes the line past maxWidth, the byte before the word becomes a
   * newline. pos > 0 keeps the first word unbroken, so a word wider than maxWidth stays on its own
   * line. Returns the line count.
   */
  int wrapLines(byte[] text, int maxWidth, boolean wordWrap) {
    if(wordWrap) {
      replaceNewlines(text);
    } 
    int lineWidth = 0;
    int lines = 1;
    int pos = 0;
    while(pos < text.length) {
      byte c = text[pos];
      if(c == 10) {
        lineWidth = 0;
        lines++;
        pos++;
        continue;
      } 
      if(c == 32) {
        lineWidth += charWidth(32);
        pos++;
        continue;
      } 
      int wordEnd = findWordEnd(text, pos);
      int wordWidth = measureWidth(text, pos, wordEnd);
      if(wordEnd == text.length - 1) {
        // The final word loses table[1], the first byte of entry 0's channel 1; when entries are
        // not compact, that byte is the whole spacing value.
        wordWidth -= this.table[1];
      } 
      lineWidth += wordWidth;
      // break the line at the space before the word
      if(lineWidth > maxWidth && pos > 0) {
        // At a maxWidth of 50, a line at 45 plus a word of 10 reaches 55, so the preceding space
        // becomes a newline and the new line starts at 10.
        text[pos - 1] = 10;
        lineWidth = wordWidth;
        lines++;
      } 
      pos = wordEnd + 1;
    } 
    return lines;
  }


  void replaceNewlines(byte[] buf) {
    for(int i = 0; i < buf.length; i++)
      if(buf[i] == 10)
        buf[i] = 32; 
  }


  /**
   * Out-of-range indexes fall back to palette 0, whereas digit codes clamp to the last palette.
   */
  void selectPalette(int index) {
    if(index < this.paletteCount) {
      this.currentPalette = index;
    } else {
      this.currentPalette = 0;
    } 
  }


  /**
   * Frames past the end of the frame list are ignored; all others are drawn unflipped with a zero
   * anchor.
   */
  void drawOverlayFrame(Graphics g, int frame, int x, int y) {
    if(frame < this.advances.length) {
      drawFrame(g, frame, x, y, 0, 0, 0);
    } 
  }


  /**
   * Sequences past the end are ignored, and an index above the last part is clamped to that last
   * part.
   */
  void drawFrameLimited(Graphics g, int sequence, int index, int x, int y) {
    if(sequence < this.frameCounts.length) {
      int lastIndex = (this.frameCounts[sequence] & 0xff) - 1;
      if(index > lastIndex) {
        index = lastIndex;
      } 
      drawPart(g, sequence, index, x, y, 0, 0, 0);
    } 
  }
}
