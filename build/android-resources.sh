#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar and puts their classes into target/classes
# (Maven puts no AAR on a class path; the output folder is on the compile and test class paths),
# links the app's resources with theirs through Debian's aapt (R for the library packages, the
# resource table that Robolectric reads) and builds the native signal handler.
# Run by the Maven build (pom.xml); $1 is the project's target folder.
set -euo pipefail
target="$1"
base="$(dirname "$target")"
aar="$target/aar"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$aar/unpacked" && mkdir -p "$aar/unpacked" "$target/classes"
res_args=() packages=()
for file in "$aar"/*.aar; do
  name="$(basename "$file" .aar)"
  dir="$aar/unpacked/$name"
  unzip -q -o "$file" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  # Only libraries whose code reads its own R are linked: AppCompat and what it pulls.
  case "$name" in
    appcompat-*|core-[0-9]*|fragment-*|lifecycle-viewmodel-[0-9]*|savedstate-*)
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 knows ids only as <item type="id">, not the newer <id> tag
        sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values/*.xml
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi;;
  esac
done

# The assets packed with the resources, which Robolectric serves: the app's, and the tests' own.
rm -rf "$target/assets" && mkdir -p "$target/assets"
for dir in "$base/src/main/assets" "$base/src/test/assets"; do
  [ -d "$dir" ] && cp -r "$dir/." "$target/assets/"
done

gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$target/assets" -I "$framework" \
  -F "$target/resources.ap_" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own R classes (src/main/java); public.xml pins the ids that they name.
rm -f "$gen/com/zenrevia/mansion/R.java"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenrevia.mansion
PROPS

mkdir -p "$target/native"
gcc -shared -fPIC -O1 -g -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$target/native/libsignalhandler.so" "$base/src/main/c/signalhandler.c"
