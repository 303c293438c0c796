#!/usr/bin/env bash
# Called by the Maven build (generate-sources): android.sh <target dir> <java.home>
# Unpacks the AARs that maven-dependency-plugin copied, compiles the app's and the AARs' res/ with
# Debian's aapt and builds the native stand-in libjiiagu.so with the machine's own gcc.
set -euo pipefail
target=$1
java_home=$2
root=$(cd "$(dirname "$0")/../.." && pwd)

mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/native"
res_args=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

# The project's res first, so it wins over the AARs'.
gen=$target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
# R classes committed under src/main/java stay; aapt's copies of them go.
for r in $(cd "$gen" && find . -name R.java); do
  if [ -e "$root/src/main/java/$r" ]; then rm "$gen/$r"; fi
done

gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libjiiagu.so" "$root/stubs/jiiagu/jiiagu.c"
