#!/usr/bin/env python3
"""Writes BUBA's data files /BUBA/info.bar, /BUBA/dataNNN.bar and /BUBA/bg_splash.png into
src/main/resources/BUBA.

Formats as GameCanvas.loadResourceIndex/loadResource/loadTexts, BitmapFont.readStream,
GameCanvas.loadLevel (list layouts), loadTables, readDataFile, loadLevelData, loadLevelTable,
runLoadTable, listScreen, updateIntro, skipLevels, loadStage and SoundServer.loadSoundSlot parse
them. Ints are big-endian, but for the BitmapFont sheets (little-endian). Art is blank placeholder
art, but for the fonts, whose printable glyphs are plain boxes; each text is its own number.
Run from the project root: python3 src/test/data/buba_data.py
"""
import math
import os
import struct

from datafiles import MIDI, png

OUT = "src/main/resources/BUBA/"
b8 = lambda v: struct.pack(">b", v)
u8 = lambda v: struct.pack(">B", v)
s16 = lambda v: struct.pack(">h", v)
s32 = lambda v: struct.pack(">i", v)
ints = lambda vs: s32(len(vs)) + b"".join(s32(v) for v in vs)
bytes_ = lambda vs: s32(len(vs)) + b"".join(b8(v) for v in vs)
shorts = lambda vs: s32(len(vs)) + b"".join(s16(v) for v in vs)

# ---- sheets and fonts (BitmapFont, little-endian) ----
FRAMES = 128
GLYPHS = 96
BALL_COLOURS = [0xFF00, 0xF0F0, 0xF00F, 0xFFF0, 0xFF0F, 0xF0FF, 0xFFFF, 0xF888]


def sheet(font=False, count=2):
    """Glyph 0 a blank 4x10 space, glyphs 1..95 one for each printable byte (5x8 boxes in a font,
    blank 1x1 elsewhere). 256 entries: entry c shows the glyph of byte c, entry 0 holds the
    1-pixel spacing; FRAMES frames of entry 0, FRAMES one-part sequences (part k shows frame k);
    16 ARGB4444 palettes of count colours (0 stands for 256), colour 0 transparent."""
    w, h = (5, 8) if font else (1, 1)
    b = struct.pack("<hi", 0, 0) + struct.pack("<h", GLYPHS) + bytes([4, 10]) + bytes([w, h]) * (GLYPHS - 1)
    entries = [(c - 32 if 32 < c < 127 else 0, 1 if c == 0 else 0, 0, 0) for c in range(256)]
    b += struct.pack("<h", len(entries)) + b"".join(struct.pack("<bbbb", *e) for e in entries)
    b += struct.pack("<h", FRAMES) + struct.pack("<BBh", 1, 0, 0) * FRAMES + bytes([0, 0, 1, 1]) * FRAMES
    b += sequences()
    colours = [0xFFFF, 0xFFF0, 0xFF80, 0xF8F8] if font else [0]
    b += struct.pack("<hBB", 0x4444, 16, count) + b"".join(
        struct.pack("<H", 0) + struct.pack("<H", colours[p % len(colours)]) * ((count or 256) - 1) for p in range(16))
    b += struct.pack("<h", 0x5602) + struct.pack("<h", 40) + bytes(40) + (struct.pack("<h", w * h) + b"\1" * (w * h)) * (GLYPHS - 1)
    return b


def sequences():
    return (struct.pack("<h", FRAMES) + b"".join(struct.pack("<BBbbB", k, 1, 0, 0, 0) for k in range(FRAMES))
            + struct.pack("<h", FRAMES) + b"".join(struct.pack("<BBh", 1, 0, k) for k in range(FRAMES)))


def ball_sheet():
    """The bubbles: frame k < 8 a plain 14x14 box of colour k+1 centred on its point, other
    frames blank; glyph k+1 is that box."""
    b = struct.pack("<hi", 0, 0) + struct.pack("<h", 9) + bytes([4, 10]) + bytes([14, 14]) * 8
    entries = [(k, -7, -7, 0) if 0 < k < 9 else (0, 0, 0, 0) for k in range(9)]
    b += struct.pack("<h", len(entries)) + b"".join(struct.pack("<bbbb", *e) for e in entries)
    b += struct.pack("<h", FRAMES) + b"".join(struct.pack("<BBh", 1, 0, k + 1 if k < 8 else 0) for k in range(FRAMES))
    b += bytes([0, 0, 1, 1]) * FRAMES + sequences()
    b += struct.pack("<hBB", 0x4444, 16, 9) + struct.pack("<9H", 0, *BALL_COLOURS) * 16
    b += struct.pack("<h", 0x5602) + struct.pack("<h", 40) + bytes(40)
    b += b"".join(struct.pack("<h", 196) + bytes([k]) * 196 for k in range(1, 9))
    return b


# ---- texts: group k is resource k, each text its own number ----
def text_group(group):
    texts = [str(group << 8 | k).encode() for k in range(255)]
    if group == 9:
        # 2357, the about text: its '%' line takes the version
        texts[53] = b"2357\n%version\n"
    return u8(len(texts)) + b"".join(u8(len(t)) + t for t in texts)


# ---- list layouts (GameCanvas.loadLevel(slot, id)) ----
def layout(items, y=110, rows=2, font=0):
    """items: (textId, param, flag, [option values], [option events])."""
    b = s16(120) + s16(y) + b8(rows) + b8(rows) + b8(18) + b8(3) + s16(200) + b8(10)
    b += s32(-1) + s16(0) * 4 + s32(font) + bytes([0, 1, 2, 3])
    b += s32(1816) + s32(0) + s32(0) + s16(0) + s16(0) + b8(0) + s16(-1) + b8(0) + b8(0) + b8(1)
    b += s32(len(items))
    for text, param, flag, values, events in items:
        b += s16(text) + s16(param) + s16(flag) + b8(0) + shorts(values) + shorts(events)
    return b


item = lambda text, flag, param=0, values=(), events=(): (text, param, flag, list(values), list(events))
LISTS = {
    # main menu: play, help, five items locked in the demo, about, quit, exit to the hub
    23: layout([item(2048, 101), item(2049, 26), item(2050, 18), item(2051, 18), item(2052, 18),
                item(2053, 18), item(2054, 18), item(2055, 27), item(2056, 22), item(2057, 37)], y=150, rows=4),
    # pause menu: resume, sound level, the options sound on/off and vibration on/off (their
    # events), restart, menu, grid, help, quit, exit
    22: layout([item(2058, 3), item(2059, 1, 0, range(11)), item(2068, 0, 0, (0, 1), (3, 4)),
                item(2069, 0, 0, (0, 1), (5, 6)), item(2060, 4), item(2061, 5), item(2062, 7),
                item(2063, 26), item(2064, 6), item(2065, 37)], rows=3),
    # enable sound? yes / no
    29: layout([item(2066, 0, 1), item(2067, 1, 1)]),
    # confirm screen: sound on/off and vibration on/off options, then go on
    24: layout([item(2068, 0, 0, (0, 1), (3, 4)), item(2069, 0, 0, (0, 1), (5, 6)), item(2070, 3, 1)]),
    # extras: statistics, records, the three choices, the entry list, and last, shown once save
    # bit 8 is set, an item whose flag 16 shows a message
    27: layout([item(2077, 14), item(2078, 15), item(2079, 18), item(2080, 36), item(2081, 16)], rows=3),
    # play modes, the chosen row is the mode: the stage table's levels (0 the current, 1 the
    # first unfinished, 2 the story by its world intro and grid), endless (3), training (4)
    30: layout([item(2072 + k, 0, 1) for k in range(5)]),
    # help topics
    20: layout([item(2075, 0, 1), item(2076, 0, 1)]),
}

# ---- tables ----
# a quarter turn is 256 steps; atan of k/255 in the same steps, at most 127 to fit a byte
sine = [round(65536 * math.sin(math.pi / 2 * k / 256)) for k in range(256)]
atan = [min(127, round(512 / math.pi * math.atan(k / 255))) for k in range(256)]
# the training lessons, chosen by the mode list's row (training is row 4)
TRAINING = [120, 121, 122, 123, 124]
# the results' effect script: (frame offset, x, y) triples in three slices of 36, 14 and 10
script = [v for n in (36, 14, 10) for j in range(n) for v in (2 * j + 1, 40 + 16 * (j % 10), 120 + 8 * (j % 5))]
# 19: turn limits, layouts, objects, ball kinds, icon texts, the streaks (2 to 12 pops in a row)
# that show those icons, the six hex directions (dx, dy), each side's opposite, side order, the
# effect script, tips, paths, object flags, training stages
data19 = (bytes_([20] * 16) + shorts(list(range(16))) + shorts(list(range(16))) + shorts([k % 8 for k in range(32)])
          + shorts(list(range(4100, 4111))) + shorts(list(range(2, 13)))
          + bytes_([1, 0, -1, -1, 0, 1]) + bytes_([0, 1, 1, 0, -1, -1]) + bytes_([3, 4, 5, 0, 1, 2])
          + bytes_([0, 1, 2, 3, 4, 5]) + shorts(script) + shorts([2304, 2305, 2306]) + shorts([0] * 16)
          + shorts([0] * 16) + shorts(TRAINING))
# stage table 93: 11 worlds of 11 stages (the last 15), each led by its map links (level w + 1's
# neighbours up, down, right, left; -1 none); stage k of a world has mode MODES[k % 7],
# so the grid's first five open cells play modes 0, 1, 2, 4 and 6; the last cell, which
# finishes the world, the short stage of mode 0
STAGE0 = 100
MODES = [0, 1, 2, 4, 6, 3, 5]
worlds = b""
for w in range(11):
    n = 15 if w == 10 else 11
    worlds += bytes([255, 255, w + 2 if w < 10 else 255, w if w else 255]) + s16(n) + s16(1) + b"".join(
        s16(STAGE0 + (MODES[k % 7] if k != 10 else 0)) + s16(2304 + k) + s16(0) for k in range(n))
TABLES = {
    18: ints(sine) + bytes_(atan),
    19: data19,
    31: bytes_([0, 1, 2]) + s32(2) + s16(2304) + s16(1) + s16(2305) + s16(1),
    # help pages: heading, body, picture sheet (-1 none), frame, palette
    32: s32(2) + s16(2304) + s16(2305) + s16(-1) + b8(0) + b8(0) + s16(2306) + s16(2307) + s16(36) + b8(0) + b8(0),
    # one reward entry per grid cell
    33: s32(11) + (s16(0) + s16(2304) + s16(2305) + s16(36) + b8(0) + b8(1) + b8(0)) * 11,
    # each world's intro message: text, no picture (-1)
    34: s32(0) + (s16(2304) + s16(-1) + bytes(5)) * 16,
    # each lesson's two steps, three hints a step
    35: s32(len(TRAINING)) + b"".join(s32(6) + (s16(120) + s16(160) + bytes(5)) * 6 for _ in TRAINING),
    93: s32(11) + worlds,
}


# ---- stages (GameCanvas.loadStage) ----
# a ring pattern (loadSegments): bubbles of one colour side by side, three or as many as lanes
ring = lambda colour, lanes=(0, -1, 1): s32(len(lanes)) + b"".join(b8(lane) + b8(0) + b8(colour) + s16(0) for lane in lanes)


def stage(mode, difficulty=1):
    """Config (type 0, or 3 with mode 3, whose lane art type 3 loads; the mode, no back or front art, the difficulty: 1 plain, 3 rows, 4 lesson), the
    mode's block, four queued balls, no state records but a lesson's."""
    c = b8(3 if mode == 3 else 0) + b8(mode) + s16(-1) + b8(0) + b8(0) + s16(-1) + b8(0) + b8(0) + s16(0) + b8(difficulty)
    # a clear within 20 s of play gives 8 stars, within 40 s 4 (no score added for either)
    c += b8(0) + b8(0) + b8(0) + s32(0) + s32(20000) + s32(0) + s32(20000) + b8(4) + b8(4) + b8(4)
    c += bytes([20, 20, 20, 20, 20] + [0] * 16)
    # the level parameters: field top, additions between forced drops, aim limits (none), the
    # walls' widths (per mille of the width: 8 px, the wall frames at x 8 and 232), time limits,
    # moves before the lane moves, target score
    c += ints([0, 8, 0, 0, 34, 34, 60000, 60000, 6, 1000])
    c += s32(0) + s16(0) + s16(0) + bytes(5) + s32(0) + s32(0)
    if mode in (0, 3):
        # one group at the top: a row of eleven bubbles of colour 0 across the board, which the
        # first shot (the queue holds colour 0) matches and clears; in mode 3 the row hangs from
        # the top and one bubble below it (depth -1), as the stage is cleared once none is below; a
        # lesson has such a row for each of its two steps (waves 0 and 1)
        units = [(lane, 0) for lane in (0, -1, 1, -2, 2, -3, 3, -4, 4, -5, 5)] + ([(0, -1)] if mode == 3 else [])
        waves = 2 if difficulty == 4 else 1
        c += b8(waves) + b"".join(s16(500) + s16(150) + b8(wave) + s32(len(units)) + b"".join(
            b8(lane) + b8(depth) + b8(0) + s16(0) for lane, depth in units) for wave in range(waves))
    elif mode == 1:
        # the creature (sheet 84): health stages at 100, 50, 25, a second for each, damage 50,
        # no energy loss, a ring back 2 s after it is lost; two path points low over the shooter,
        # each stage's path goes between them; two vertices on the sides, each with a ring of three
        # bubbles of colour 5, which no shot has
        c += s32(84) + b8(0) + b8(50) + b8(25) + b8(0) + s32(1000) * 3 + bytes([50, 0, 10]) + s32(2000) + bytes(3)
        c += s32(2) + s16(300) + s16(780) + s16(700) + s16(780)
        c += (s32(2) + b"".join(b8(node) + s16(500) + s16(1000) + bytes(3) for node in (0, 1))) * 3
        c += s32(2) + s16(200) + s16(450) + s16(800) + s16(450) + b8(1) + ring(5)
    elif mode == 2:
        # one row of four colours, a level of two shots a row; no front art (-1), the odds
        c += b8(1) + s32(1) + bytes([4, 2, 0, 5]) + s32(1000) + s32(1000) + s32(0) + bytes([0, 0, 0, 0, 255, 0])
        c += s32(0) + bytes(10)
    elif mode == 4:
        # a route down the middle and back, 2 s each way, so a straight shot meets its bubble
        c += s32(2) + s16(500) + s16(100) + s16(500) + s16(600) + s32(1) + s32(2)
        # one bubble on the route, three to catch, the route data's (route, item) pairs
        c += b8(0) + s16(2000) + b8(1) + s16(2000) + b8(1) + b8(3) + bytes_([0, 0, 0, 1])
    elif mode == 5:
        # a ring of three of colour 0 for each of three tracks 260 px apart, the outer two off the
        # screen, moving 2 px a frame; ten to catch
        c += b8(3) + ring(0) * 3 + s32(3) + s16(300) + s16(450) + s16(600) + s32(10) + s32(26) + s32(260) + s32(500) + s32(2000)
    elif mode == 6:
        # one ring of eleven bubbles of colour 0 across the board; three to catch, and a ring that
        # reaches the dead line costs 50 of the cooldown's 100, so two lose: four items of that ring,
        # as a stage ends by then either way, falling 2 px a frame, at 1, 10, 20 and 30 s (or at
        # once when none falls)
        c += b8(1) + ring(0, (0, -1, 1, -2, 2, -3, 3, -4, 4, -5, 5))
        c += s32(4) + b"".join(b8(0) + s32(t) + s16(500) + b8(26) for t in (1000, 10000, 20000, 30000)) + b8(50) + b8(3)
    # four queued balls of colour 0, in mode 2 of colour 7, which no row has
    c += s32(4) + bytes([7 if mode == 2 else 0] * 4)
    # a lesson's state record: event 41 (the shooter goes on) each time condition 1 (the stage's
    # first frame) is seen to fall, as after each new round of a step, which the step before paused
    c += s32(1) + b"".join(s32(v) for v in (0, 1, 0, 0, 0, 1, 41)) if difficulty == 4 else s32(0)
    return c


# a stage of rising rows (mode 2) is of difficulty 3, as the row preview and the shot picks read
STAGES = {STAGE0 + m: stage(m, 3 if m == 2 else 1) for m in range(7)}
# the training stages: lessons (difficulty 4) of mode 0, of type 4, whose waves the lesson's steps
# load one by one (a stage of another type goes on to its next wave by itself)
STAGES.update({t: b8(4) + stage(0, 4)[1:] for t in TRAINING})
STAGES[213] = stage(5)

# ---- packs: resource id -> (pack, data) ----
TEXT_PACK = 26
resources = {}
for g in range(17):
    resources[g] = (TEXT_PACK, text_group(g))
for rid in range(20, 31):
    resources[rid] = (0, LISTS.get(rid, layout([item(2048, 0, 1)])))
for rid, data in TABLES.items():
    resources[rid] = (12 if rid == 93 else 0, data)
# 248, the world intro's map, has 256-colour palettes whose 16-colour blocks it copies per level
for rid in list(range(36, 93)) + [248]:
    resources[rid] = (12 if 63 <= rid <= 73 else 1, ball_sheet() if rid == 69 else sheet(rid in (38, 39), 0 if rid == 248 else 2))
for rid, data in STAGES.items():
    resources[rid] = (25, data)
for rid in range(228, 252):
    if rid != 248:
        resources[rid] = (2, MIDI)

count = max(resources) + 1
packs = {}
index = []
for rid in range(count):
    pack, data = resources.get(rid, (0, b""))
    entries = packs.setdefault(pack, [])
    index.append(pack << 24 | len(entries))
    entries.append(data)

os.makedirs(OUT, exist_ok=True)
for name in os.listdir(OUT):
    os.remove(OUT + name)
open(OUT + "info.bar", "wb").write(u8(TEXT_PACK + 1) + ints(index))
for pack, entries in packs.items():
    open(OUT + "data%03d.bar" % pack, "wb").write(s32(len(entries)) + b"".join(s32(len(e)) + e for e in entries))
open(OUT + "bg_splash.png", "wb").write(png(240, 320, 0))
