#!/usr/bin/env python3
"""Android resources for the Maven build, run by exec-maven-plugin at generate-sources.

Unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes into
target/classes), makes their res/ readable by Debian's aapt (Android 10), runs aapt over the
app's and the libraries' resources, writes each library's R class from aapt's final ids, checks
the hand-written R.java against them, and tells Robolectric where the resource apk is.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

PACKAGE = "app.zenbedor.client"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TARGET = os.path.abspath("target")
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
# aapt's API 29 lacks these attributes; Robolectric still reads the project's own manifest.
NEWER_MANIFEST_ATTRIBUTES = re.compile(r'\s+android:dataExtractionRules="[^"]*"')
NEWER_FOLDER = re.compile(r"-v(\d+)$")


def unpack(aars):
    libraries = []
    classes = os.path.join(TARGET, "classes")
    for aar in sorted(os.listdir(aars)):
        folder = os.path.join(TARGET, "aar-unpacked", aar[:-4])
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aars, aar)) as archive:
            archive.extractall(folder)
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, name) for name in os.listdir(libs) if name.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as archive:
                    archive.extractall(classes)
        manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        libraries.append((folder, package))
    return libraries


def readable_res(folder, macros):
    """Copies a library's res/ into a form aapt v1 accepts; returns the copy or None."""
    source = os.path.join(folder, "res")
    if not os.path.isdir(source):
        return None
    copy = os.path.join(folder, "res-aapt")
    for kind in os.listdir(source):
        qualifier = NEWER_FOLDER.search(kind)
        if qualifier and int(qualifier.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(copy, kind), exist_ok=True)
        for name in os.listdir(os.path.join(source, kind)):
            path = os.path.join(source, kind, name)
            if not name.endswith(".xml"):
                shutil.copy(path, os.path.join(copy, kind, name))
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
            text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            if kind.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(os.path.join(copy, kind, name), "w", encoding="utf-8").write(text)
    return copy if os.path.isdir(copy) else None


def symbols(path):
    """Reads an R.txt into {(type, name): (java type, value)}."""
    table = {}
    for line in open(path, encoding="utf-8"):
        kind, group, name, value = line.strip().split(" ", 3)
        table[(group, name)] = (kind, value)
    return table


def library_r(libraries, final, out):
    entries = {}
    for folder, package in libraries:
        listed = os.path.join(folder, "R.txt")
        if package == PACKAGE or not os.path.isfile(listed):
            continue
        for key in symbols(listed):
            value = final.get(key)
            if value is None and key == ("styleable", "ColorStateListItem_android_lStar"):
                # aapt v1 cannot hold android:lStar; core reads this index on SDK 31 and later.
                value = final.get(("styleable", "ColorStateListItem_lStar"))
            if value is not None:
                entries.setdefault(package, {}).setdefault(key[0], {})[key[1]] = value
    for package, groups in entries.items():
        lines = ["package %s;" % package, "", "public final class R {"]
        for group, names in sorted(groups.items()):
            lines.append("  public static final class %s {" % group)
            for name, (kind, value) in sorted(names.items()):
                lines.append("    public static %s %s = %s;" % (kind, name, value.replace("{", "{ ").strip()))
            lines.append("  }")
        lines.append("}")
        folder = os.path.join(out, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write("\n".join(lines) + "\n")


def check_app_r(final):
    """The hand-written R.java keeps its ids; public.xml pins them, and this catches a drift."""
    text = open("src/main/java/app/zenbedor/client/R.java", encoding="utf-8").read()
    drifted = []
    for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", text, re.S):
        for name, value in re.findall(r"(\w+) = (0x[0-9a-f]+)", block.group(2)):
            found = final.get((block.group(1), name))
            if found is None or int(found[1], 16) != int(value, 16):
                drifted.append("%s.%s %s, aapt: %s" % (block.group(1), name, value, found and found[1]))
    if drifted:
        sys.exit("R.java ids differ from the resources:\n  " + "\n  ".join(drifted))


def main():
    libraries = unpack(os.path.join(TARGET, "aar"))
    macros = {}
    for folder, _ in libraries:
        values = os.path.join(folder, "res", "values", "values.xml")
        if os.path.isfile(values):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',
                                          open(values, encoding="utf-8").read()):
                macros[name] = value
    res = [copy for copy in (readable_res(folder, macros) for folder, _ in libraries) if copy]
    generated = os.path.join(TARGET, "aapt")
    os.makedirs(generated, exist_ok=True)
    manifest = os.path.join(generated, "AndroidManifest.xml")
    open(manifest, "w", encoding="utf-8").write(
        NEWER_MANIFEST_ATTRIBUTES.sub("", open(MANIFEST, encoding="utf-8").read()))
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
               "-S", "src/main/res"]
    for folder in res:
        command += ["-S", folder]
    command += ["-A", "src/main/assets", "-J", generated, "--output-text-symbols", generated,
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)
    final = symbols(os.path.join(generated, "R.txt"))
    check_app_r(final)
    out = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(out, ignore_errors=True)
    library_r(libraries, final, out)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8").write(
        "android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
        % (os.path.join(TARGET, "resources.ap_"), MANIFEST, PACKAGE))


if __name__ == "__main__":
    main()
