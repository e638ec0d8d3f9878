#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): what Gradle's Android plugin would do.

1. Unpacks the AARs that Maven copied to target/aar/{main,test}: their classes.jar and libs/*.jar
   go into target/classes (main) or target/test-classes (test).
2. Compiles the app's resources with the AARs' resources in one Debian aapt call, writing
   target/resources.ap_ and the R classes (the app's, and each library's from its R.txt).
3. Lays out the sources to compile: src/main/java and stubs/ (target/build-src) and src/test/java
   (target/build-test-src), less the files named in build-excludes.txt.
4. Writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'target'))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.renreria.bamboopapertab'
# packages whose R the app's code names besides its own
APP_R_ALIASES = ['com.renreria.zushi', 'com.renreria.uicomponents']
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'


def newer(src, dst):
    return not os.path.exists(dst) or os.path.getmtime(src) > os.path.getmtime(dst)


def unpack_aars(kind, classes_dir):
    aar_dir = os.path.join(TARGET, 'aar', kind)
    libs = []
    if not os.path.isdir(aar_dir):
        return libs
    os.makedirs(classes_dir, exist_ok=True)
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith('.aar'):
            continue
        aar = os.path.join(aar_dir, name)
        out = os.path.join(TARGET, 'aar-x', name[:-4])
        stamp = os.path.join(out, '.stamp')
        if newer(aar, stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            fix_res(out)
            open(stamp, 'w').close()
        # the classes go wherever they are missing (target/classes is emptied by a clean)
        classes_stamp = os.path.join(classes_dir, 'META-INF', 'aar', name[:-4])
        if newer(aar, classes_stamp):
            libs_dir = os.path.join(out, 'libs')
            jars = ['classes.jar'] + (['libs/' + j for j in sorted(os.listdir(libs_dir)) if j.endswith('.jar')]
                                      if os.path.isdir(libs_dir) else [])
            for jar in jars:
                path = os.path.join(out, jar)
                if os.path.exists(path):
                    with zipfile.ZipFile(path) as z:
                        for entry in z.namelist():
                            if entry.endswith('/') or (entry.startswith('META-INF/') and not entry.endswith('.kotlin_module')):
                                continue
                            z.extract(entry, classes_dir)
            os.makedirs(os.path.dirname(classes_stamp), exist_ok=True)
            open(classes_stamp, 'w').close()
        libs.append(out)
    return libs


def fix_res(lib):
    """Rewrites an AAR's res/ (AAPT2 forms) into what aapt 1 reads, losing nothing."""
    res = os.path.join(lib, 'res')
    if not os.path.isdir(res):
        return
    macros = {}
    for dirpath, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            text = open(os.path.join(dirpath, f), encoding='utf-8').read()
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()
    for dirpath, _, files in os.walk(res):
        values = os.path.basename(dirpath).startswith('values')
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(dirpath, f)
            text = orig = open(path, encoding='utf-8').read()
            # 1. <id name="x"/> shorthand
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            # 2. macros expanded at each use, definitions removed
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            for _ in range(3):
                text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
            # 3. format= dropped from android: attrs inside declare-styleable
            if values:
                text = re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)',
                              lambda m: m.group(1) + re.sub(r'<attr ([^>]*name="android:[^>]*)>', lambda a: '<attr ' + re.sub(r'\s*format="[^"]*"', '', a.group(1)) + '>', m.group(2)) + m.group(3),
                              text, flags=re.S)
                # 5. percentages as fractions
                text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            else:
                # 4. forward references to ids
                text = text.replace('"@id/', '"@+id/')
            if text != orig:
                open(path, 'w', encoding='utf-8').write(text)


def package_of(lib):
    manifest = os.path.join(lib, 'AndroidManifest.xml')
    if not os.path.exists(manifest):
        return None
    return ET.parse(manifest).getroot().get('package')


def supplement_apk():
    """A small 'android' package with the API 31+ framework symbols that libraries use
    (framework-res.apk is API 29); ids are the real ones of android.R."""
    src = os.path.join(ROOT, 'build', 'framework-supplement')
    out = os.path.join(TARGET, 'framework-supplement.apk')
    stamp_src = max(os.path.getmtime(os.path.join(d, f)) for d, _, fs in os.walk(src) for f in fs)
    if not os.path.exists(out) or os.path.getmtime(out) < stamp_src:
        subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(src, 'AndroidManifest.xml'),
                        '-S', os.path.join(src, 'res'), '-I', FRAMEWORK, '-F', out], check=True)
    return out


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_r(package, entries, out_dir, final):
    mod = 'public static final' if final else 'public static'
    by_type = {}
    for (rtype, name), (jtype, value) in entries:
        by_type.setdefault(rtype, []).append((jtype, name, value))
    lines = ['/* Generated by build/prepare.py from aapt output. */', f'package {package};', '',
             'public final class R {']
    for rtype in sorted(by_type):
        lines.append(f'  public static final class {rtype} {{')
        for jtype, name, value in by_type[rtype]:
            lines.append(f'    {mod} {jtype} {name} = {value};')
        lines.append('  }')
    lines.append('}')
    path = os.path.join(out_dir, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def resources(libs):
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    sym_dir = os.path.join(TARGET, 'aapt')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(sym_dir, exist_ok=True)
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
           '-I', supplement_apk(), '-I', FRAMEWORK]
    # aapt 1 has no 'navigation' resource type: the graphs go in as xml, and R.navigation names them
    res = os.path.join(ROOT, 'src', 'main', 'res')
    navigation = os.path.join(res, 'navigation')
    graphs = sorted(f[:-4] for f in os.listdir(navigation) if f.endswith('.xml')) if os.path.isdir(navigation) else []
    staged = os.path.join(TARGET, 'res-staged')
    shutil.rmtree(staged, ignore_errors=True)
    shutil.copytree(res, staged, ignore=lambda d, names: ['navigation'] if d == res else [])
    for graph in graphs:
        os.makedirs(os.path.join(staged, 'xml'), exist_ok=True)
        shutil.copy(os.path.join(navigation, graph + '.xml'), os.path.join(staged, 'xml'))
    cmd += ['-S', staged]
    for lib in libs:
        if os.path.isdir(os.path.join(lib, 'res')):
            cmd += ['-S', os.path.join(lib, 'res')]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-J', sym_dir, '--output-text-symbols', sym_dir, '-F', apk]
    subprocess.run(cmd, check=True)
    symbols = read_symbols(os.path.join(sym_dir, 'R.txt'))
    for graph in graphs:
        symbols[('navigation', graph)] = symbols[('xml', graph)]
    app_r = os.path.join(sym_dir, *APP_PACKAGE.split('.'), 'R.java')
    if graphs:
        text = open(app_r, encoding='utf-8').read()
        fields = ''.join(f'        public static final int {g}={symbols[("xml", g)][1]};\n' for g in graphs)
        text = text.replace('public final class R {\n', 'public final class R {\n    public static final class navigation {\n'
                            + fields + '    }\n', 1)
        open(app_r, 'w', encoding='utf-8').write(text)
    shutil.copytree(os.path.join(sym_dir, *APP_PACKAGE.split('.')), os.path.join(gen, *APP_PACKAGE.split('.')))
    for package in APP_R_ALIASES:
        write_r(package, sorted(symbols.items()), gen, True)
    done = {APP_PACKAGE, *APP_R_ALIASES}
    for lib in libs:
        package = package_of(lib)
        rtxt = os.path.join(lib, 'R.txt')
        if not package or package in done or not os.path.exists(rtxt):
            continue
        done.add(package)
        wanted = read_symbols(rtxt)
        write_r(package, [(k, symbols[k]) for k in wanted if k in symbols], gen, False)
    return apk


def sources():
    out = os.path.join(TARGET, 'build-src')
    excludes = set()
    listing = os.path.join(ROOT, 'build-excludes.txt')
    if os.path.exists(listing):
        for line in open(listing, encoding='utf-8'):
            line = line.split('#', 1)[0].strip()
            if line:
                excludes.add(line)
    shutil.rmtree(out, ignore_errors=True)
    test_out = os.path.join(TARGET, 'build-test-src')
    shutil.rmtree(test_out, ignore_errors=True)
    os.makedirs(test_out)
    for top in ('src/main/java', 'stubs', 'src/test/java'):
        base = os.path.join(ROOT, top)
        if top == 'src/test/java':
            out = test_out
        for dirpath, _, files in os.walk(base):
            for f in files:
                if not (f.endswith('.java') or f.endswith('.kt')):
                    continue
                path = os.path.join(dirpath, f)
                rel = os.path.relpath(path, ROOT)
                if rel in excludes:
                    continue
                dst = os.path.join(out, os.path.relpath(path, base))
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                shutil.copy2(path, dst)


def main():
    libs = unpack_aars('main', os.path.join(TARGET, 'classes'))
    unpack_aars('test', os.path.join(TARGET, 'test-classes'))
    apk = resources(libs)
    sources()
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write(f'android_resource_apk={apk}\nandroid_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    main()
