#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project dir, after
# dependency:build-classpath wrote target/aar-classpath.txt (compile+runtime aars) and
# target/aar-test-classpath.txt (all aars incl. test scope).
# Produces: target/aars/<name>/ (unpacked aars), aar classes.jar unpacked into target/classes
# (test-only aars: target/test-classes), R.java for the app + every aar package in
# target/generated-sources/r, target/resources.ap_ (for Robolectric), target/native/libnative-lib.so
set -euo pipefail
T=target
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: run ./setup.sh" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: run ./setup.sh" >&2; exit 1; }

rm -rf "$T/aars" "$T/generated-sources/r" "$T/resources.ap_"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"

res_args=()
pkgs=()
# unpack_aar <aar> <dir for its classes> <collect resources: yes|no>
unpack_aar() {
  local aar=$1 out=$2 withres=$3 d pkg j
  d="$T/aars/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
  [ "$withres" = yes ] || return 0
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 fixups: <id name=".."/> (aapt2-only shorthand) -> <item type="id" .../>;
    # drop format= on re-declared framework attrs (<attr format=".." name="android:..."/>)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res_args+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
}

IFS=':' read -r -a main_aars < "$T/aar-classpath.txt" || true
IFS=':' read -r -a all_aars < "$T/aar-test-classpath.txt" || true
for aar in "${main_aars[@]}"; do
  [ -n "$aar" ] && unpack_aar "$aar" "$T/classes" yes
done
for aar in "${all_aars[@]}"; do
  [ -n "$aar" ] || continue
  case ":$(cat "$T/aar-classpath.txt"):" in *":$aar:"*) continue ;; esac
  unpack_aar "$aar" "$T/test-classes" no
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
if [ -d src/main/assets ]; then asset_args=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

# JNI library used by the tests (java.library.path is set in surefire's argLine)
JH="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
  -o "$T/native/libnative-lib.so" stubs/c/native-lib.c
