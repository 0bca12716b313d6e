#!/usr/bin/env python3
"""Makes the placeholder tracks: short sine tones as uncompressed 16-bit mono WAV files.

Run from the project's root: python3 tools/make_tones.py
"""
import math, struct, wave

RATE = 8000

def tone(path, freq, seconds):
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(RATE)
        w.writeframes(b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * freq * i / RATE)))
                               for i in range(int(RATE * seconds))))

tone("src/main/assets/tone_a.wav", 440, 3)
tone("src/main/assets/tone_e.wav", 330, 3)
tone("stubs/shoutcast/tone_c.wav", 262, 3)
