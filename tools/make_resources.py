#!/usr/bin/env python3
"""Makes TOB3's binary resources: png.hd, the NAME.msr image archives and midiTOB3.msr.

The game's art and music are missing: every picture is a flat placeholder of the size
the code draws, every track a short MIDI file. The font sheets (imgFont2) and the HUD
digits (imgUI frame 2) carry real glyphs so that text can be read.
Run from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# 5x8 glyphs for ASCII 32..126, one byte a row (bits 4..0), from the public-domain X11 misc-fixed font
FONT = (
    '00000000000000000004040404000400000a0a0a000000000a0a1f0a1f0a0a00'
    '040e140e050e040000080a040a0200000814140814140a000004040400000000'
    '000408080808040000080404040408000000120c1e0c1200000004041f040400'
    '0000000000060408000000001e0000000000000000040e040002020408101000'
    '00040a0a0a0a040000040c0404040e00000c12020c101e00001e040c02120c00'
    '00040c141e040400001e101c02120c00000c101c12120c00001e020404080800'
    '000c120c12120c00000c12120e020c0000000c0c000c0c000000060600060408'
    '00020408080402000000001e001e0000000804020204080000040a0204000400'
    '0609131515120806000c12121e121200001c121c12121c00000c121010120c00'
    '001c121212121c00001e101c10101e00001e101c10101000000c121016120c00'
    '0012121e12121200000e040404040e00000e0404041408000012141814141200'
    '0010101010101e0000121e1e1212120000121a1e16161200000c121212120c00'
    '001c12121c101000000c12121a160c02001c12121c121200000c120804120c00'
    '000e0404040404000012121212120c0000121212120c0c00001212121e1e1200'
    '0012120c0c1212000011110a04040400001e020408101e00000e080808080e00'
    '0010100804020200000e020202020e0000040a0000000000000000000000001e'
    '00080400000000000000000e12120e000010101c12121c000000000608080600'
    '0002020e12120e000000000c16180c0000040a081c0808000000000c120e020c'
    '0010101c121212000004000c04040e000002000202020a04001010121c121200'
    '000c040404040e000000001a151515000000001c121212000000000c12120c00'
    '0000001c121c10100000000e120e0202000000141a101000000000060c020c00'
    '0008081c080a04000000001212120e000000000a0a0a04000000001115150a00'
    '000000120c0c120000000012120e120c0000001e04081e000608041804080600'
    '00040404040404001804080608041800000a140000000000'
)


def crc(data):
    return zlib.crc32(data) & 0xffffffff


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', crc(kind + data))


def ihdr(w, h):
    return struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)


# png.hd: signature, IHDR (8-bit indexed), 49 bytes of fixed chunks, the last 8 bytes of IEND
def header():
    text = b'Software\0' + b'TOB3 placeholder art'.ljust(28, b'.')
    hd = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr(1, 1)) + chunk(b'tEXt', text) + chunk(b'IEND', b'')[4:]
    assert len(hd) == 90
    return hd


# An archive entry: width, height, IHDR CRC, then PLTE, tRNS, IDAT and IEND's zero length
def image(w, h, palette, pixels=None, transparent=None):
    rows = b''.join(b'\0' + bytes(pixels[y * w:(y + 1) * w] if pixels else [0] * w) for y in range(h))
    plte = b''.join(struct.pack('>I', c)[1:] for c in palette)
    trns = bytes(0 if i == transparent else 255 for i in range(len(palette)))
    return (struct.pack('>HH', w, h) + struct.pack('>I', crc(b'IHDR' + ihdr(w, h)))
            + chunk(b'PLTE', plte) + chunk(b'tRNS', trns) + chunk(b'IDAT', zlib.compress(rows, 9)) + b'\0\0\0\0')


def flat(w, h, color):
    return image(w, h, [color])


def archive(name, entries):
    offsets, pos = [], 4 + 4 * (len(entries) + 1)
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    data = struct.pack('<I', len(entries)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries)
    with open(os.path.join(OUT, name + '.msr'), 'wb') as f:
        f.write(data)


# UiDrawer.drawGlyph cuts 6x8 cells, 32 a row from code 32
def font_sheet(color):
    w, h = 192, 48
    px = [0] * (w * h)
    for i in range(95):
        rows = bytes.fromhex(FONT[i * 16:i * 16 + 16])
        cx, cy = (i % 32) * 6, (i // 32) * 8
        for y in range(8):
            for x in range(5):
                if rows[y] & (0x10 >> x):
                    px[(cy + y) * w + cx + x] = 1
    return image(w, h, [0, color], px, transparent=0)


# 3x5 digits for GameplayScreen.drawNumber: 0-9, then '+', '*' and a 5-wide '#' (the quick-slot keys)
def digit_sheet():
    shapes = ['111101101101111', '010110010010111', '111001111100111', '111001011001111', '101101111001001',
              '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111',
              '000010111010000', '101010101010101']
    w, h = 41, 5
    px = [0] * (w * h)
    for t, s in enumerate(shapes):
        for y in range(5):
            for x in range(3):
                px[y * w + t * 3 + x] = int(s[y * 3 + x])
    for y, row in enumerate(['01010', '11111', '01010', '11111', '01010']):
        for x in range(5):
            px[y * w + 36 + x] = int(row[x])
    return image(w, h, [0, 0xffffff], px, transparent=0)


def midi(notes):
    events = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x00'
    for n in notes:
        events += b'\x00\x90' + bytes([n, 96]) + b'\x60\x80' + bytes([n, 0])
    events += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events


def many(count, w, h, color):
    return [flat(w, h, color) for _ in range(count)]


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'png.hd'), 'wb') as f:
        f.write(header())
    # imgIntro 0: the options' icon strip, three 12-pixel frames: 0 off, 1 on (brighter), 2 the speed's
    strip = [x // 12 for _ in range(19) for x in range(36)]
    archive('imgIntro', [image(36, 19, [0x282830, 0x40e040, 0x6080c0], strip),
                         flat(8, 8, 0x303840), flat(8, 8, 0x303840), flat(8, 8, 0x303840),
                         flat(8, 8, 0x303840), flat(128, 8, 0x2a3a5a), flat(100, 20, 0x1c2a48), flat(100, 24, 0x1c2a48),
                         flat(150, 8, 0x2a3a5a)])
    archive('imgTitle', many(8, 176, 16, 0x101830) + many(3, 120, 30, 0x28406a))
    archive('imgFO', [flat(12, 10, 0xc0a040), flat(12, 10, 0xe0e060), flat(12, 10, 0xff80ff)])
    # imgUI 0: the HUD frame, its 15x16 window at (6, 3) transparent to show the health flask under it
    hud = [int(6 <= x < 21 and 3 <= y < 19) for y in range(34) for x in range(128)]
    archive('imgUI', [image(128, 34, [0x202838, 0], hud, transparent=1), flat(15, 16, 0xc02020), digit_sheet(),
                      flat(129, 9, 0x303850),
                      flat(129, 8, 0x303850), flat(19, 20, 0x404860), flat(32, 16, 0x505050), flat(32, 16, 0),
                      flat(9, 9, 0xffd900), flat(42, 8, 0x404860)])
    archive('imgFont2', [font_sheet(0xffffff), font_sheet(0x101010)])
    archive('hero', many(48, 16, 30, 0xe0e0f0))
    archive('imgESW', many(4 * 20, 6, 14, 0xb0b0c0))
    archive('imgESD', many(2 * 20, 8, 10, 0x806040))
    archive('subRTM', many(4, 20, 20, 0x5060a0))
    floor, wall = [0x6a5a48, 0x6e5e4a, 0x665644, 0x6a5c46, 0x68584a], 0x3a3a48
    tiles = [flat(320, 16, 0x202020)] + [flat(32, 16, c) for c in floor] + many(30, 32, 16, wall) + many(10, 32, 16, 0x2a2a34)
    for color in (0xff00ff, 0x0000ff, 0x00ff00):  # the markers: up, down, town (as Minimap colours them)
        tiles += many(3, 32, 16, color)
    archive('imgTile0', tiles)
    archive('imgTile1', tiles)
    for name, count, color in (('mob1', 24, 0xc04040), ('mob2', 24, 0xc06030), ('mob4', 12, 0xa04080), ('mob5', 20, 0xd03030),
                               ('mob6', 20, 0xe08020), ('mob8', 20, 0xb02060), ('mob13', 13, 0x9030c0), ('mobw', 16, 0x60a030)):
        archive(name, many(count, 18, 22, color))
    archive('imgFace', many(4, 40, 48, 0x705848))
    archive('it0', many(8, 16, 60, 0x283850))
    archive('it3', many(8, 22, 60, 0x382850))
    for group, count in enumerate((20, 20, 4, 8, 11, 10)):
        archive('imgItem%d' % group, many(count, 16, 16, (0x8080a0, 0x8a7050, 0x40a0c0, 0xa0a040, 0x50a050, 0xd0b030)[group]))
    tracks = [midi([60, 64, 67, 72]), midi([57, 60, 64, 69]), midi([72, 76]), midi([79]), midi([48])]
    archive('midiTOB3', tracks)


if __name__ == '__main__':
    main()
