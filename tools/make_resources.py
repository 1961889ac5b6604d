#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources (run from anywhere).

Formats are the ones GameScreen's readers define (openPack/seekEntry/readEntry/readObject,
loadStrings, loadLayer, getCollision, parseLevel/buildPaths) and the SpriteTemplate format
(the comment at the top of SpriteTemplate.java). Art is one plain colour per sprite; levels are the plainest ones that put every actor
type parseLevel creates into play. Standard library only; the output is deterministic.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
DURATION = 3  # aframe duration of every animation (>= 1)


# ---------------------------------------------------------------------------------------------
# Writers

def pack(entries):
    """Single-file pack: u16 entry count, u16 file count 1, u16 start 0, u32 offsets[n + 1].
    Each entry is bytes (stored after a type byte 0) or None (empty entry)."""
    n = len(entries)
    pos = 6 + 4 * (n + 1)
    offsets, body = [], b''
    for e in entries:
        offsets.append(pos)
        if e is not None:
            body += b'\0' + e
            pos += 1 + len(e)
    offsets.append(pos)
    return struct.pack('<3H', n, 1, 0) + struct.pack('<%dI' % (n + 1), *offsets) + body


def obj(kind, width, values):
    """readObject data: header byte (width << 4 | kind; bit 8 clear: u8 length), length, elements
    (kind 0 bytes, 1 shorts, 2 ints; width 0 = s8, 1 = s16, 2 = s32 each)."""
    assert len(values) < 256
    fmt = '<BB%d%s' % (len(values), 'bhi'[width])
    return struct.pack(fmt, width << 4 | kind, len(values), *values)


def sprite(w, h, palettes, pixels, modules, frames, anims):
    """SpriteTemplate payload (format: SpriteTemplate.java). frames: [[(module, dx, dy, flags)]];
    anims: [[(frame, duration, dx, dy, flags)]]."""
    out = struct.pack('<HHB', w, h, len(palettes))
    for pal in palettes:
        out += struct.pack('<B%dI' % len(pal), len(pal), *pal)
    out += bytes(pixels)
    out += struct.pack('<H', len(modules)) + b''.join(struct.pack('<4H', *m) for m in modules)
    out += struct.pack('<H', len(frames))
    for f in frames:
        out += struct.pack('<B', len(f)) + b''.join(struct.pack('<HhhB', *p) for p in f)
    out += struct.pack('<H', len(anims))
    for a in anims:
        out += struct.pack('<B', len(a)) + b''.join(struct.pack('<HBhhB', *p) for p in a)
    return out


def boxes(sizes, colour, origin_centre_bottom=False):
    """One plain colour; one module per size laid side by side; frame i shows module i, either
    top-left at the draw point or centred on it horizontally with its bottom on it."""
    w = sum(s[0] for s in sizes)
    h = max(s[1] for s in sizes)
    modules, frames, x = [], [], 0
    for sw, sh in sizes:
        modules.append((x, 0, sw, sh))
        frames.append([(len(modules) - 1, -(sw // 2) if origin_centre_bottom else 0,
                        -sh if origin_centre_bottom else 0, 0)])
        x += sw
    return w, h, [[colour]], [0] * (w * h), modules, frames


def actor_sprite(w, h, colour, anim_count, aframes):
    """Plain w x h box, bottom-centred on the actor position; anim_count animations, each
    showing frame 0 for 1 aframe unless aframes {anim: count} says otherwise."""
    anims = [[(0, DURATION, 0, 0, 0)] * aframes.get(a, 1) for a in range(anim_count)]
    return sprite(*boxes([(w, h)], colour, True), anims)


def png(w, h, rgba):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def wav(freq, ms, rate=8000):
    """8-bit mono PCM tone."""
    n = rate * ms // 1000
    data = bytes(128 + int(48 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', n) + data)


# ---------------------------------------------------------------------------------------------
# /1: quarter sine table (GameScreen.sin: indices 0..64, amplitude 256) and the dropped entry

def sine_pack():
    table = [int(round(math.sin(i * math.pi / 128) * 256)) for i in range(65)]
    return pack([obj(2, 1, table), obj(0, 0, [])])


# ---------------------------------------------------------------------------------------------
# /EN: strings. Ids are those GameScreen shows (menus/menuItems columns 0, 6, 7, 8 and 8 - 2,
# soft keys, loading, results, level names 79 + level). Unused ids hold "-" (no empty string).

STRINGS = {
    0: 'SELECT', 1: 'OK', 2: 'BACK', 4: 'NEXT', 6: 'YES', 7: 'NO',
    12: 'ENABLE SOUND?', 13: 'SOUND', 20: 'ON', 21: 'OFF', 22: 'LOADING', 23: 'PRESS ANY KEY',
    25: 'EXIT GAME?', 28: 'MAIN MENU', 30: 'NEW GAME', 31: 'MORE GAMES', 32: 'MORE GAMES',
    33: 'MORE GAMES', 34: 'OPTIONS', 35: 'HELP', 37: 'ABOUT', 39: 'EXIT', 41: 'LEVEL ',
    46: 'LOCKED', 47: 'RESET GAME', 48: 'ERASE ALL PROGRESS?', 52: 'PAUSED', 54: 'CONTINUE',
    55: 'RESUME', 56: 'RESTART', 57: 'QUIT TO MAIN MENU?', 58: 'TRY AGAIN?',
    59: 'GAME VERSION %s0', 67: 'LEVEL COMPLETE', 71: 'RANK', 74: 'YOU FINISHED THE GAME!',
    75: 'GET MORE GAMES?', 76: 'PAR TIME', 77: 'TIME', 78: 'ITEMS',
    79: 'STAGE 1', 80: 'STAGE 2', 81: 'STAGE 3', 82: 'STAGE 4', 83: 'STAGE 5', 84: 'STAGE 6',
    85: 'STAGE 7', 86: 'CONTROLS', 87: 'GOAL',
    88: 'ARROWS OR 4 AND 6 DRIVE. 5 BOOSTS.',
    89: 'REACH THE FLAG AT THE END. BEAT THE PAR TIME FOR RANK S.',
    90: 'PLEASE WAIT',
    # script dialogs (level 2): text 91, speaker labels 217..220
    91: 'HELLO! THE FLAG IS TO THE RIGHT.',
    217: 'GUIDE:', 218: 'YOU:', 219: 'BOSS:', 220: 'FRIEND:',
}


def strings_pack():
    texts = [STRINGS.get(i, '-').encode('utf-8') for i in range(max(STRINGS) + 1)]
    ends, total = [], 0
    for t in texts:
        total += len(t)
        ends.append(total)
    return pack([struct.pack('<%dI' % (len(texts) + 1), len(texts), *ends) + b''.join(texts)])


# ---------------------------------------------------------------------------------------------
# /2: font (3 x 5 glyphs with a black outline, so text reads on light and dark panels; palette 0
# white, palette 1 yellow) and its char map

FONT = {
    'A': '.#./#.#/###/#.#/#.#', 'B': '##./#.#/##./#.#/##.', 'C': '.##/#../#../#../.##',
    'D': '##./#.#/#.#/#.#/##.', 'E': '###/#../##./#../###', 'F': '###/#../##./#../#..',
    'G': '.##/#../#.#/#.#/.##', 'H': '#.#/#.#/###/#.#/#.#', 'I': '###/.#./.#./.#./###',
    'J': '..#/..#/..#/#.#/.#.', 'K': '#.#/#.#/##./#.#/#.#', 'L': '#../#../#../#../###',
    'M': '#.#/###/###/#.#/#.#', 'N': '##./#.#/#.#/#.#/#.#', 'O': '.#./#.#/#.#/#.#/.#.',
    'P': '##./#.#/##./#../#..', 'Q': '.#./#.#/#.#/##./.##', 'R': '##./#.#/##./#.#/#.#',
    'S': '.##/#../.#./..#/##.', 'T': '###/.#./.#./.#./.#.', 'U': '#.#/#.#/#.#/#.#/###',
    'V': '#.#/#.#/#.#/#.#/.#.', 'W': '#.#/#.#/###/###/#.#', 'X': '#.#/#.#/.#./#.#/#.#',
    'Y': '#.#/#.#/.#./.#./.#.', 'Z': '###/..#/.#./#../###',
    '0': '###/#.#/#.#/#.#/###', '1': '.#./##./.#./.#./###', '2': '##./..#/.#./#../###',
    '3': '##./..#/.#./..#/##.', '4': '#.#/#.#/###/..#/..#', '5': '###/#../##./..#/##.',
    '6': '.##/#../###/#.#/###', '7': '###/..#/.#./.#./.#.', '8': '###/#.#/###/#.#/###',
    '9': '###/#.#/###/..#/##.', ' ': '.../.../.../.../...', '.': '././././#', ',': './././#/#',
    ':': './#/./#/.', '!': '#/#/#/./#', '?': '##./..#/.#./.../.#.',
    '-': '.../.../###/.../...', '/': '..#/..#/.#./#../#..', '%': '#.#/..#/.#./#../#.#',
    "'": '#/#/././.', '(': '.#/#./#./#./.#', ')': '#./.#/.#/.#/#.', '+': '.../.#./###/.#./...',
    '=': '.../###/.../###/...', '"': '#.#/#.#/.../.../...',
}


def font_pack():
    chars = sorted(FONT)
    glyphs = [FONT[c].split('/') for c in chars]
    w, h = sum(len(g[0]) + 2 for g in glyphs), 7
    pixels = [0] * (w * h)
    modules, frames, x = [], [], 0
    for i, rows in enumerate(glyphs):
        gw = len(rows[0])
        for y, row in enumerate(rows):
            for dx, ch in enumerate(row):
                if ch == '#':
                    for oy in (0, 1, 2):
                        for ox in (0, 1, 2):
                            k = (y + oy) * w + x + dx + ox
                            pixels[k] = pixels[k] or 2
                    pixels[(y + 1) * w + x + dx + 1] = 1
        modules.append((x, 0, gw + 2, h))
        frames.append([(i, 0, 0, 0)])
        x += gw + 2
    palettes = [[0, 0xFFFFFFFF, 0xFF000000], [0, 0xFFFFE000, 0xFF000000]]
    charmap = [-1] * 128
    for i, c in enumerate(chars):
        charmap[ord(c)] = i
        charmap[ord(c.lower())] = i
    font = sprite(w, h, palettes, pixels, modules, frames, [[(0, DURATION, 0, 0, 0)]])
    return pack([font, obj(1, 1, charmap)])


# ---------------------------------------------------------------------------------------------
# /3: the sounds, ids 0..19 (0 menu music, 1 results, 2 sound-on blip, 3/4 level music, 5, 6;
# the actors play 1, 4 and the short effects 10, 12..19 on SoundManager's channels). No code
# plays 7, 8, 9 or 11: those entries are empty.

EFFECTS = {10: (150, 80), 12: (600, 60), 13: (700, 100), 14: (500, 90), 15: (800, 60),
           16: (120, 300), 17: (1000, 80), 18: (900, 200), 19: (1200, 250)}


def sounds_pack():
    tones = [(440, 400), (523, 300), (880, 100), (330, 400), (392, 400), (660, 150), (220, 150)]
    return pack([wav(*tone) if tone else None for tone in tones + [EFFECTS.get(i) for i in range(7, 20)]])


# ---------------------------------------------------------------------------------------------
# /4: splash (entry 0, frame 1 painted centred) and menu title (entry 1, frame 0 at 64,20)

def splash_pack():
    w, h, pals, px, mods, frames = boxes([(32, 16), (64, 32)], 0xFF1060C0)
    splash = sprite(w, h, pals, px, mods, frames, [[(1, DURATION, 0, 0, 0)]])
    w, h, pals, px, mods, frames = boxes([(80, 20)], 0xFFE0A000)
    frames = [[(0, -40, -10, 0)]]  # centred on the draw point
    menu = sprite(w, h, pals, px, mods, frames, [[(0, DURATION, 0, 0, 0)]])
    return pack([splash, menu])


# ---------------------------------------------------------------------------------------------
# /6: sprites 0..42. Animation ids and aframe counts come from the actor code:
#   0, 19  Car (hero types 0/19): setAnimation ids up to 248 (lookupAction/pickSpriteIndex 17..160,
#          GameScreen's setAnimation(144), stunts 173..248, 190 + angle band); anim 81 is the sway
#          (its frame count is read by getFrameCount(81)); Car spawns 0x40000000 on slot 0 anim 165
#   1      65537 launcher: setAnimation(kind) and kind + 8, kinds up to 64
#   3      Car: createEffect(.., 3, 0) and drawFrame(anim 0, frameCounter % the hero's getFrameCount(0))
#   4, 39  65542 patrol: params[8..15], [22..24] (13..18, 28..32, 49..55), 72; anim 55 (params[24])
#          runs to aframe >= 10; slot 4 also gets kind 64 (updateFall anim 99) from updateEmitter
#   5, 8   0x80000000 decoration: playDefault anim params[1] (levels use 0)
#   6      65543 pickup: setAnimation(params[0]) for kinds 0..16 and rewards 1, 4, 7, 9, 11
#   7      goal decoration anim 0; spawnHitEffect/boss effects createEffect(.., 7, 5/6/7)
#   12     44 platform: params[0], params[0] + 2 and 16 (falling kinds 15/21: up to 23)
#   14     drawFrame anims 15 (aframe % 18), 16, 27, 28, 30 (aframe % 3)
#   21     49 effect from createEffect(49, 21, 0)
#   22     drawFrame anims 12 + digit (12..21), 32 (aframe % 4), 35 (aframe params[12])
#   26     51 checkpoint: params[1], + 1, + 2 and 2 (levels use 0)
#   30     55 boss and its 58/59/60 helpers: setAnimation ids up to 57 (state 19 reads aframes 1..4
#          of anim 23; the landing anims 11 and 12 last while the companion comes down to be hit);
#          drawFrame anims 9, 27, 34
#   35     drawFrame anim 0 (aframe % 5), 1 (aframe counts down from 9), 2
#   42     HUD: frames 0, 1, 2 (HUD icons) and 4, 5 (menu arrows), painted top-left

ACTOR_SPRITES = {
    # id: (w, h, colour, animation count, {anim: aframes})
    0: (20, 14, 0xFF2060E0, 249, {81: 9}),
    1: (20, 8, 0xFF20C040, 73, {}),
    3: (8, 8, 0xFFFFFFFF, 1, {0: 4}),
    4: (16, 16, 0xFFE02020, 100, {55: 11}),
    5: (12, 20, 0xFF207020, 1, {}),
    6: (10, 10, 0xFFFFD000, 17, {}),
    7: (8, 30, 0xFFF0F0F0, 8, {}),
    8: (12, 20, 0xFF705020, 1, {}),
    12: (40, 8, 0xFF909090, 24, {}),
    14: (8, 8, 0xFFFF8000, 31, {15: 18, 16: 3, 27: 3, 28: 3, 30: 3}),
    19: (20, 14, 0xFF20A0E0, 249, {81: 9}),
    21: (12, 12, 0xFFC0C0C0, 1, {}),
    22: (8, 8, 0xFFFFFF80, 36, {32: 4, 35: 10}),
    26: (8, 24, 0xFFFF8000, 3, {}),
    30: (40, 40, 0xFF8020C0, 58, {23: 5, 11: 30, 12: 30}),
    35: (8, 8, 0xFFFF4080, 3, {0: 5, 1: 10}),
    39: (16, 16, 0xFFC04040, 100, {55: 11}),
}


def sprites_pack():
    entries = []
    for i in range(42):
        w, h, colour, count, aframes = ACTOR_SPRITES.get(i, (8, 8, 0xFF808080, 1, {}))
        entries.append(actor_sprite(w, h, colour, count, aframes))
    w, h, pals, px, mods, frames = boxes([(10, 10), (16, 12), (10, 10), (4, 4), (7, 4), (7, 4)],
                                         0xFFFFE000)
    entries.append(sprite(w, h, pals, px, mods, frames, [[(0, DURATION, 0, 0, 0)]]))
    return pack(entries)


# ---------------------------------------------------------------------------------------------
# /7, /8: tilesets (entry 1; entry 0 unused). 20 px tiles: 0 block, 1 slope rising to the right
# (flipped with transform bit 0 for the falling side), 2 sky. Palette 1 is the alternate palette.
# Every tile is opaque and every cell holds a tile: the layer's ring buffer keeps what a cell
# drew until a tile is drawn over it again.

SKY = 0xFFA0D0F0


def tileset_pack(colour, alt_colour):
    w = 60
    pixels = [0] * (w * 20)
    for y in range(20):
        for x in range(20):
            pixels[y * w + x] = 1
            pixels[y * w + 20 + x] = 1 if x >= 19 - y else 0
    tiles = sprite(w, 20, [[SKY, colour], [SKY, alt_colour]], pixels,
                   [(0, 0, 20, 20), (20, 0, 20, 20), (40, 0, 20, 20)],
                   [[(0, 0, 0, 0)], [(1, 0, 0, 0)], [(2, 0, 0, 0)]], [[(0, DURATION, 0, 0, 0)]])
    return pack([None, tiles])


# ---------------------------------------------------------------------------------------------
# /9 .. /15: levels. Entry 3 header (s16 width, height in 20 px tiles), 4 tiles (2 sky),
# 5 transforms, 7 collision (2 bits per cell, 1 solid, 2 deadly), 8 actor records, 9 scripts;
# 0, 1, 2, 6 empty.
# Records: u8 count, then count s16: type, node id, x, y, z, refs. z = 1 for actors (as in the
# records Sprite.create builds); for path starts it holds the path flags (0 = plain road).

def rec(kind, node, x, y, z, *refs):   # z is a 16-bit word (parseLevel reads flags & 0xffff)
    values = (kind, node, x, y, (z ^ 0x8000) - 0x8000) + refs
    return struct.pack('<B%dh' % len(values), len(values), *values)


def hero(kind, x, y):            # types 0/19: refs[0] != 0 faces left
    return rec(kind, 1, x, y, 1, 0)


def decor(kind, node, x, y):     # types 5, 7, 8 (0x80000000): flip, animation, layer
    return rec(kind, node, x, y, 1, 0, 0, 0)


def pickup(node, x, y, kind):    # type 6 (65543): flip, kind 0/3/6/8/10, layer
    return rec(6, node, x, y, 1, 0, kind, 1)


def launcher(node, x, y):        # type 1 (65537): flip, kind 1, vx, vy (px/tick), layer, 0, 0
    return rec(1, node, x, y, 1, 0, 1, 0, -20, 1, 0, 0)


def patrol(kind, node, x, y):    # types 4/39 (65542): flip, variant 13, box dx dy w h, layer,
    return rec(kind, node, x, y, 1, 0, 13, -80, -40, 160, 40, 1, 0, 0, 1)  # group, 0, hits


def platform(node, x, y):        # type 12 (44): anim 0, -, -, axis 0, speed 1, wait 30, travel 60
    return rec(12, node, x, y, 1, 0, 0, 0, 0, 1, 30, 60)


def checkpoint(node, x, y):      # type 26 (51): flip, base animation 0, layer
    return rec(26, node, x, y, 1, 0, 0, 1)


def trigger(node, x, y, w, h, mode):  # type 102 (37): size, mode (2 checkpoint, 3 finish),
    return rec(102, node, x, y, 1, w, h, mode, 1, -1, -1, -1, -1, -1)  # watched ids, targets


# type 106 (40): zone size, camera limit bits (1 left, 4 right, 2 top, 8 bottom; 10 = 2|8), box
def zone(node, x, y, w, h, limits=10):
    return rec(106, node, x, y, 1, w, h, limits, 0, 0, w, h)


def boss(node, x, y):            # type 30 (55): flip, params[1]
    return rec(30, node, x, y, 1, 0, 1)


def script_trigger(node, x, y, mode, script):  # type 103 (38): size, mode (0 start, 1 stop the
    return rec(103, node, x, y, 1, 60, 70, mode, 1, -1, -1, script, -1, -1)  # script), hero, script


# Scripts (entry 9: byte 0 skipped, then per script u16 length + body), in the opcodes runScript
# interprets: 11 x y frames (pan the view to x y over frames, held to the script's end), 21 slot 0
# sprite x y layer (new script actor), 22 slot (drop it), 26 slot anim, 31 slot dx dy (move per
# frame), 42 n (wait n frames), 43 command value: 10 puts the player on script actor value, 22
# shakes the screen, 24 shows dialog text value over script actor 1, 26 holds until the dialog is
# closed.

def script_data(*scripts):
    return b'\0' + b''.join(struct.pack('<H', len(body)) + body for body in scripts)


GUIDE_SCRIPT = (bytes([11]) + struct.pack('<hh', 480, 104) + bytes([12, 21, 1, 0, 8])
                + struct.pack('<hh', 420, 160) + bytes([20, 26, 1, 0, 31, 1])
                + struct.pack('<hh', -2, 0) + bytes([42, 40, 31, 1]) + struct.pack('<hh', 0, 0)
                + bytes([43, 10, 1, 43, 24, 91, 43, 26, 3, 43, 22, 5, 22, 1]))
SHAKE_SCRIPT = bytes([43, 22, 5, 42, 200, 43, 22, 5])


def level_pack(w, h, hero_kind, extras, scripts=None, pit=None, finish=True, loop=None, ramp=None):
    g = h - 2                    # first ground row
    top = g * 20                 # ground surface y
    tiles, flips, cells = [2] * (w * h), [0] * (w * h), [0] * (w * h)

    def put(c, r, tile, flip=0, cell=1):
        tiles[r * w + c], flips[r * w + c], cells[r * w + c] = tile, flip, cell

    for c in range(w):
        for r in range(g, h):
            put(c, r, 0)
    for r in range(g):
        put(0, r, 0)
        put(w - 1, r, 0)
    put(20, g - 1, 1, 0, 0)      # hill: slopes are path segments over empty cells
    for c in (21, 22, 23):
        put(c, g - 1, 0, 0, 0)
    put(24, g - 1, 1, 1, 0)

    road = [(20, top), (400, top), (420, top - 20), (480, top - 20), (500, top)]
    # A loop is four quarter turns (point value 0x100) round a 40 px radius from its bottom at x loop,
    # the upper two upside down (0x8000); it is drawn with slope tiles (flips: bit 0 x, bit 1 y).
    if loop:
        road += [(loop, top, 0x100), (loop + 40, top - 40, 0x8100), (loop, top - 80, 0x8100),
                 (loop - 40, top - 40, 0x100), (loop, top)]
        for dc, r, flip in ((0, 1, 0), (1, 2, 0), (1, 3, 2), (0, 4, 2), (-1, 4, 3), (-2, 3, 3), (-2, 2, 1), (-1, 1, 1)):
            put(loop // 20 + dc, g - r, 1, flip, 0)
    roads = [road + [((w - 1) * 20, top)]]
    if ramp:                     # the road ends 20 px up a slope; a second road under its end takes the landing
        put(ramp // 20, g - 1, 1, 0, 0)
        roads = [road + [(ramp, top), (ramp + 20, top - 20)], [(ramp + 20, top), ((w - 1) * 20, top)]]
    if pit:                      # a gap in the ground and the road, deadly (collision 2) at the bottom
        for c in range(pit, pit + 3):
            for r in range(g, h - 1):
                put(c, r, 2, 0, 0)
            put(c, h - 1, 0, 0, 2)
        roads = [[(20, top), (pit * 20, top)], [((pit + 3) * 20, top)] + roads[0][1:]]
    records = [hero(hero_kind, 60, top - 1)]
    for k, points in enumerate(roads):   # path flag 0x8000: the points' values are read
        start = 200 + 100 * k
        records.append(rec(100, start, points[0][0], top, 0x8000 if loop and k == 0 else 0, start + 1))
        for i, (x, y, *z) in enumerate(points):
            records.append(rec(101, start + 1 + i, x, y, sum(z), start + 2 + i if i + 1 < len(points) else -1))
    records += [decor(7, 3, (w - 4) * 20, top - 1)]
    if finish:
        records.append(trigger(2, (w - 7) * 20, top - 60, 100, 70, 3))
    records += [pickup(10 + i, 140 + 40 * i, top - 10, 8) for i in range(6)]
    records += [make(top) for make in extras]

    collision = bytearray((w * h + 3) // 4)
    for k, v in enumerate(cells):
        collision[k // 4] |= v << (k % 4 * 2)
    return pack([None, None, None, struct.pack('<hh', w, h), bytes(tiles), bytes(flips), None,
                 bytes(collision), b''.join(records), scripts])


# (width, height, hero type, extra actors[, scripts, pit column, finish trigger, loop x, ramp x])
# per level 0..6; levelFlags picks tileset /7 for levels 0-3 and /8 for 4-6, the alternate palette
# for 2 and 6. Level 0 has the road's loop (taken at speed) and a ramp that throws the car some 230 px.
# Level 2 holds the scripts: a trigger at 300 starts the guide's dialog under a view panned to x 480,
# one at 760 starts a long shake that the one at 880 stops. Level 5 has a checkpoint just before a pit
# with a deadly floor. In level 6 the boss chases the player from the left edge of the view (its code
# keeps it at y 232 there, the ground is at 240) to x 1713, where it turns to fight while the player
# stands in the camera zone, whose right limit keeps the player in the arena. Five hits (jumping into
# the companion while the boss has landed) make the boss remove the zone and rain minions; its last
# phase needs switches (kind 62), which parseLevel has no record for, so the finish trigger past the
# arena ends the level.
LEVELS = [
    (80, 10, 0, [lambda t: decor(5, 20, 100, t)], None, None, True, 640, 820),
    (64, 10, 0, [lambda t: launcher(21, 600, t), lambda t: patrol(4, 22, 800, t - 1),
                 lambda t: trigger(23, 640, t - 60, 60, 70, 2), lambda t: pickup(24, 900, t - 10, 0),
                 lambda t: pickup(25, 940, t - 10, 3), lambda t: pickup(26, 980, t - 10, 6),
                 lambda t: pickup(27, 1020, t - 10, 10)]),
    (64, 10, 0, [lambda t: platform(21, 700, t - 40), lambda t: checkpoint(22, 640, t),
                 lambda t: decor(8, 23, 120, t), lambda t: script_trigger(24, 300, t - 60, 0, 0),
                 lambda t: script_trigger(25, 760, t - 60, 0, 1), lambda t: script_trigger(26, 880, t - 60, 1, 0)],
     script_data(GUIDE_SCRIPT, SHAKE_SCRIPT)),
    (64, 10, 0, [lambda t: zone(21, 560, 0, 200, 200), lambda t: patrol(39, 22, 800, t - 1),
                 lambda t: launcher(23, 700, t)]),
    (64, 10, 19, [lambda t: patrol(4, 21, 700, t - 1), lambda t: platform(22, 900, t - 40),
                  lambda t: decor(5, 23, 100, t)]),
    (64, 10, 0, [lambda t: checkpoint(21, 200, t), lambda t: patrol(39, 22, 800, t - 1),
                 lambda t: launcher(24, 700, t), lambda t: decor(8, 25, 120, t)], None, 15),
    (130, 14, 0, [lambda t: boss(21, 20, 190), lambda t: zone(22, 1600, 0, 380, 280, 14)]),
]


# ---------------------------------------------------------------------------------------------

def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'1': sine_pack(), '2': font_pack(), '3': sounds_pack(), '4': splash_pack(),
             '6': sprites_pack(), '7': tileset_pack(0xFF905020, 0xFF506090),
             '8': tileset_pack(0xFF308030, 0xFF707070), 'EN': strings_pack(),
             'gameloft.png': png(64, 24, (40, 40, 40, 255)), 'new.png': png(20, 10, (220, 0, 0, 255)),
             # touch controls: pad base and overlay, strip of 8 pressed 45 px cells, 4 buttons
             # (normal 42 x 42 with the selected frame to its right)
             'tsuwbk1': png(126, 121, (128, 128, 128, 128)), 'tsuwfg1': png(126, 121, (255, 255, 255, 64)),
             'tsuwbu1': png(8 * 45, 45, (255, 255, 255, 128))}
    for i in range(1, 5):
        files['tsub%d' % i] = png(84, 42, (128, 128, 128, 128))
    for lvl, level in enumerate(LEVELS):
        files[str(9 + lvl)] = level_pack(*level)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
