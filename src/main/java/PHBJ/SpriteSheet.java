package PHBJ;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite sheet and bitmap font loaded from a packed little-endian binary: modules (images),
 * frames built from module parts, animations built from frames, and palettes. As a font, module i
 * is the glyph of character 32 + i (module 0, the space, gives the line height); control code 1
 * switches to the palette given by the next character (255: back to the text's first palette),
 * code 2 draws the module given by the next character.
 */
class SpriteSheet {
   byte[] moduleWidths;
   byte[] moduleHeights;
   // 4 bytes per part: module, x, y, flags
   byte[] parts;
   byte[] framePartCounts;
   short[] frameFirstParts;
   int[] frameWidths;
   // 4 bytes per frame: x, y, width, height
   byte[] frameRects;
   // 5 bytes per animation frame: frame, duration, x, y, flags
   byte[] animFrames;
   byte[] animFrameCounts;
   short[] animFirstFrames;
   // palettes of ARGB colours
   int[][] cells;
   int[][] cellsUsed;
   int paletteCount;
   byte[] pixelData;
   int[] pixelOffsets;
   Image[][] imageCache;
   int palette;
   int lineSpacing;
   short[] lineCounts;

   static int textWidth;
   static int textHeight;
   static short[] lastWrap;
   static int[] lineHeights = new int[1];

   static int u16(byte[] d, int o) {
      return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8);
   }

   void load(byte[] d, int o) {
      if (d == null) {
         return;
      }
      int flags = u16(d, o + 2) | (u16(d, o + 4) << 16);
      o += 6;
      int n = u16(d, o);
      o += 2;
      moduleWidths = new byte[n];
      moduleHeights = new byte[n];
      for (int i = 0; i < n; i++) {
         if ((flags & 2) != 0) {
            o += 2;
         }
         moduleWidths[i] = d[o++];
         moduleHeights[i] = d[o++];
      }
      int p = u16(d, o);
      o += 2;
      parts = new byte[p * 4];
      System.arraycopy(d, o, parts, 0, parts.length);
      o += parts.length;
      int f = u16(d, o);
      o += 2;
      framePartCounts = new byte[f];
      frameFirstParts = new short[f];
      for (int i = 0; i < f; i++) {
         framePartCounts[i] = d[o];
         frameFirstParts[i] = (short) u16(d, o + 2);
         o += 4;
      }
      frameRects = new byte[f * 4];
      frameWidths = new int[f];
      System.arraycopy(d, o, frameRects, 0, frameRects.length);
      o += frameRects.length;
      for (int i = 0; i < f; i++) {
         frameWidths[i] = frameRects[i * 4 + 2] & 0xFF;
      }
      int a = u16(d, o);
      o += 2;
      animFrames = new byte[a * 5];
      System.arraycopy(d, o, animFrames, 0, animFrames.length);
      o += animFrames.length;
      int s = u16(d, o);
      o += 2;
      animFrameCounts = new byte[s];
      animFirstFrames = new short[s];
      for (int i = 0; i < s; i++) {
         animFrameCounts[i] = d[o];
         animFirstFrames[i] = (short) u16(d, o + 2);
         o += 4;
      }
      if (n == 0) {
         return;
      }
      // palette type 0x8888 (ARGB8888) is the one read
      o += 2;
      paletteCount = d[o++] & 0xFF;
      int colours = d[o++] & 0xFF;
      if (colours == 0) {
         colours = 256;
      }
      cells = new int[16][];
      cellsUsed = new int[16][];
      for (int i = 0; i < paletteCount; i++) {
         cells[i] = new int[colours];
         for (int j = 0; j < colours; j++) {
            cells[i][j] = u16(d, o) | (u16(d, o + 2) << 16);
            o += 4;
         }
      }
      // pixel format 0x5602: one palette index per byte, row by row
      o += 2;
      pixelOffsets = new int[n];
      int total = 0;
      for (int i = 0, q = o; i < n; i++) {
         int len = u16(d, q);
         pixelOffsets[i] = total;
         total += len;
         q += 2 + len;
      }
      pixelData = new byte[total];
      for (int i = 0; i < n; i++) {
         int len = u16(d, o);
         System.arraycopy(d, o + 2, pixelData, pixelOffsets[i], len);
         o += 2 + len;
      }
      imageCache = new Image[16][];
   }

   void setPalette(int p) {
      palette = p;
      if (cells != null && cells[p] != null) {
         int[] used = cellsUsed[p];
         boolean same = used != null;
         for (int i = 0; same && i < used.length; i++) {
            same = used[i] == cells[p][i];
         }
         if (!same) {
            imageCache[p] = null;
            int[] copy = new int[cells[p].length];
            System.arraycopy(cells[p], 0, copy, 0, copy.length);
            cellsUsed[p] = copy;
         }
      }
   }

   void setLineSpacing(int gap) {
      lineSpacing = gap;
   }

   void drawTile(Graphics g, int module, int x, int y, int flags) {
      int w = moduleWidths[module] & 0xFF;
      int h = moduleHeights[module] & 0xFF;
      if (w == 0 || h == 0 || pixelData == null || cells[palette] == null) {
         return;
      }
      if (imageCache[palette] == null) {
         imageCache[palette] = new Image[moduleWidths.length];
      }
      Image img = imageCache[palette][module];
      if (img == null) {
         int[] argb = new int[w * h];
         int[] pal = cells[palette];
         int src = pixelOffsets[module];
         for (int i = 0; i < argb.length && src + i < pixelData.length; i++) {
            argb[i] = pal[pixelData[src + i] & 0xFF];
         }
         img = Image.createRGBImage(argb, w, h, true);
         imageCache[palette][module] = img;
      }
      int t = Sprite.TRANS_NONE;
      if ((flags & 3) == 1) {
         t = Sprite.TRANS_MIRROR;
      } else if ((flags & 3) == 2) {
         t = Sprite.TRANS_MIRROR_ROT180;
      } else if ((flags & 3) == 3) {
         t = Sprite.TRANS_ROT180;
      }
      g.drawRegion(img, 0, 0, w, h, t, x, y, 0);
   }

   // flags bit 0 mirrors, bit 1 flips; anchorX/anchorY shift the frame left/up
   void drawFrame(Graphics g, int frame, int x, int y, int flags, int anchorX, int anchorY) {
      int count = framePartCounts[frame] & 0xFF;
      for (int i = 0; i < count; i++) {
         int pos = (frameFirstParts[frame] + i) * 4;
         int module = parts[pos] & 0xFF;
         int px = (flags & 1) != 0 ? x - parts[pos + 1] - (moduleWidths[module] & 0xFF) : x + parts[pos + 1];
         int py = (flags & 2) != 0 ? y - parts[pos + 2] - (moduleHeights[module] & 0xFF) : y + parts[pos + 2];
         drawTile(g, module, px - anchorX, py - anchorY, flags ^ (parts[pos + 3] & 0xF));
      }
   }

   void drawAnimFrame(Graphics g, int anim, int index, int x, int y, int flags, int anchorX, int anchorY) {
      int pos = (animFirstFrames[anim] + index) * 5;
      x += (flags & 1) != 0 ? -animFrames[pos + 2] : animFrames[pos + 2];
      y += (flags & 2) != 0 ? -animFrames[pos + 3] : animFrames[pos + 3];
      drawFrame(g, animFrames[pos] & 0xFF, x, y, flags ^ (animFrames[pos + 4] & 0xF), anchorX, anchorY);
   }

   void drawAnimation(Graphics g, int anim, int x, int y, int flags) {
      drawAnimFrame(g, anim, 0, x, y, flags, 0, 0);
   }

   int getFrameCount(int anim) {
      return animFrameCounts[anim] & 0xFF;
   }

   int getFrameDuration(int anim, int index) {
      return animFrames[(animFirstFrames[anim] + index) * 5 + 1] & 0xFF;
   }

   // bounds of a frame as {left, top, right, bottom} in 8.8 fixed point
   void getBounds(int[] rect, int frame, int x, int y, int flags, int anchorX, int anchorY) {
      int left = (flags & 1) != 0 ? x - anchorX - frameRects[frame * 4] - (frameRects[frame * 4 + 2] & 0xFF) : x - anchorX + frameRects[frame * 4];
      int top = (flags & 2) != 0 ? y - anchorY - frameRects[frame * 4 + 1] - (frameRects[frame * 4 + 3] & 0xFF) : y - anchorY + frameRects[frame * 4 + 1];
      rect[0] = left << 8;
      rect[1] = top << 8;
      rect[2] = (left + (frameRects[frame * 4 + 2] & 0xFF)) << 8;
      rect[3] = (top + (frameRects[frame * 4 + 3] & 0xFF)) << 8;
   }

   int glyphAdvance(int module) {
      return (moduleWidths[module] & 0xFF) + 1;
   }

   // width of the widest line and height of all lines of s into textWidth and textHeight
   void measure(String s) {
      textWidth = 0;
      int lineHeight = moduleHeights[0] & 0xFF;
      textHeight = lineHeight;
      int w = 0;
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '\n') {
            textHeight += lineHeight + lineSpacing;
            w = 0;
         } else if (c == 1) {
            i++;
         } else if (c == 2) {
            w += glyphAdvance(s.charAt(++i));
         } else if (c >= 32 && c - 32 < moduleWidths.length) {
            w += glyphAdvance(c - 32);
         }
         if (w > textWidth) {
            textWidth = w;
         }
      }
   }

   void drawLine(Graphics g, String s, int start, int end, int x, int y) {
      int saved = palette;
      for (int i = start; i < end; i++) {
         char c = s.charAt(i);
         int module = c - 32;
         if (c == 1) {
            // palette 255 goes back to the palette the text started with
            int p = s.charAt(++i);
            setPalette(p == 255 ? saved : p);
            continue;
         } else if (c == 2) {
            module = s.charAt(++i);
         } else if (c < 32 || module >= moduleWidths.length) {
            continue;
         }
         drawTile(g, module, x, y, 0);
         x += glyphAdvance(module);
      }
      setPalette(saved);
   }

   void drawString(Graphics g, String s, int x, int y, int anchor) {
      drawMultiline(g, s, x, y, anchor);
   }

   // draws s, which may hold '\n', as a block placed by the Graphics anchor
   void drawMultiline(Graphics g, String s, int x, int y, int anchor) {
      measure(s);
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= textHeight / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= textHeight;
      }
      int start = 0;
      while (start <= s.length()) {
         int end = s.indexOf('\n', start);
         if (end < 0) {
            end = s.length();
         }
         drawAlignedLine(g, s, start, end, x, y, anchor);
         y += (moduleHeights[0] & 0xFF) + lineSpacing;
         start = end + 1;
      }
   }

   void drawAlignedLine(Graphics g, String s, int start, int end, int x, int y, int anchor) {
      measure(s.substring(start, end));
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= textWidth / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= textWidth;
      }
      drawLine(g, s, start, end, x, y);
   }

   // breaks s into lines no wider than width: {count, start0, end0, start1, end1, ...}
   short[] wrapText(String s, int width, int height) {
      short[] lines = new short[2 * s.length() + 3];
      int count = 0;
      int start = 0;
      int w = 0;
      int lastSpace = -1;
      for (int i = 0; i <= s.length(); i++) {
         char c = i < s.length() ? s.charAt(i) : '\n';
         if (c == 1 || c == 2) {
            w += c == 2 ? glyphAdvance(s.charAt(i + 1)) : 0;
            i++;
            continue;
         }
         if (c == ' ') {
            lastSpace = i;
         }
         w += c == '\n' || c < 32 || c - 32 >= moduleWidths.length ? 0 : glyphAdvance(c - 32);
         if (c == '\n' || (w > width && lastSpace > start)) {
            int end = c == '\n' ? i : lastSpace;
            lines[1 + 2 * count] = (short) start;
            lines[2 + 2 * count] = (short) end;
            count++;
            start = end + 1;
            i = end;
            w = 0;
            lastSpace = -1;
         }
      }
      lines[0] = (short) count;
      lineHeights[0] = (moduleHeights[0] & 0xFF) + lineSpacing;
      lineCounts = lines;
      lastWrap = lines;
      return lines;
   }

   // draws lines first..last (-1: to the end) of a wrap; the anchor places the whole block
   void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int last, int anchor) {
      if (last < 0 || last >= lines[0]) {
         last = lines[0] - 1;
      }
      int lineHeight = (moduleHeights[0] & 0xFF) + lineSpacing;
      int blockHeight = (last - first + 1) * lineHeight - lineSpacing;
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= blockHeight / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= blockHeight;
      }
      for (int i = first; i <= last; i++, y += lineHeight) {
         drawAlignedLine(g, s, lines[1 + 2 * i], lines[2 + 2 * i], x, y, anchor);
      }
   }

   // a dashed line, dashes and gaps of 3 pixels shifted by phase, width pixels thick
   static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2, int color, int width, int phase) {
      g.setColor(color);
      int dx = x2 - x1;
      int dy = y2 - y1;
      int steps = Math.max(Math.abs(dx), Math.abs(dy));
      for (int i = 0; i <= steps; i++) {
         if ((i + phase) % 6 < 3) {
            int x = steps == 0 ? x1 : x1 + dx * i / steps;
            int y = steps == 0 ? y1 : y1 + dy * i / steps;
            g.fillRect(x - width / 2, y - width / 2, width, width);
         }
      }
   }
}
