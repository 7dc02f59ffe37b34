#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt (v1).

Pins every resource that exists to the id the given R classes hold (res/values/public.xml, written to
<target>/pins), links src/main/res with the staged library res folders, generates the R classes of the
library packages, and fails when aapt's id for a given name differs from the given one.
Usage: aapt.py <src/main dir> <staged library res dir> <target dir>"""
import glob, os, re, shutil, subprocess, sys

main, staged, target = sys.argv[1:4]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
GIVEN = {'com.seldanix.databifrost': 'com/seldanix/databifrost/R.java',
         'androidx.cardview': 'androidx/cardview/R.java',
         'androidx.recyclerview': 'androidx/recyclerview/R.java'}


def read_r(path):
    """{(type, name): value} of the int fields and {name: [values]} of the int[] fields of an R source."""
    text, ints, arrays, kind = open(path, encoding='utf-8').read(), {}, {}, None
    for m in re.finditer(r'class (\w+)\s*\{|int (\w+) = (0x[0-9a-fA-F]+|-?\d+);|int\[\] (\w+) = (?:new int\[\] )?\{([^}]*)\}', text):
        if m.group(1):
            kind = m.group(1)
        elif m.group(2):
            ints[(kind, m.group(2))] = int(m.group(3), 0)
        else:
            arrays[m.group(4)] = [int(v, 0) for v in m.group(5).replace(',', ' ').split()]
    return ints, arrays


res_dirs = [os.path.join(main, 'res')] + sorted(
    os.path.join(d, 'res') for d in glob.glob(os.path.join(staged, '*')) if os.path.isdir(os.path.join(d, 'res')))
existing = set()
for res in res_dirs:
    for path in glob.glob(os.path.join(res, '*', '*')):
        folder = os.path.basename(os.path.dirname(path)).split('-')[0]
        text = open(path, encoding='utf-8', errors='ignore').read() if path.endswith('.xml') else ''
        if folder != 'values':
            existing.add((folder, os.path.basename(path).split('.')[0]))
        for m in re.finditer(r'<(string|color|dimen|style|string-array|array|integer|bool|item type="(\w+)")\s+name="([^"]+)"', text):
            kind = m.group(2) or {'string-array': 'array'}.get(m.group(1), m.group(1))
            existing.add((kind, m.group(3).replace('.', '_')))
        existing.update(('attr', a) for a in re.findall(r'<attr\b[^>]*\bname="([^":]+)"', text))
        existing.update(('id', i) for i in re.findall(r'@\+id/(\w+)', text))

pins, given = set(), {}
for pkg, rel in GIVEN.items():
    ints, arrays = read_r(os.path.join(main, 'java', rel))
    given[pkg] = (ints, arrays)
    for (kind, name), value in ints.items():
        if kind != 'styleable' and (kind, name) in existing:
            pins.add((kind, name, value))
pin_dir = os.path.join(target, 'pins', 'res', 'values')
os.makedirs(pin_dir, exist_ok=True)
with open(os.path.join(pin_dir, 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name, value in sorted(pins):
        if kind == 'style':
            name = name.replace('_', '.')
        f.write(f'  <public type="{kind}" name="{name}" id="0x{value:08x}"/>\n')
        if kind == 'id':  # aapt checks the pins before it reads the library layouts' @+id
            f.write(f'  <item type="id" name="{name}"/>\n')
    f.write('</resources>\n')

gen, scratch = os.path.join(target, 'generated-sources', 'r'), os.path.join(target, 'aapt-scratch')
for d in (gen, scratch):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
libs = [line.split()[1] for line in open(os.path.join(staged, 'packages.txt'))]
extra = sorted(set(libs) - set(GIVEN))
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(main, 'AndroidManifest.xml'),
       '-S', res_dirs[0], '-S', os.path.join(target, 'pins', 'res')]
for d in res_dirs[1:]:
    cmd += ['-S', d]
if os.path.isdir(os.path.join(main, 'assets')):
    cmd += ['-A', os.path.join(main, 'assets')]
cmd += ['-I', FRAMEWORK, '-F', os.path.join(target, 'resources.ap_'), '-J', scratch,
        '--extra-packages', ':'.join(extra + ['androidx.cardview', 'androidx.recyclerview'])]
subprocess.run(cmd, check=True)

# The given R classes stay; aapt's own for their packages are only compared with them.
wrong = []
for pkg, (ints, arrays) in given.items():
    mine, my_arrays = read_r(os.path.join(scratch, pkg.replace('.', '/'), 'R.java'))
    wrong += [f'{pkg} {k}: given 0x{v:08x}, aapt 0x{mine[k]:08x}' for k, v in ints.items()
              if k in mine and k[0] != 'styleable' and mine[k] != v]
    wrong += [f'{pkg} styleable {n}' for n, v in arrays.items() if n in my_arrays and my_arrays[n] != v]
if wrong:
    sys.exit('aapt ids differ from the given R classes:\n' + '\n'.join(wrong))
for pkg in extra:
    rel = pkg.replace('.', '/') + '/R.java'
    os.makedirs(os.path.dirname(os.path.join(gen, rel)), exist_ok=True)
    text = open(os.path.join(scratch, rel), encoding='utf-8').read()
    lstar = re.search(r'int ColorStateListItem_lStar\s*=\s*(\d+);', text)
    if lstar:  # androidx.core reads the android:lStar index, removed from the staged resources
        text = text.replace('int ColorStateListItem_lStar', f'int ColorStateListItem_android_lStar={lstar.group(1)};\n        public static final int ColorStateListItem_lStar', 1)
    open(os.path.join(gen, rel), 'w', encoding='utf-8').write(text)

config = os.path.join(target, 'generated-test-resources', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_resource_apk={os.path.abspath(os.path.join(target, "resources.ap_"))}\n'
            f'android_merged_manifest={os.path.abspath(os.path.join(main, "AndroidManifest.xml"))}\n'
            f'android_merged_assets={os.path.abspath(os.path.join(main, "assets"))}\n'
            'android_custom_package=com.seldanix.databifrost\n')
