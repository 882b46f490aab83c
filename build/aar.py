#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml).

Unpacks each AAR that the dependency plugin listed once under target/aar/, puts its classes.jar (and
libs/*.jar) into target/classes (test-only AARs into target/test-classes), makes the forms that Debian's
aapt v1 rejects readable to it, then runs aapt over the app's res and every AAR's res: R classes for the
app, the R packages the code imports and every library, and target/resources.ap_ that Robolectric reads.
"""
import os, re, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# R packages that the code imports besides the app's own and the libraries'
CODE_PACKAGES = ['common.ui', 'common.res', 'resources.common', 'resources.rtc', 'app.video.annotations.core',
                 'ru.ok.video.annotations', 'ru.ok.streamer', 'ru.pelraro.libverify']


def listed(name):
    path = os.path.join(T, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith('.aar')]


def rewrite_res(res):
    """aapt v1 reads neither <id name=".."/> in values, format= on android: attrs, nor forward @id refs."""
    for top, _, files in os.walk(res):
        values = os.path.basename(top).startswith('values')
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(top, f)
            text = open(path, encoding='utf-8').read()
            new = text
            if values:
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
                new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
            else:
                new = re.sub(r'"@id/', '"@+id/', new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def unpack(aar, dest_classes):
    name = os.path.basename(aar)[:-4]
    d = os.path.join(T, 'aar', name)
    if not os.path.exists(os.path.join(d, '.done')):
        os.makedirs(d, exist_ok=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        if os.path.isdir(os.path.join(d, 'res')):
            rewrite_res(os.path.join(d, 'res'))
        open(os.path.join(d, '.done'), 'w').close()
    stamp = os.path.join(dest_classes, '.aar-' + name)
    if not os.path.exists(stamp):
        jars = [os.path.join(d, 'classes.jar')]
        libs = os.path.join(d, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(dest_classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
        os.makedirs(dest_classes, exist_ok=True)
        open(stamp, 'w').close()
    return d


def manifest_package(d):
    m = os.path.join(d, 'AndroidManifest.xml')
    found = re.search(r'package="([^"]+)"', open(m, encoding='utf-8').read()) if os.path.exists(m) else None
    return found.group(1) if found else None


def main():
    main_aars = listed('aar-compile.txt')
    test_aars = [a for a in listed('aar-test.txt') if a not in main_aars]
    res_dirs, packages = [], list(CODE_PACKAGES)
    for aar in main_aars:
        d = unpack(aar, os.path.join(T, 'classes'))
        res = os.path.join(d, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            pkg = manifest_package(d)
            if pkg and pkg not in packages:
                packages.append(pkg)
    for aar in test_aars:
        unpack(aar, os.path.join(T, 'test-classes'))
    gen = os.path.join(T, 'generated-sources', 'aapt')
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-I', FRAMEWORK, '-S', os.path.join(ROOT, 'src/main/res')]
    for res in res_dirs:
        cmd += ['-S', res]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-J', gen, '--extra-packages', ':'.join(packages), '-F', os.path.join(T, 'resources.ap_')]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)
    # ru.ok.video.annotations.R2 is used exactly like R
    r_java = os.path.join(gen, 'ru/ok/video/annotations/R.java')
    text = open(r_java, encoding='utf-8').read()
    text = re.sub(r'\bclass R\b', 'class R2', text, count=1)
    open(os.path.join(os.path.dirname(r_java), 'R2.java'), 'w', encoding='utf-8').write(text)


if __name__ == '__main__':
    main()
