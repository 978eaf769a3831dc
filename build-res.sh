#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path, links
# the app's and the AARs' resources with aapt2 against framework-res.apk ($1), keeping every id
# that the committed R classes name, and writes the Robolectric test config and the local
# stand-in's hosts file and certificates.
set -euo pipefail
cd "$(dirname "$0")"
FW=$1
T=target
GEN=$T/generated-sources/r
RES=$T/res-compiled
rm -rf "$GEN" "$RES"
mkdir -p "$T/classes" "$T/aar" "$GEN" "$RES"

extra=()
flat=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    d=$T/aar/$name
    [ -d "$d" ] || unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -x 'META-INF/*' -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/*' -d "$T/classes"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$RES/$name.zip"
        flat+=(-R "$RES/$name.zip")
        extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt2 compile --dir src/main/res -o "$RES/app.zip"

# Stable ids from the committed R classes (hex or decimal values; styleables left out).
python3 - "$T/ids.txt" src/main/java/com/ixdetix/yttag/R.java src/main/java/androidx/cardview/R.java <<'PY'
import re, sys
out = []
for path in sys.argv[2:]:
    kind = None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'public static int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind != 'styleable':
            name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
            out.append('com.ixdetix.yttag:%s/%s = 0x%08x' % (kind, name, int(m.group(2), 0)))
open(sys.argv[1], 'w').write('\n'.join(out) + '\n')
PY

aapt2 link -o "$T/resources.ap_" --manifest src/main/AndroidManifest.xml -I "$FW" \
    "${flat[@]}" -R "$RES/app.zip" --auto-add-overlay --java "$GEN" \
    --extra-packages "$(IFS=:; echo "${extra[*]}")" --non-final-ids --stable-ids "$T/ids.txt"
# The committed R classes stay the app's own.
rm -f "$GEN/com/ixdetix/yttag/R.java" "$GEN/androidx/cardview/R.java"

# Robolectric reads the linked resources and the manifest from here.
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"

# The YouTube stand-in (stubs/youtube): its host names on this machine, its own certificate.
S=$T/stand-in
mkdir -p "$S"
hosts="www.youtube.com youtube.com youtu.be img.youtube.com www.googleapis.com"
echo "127.0.0.1 $hosts" > "$S/hosts"
# An interrupted read of that file must not leave a failed lookup cached for every thread.
echo 'networkaddress.cache.negative.ttl=0' > "$S/java.security"
if [ ! -f "$S/truststore.p12" ]; then
    san=$(printf 'DNS:%s,' $hosts)
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias stand-in -dname CN=stand-in \
        -ext "SAN=${san%,}" -keystore "$S/server.p12" -storetype PKCS12 -storepass changeit -noprompt
    keytool -exportcert -alias stand-in -keystore "$S/server.p12" -storepass changeit -file "$S/server.cer"
    keytool -importcert -alias stand-in -file "$S/server.cer" -keystore "$S/truststore.p12" \
        -storetype PKCS12 -storepass changeit -noprompt
fi
