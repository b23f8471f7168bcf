#!/usr/bin/env python3
# Writes the game's placeholder resources into src/main/resources: flat-colour PNG icons, blank
# tones, the common data file "c", the stages "0" to "5" and the ending "e", in the layouts that
# GameScreen's loadSection, scene 0, scene 8 and the ending read (see ../shared/PROJECT.md).
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def png(name, w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))
    write(name + '.png', data)


def write(name, data):
    assert len(data) <= 14703, name
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def section(first_slot, tiles, first_colour, colours, first_block, entries):
    """One section: header, 64 palette indices a tile, 3 bytes a colour, (slot, attribute) entries."""
    out = bytes([first_slot, len(tiles), first_colour, len(colours)])
    out += struct.pack('>HH', first_block, len(entries))
    for t in tiles:
        out += bytes([t]) * 64
    for c in colours:
        out += bytes(c)
    for slot, attr in entries:
        out += bytes([slot, attr])
    return out


def signed(values):
    return bytes(v & 255 for v in values)


def lcg(n, seed=12345):
    out = []
    for _ in range(n):
        seed = (seed * 1103515245 + 12345) & 0x7fffffff
        out.append((seed >> 16) & 255)
    return out


# Icons: flat colours (never black), sized as the screens draw them.
ICONS = {'0': (30, 9), '1': (50, 10), '2': (120, 111), '2_1': (120, 111), '3': (84, 10), '4': (26, 5),
         '5': (50, 20), '6': (30, 10), '7': (30, 10), '8': (50, 10), '9': (30, 10), '10': (30, 9),
         '11': (30, 10), '12': (50, 10), '13': (30, 10), '14': (26, 5), '15': (100, 40), '16': (30, 9),
         '17': (40, 9), '18': (50, 10), '19': (50, 10), '20': (30, 10), '27': (26, 5),
         'f0': (16, 16), 'f1': (16, 16)}
for i in range(21, 27):
    ICONS[str(i)] = (40, 8)
for i in range(6):
    ICONS['l%d' % i] = (100, 40)
for n, (name, size) in enumerate(sorted(ICONS.items())):
    png(name, size[0], size[1], (64 + n * 37 % 192, 64 + n * 91 % 192, 64 + n * 53 % 192))

# Tones: as many blank bytes as toneLengths gives for each.
for tone, length in enumerate([124, 120, 139, 136, 190, 159, 146, 29, 74, 91]):
    write('%d.tone' % tone, bytes(length))

# "c": digits in slots 0-9, then one flat tile for each kind in slots that encodeTile builds for "c".
CURSOR, SHIP, SHOTS, OPTIONS, ITEMS, ENEMIES, EXPLOSIONS = 18, 19, 25, 38, 39, 40, 41
KIND_COLOURS = [(0, 0, 0), (255, 255, 255), (255, 255, 0), (0, 160, 255), (255, 128, 0),
                (0, 255, 128), (255, 0, 255), (255, 32, 32), (255, 200, 64)]
c_tiles = [1] * 10 + [0] * 8 + [2, 3] + [0] * 5 + [4] + [0] * 12 + [5, 6, 7, 8]


def c_kind(block):
    if block < 10:
        return block
    for first, last, slot in ((80, 83, CURSOR), (84, 100, SHIP), (101, 109, SHOTS), (110, 117, OPTIONS),
                              (118, 165, ITEMS), (166, 169, SHIP), (183, 183, SHOTS),
                              (247, 262, EXPLOSIONS), (369, 392, SHIP)):
        if first <= block <= last:
            return slot
    return ENEMIES if block >= 170 else 0


c_section = section(0, c_tiles, 0, KIND_COLOURS, 0, [(c_kind(b), 0) for b in range(400)])
stars = [(255, 255, 255), (160, 160, 255), (255, 255, 128), (128, 255, 255)] * 5
angles = [round(math.atan2(x, y) * 32 / math.pi) for y in range(8) for x in range(8)]
steps = [round(16 * math.sin(2 * math.pi * d / 64)) for d in range(80)]
table = angles + steps + [0] * (568 - len(angles) - len(steps)) + lcg(645 - 568)
block = b''.join(bytes(c) for c in stars) + signed(table)
head = 4
write('c', struct.pack('>HH', head, head + len(c_section)) + c_section + block)

# Stages: the header, the two script parts, then section 1 with the map from blockIds 600.
SKY, GROUND = 152, 175  # tile slots: the slot is the map attribute, and 175 blocks in every stage


def entry(kind, low, more=False):
    return (0x8000 if more else 0) | kind << 8 | low


def stage(number, mode, vertical, item, length):
    # [10] to [18]: the axis flags, the second tile's offset, the drift, frame offset, scroll mode,
    # then the byte for flags[5] (spawns enter at the right edge)
    if vertical:
        header = bytes([0, 1, 0, 8, 0, 2, 0, mode, 0, 0])
    else:
        header = bytes([1, 0, 8, 0, 2 if mode == 3 else 0, 0, 0, mode, 0, 1])
    script = [entry(11, 0, True)] if vertical else []
    script.append(entry(0, 4))
    steps = 4
    while steps < length - 12:
        script += [entry(16, 32 | 6), entry(16, 32 | 18, True), entry(73, 12), entry(0, 3),
                   entry(17, item << 5 | 1 << 3 | 2), entry(0, 6)]
        steps += 12
    script += [entry(0, length - steps), entry(12, 0)]
    part = b'\xff' + b''.join(struct.pack('>H', s) for s in script) + struct.pack('>H', 0x7f00)
    columns = 256 if vertical else 204
    grid = []
    for col in range(columns):
        for row in range(15):
            if vertical:
                solid = row in (0, 14) or (col % 24 < 3 and row in (1, 2, 12, 13))
            else:
                solid = row == 14 or (col % 20 < 4 and row in (12, 13)) or (col % 30 < 2 and row == 0)
            grid.append((GROUND if solid else SKY, 32))
    tiles = [0] * (GROUND - SKY) + [1]
    colours = [(0, 0, 0), (120 + number * 20, 80, 40)]
    sec = section(SKY, tiles, 32, colours, 600, grid)
    offset = 6
    write(str(number), struct.pack('>HHH', offset, offset + len(header) + len(part), 0) + header + part + sec)


# stage, scroll mode, vertical, item that the type 17 group drops, script steps to the end; the
# upward stages open in mode 1 and their first entry, type 11, turns them to mode 4 from position 0
for number, mode, vertical, item, length in ((0, 3, False, 0, 40), (1, 3, False, 2, 44), (2, 1, False, 1, 44),
                                             (3, 1, True, 3, 126), (4, 3, False, 4, 48), (5, 1, True, 2, 48)):
    stage(number, mode, vertical, item, length)

# "e": section 0 with tiles for blockIds 400 to 595, then the 24x24 RGB565 picture.
e_section = section(100, [1, 2], 0, [(0, 0, 0), (255, 255, 255), (255, 160, 0)], 400,
                    [(100 + (b >= 592), 0) for b in range(400, 596)])
picture = b''.join(struct.pack('>H', 0 if (x - 11.5) ** 2 + (y - 11.5) ** 2 > 132 else 0xfd20)
                   for y in range(24) for x in range(24))
write('e', struct.pack('>HH', 4, 4 + len(e_section)) + e_section + picture)
