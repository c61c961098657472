#!/usr/bin/env python3
"""Builds the resource APK with Debian's aapt (v1): the app's res/ and each unpacked AAR's res/,
staged into the syntax aapt 1 reads; writes the libraries' R classes and Robolectric's
test_config.properties. Usage: resources.py ROOT TARGET AARS"""
import os, re, shutil, subprocess, sys

root, target, aars = sys.argv[1:4]
fw = "/usr/share/android-framework-res/framework-res.apk"
dump = subprocess.run(["aapt", "dump", "resources", fw], capture_output=True, text=True).stdout
attrs = set(re.findall(r"android:attr/([A-Za-z0-9_]+)", dump))

def known(m):
    return m.group(0) if m.group(2) in attrs else ""

def stage(src, dst):
    for base, _, files in os.walk(src):
        for f in files:
            p = os.path.join(base, f)
            q = os.path.join(dst, os.path.relpath(p, src))
            os.makedirs(os.path.dirname(q), exist_ok=True)
            if f.endswith(".xml") and os.path.basename(base).startswith("values"):
                s = open(p, encoding="utf-8").read()
                s = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r"<macro\b.*?</macro>", "", s, flags=re.S)
                s = re.sub(r'(<attr name="android:)([A-Za-z0-9_]+)("\s*/>)', known, s)
                s = re.sub(r'(<item name="android:)([A-Za-z0-9_]+)(".*?</item>)', known, s, flags=re.S)
                open(q, "w", encoding="utf-8").write(s)
            else:
                shutil.copyfile(p, q)

libres = os.path.join(target, "libres")
shutil.rmtree(libres, ignore_errors=True)
dirs, packages = [], []
for name in sorted(os.listdir(aars)):
    res = os.path.join(aars, name, "res")
    manifest = os.path.join(aars, name, "AndroidManifest.xml")
    if not os.path.isdir(res) or not os.path.exists(manifest):
        continue
    stage(res, os.path.join(libres, name))
    if not os.path.isdir(os.path.join(libres, name)):
        continue
    dirs += ["-S", os.path.join(libres, name)]
    packages.append(re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1))

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
main = os.path.join(root, "src", "main")
assets = os.path.join(main, "assets")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(main, "AndroidManifest.xml"),
       "-S", os.path.join(main, "res")] + dirs + ["-I", fw, "-F", apk, "-J", gen,
       "--custom-package", "com.norletia.pro", "--extra-packages", ":".join(sorted(set(packages)))]
if os.path.isdir(assets):
    cmd += ["-A", assets]
if subprocess.run(cmd).returncode:
    sys.exit("aapt failed")
# The first commit's R.java (src/main/java) is the app's R; its ids are pinned in res/values/public.xml.
os.remove(os.path.join(gen, "com", "norletia", "pro", "R.java"))

cfg = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={os.path.join(main, 'AndroidManifest.xml')}\n"
            f"android_merged_assets={assets}\nandroid_custom_package=com.norletia.pro\n")
