#!/usr/bin/env python3
"""Writes PHBJ's data files /str, /spr, /d8, /snd and /i0../i7 into src/main/resources/PHBJ.

Formats as EffectManager.loadResource/getChunk/setChunk, updateLoading, loadLevel, loadSounds
and SpriteSheet.load parse them. Art is blank (transparent) placeholder art, but for the fonts,
whose printable glyphs are plain filled boxes; texts are their own numbers, but for the '*' that
ids 123 and 126 hold and the credits pages 342..356.
Run from the project root: python3 src/test/data/phbj_data.py
"""
import os
import struct

from datafiles import H, I, container

OUT = "src/main/resources/PHBJ/"


def sheet(modules, parts, frames, rects, anims, palettes, pixels=None):
    """modules: (w, h); parts: (module, x, y, flags); frames: (part count, first part);
    rects: (x, y, w, h) per frame; anims: lists of frame numbers, each shown one tick;
    palettes of ARGB8888 colours; pixels: one palette index a pixel, transparent where not given."""
    b = H(0) + I(0) + H(len(modules)) + b"".join(bytes([w, h]) for w, h in modules)
    b += H(len(parts)) + b"".join(struct.pack("<BbbB", *p) for p in parts)
    b += H(len(frames)) + b"".join(struct.pack("<BBH", n, 0, f) for n, f in frames)
    b += b"".join(struct.pack("<bbBB", *r) for r in rects)
    steps = [f for a in anims for f in a]
    b += H(len(steps)) + b"".join(struct.pack("<BBbbB", f, 1, 0, 0, 0) for f in steps)
    first, seqs = 0, b""
    for a in anims:
        seqs += struct.pack("<BBH", len(a), 0, first)
        first += len(a)
    b += H(len(anims)) + seqs
    b += H(0x8888) + bytes([len(palettes), len(palettes[0])]) + b"".join(I(c) for p in palettes for c in p)
    pixels = pixels or [bytes(w * h) for w, h in modules]
    b += H(0x5602) + b"".join(H(len(px)) + px for px in pixels)
    return b


# 16 palettes, colour 0 transparent, colour 1 a shade of its own
PALETTES = [(0, 0xFF000000 | (0x1F * p) << 16 | (0xFF - 0x0F * p) << 8 | 0x80) for p in range(16)]


def blank(rects=None, frames=25, anims=5, steps=14):
    """frames blank 16x16 frames, each of one module, and anims animations of steps frames."""
    rects = rects or [(0, 0, 16, 16)] * frames
    return sheet([(16, 16)], [(0, 0, 0, 0)], [(1, 0)] * frames, rects,
                 [[k % frames for k in range(steps)] for _ in range(anims)], PALETTES)


def font():
    """Module 0 is the space and gives the line height, modules 1..94 the boxes of '!'..'~'."""
    modules = [(4, 10)] + [(5, 8)] * 94
    return sheet(modules, [(0, 0, 0, 0)], [(1, 0)], [(0, 0, 4, 10)], [[0]], PALETTES,
                 [bytes(40)] + [b"\1" * 40] * 94)


def picture():
    """36 puzzle pieces of 20x20 (a part's place is a signed byte), frame 0 the whole 120x120
    picture of them 6x6."""
    pieces = [(k, 20 * (k % 6), 20 * (k // 6), 0) for k in range(36)]
    return sheet([(20, 20)] * 36, pieces, [(36, 0)], [(0, 0, 120, 120)], [[0]], PALETTES[:2],
                 [bytes(400)] * 36)


# the challenge map: frames 1..8 centre on the eight stage positions (the map is drawn at 0, 50)
STAGES = [(40, 30), (120, 30), (200, 30), (200, 110), (120, 110), (40, 110), (40, 190), (120, 190)]
# (a rect's x and y are signed bytes, so a far stage's rect starts at 100 and reaches twice as far)
span = lambda c: (min(c - 8, 100), 2 * (c - min(c - 8, 100)))
map_rects = [(0, 0, 16, 16)] + [(span(x)[0], span(y)[0], span(x)[1], span(y)[1]) for x, y in STAGES]
map_rects += [(0, 0, 16, 16)] * 16

# how-to-play script: two frames of gems (sprite, frame, dx, dy)
script = bytes([1, 0, 0, 0, 0, 2, 0, 0, 206, 0, 1, 0, 50, 0])

strings = [str(k) for k in range(360)]
strings[123] = "123 *"
strings[126] = "126 *"
strings[345] = strings[351] = "*"
data, ends = b"", []
for s in strings:
    data += s.encode("latin-1") + b"\0"
    ends.append(len(data))
index = H(len(ends)) + b"".join(H(e) for e in ends)

# A one-note tune, a valid Standard MIDI File; each sound its own note.
def midi(note):
    track = bytes([0, 0x90, note, 100, 96, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def level(stage):
    """8x7, six colours (stage 0: 8x3, three): the five items 0..4, the bursts 5..7 and a time
    bonus 20 at places that move with the stage; from stage 4 on the two lower corners are blocked (26)."""
    cells = [255] * 56
    places = [(3 * stage + 11 * k) % 56 for k in range(5)] + [(3 * stage + 5 + 11 * k) % 56 for k in range(4)]
    if stage == 0:
        # the first stage is won in a few moves: three rows of three colours, the items side by
        # side in the middle row
        places = [9, 10, 11, 12, 13, 2, 5, 17, 22]
    for cell, v in zip(places, (0, 1, 2, 3, 4, 5, 6, 7, 20)):
        cells[cell] = v
    for corner in (48, 55):
        if stage >= 4 and cells[corner] == 255:
            cells[corner] = 26
    return bytes([8, 3, 3] if stage == 0 else [8, 7, 6]) + bytes(cells)


os.makedirs(OUT, exist_ok=True)
files = {
    "str": [data, index],
    "spr": [font(), font(), blank(), blank(), blank()] + [blank()] * 37 + [blank(map_rects), script, b""],
    "d8": [level(s) for s in range(11)],
    "snd": [midi(60 + k) for k in range(31)],
}
for k in range(8):
    files["i%d" % k] = [picture()]
for name, chunks in files.items():
    open(OUT + name, "wb").write(container(chunks))
