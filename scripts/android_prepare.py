#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class paths and
compiles the app's and the libraries' resources with Debian's aapt, so that Robolectric can
load them.

Usage: android_prepare.py PROJECT_DIR
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
work = os.path.join(target, "android")
res_dirs, packages = [], []


def unpack_aar(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, "aar", name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
    return out


for aar in sorted(glob.glob(os.path.join(target, "aars", "test", "*.aar"))):
    unpack_aar(aar, os.path.join(target, "test-classes"))

for aar in sorted(glob.glob(os.path.join(target, "aars", "main", "*.aar"))):
    out = unpack_aar(aar, os.path.join(target, "classes"))
    res = os.path.join(out, "res")
    if os.path.isdir(res):
        # aapt 10 reads neither API 31's android:lStar nor the short <id name="x"/> form.
        for xml in glob.glob(os.path.join(res, "values*", "*.xml")):
            text = open(xml, encoding="utf-8").read()
            fixed = text.replace('<attr name="android:lStar"/>', "")
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', fixed)
            if fixed != text:
                open(xml, "w", encoding="utf-8").write(fixed)
        res_dirs.append(res)
    r_txt = os.path.join(out, "R.txt")
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        # androidx.fragment's R is checked in with the app's sources.
        if package != "androidx.fragment" and package not in packages:
            packages.append(package)

# Pin the ids the checked-in R.java gives the app's own resources.
app_res = os.path.join(base, "src", "main", "res")
defined = set()
for path in glob.glob(os.path.join(app_res, "*", "*")):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    if folder == "values":
        for kind, name in re.findall(r'<(string|color|style)\s+name="([^"]+)"', open(path, encoding="utf-8").read()):
            defined.add((kind, name))
    else:
        defined.add((folder, os.path.basename(path).split(".")[0]))
public = []
kind = None
for line in open(os.path.join(base, "src", "main", "java", "ai", "dorlenor", "driver", "R.java"), encoding="utf-8"):
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+) = (0x[0-9a-f]+);", line)
    if m and kind != "styleable":
        name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
        if (kind, name) in defined:
            public.append(f'  <public type="{kind}" name="{name}" id="{m.group(2)}"/>')
public_dir = os.path.join(work, "public")
os.makedirs(os.path.join(public_dir, "values"), exist_ok=True)
open(os.path.join(public_dir, "values", "public.xml"), "w").write(
    "<resources>\n" + "\n".join(public) + "\n</resources>\n")

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
apk = os.path.join(work, "app.ap_")
cmd = ["aapt", "package", "-f", "--no-crunch", "--auto-add-overlay", "-M", manifest,
       "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", app_res, "-S", public_dir]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-F", apk, "-m", "-J", gen, "--custom-package", packages[0],
        "--extra-packages", ":".join(packages[1:])]
subprocess.run(cmd, check=True)

# androidx.core reads the lStar attribute under its android: name; point it at the one aapt kept.
for r_java in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
    text = open(r_java, encoding="utf-8").read()
    if "ColorStateListItem_lStar" in text:
        text = re.sub(r"(\n(\s*)public static final int ColorStateListItem_lStar=\w+;)",
                      r"\1\n\2public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;", text)
        open(r_java, "w", encoding="utf-8").write(text)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
open(os.path.join(config, "test_config.properties"), "w").write(
    f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\nandroid_custom_package=ai.dorlenor.driver\n")
