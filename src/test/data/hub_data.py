#!/usr/bin/env python3
"""Writes the hub's data files /d1../d4 and /logo_se.png into src/main/resources.

Formats as GameScreen.loadResource/readChunk, SellaNia.BitmapFont.loadData and
GameScreen.loadTextTableFromChunks parse them. Art is blank (transparent) placeholder art; texts
are their own numbers, but for the demo names and the %s that text 47 must hold.
Run from the project root: python3 src/test/data/hub_data.py
"""
import struct

from datafiles import H, I, MIDI, container, png

OUT = "src/main/resources/"


def sprite(modules, parts, frames, palettes=((0,), (0,)), pixels=None):
    """modules: (w, h); parts: (module, dx, dy, flags); frames: (part count, first part);
    palettes of ARGB8888 colours, colour 0 transparent; pixels: 8-bit indices for each module,
    all transparent where not given."""
    b = H(0) + I(0) + H(len(modules)) + b"".join(bytes([w, h]) for w, h in modules)
    b += H(len(parts)) + b"".join(struct.pack("<BbbB", *p) for p in parts)
    b += H(len(frames)) + b"".join(struct.pack("<BBH", n, 0, f) for n, f in frames)
    b += bytes(4 * len(frames)) + H(0) + H(0)
    b += H(0x8888) + bytes([len(palettes), len(palettes[0])]) + b"".join(I(c) for p in palettes for c in p)
    pixels = pixels or [bytes(w * h) for w, h in modules]
    b += H(0x5602) + b"".join(H(len(px)) + px for px in pixels)
    return b


def frames_sprite(count, w=16, h=16):
    """count frames, each showing one blank module."""
    return sprite([(w, h)], [(0, 0, 0, 0)], [(1, 0)] * count)


def texts(strings):
    """Text chunk (each string then one separator byte) and index chunk (u16 count, u16 ends)."""
    data, ends = b"", []
    for s in strings:
        data += s.encode("latin-1") + b"\0"
        ends.append(len(data))
    return data, H(len(ends)) + b"".join(H(e) for e in ends)



# The font: module 0 is the space and sets the line height, module 1 a plain box that stands for
# every printable character (part 1); palette 0 draws it white, palette 1 yellow.
font = sprite([(4, 10), (5, 8)], [(0, 1, 0, 0), (1, 0, 1, 0)], [(2, 0)],
              [(0, 0xFFFFFFFF), (0, 0xFFFFFF00)], [bytes(40), b"\1" * 40])
charmap = bytes(1 if 32 < c < 127 else 0 for c in range(256))
strings = [str(k) for k in range(68)]
for k, code in zip((54, 58, 62, 66), ("ASP3", "BUBA", "PHBJ", "RF08")):
    strings[k] = code
strings[47] = "47 %s"
text, index = texts(strings)

files = {
    "d1": [frames_sprite(1), charmap, font, frames_sprite(2)],
    "d2": [b"", frames_sprite(2), sprite([(16, 16)] * 5, [(0, 0, 0, 0)], [(1, 0)]), MIDI],
    "d3": [frames_sprite(2), b"", frames_sprite(2), b"", frames_sprite(2), b"", frames_sprite(2)],
    "d4": [text, index],
}
for name, chunks in files.items():
    open(OUT + name, "wb").write(container(chunks))
open(OUT + "logo_se.png", "wb").write(png(16, 16))
