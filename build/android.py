#!/usr/bin/env python3
"""Android build step, run by Maven in generate-sources (pom.xml).

Maven knows nothing of AARs, so this script does the Android plug-in's part of a build:
- unpacks each AAR that maven-dependency-plugin copied to target/aars (its classes.jar and libs/*.jar)
  into target/classes, which is on both the compile and the test class path;
- hands the AARs' res/ folders to Debian's aapt (v1) together with the app's res/, rewriting the few
  aapt2-era forms that aapt v1 cannot read and leaving out folders for API levels above 29;
- writes R.java for the app (aapt) and for every library package with resources (from the library's
  R.txt, with the ids that aapt gave the app), and the resource package Robolectric loads;
- writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
"""
import os, re, shutil, subprocess, sys, zipfile

APP_PACKAGE = "com.ralletec.common"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29

target = "target"
aar_dir = os.path.join(target, "aars")
res_root = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
symbols_dir = os.path.join(target, "aapt")
classes = os.path.join(target, "classes")
test_config = os.path.join(target, "test-classes", "com", "android", "tools")


def api_too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) > MAX_API


def rewrite_values(text):
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", r'<attr name="\1"', text)
    text = re.sub(r"<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", r'<attr name="\1"', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", text)


def unpack(aar, name):
    """Unpacks one AAR; returns (package, res folder or None, R.txt text)."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for entry in names:
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with z.open(entry) as jar, zipfile.ZipFile(jar) as inner:
                    for member in inner.namelist():
                        if not member.endswith("/") and not member.startswith("META-INF/MANIFEST"):
                            inner.extract(member, classes)
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
        r_txt = z.read("R.txt").decode("utf-8") if "R.txt" in names else ""
        res_files = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if not res_files:
            return package, None, r_txt
        out = os.path.join(res_root, name)
        for entry in res_files:
            folder = entry.split("/")[1]
            if api_too_new(folder):
                continue
            data = z.read(entry)
            if entry.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text = rewrite_values(text)
                elif folder.startswith("layout"):
                    text = text.replace("\"@id/", "\"@+id/")
                data = text.encode("utf-8")
            path = os.path.join(out, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
        return package, os.path.join(out, "res"), r_txt


def read_symbols(text):
    symbols = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_r(package, entries, app_symbols):
    by_type = {}
    for kind, rtype, name, _ in entries:
        value = app_symbols.get((rtype, name))
        if value is None and rtype == "styleable" and "_android_" in name:
            # An attribute of a newer framework (android:lStar): read the library's own one.
            value = app_symbols.get((rtype, name.replace("_android_", "_")))
        if value is None:
            value = (kind, "{ }" if kind == "int[]" else "0")
        by_type.setdefault(rtype, []).append("    public static %s %s = %s;" % (value[0], name, value[1]))
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        lines.extend(by_type[rtype])
        lines.append("  }")
    lines.append("}")
    path = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(lines) + "\n")


def main():
    for folder in (res_root, gen, symbols_dir):
        shutil.rmtree(folder, ignore_errors=True)
        os.makedirs(folder)
    os.makedirs(classes, exist_ok=True)

    libraries = []
    for aar in sorted(os.listdir(aar_dir)):
        if aar.endswith(".aar"):
            libraries.append(unpack(os.path.join(aar_dir, aar), aar[:-4]))
    # copy-dependencies never deletes: drop the copies so that an old version is not unpacked again.
    shutil.rmtree(aar_dir)

    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for _, res, _ in libraries:
        if res is not None:
            command += ["-S", res]
    command += ["-I", FRAMEWORK, "-J", gen, "--output-text-symbols", symbols_dir,
                "-F", os.path.join(target, "resources.ap_")]
    result = subprocess.run(command)
    if result.returncode != 0:
        sys.exit(result.returncode)

    with open(os.path.join(symbols_dir, "R.txt")) as f:
        app_symbols = read_symbols(f.read())
    done = {APP_PACKAGE}
    for package, _, r_txt in libraries:
        if r_txt.strip() and package not in done:
            done.add(package)
            entries = [line.split(" ", 3) for line in r_txt.splitlines() if line.count(" ") >= 3]
            write_r(package, entries, app_symbols)

    os.makedirs(test_config, exist_ok=True)
    with open(os.path.join(test_config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=src/main/AndroidManifest.xml\n"
                "android_resource_apk=target/resources.ap_\n"
                "android_custom_package=%s\n" % APP_PACKAGE)


main()
