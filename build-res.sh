set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/cordova $T/test-classes/com/android/tools
[ -d $T/cordova/package ] || (cd $T/cordova && npm pack cordova-android@10.1.2 >/dev/null && tar xzf cordova-android-10.1.2.tgz)
S=""; PK=""
for f in $T/aar/*.aar; do d=${f%.aar}; [ -d $d ] || (mkdir -p $d && cd $d && unzip -qo ../$(basename $f)); done
for d in $T/aar/*/; do d=${d%/}
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ]; then
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' $d/res/values/values.xml 2>/dev/null || true
    S="$S -S $d/res"; PK="$PK:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages ${PK#:} -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.shop
P
# JNI stand-in of the AI engine (stubs/native/osnn5.c), built for this machine's own architecture
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native
gcc -shared -fPIC -Wall -I"$JH/include" -I"$JH/include/linux" stubs/native/osnn5.c -o $T/native/libosnn5-lib.so
