"""Writes config.bin, pack.bin and setting_0.bin from the plain sources beside this script.

Each text line becomes one record: a 2-byte big-endian length, then the ASCII text, with every
byte XOR 0xFF (the format ConfigManager reads). setting_0/<id>.txt holds one screen block, one
"name:value" line per index in index order; it is wrapped as <id> ... </id> inside
<Config> <Parameter> <Type>. Usage: build_settings.py <outputDir>
"""
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


def lines_of(path):
    with open(path) as f:
        return [line.rstrip("\r\n") for line in f if line.strip()]


def encode(lines):
    out = bytearray()
    for line in lines:
        text = line.encode("ascii")
        out += bytes([len(text) >> 8, len(text) & 0xFF]) + text
    return bytes(b ^ 0xFF for b in out)


def setting_lines():
    folder = os.path.join(HERE, "setting_0")
    ids = sorted(int(name[:-4]) for name in os.listdir(folder) if name.endswith(".txt"))
    lines = ["<Config>", "<Parameter>", "<Type>"]
    for i in ids:
        lines += ["<%d>" % i] + lines_of(os.path.join(folder, "%d.txt" % i)) + ["</%d>" % i]
    return lines + ["</Type>", "</Parameter>", "</Config>"]


def main(out_dir):
    os.makedirs(out_dir, exist_ok=True)
    files = {
        "config.bin": lines_of(os.path.join(HERE, "config.txt")),
        "pack.bin": lines_of(os.path.join(HERE, "pack.txt")),
        "setting_0.bin": setting_lines(),
    }
    for name, lines in files.items():
        with open(os.path.join(out_dir, name), "wb") as f:
            f.write(encode(lines))


if __name__ == "__main__":
    main(sys.argv[1])
