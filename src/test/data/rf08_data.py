#!/usr/bin/env python3
"""Writes the RF08 demo's data files into src/main/resources/RF08.

Formats as RF08.GameCanvas (loadStrings, loadTables, readResource + loadTableChunk, loadResources,
loadFrames, loadSounds, decodeImage, loadImage) and RF08.SpriteSheet.load parse them. Art is
blank placeholder art; texts are their own numbers, but for the
entries that name the other files; names of teams and players are placeholders.
Run from the project root: python3 src/test/data/rf08_data.py
"""
import struct

from datafiles import H, I, MIDI, png

OUT = "src/main/resources/RF08/"
B = lambda v: struct.pack(">H", v)
BI = lambda v: struct.pack(">I", v)

GLYPHS = 141  # the characters of GameCanvas's glyph-order string


def sheet(modules=((0, 0),) * 8, groups=300, glyphs=None, palettes=9, colors=2):
    """SpriteSheet.parse: blank modules (w, h); part groups of no part, or one glyph each; nine
    frame records (group 0, 1 tick each), the steps of every one of the 300 animations (the kick
    steps reach 7; the turns 147-150 have six, one for each of Unit's cooldowns); format2 0x8888
    palettes of ARGB colours (colour 0 transparent); codec 0x64F0 (run << bits | index)."""
    compact = glyphs is None
    b = H(0) + I(0x1000 if compact else 0) + H(len(modules)) + b"".join(bytes(m) for m in modules)
    if compact:
        b += H(0) + H(groups) + b"".join(bytes([0]) + H(0) for _ in range(groups))
    else:  # glyph g: one part showing module 0; partData byte 2 is its advance
        b += H(1) + bytes(4) + H(glyphs) + b"".join(bytes([1]) + H(0) for _ in range(glyphs))
        b += b"".join(bytes([0, 0, 6, 0]) for _ in range(glyphs))
    b += H(9) + bytes([0, 1, 0, 0, 0]) * 9 + H(300) + b"".join(bytes([6 if 147 <= a <= 150 else 8]) + H(0) for a in range(300))
    colours = [[0] + [0xFF000000 | (0x101010 * ((p * 5 + c * 3) % 16)) for c in range(1, colors)] for p in range(palettes)]
    b += H(0x8888) + bytes([palettes, colors % 256]) + b"".join(I(c) for p in colours for c in p)
    b += H(0x64F0) + H(0) * len(modules)
    return BI(len(b)) + b


def image(w=16, h=16, palettes=9, transparent=True):
    """decodeImage: 8 skipped, u16 w, h, 10 skipped, palettes, colours, ARGB, codec 0x64F0, length, RLE."""
    runs = b""
    left = w * h
    while left:
        n = min(left, 128)
        runs += bytes([(n - 1) << 1 | (0 if transparent else 1)])
        left -= n
    colours = b"".join(I(0) + I(0xFF208020) for _ in range(palettes))
    return bytes(8) + H(w) + H(h) + bytes(10) + bytes([palettes, 2]) + colours + H(0x64F0) + H(len(runs)) + runs


files = {}
strings = [str(k) for k in range(565)]
# Sheets: slots 0-24 (493-517; 515-517 are the fonts, whose names the loader also matches),
# the level-1 sheet of slot 15 (518), the bar sheet (536) and the showActor sheets (550-559).
for k in list(range(493, 519)) + [536] + list(range(550, 560)):
    strings[k] = "/s%d" % k
    if 515 <= k <= 517:  # font: blank glyphs 6 wide; module 0's height (8) sets the line height
        files[strings[k]] = sheet([(0, 8)], glyphs=GLYPHS, palettes=8)
    elif k == 493:  # the first sheet parsed fills the shared palette table: 24 palettes of 32
        files[strings[k]] = sheet(palettes=24, colors=32)
    elif k == 494:  # slot 1 draws module 101 from SpriteSheet.bitmaps
        files[strings[k]] = sheet([(0, 0)] * 102)
    else:
        files[strings[k]] = sheet()
# Palette images (loadImage / decodeImage); 522-523 are drawn with palette rows up to 8; those
# that loadLevel reads go into its 4-row cellMap, so they have 4 palettes.
for k in [519, 522, 523] + list(range(525, 536)) + [537] + list(range(539, 550)) + [560]:
    strings[k] = "/i%d" % k
    files[strings[k]] = image(palettes=9 if k in (522, 523) else 4)
for k in (520, 521):
    strings[k] = "/p%d" % k
    files[strings[k]] = png(16, 16)
files["/l1"] = png(240, 320)
files["/ub"] = png(240, 320)

# /o: u16 1, one u32 BE: the length of the string block; the string block (u16 count, count u32,
# count UTF); then u16 2, two cumulative ends, and the two level sections (12 skipped bytes each).
utf = [B(len(s.encode("utf-8"))) + s.encode("utf-8") for s in strings]
ends, pos = [], 0
for u in utf:
    ends.append(pos)
    pos += len(u)
block = B(len(strings)) + b"".join(BI(e) for e in ends) + b"".join(utf)
levels = bytes(13) + bytes(13)
files["/o"] = B(1) + BI(len(block)) + block + B(2) + BI(13) + BI(26) + levels

# /a: u16 N, N u16 chunk offsets (chunk k at the base + offset k-1), chunks 0-8.
team_grid = bytes([4]) + b"".join(
    B(96) + b"".join(B(((col // 8) * 32 + row * 8 + col % 8) % 208) for col in range(96)) for row in range(4))
chunks = [
    bytes([1, 0]),                                   # 0 animTable: one entry of no sprites
    team_grid,                                       # 1 mapData: 4 rows of 12 pages of 8 teams
    bytes([6, 0, 1, 2, 3, 4, 5]),                    # 2 indexTable: the six team stats
    bytes([6, 0, 1, 2, 3, 10, 11]),                  # 3 altIndexTable: player stats in cellData
    bytes([6, 2, 4, 6, 8, 10, 12]),                  # 4 timeTable: minutes
    bytes([5, 0, 16, 24, 28, 30]),                   # 5 auxTableB: bracket rounds in moveList
    bytes([6, 0, 1, 2, 3, 4, 5]),                    # 6 dataBuffer
    bytes([6, 0, 1, 2, 3, 4, 5]),                    # 7 dataX
    bytes([9]) + b"".join(B(v) for v in (1, 2, 4, 8, 18, 36, 72, 144, 288)),  # 8 shiftTable
]
offs, pos = [], 0
for c in chunks[:-1]:
    pos += len(c)
    offs.append(pos)
files["/a"] = B(len(offs)) + b"".join(B(o) for o in offs) + b"".join(chunks)
assert len(files["/a"]) <= 1783

# /f7: formations, 67 bytes: byte 0, digits 1-4, ten slots (x, y, four reach bytes), limits 65-66.
FORMATIONS = (("4411", (-11, -11, -11, -11, -6, -6, -6, -6, -3, -1)),
              ("4321", (-11, -11, -11, -11, -6, -6, -6, -4, -4, -1)),
              ("3511", (-11, -11, -11, -6, -6, -6, -6, -6, -3, -1)))
f7 = bytes([len(FORMATIONS)])
for digits, xs in FORMATIONS:
    rec = b"F" + digits.encode()
    counts = [int(d) for d in digits]
    ys, slot = [], 0
    for n in counts:
        ys += [(-8 + 16 * i // (n - 1)) if n > 1 else 0 for i in range(n)]
    for x, y in zip(xs, ys):
        rec += struct.pack("bbbbbb", x, y, 6, 6, 6, 6)
    rec += struct.pack("bb", 10, -14)
    assert len(rec) == 67
    f7 += rec
files["/f7"] = f7

# /d: 208 strengths; 208 team records of 15 bytes; 208 x 21 player records of 9 bytes; name text.
text = bytearray()


def name(s):
    text.extend(s.encode("latin-1"))
    return len(text) - len(s), len(s)


d = bytearray(40 + (i * 7) % 50 for i in range(208))
for t in range(208):
    off, n = name("Team %d" % t)
    d += B(off) + bytes([n]) + ("T%02d" % (t % 100)).encode()
    d += bytes([(t % 8) << 4 | (t + 3) % 8, (t + 1) % 8 << 4 | (t + 4) % 8, (t + 2) % 8 << 4 | (t + 5) % 8, 0x33])
    d += bytes([t % len(FORMATIONS), 0x23, 0x34, 0x23, 0x45])
for t in range(208):
    for p in range(21):
        off, n = name("P%d" % (t * 21 + p))
        role = 7 if p in (0, 11) else 6 if p % 11 <= 4 else 5 if p % 11 <= 8 else 4
        # shot level 0 (nibble 7) and at home in all three ranks (0x57): a shot from within about
        # 23000 of the goal line keeps its aim window inside the posts
        d += B(off) + bytes([n << 4, 0x73, 0x30 | role, 0x34, (p % 11) << 3, 0x57, 0])
assert len(d) == 42640 and len(text) <= 75068 - 42640
files["/d"] = bytes(d + text + bytes(75068 - 42640 - len(text)))

# /cb: 28 teams x 11 bytes (kits at 6-9, formation at 10); side-0 rosters (14 teams, 10-byte
# records) from 308; side-1 rosters (teams 14-27, 5-byte records) from 1848; text from 2618.
text = bytearray()
cb = bytearray()
for t in range(28):
    cb += bytes(6) + bytes([(t % 8) << 4 | (t + 3) % 8, 0x12, 0x34, 0x33, t % len(FORMATIONS)])
for t in range(28):
    for p in range(11):
        off, n = name("C%d" % (t * 11 + p))
        role = 7 if p == 0 else 6 if p <= 4 else 5 if p <= 8 else 4
        if t < 14:
            cb += B(off) + bytes([n << 4, 0x23, 0x30 | role, 0x34, 0, 0, 0x50, p + 1])
        else:
            cb += B(off) + bytes([n << 4, 0x50, p + 1])
assert len(cb) == 2618 and len(text) <= 4865 - 2618
files["/cb"] = bytes(cb + text + bytes(4865 - 2618 - len(text)))

# /s: u32 LE count N = 12, N u32 LE offsets, then the 11 MIDI sounds back to back.
files["/s"] = I(12) + b"".join(I(i * len(MIDI)) for i in range(12)) + MIDI * 11

# /t: a square palette picture (loadImage(String)): width, height, colours, RLE of index 1.
files["/t"] = bytes(8) + H(8) + H(8) + bytes(10) + bytes([0, 2]) + I(0) + I(0xFF00FF00) + bytes(4) + bytes([63 << 1 | 1])

for path, data in files.items():
    open(OUT + path[1:], "wb").write(data)
