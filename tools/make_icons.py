#!/usr/bin/env python3
"""Makes the placeholder icons: one solid shape each, as small PNG files.

Run from the project's root: python3 tools/make_icons.py
"""
import math, struct, zlib

N = 48

def inside(poly, x, y):
    hit = False
    for (x1, y1), (x2, y2) in zip(poly, poly[1:] + poly[:1]):
        if (y1 > y) != (y2 > y) and x < x1 + (y - y1) * (x2 - x1) / (y2 - y1):
            hit = not hit
    return hit

def png(name, poly, rgb=(0, 0, 0)):
    rows = b""
    for y in range(N):
        rows += b"\0" + b"".join(bytes(rgb) + (b"\xff" if inside(poly, x + .5, y + .5) else b"\0") for x in range(N))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open("src/main/res/drawable/" + name + ".png", "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", N, N, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

def circle(r, cx=24, cy=24):
    return [(cx + r * math.cos(a * math.pi / 18), cy + r * math.sin(a * math.pi / 18)) for a in range(36)]

png("ic_play", [(12, 6), (40, 24), (12, 42)])
png("ic_pause", [(10, 10), (38, 10), (38, 38), (10, 38)])
png("ic_next", [(6, 8), (32, 24), (32, 8), (40, 8), (40, 40), (32, 40), (32, 24), (6, 40)])
png("ic_prev", [(42, 8), (16, 24), (16, 8), (8, 8), (8, 40), (16, 40), (16, 24), (42, 40)])
png("ic_shuffle_black_24dp", [(24, 4), (44, 24), (24, 44), (4, 24)])
png("ic_repeat_black_24dp", circle(18))
png("ic_repeat_one_black_24dp", [(24, 4), (44, 42), (4, 42)])
png("ic_share_black_24dp", [(24, 4), (42, 24), (30, 24), (30, 44), (18, 44), (18, 24), (6, 24)], (255, 255, 255))
png("ic_launcher", circle(22), (0x3f, 0x51, 0xb5))
