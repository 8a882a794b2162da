#!/usr/bin/env python3
"""Stand-in for the package repository server and for an installed SDK folder.

Builds a sample package repository in OUTDIR/repo and a sample SDK folder in OUTDIR/sdk whose
.info/repository.info points at it, so the command line package manager can run here without a
real server. The repository is read through a file: URL, or served over http with
`python3 -m http.server` (then pass --repo-url).

Usage: python3 stubs/make_sample_repo.py OUTDIR [--snapshot 1|2] [--repo-url URL]

  --snapshot 1   publish only the older snapshot s1 (run again without it to publish s2, whose
                 hello-tool is 1.1.0 instead of 1.0.0)
  --repo-url URL URL the SDK and the default extension use for OUTDIR/repo
                 (default: the file: URL of OUTDIR/repo)

OUTDIR/repo is rebuilt on every run. The SDK files (OUTDIR/sdk/sdk.info,
OUTDIR/sdk/.info/repository.info) are written only when missing, so what is installed survives
a second run. Pass OUTDIR/sdk/package-manager to the package manager with -path.

Only the standard library is used; archives are built with fixed dates, so a run gives the same
bytes (and SHA256 values) every time.
"""
import argparse
import hashlib
import pathlib
import shutil
import zipfile

ROOT = pathlib.Path(__file__).resolve().parent.parent
MANAGER_VERSION = (ROOT / "src" / "main" / "resources" / "VERSION").read_text().splitlines()[0].strip()
PLATFORMS = ["ubuntu-32", "ubuntu-64", "windows-32", "windows-64", "macos-64"]
MAINTAINER = "Sample Maintainer <sample@example.com>"
SNAPSHOTS = [("s1", "20240101120000"), ("s2", "20240201120000")]
CHANGES = {
    "s1": "s1: first release of the sample SDK.\n",
    "s2": "s2: hello-tool 1.1.0 (prints its new version).\n",
}
LICENSE = ("Sample licence for sample-docs (stand-in for a real licence text).\n"
           "You may read, copy and share these sample documents.\n"
           "They come without any warranty.")


def hello_sh(version):
    return ("#!/bin/sh\n"
            "# Stand-in for an SDK tool (sample package hello-tool).\n"
            "echo \"Hello from hello-tool %s\"\n" % version)


INSTALL_SH = ("#!/bin/sh\n"
              "# Stand-in install script of the sample package hello-tool: marks the tool installed.\n"
              "mkdir -p \"$INSTALLED_PATH/hello-tool\"\n"
              "touch \"$INSTALLED_PATH/hello-tool/installed.flag\"\n")
REMOVE_SH = ("#!/bin/sh\n"
             "# Stand-in remove script of the sample package hello-tool: deletes the install mark.\n"
             "rm -f \"$INSTALLED_PATH/hello-tool/installed.flag\"\n")


def text(what):
    return "Stand-in for %s (sample repository).\n" % what


def meta(name, label, deps, attribute="meta", description="", **keys):
    p = {"Package": name, "Label": label, "Version": "1.0.0", "Attribute": attribute,
         "Install-dependency": ", ".join(deps), "Description": description}
    p.update(keys)
    return p, {}


def payload(name, label, version, files, description, **keys):
    p = {"Package": name, "Label": label, "Version": version, "Description": description}
    p.update(keys)
    return p, files


def sdk_packages(snapshot):
    """The packages of one snapshot: (package list keys, {archive entry: text})."""
    hello_version = "1.0.0" if snapshot == "s1" else "1.1.0"
    return [
        meta("sample-sdk", "Sample SDK", ["tools", "docs"], attribute="root",
             description="The whole sample SDK."),
        meta("tools", "Tools", ["hello-tool"], description="Sample tools; they need the documentation.",
             Order="1", **{"Select-group": "docs"}),
        meta("docs", "Documentation", ["sample-docs"], Order="2", description="Sample documentation."),
        payload("hello-tool", "Hello tool", hello_version,
                {"data/hello-tool/hello.sh": hello_sh(hello_version),
                 "install.sh": INSTALL_SH, "remove.sh": REMOVE_SH},
                "A tool that says hello.", **{"Install-script": "install.sh", "Remove-script": "remove.sh"}),
        payload("sample-docs", "Sample documents", "1.0.0",
                {"data/docs/sample-docs.txt": text("SDK documentation")},
                "Documents under a licence.", License=LICENSE),
        payload("package-manager", "Package Manager", MANAGER_VERSION,
                {"data/package-manager/package-manager.txt": text("the graphical package manager")},
                "The package manager."),
        payload("uninstaller", "Uninstaller", MANAGER_VERSION,
                {"data/uninstaller/uninstaller.txt": text("the SDK uninstaller")},
                "The SDK uninstaller."),
        payload("package-manager-cli", "Package Manager CLI", MANAGER_VERSION,
                {"data/package-manager/package-manager-cli.txt": text("the command line package manager")},
                "The command line package manager."),
    ]


def extension_packages():
    return [
        meta("ext-tools", "Extension tools", ["ext-hello"], attribute="root",
             description="The sample extension."),
        payload("ext-hello", "Extension hello", "1.0.0",
                {"data/extension/ext-hello.txt": text("a package of an extension repository")},
                "A package from the sample extension repository."),
    ]


def write(path, content):
    path.parent.mkdir(parents=True, exist_ok=True)
    path.write_text(content, encoding="utf-8", newline="\n")


def make_zip(path, files):
    """Writes a zip with fixed dates; returns its uncompressed size."""
    path.parent.mkdir(parents=True, exist_ok=True)
    with zipfile.ZipFile(path, "w", zipfile.ZIP_DEFLATED) as z:
        for name in sorted(files):
            info = zipfile.ZipInfo(name, date_time=(2024, 1, 1, 0, 0, 0))
            info.external_attr = (0o755 if name.endswith(".sh") else 0o644) << 16
            info.compress_type = zipfile.ZIP_DEFLATED
            z.writestr(info, files[name].encode("utf-8"))
    return sum(len(c.encode("utf-8")) for c in files.values())


def section(keys):
    lines = []
    for key, value in keys.items():
        first, *rest = str(value).split("\n")
        lines.append("%s : %s" % (key, first))
        lines.extend(" " + line for line in rest)
    return "\n".join(lines) + "\n"


def make_package_folder(folder, packages):
    """Writes the archives and one package list per platform into folder. Meta packages get an
    empty archive: the installer downloads and unpacks every package it installs."""
    sections = []
    for keys, files in packages:
        keys = dict(keys, **{"Maintainer": MAINTAINER, "Build-host-os": "ubuntu-64"})
        archive = "binary/%s_%s.zip" % (keys["Package"], keys["Version"])
        unpacked = make_zip(folder / archive, files)
        data = (folder / archive).read_bytes()
        keys.update({"Path": archive, "SHA256": hashlib.sha256(data).hexdigest(),
                     "Size": str(len(data)), "Uncompressed-size": str(unpacked)})
        sections.append(keys)
    for platform in PLATFORMS:
        write(folder / ("pkg_list_" + platform),
              "\n".join(section(dict(s, OS=platform)) for s in sections))


def file_url(path):
    p = pathlib.Path(path).resolve().as_posix()
    return "file:" + (p if p.startswith("/") else "/" + p)


def main():
    parser = argparse.ArgumentParser(description="Builds the sample repository and SDK folder.")
    parser.add_argument("outdir")
    parser.add_argument("--snapshot", choices=["1", "2"], default="2")
    parser.add_argument("--repo-url")
    args = parser.parse_args()

    out = pathlib.Path(args.outdir).resolve()
    repo, sdk = out / "repo", out / "sdk"
    repo_url = (args.repo_url or file_url(repo)).rstrip("/")
    if repo.exists():
        shutil.rmtree(repo)

    write(repo / "distribution.info", section({"name": "stable", "time": SNAPSHOTS[0][1], "id": "sample-stable"}))
    dist = repo / "stable"
    published = SNAPSHOTS[:int(args.snapshot)]
    write(dist / "snapshot.info", "\n".join(
        section({"name": name, "type": "manual", "path": "snapshots/" + name, "time": time})
        for name, time in reversed(published)))
    for name, _ in published:
        make_package_folder(dist / "snapshots" / name, sdk_packages(name))
        write(dist / "changes" / (name + ".log"), CHANGES[name])

    ext = repo / "extensions" / "sample-extension"
    make_package_folder(ext, extension_packages())
    with zipfile.ZipFile(repo / "extensions" / "sample-extension.zip", "w", zipfile.ZIP_DEFLATED) as z:
        for f in sorted(ext.rglob("*")):
            if f.is_file():
                z.write(f, f.relative_to(ext).as_posix())
    write(dist / "extension_info.xml", "\n".join([
        '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>',
        '<extensionSDK version="1">',
        '    <extension>',
        '        <id>5a3c1e52-0d4b-4c1e-9a57-2f6b8d0e7a11</id>',
        '        <name>sample-extension</name>',
        '        <repository>%s/extensions/sample-extension</repository>' % repo_url,
        '        <repotype>server</repotype>',
        '        <vendor>Sample Vendor</vendor>',
        '        <description>Sample extension repository (stand-in for a real one)</description>',
        '        <activate>false</activate>',
        '        <defaultExtension>true</defaultExtension>',
        '    </extension>',
        '</extensionSDK>', ""]))

    (sdk / "package-manager").mkdir(parents=True, exist_ok=True)
    if not (sdk / "sdk.info").exists():
        write(sdk / "sdk.info", section({"Data-path": str(out / "sdk-data")}))
    if not (sdk / ".info" / "repository.info").exists():
        write(sdk / ".info" / "repository.info",
              section({"Repository": repo_url, "Distribution": "stable", "Auto-update": "true"}))
    print("Repository : %s (snapshots: %s)" % (repo_url, ", ".join(n for n, _ in published)))
    print("SDK        : %s (use -path %s)" % (sdk, sdk / "package-manager"))


if __name__ == "__main__":
    main()
