"""Writes src/main/resources/btl/train.map, the training battle map, in the layout MapLoader.load reads.

70x40 cells of 8x8 px: rows 0-24 empty, rows 25-39 solid (tile 1); a 1x1 empty overlay; a main tile
image of 68 tiles; a sky colour. All numbers big-endian. Run: python3 src/main/settings/train_map.py
"""
import os
import struct
import sys
import zlib


def png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def rle(cells):
    # a value, then 255 n repeats it n-1 more times
    out, i = bytearray(), 0
    while i < len(cells):
        n = 1
        while i + n < len(cells) and cells[i + n] == cells[i] and n < 255:
            n += 1
        out.append(cells[i])
        if n > 1:
            out += bytes([255, n])
        i += n
    return bytes(out)


def build():
    cols, rows = 70, 40
    grid = rle([0] * (25 * cols) + [1] * (15 * cols))
    info = struct.pack('>hB', 0, 5) + b'train' + struct.pack('>hh', cols * 8, rows * 8)
    layout = struct.pack('>hhBBh', 0, 0, cols, rows, len(grid)) + grid
    overlay = struct.pack('>BBBh', 1, 1, 0, 1) + b'\0'
    main_png = png(68 * 8, 8, (120, 80, 40, 255))
    over_png = png(8, 8, (0, 0, 0, 0))
    info_off = 8
    layout_off = info_off + len(info)
    overlay_off = layout_off + len(layout)
    main_off = overlay_off + len(overlay) + 4
    over_off = main_off + 4 + len(main_png)
    body = (info + layout + overlay + struct.pack('>hh', main_off, over_off)
            + struct.pack('>BBh', 8, 8, len(main_png)) + main_png
            + struct.pack('>BBh', 8, 8, len(over_png)) + over_png + struct.pack('>i', 0x87ceeb))
    total = 8 + len(body)
    return struct.pack('>hhhh', total, info_off, layout_off, overlay_off) + body


if __name__ == '__main__':
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'resources', 'btl', 'train.map')
    with open(out, 'wb') as f:
        f.write(build())
