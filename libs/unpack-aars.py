#!/usr/bin/env python3
"""Unpacks the AARs that maven-dependency-plugin copied into <target>/aars:
classes.jar (and libs/*.jar) into <target>/classes (androidx.test monitor into <target>/test-classes-monitor),
res/ into <target>/aar-res/<name>/res rewritten so that Debian's aapt (v1) can link it,
and the library packages into <target>/aar-res/packages.txt."""
import os, re, shutil, sys, zipfile, io

target = sys.argv[1]
aars = os.path.join(target, 'aars')
classes = os.path.join(target, 'classes')
monitor = os.path.join(target, 'test-classes-monitor')
staged = os.path.join(target, 'aar-res')
shutil.rmtree(staged, ignore_errors=True)
os.makedirs(staged)
packages = []
ids_referenced = set()


def unzip_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if n.endswith('/') or re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', n):
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(n))


def rewrite(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'(<dimen name="[^"]+">)[0-9.]+%(</dimen>)', r'\g<1>0dp\2', text)

    def dedupe(m):
        seen, lines = set(), []
        for line in m.group(0).split('\n'):
            a = re.search(r'<attr name="(android:[^"]+)"\s*/>', line)
            if a and a.group(1) in seen:
                continue
            if a:
                seen.add(a.group(1))
            lines.append(line)
        return '\n'.join(lines)
    return re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, text, flags=re.S)


for aar in sorted(os.listdir(aars)):
    name = aar[:-4]
    with zipfile.ZipFile(os.path.join(aars, aar)) as z:
        dest = monitor if name.startswith('monitor-') else classes
        for n in z.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                unzip_jar(z.read(n), dest)
        pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not res or name.startswith('monitor-'):
            continue
        macros = {}
        for n in res:
            if n.endswith('.xml'):
                for m, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode('utf-8')):
                    macros[m] = v
        for n in res:
            folder = n.split('/')[1]
            v = re.search(r'-v(\d+)(-|$)', folder)
            if v and int(v.group(1)) > 29:
                continue
            data = z.read(n)
            if n.endswith('.xml'):
                text = rewrite(data.decode('utf-8'), macros)
                ids_referenced.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', text))
                data = text.encode('utf-8')
            out = os.path.join(staged, name, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(data)
        packages.append((name, pkg))

os.makedirs(os.path.join(staged, 'ids', 'res', 'values'))
with open(os.path.join(staged, 'ids', 'res', 'values', 'ids.xml'), 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i in sorted(ids_referenced):
        f.write(f'  <item type="id" name="{i}"/>\n')
    f.write('</resources>\n')
with open(os.path.join(staged, 'packages.txt'), 'w') as f:
    for name, pkg in packages:
        f.write(f'{name} {pkg}\n')
