#!/usr/bin/env python3
"""Helper for developers: shrinks or grows pom.xml's LEFT-OUT list.
  leftout.py show            list the files left out
  leftout.py add F...        leave files out
  leftout.py remove F...     bring files in (paths relative to src/main/java)
  leftout.py fixpoint        leave out every file that fails to compile, until the rest compiles
  leftout.py refresh         start from an empty list, then fixpoint
"""
import re, subprocess, sys
POM = "pom.xml"
B, E = "<!-- LEFT-OUT: begin -->", "<!-- LEFT-OUT: end -->"

def read():
    s = open(POM).read()
    body = s[s.index(B) + len(B):s.index(E)]
    return s, re.findall(r"<exclude>(.*?)</exclude>", body)

def write(items):
    s, _ = read()
    ind = " " * 20
    body = "".join(f"\n{ind}<exclude>{i}</exclude>" for i in sorted(set(items)))
    s = s[:s.index(B) + len(B)] + body + "\n" + ind + s[s.index(E):]
    open(POM, "w").write(s)

def failing():
    r = subprocess.run(["mvn", "-B", "-q", "compile"], capture_output=True, text=True)
    out = r.stdout + r.stderr
    files = set(re.findall(r"app-src/([^:]+\.(?:kt|java)):\d+", out))
    return r.returncode, files, out

cmd = sys.argv[1] if len(sys.argv) > 1 else "show"
_, items = read()
if cmd == "show":
    print("\n".join(items))
elif cmd == "add":
    write(items + sys.argv[2:])
elif cmd == "remove":
    write([i for i in items if i not in sys.argv[2:]])
elif cmd in ("fixpoint", "refresh"):
    if cmd == "refresh":
        write([])
    while True:
        rc, files, out = failing()
        if rc == 0:
            break
        if not files:
            print(out[-4000:]); sys.exit(1)
        print(f"leaving out {len(files)} more", flush=True)
        _, items = read()
        write(items + sorted(files))
    print("compiles;", len(read()[1]), "left out")
