#!/usr/bin/env python3
"""Stand-in for redex, the dex bytecode optimizer that the instrumentor scripts run, which no
registry serves. It instruments nothing: it reads the instrumentation specs, reports how many entries
they hold and at which log level it ran, and writes the output archive with the input's entries
(dex unchanged) and without the old signature, so that the signing that follows is real.

Usage: redex.py --specs SPECS --log-level LEVEL -o OUTPUT INPUT
"""
import argparse
import os
import re
import zipfile

SIGNATURE = re.compile(r"META-INF/(MANIFEST\.MF|[^/]+\.(SF|RSA|DSA|EC))$")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--specs", required=True)
    parser.add_argument("--log-level", required=True)
    parser.add_argument("-o", "--out", required=True)
    parser.add_argument("input")
    args = parser.parse_args()
    with open(args.specs) as f:
        entries = len(re.findall(r"^\w+ \{", f.read(), re.MULTILINE))
    dex = 0
    with zipfile.ZipFile(args.input) as zin, zipfile.ZipFile(args.out, "w") as zout:
        for info in zin.infolist():
            if SIGNATURE.match(info.filename):
                continue
            dex += info.filename.endswith(".dex")
            zout.writestr(info, zin.read(info))
    print("redex (stand-in): %s: %d dex files passed unchanged, %d instrumentation specs entries, log level %s"
          % (os.path.basename(args.input), dex, entries, args.log_level))


if __name__ == "__main__":
    main()
