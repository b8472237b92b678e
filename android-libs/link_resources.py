#!/usr/bin/env python3
"""Builds what Android's build tools would give the app, from the unpacked AARs.

- the classes of every AAR (classes.jar, libs/*.jar) and plain jar go into target/classes;
- Debian's aapt links the app's res/ with the libraries' res/ into target/resources.ap_ and writes
  an R class for each library package (the app's own R.java is in the source tree and stays);
- com/android/tools/test_config.properties tells Robolectric where the manifest and resources are.

Usage: link_resources.py TARGET_DIR APP_SRC_MAIN
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'br.com.evsavo.ninaplayer'

target, app_main = (os.path.abspath(a) for a in sys.argv[1:3])
unpacked = os.path.join(target, 'unpacked')
classes = os.path.join(target, 'classes')
gen = os.path.join(target, 'generated-sources', 'r')
res_copy = os.path.join(target, 'lib-res')
os.makedirs(classes, exist_ok=True)


def extract_jar(path):
    with zipfile.ZipFile(path) as jar:
        for name in jar.namelist():
            if name.endswith('/') or name.upper().startswith('META-INF/MANIFEST') or name.endswith(('.SF', '.RSA', '.DSA')):
                continue
            out = os.path.join(classes, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with jar.open(name) as src, open(out, 'wb') as dst:
                shutil.copyfileobj(src, dst)


def fixed_res(name, res):
    """A copy of a library's res/ that this aapt reads."""
    out = os.path.join(res_copy, name)
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(res, out)
    for folder in os.listdir(out):
        if not folder.startswith('values'):
            continue
        for xml in os.listdir(os.path.join(out, folder)):
            path = os.path.join(out, folder, xml)
            text = open(path, encoding='utf-8').read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'<attr name="android:lStar"\s*/>', '', fixed)
            if fixed != text:
                open(path, 'w', encoding='utf-8').write(fixed)
    return out


res_dirs, packages = [], []
shutil.rmtree(unpacked, ignore_errors=True)
for archive in sorted(os.listdir(os.path.join(target, 'libs'))):
    name = archive.rsplit('.', 1)[0]
    folder = os.path.join(unpacked, name)
    with zipfile.ZipFile(os.path.join(target, 'libs', archive)) as z:
        z.extractall(folder)
    manifest = os.path.join(folder, 'AndroidManifest.xml')
    if not os.path.exists(manifest):
        # A plain jar, unpacked in place.
        for root, _, files in os.walk(folder):
            rel = os.path.relpath(root, folder)
            if rel.upper().startswith('META-INF') and not rel.upper() == 'META-INF':
                continue
            for f in files:
                if f.endswith('.class') or f.endswith('.kotlin_module'):
                    out = os.path.join(classes, rel, f)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    shutil.copyfile(os.path.join(root, f), out)
        continue
    for jar in [os.path.join(folder, 'classes.jar')] + [
            os.path.join(folder, 'libs', j) for j in (os.listdir(os.path.join(folder, 'libs'))
                                                       if os.path.isdir(os.path.join(folder, 'libs')) else [])]:
        if os.path.exists(jar):
            extract_jar(jar)
    r_txt = os.path.join(folder, 'R.txt')
    res = os.path.join(folder, 'res')
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0 and os.path.isdir(res):
        res_dirs.append(fixed_res(name, res))
        packages.append(re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1))

# This aapt knows the attributes of Android 10's framework; newer manifest attributes are left out
# of the copy that it reads (Robolectric reads the manifest itself).
manifest_text = open(os.path.join(app_main, 'AndroidManifest.xml'), encoding='utf-8').read()
for newer in ('dataExtractionRules', 'foregroundServiceType', 'enableOnBackInvokedCallback'):
    manifest_text = re.sub(r'\s+android:%s="[^"]*"' % newer, '', manifest_text)
aapt_manifest = os.path.join(target, 'aapt-manifest', 'AndroidManifest.xml')
os.makedirs(os.path.dirname(aapt_manifest), exist_ok=True)
open(aapt_manifest, 'w', encoding='utf-8').write(manifest_text)

r_out = os.path.join(target, 'r-all')
shutil.rmtree(r_out, ignore_errors=True)
os.makedirs(r_out)
apk = os.path.join(target, 'resources.ap_')
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', aapt_manifest, '-I', FRAMEWORK, '-J', r_out, '-F', apk,
           '-S', os.path.join(app_main, 'res')]
for res in res_dirs:
    command += ['-S', res]
command += ['--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(command, check=True)

shutil.rmtree(gen, ignore_errors=True)
for root, _, files in os.walk(r_out):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), r_out)
        if os.path.dirname(rel).replace(os.sep, '.') == APP_PACKAGE:
            continue
        out = os.path.join(gen, rel)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        shutil.copyfile(os.path.join(root, f), out)

config = os.path.join(classes, 'com', 'android', 'tools', 'test_config.properties')
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, 'w', encoding='utf-8') as out:
    out.write('android_merged_manifest=%s\n' % os.path.join(app_main, 'AndroidManifest.xml'))
    out.write('android_resource_apk=%s\n' % apk)
    out.write('android_custom_package=%s\n' % APP_PACKAGE)
