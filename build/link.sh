#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the classes
# of each AAR that the pom copied to target/aar/{main,test}, then links the app's resources and
# assets with Capacitor's and the AARs' using Debian's aapt: the production build target/app.ap_
# (its R classes go to target/generated-sources/r), the test build target/test-app.ap_ that
# Robolectric runs, and the APKs that the update server stand-in serves in target/updates.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/generated-sources/r
rm -rf target/aar/x "$out" target/assets
mkdir -p target/classes target/test-classes "$out" target/assets
res=(-S src/main/res -S "$capacitor/res")
packages=com.soltario.user
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
    dir=target/aar/x/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=target/classes
    [[ $aar == target/aar/test/* ]] && classes=target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [[ $aar == target/aar/main/* && -d $dir/res ]]; then
        # aapt v1 (API 29) knows no android:lStar and reads no <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
        [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
link() {
    aapt package -f --auto-add-overlay --no-version-vectors -I /usr/share/android-framework-res/framework-res.apk \
        "${res[@]}" "$@"
}
cp -r "$capacitor/assets/." src/main/assets/. target/assets/
link -m -M src/main/AndroidManifest.xml -A target/assets --custom-package com.getcapacitor.android \
    --extra-packages "$packages" -J "$out" -F target/app.ap_
# core reads ColorStateListItem_android_lStar: give it back with the value of ColorStateListItem_lStar.
find "$out" -name R.java -exec sed -i \
    's/\(public static \(final \)\?int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \3;/' {} +
# The given com.soltario.user.R stays the app's only R of that package.
rm -f "$out/com/soltario/user/R.java"

# The test build com.soltario.user.test, which the start and the tests run: debuggable, its own
# provider authority, and a config with test true and the update server stand-in's public key.
test=target/test-app
rm -rf "$test" target/updates && mkdir -p "$test/assets" target/updates
cp -r target/assets/. "$test/assets/"
key=$(java stubs/com/soltario/stubs/UpdateServer.java --public-key)
sed -e 's/"test": false/"test": true/' -e "s|\"publicKey\": \"\"|\"publicKey\": \"$key\"|" \
    src/main/assets/ank777-update-config.json > "$test/assets/ank777-update-config.json"
sed -e 's/"com\.soltario\.user"/"com.soltario.user.test"/' -e 's/com\.soltario\.user\.updates/com.soltario.user.test.updates/' \
    -e 's/<application/<application android:debuggable="true"/' src/main/AndroidManifest.xml > "$test/AndroidManifest.xml"
link -M "$test/AndroidManifest.xml" -A "$test/assets" -F target/test-app.ap_
# A newer APK of the test build (versionCode 2, 1.1.0), signed with the stand-in's certificate, for
# the update server stand-in to serve.
sed -e 's/android:versionCode="1"/android:versionCode="2"/' -e 's/android:versionName="1.0.0"/android:versionName="1.1.0"/' \
    "$test/AndroidManifest.xml" > target/updates/AndroidManifest.xml
link -M target/updates/AndroidManifest.xml -A "$test/assets" -F target/updates/ank777-test-1.1.0.apk
sign() {
    jarsigner -keystore "$1" -storepass stand-in -sigalg SHA256withRSA -digestalg SHA-256 "$2" update > /dev/null
}
sign stubs/update-server.p12 target/updates/ank777-test-1.1.0.apk
# For the tests: the same APK signed with another certificate, and one of another package.
keytool -genkeypair -alias update -keyalg RSA -keysize 3072 -dname "CN=Another signer" -validity 36500 \
    -storetype PKCS12 -keystore target/updates/another.p12 -storepass stand-in > /dev/null 2>&1
link -M target/updates/AndroidManifest.xml -A "$test/assets" -F target/updates/another-signer.apk
sign target/updates/another.p12 target/updates/another-signer.apk
sed -i 's/package="com\.soltario\.user\.test"/package="com.soltario.other"/' target/updates/AndroidManifest.xml
link -M target/updates/AndroidManifest.xml -A "$test/assets" -F target/updates/another-package.apk
sign stubs/update-server.p12 target/updates/another-package.apk
