#!/usr/bin/env python3
"""Writes an R class for each unpacked AAR's package, as an app build would, from the AAR's R.txt.

A library's compiled classes read their resource ids from <package>.R; an app build generates those
classes. Here each (type, name) gets one id in the 0x7f range (above the ids aapt gives this
project's own resources), shared by every package that declares it; styleable arrays list the ids
of their attributes in the order their indexes give.
Usage: aar_r.py AAR_DIR OUT_DIR
"""
import os, re, sys, zipfile

aar_dir, out_dir = sys.argv[1], sys.argv[2]
ids, types = {}, []


def rid(kind, name):
    key = (kind, name)
    if key not in ids:
        if kind not in types:
            types.append(kind)
        count = sum(1 for k in ids if k[0] == kind)
        ids[key] = 0x7f000000 | ((0x40 + types.index(kind)) << 16) | count
    return ids[key]


for aar in sorted(f for f in os.listdir(aar_dir) if f.endswith(".aar")):
    with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
        names = z.namelist()
        if "R.txt" not in names or "AndroidManifest.xml" not in names:
            continue
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8", "replace"))
        lines = z.read("R.txt").decode("utf-8", "replace").splitlines()
    if not package or not lines:
        continue
    classes, arrays = {}, {}
    for line in lines:
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, name = parts[1], parts[2]
        if parts[0] == "int[]":
            arrays[name] = parts[3].strip().strip("{}").split(",") if parts[3].strip() != "{ }" else []
        elif kind == "styleable":
            classes.setdefault(kind, []).append((name, parts[3]))
        else:
            classes.setdefault(kind, []).append((name, "0x%08x" % rid(kind, name)))
    for name, values in arrays.items():
        attrs = [None] * len([v for v in values if v.strip()])
        for entry, index in classes.get("styleable", []):
            if entry.startswith(name + "_") and index.isdigit() and int(index) < len(attrs):
                attr = entry[len(name) + 1:]
                # Framework attributes keep the ids R.txt gives them.
                attrs[int(index)] = values[int(index)].strip() if attr.startswith("android_") else "0x%08x" % rid("attr", attr)
        body = ", ".join(a or "0" for a in attrs)
        classes.setdefault("styleable_arrays", []).append((name, "{ %s }" % body))
    path = os.path.join(out_dir, *package.group(1).split("."))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, "R.java"), "w") as out:
        out.write("package %s;\n\npublic final class R {\n" % package.group(1))
        for kind in sorted(k for k in classes if k != "styleable_arrays"):
            out.write("    public static final class %s {\n" % kind)
            if kind == "styleable":
                for name, body in classes.get("styleable_arrays", []):
                    out.write("        public static int[] %s = %s;\n" % (name, body))
            for name, value in classes[kind]:
                out.write("        public static int %s = %s;\n" % (name, value))
            out.write("    }\n")
        out.write("}\n")
