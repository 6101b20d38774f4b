#!/bin/sh
# Run by the pom (shared/BUILD-NOTES.md): fetches the AndroidX, Compose and zxing libraries without transitives,
# unzips their classes into target/classes and makes R with Debian's aapt.
set -e
mkdir -p target/classes target/r target/aar
cd target
[ -d libs ] || { echo 'org.jetbrains.kotlinx 1.9.0 kotlinx-coroutines-core-jvm:jar kotlinx-coroutines-android:jar kotlinx-coroutines-test-jvm:jar
androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android ui-test-android ui-test-junit4-android
androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
androidx.compose.animation 1.7.6 animation-android animation-core-android
androidx.compose.material 1.7.6 material-ripple-android
androidx.compose.material3 1.3.1 material3-android
androidx.activity 1.9.3 activity activity-compose
androidx.lifecycle 2.8.7 lifecycle-common-jvm:jar lifecycle-livedata-core lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android lifecycle-viewmodel-savedstate
androidx.annotation 1.8.1 annotation-jvm:jar
androidx.annotation 1.4.1 annotation-experimental
androidx.arch.core 2.2.0 core-common:jar core-runtime
androidx.autofill 1.0.0 autofill
androidx.collection 1.4.4 collection-jvm:jar
androidx.core 1.13.1 core core-ktx
androidx.customview 1.0.0 customview-poolingcontainer
androidx.emoji2 1.3.0 emoji2
androidx.graphics 1.0.1 graphics-path
androidx.savedstate 1.2.1 savedstate
androidx.startup 1.1.1 startup-runtime
androidx.tracing 1.1.0 tracing
com.google.zxing 3.4.1 core:jar
com.journeyapps 4.3.0 zxing-android-embedded
androidx.test 1.7.0 core
androidx.test 1.8.0 monitor
androidx.test.espresso 3.7.0 espresso-core espresso-idling-resource
androidx.test.ext 1.3.0 junit
org.hamcrest 1.3 hamcrest-library:jar' | while read g v a; do for x in $a; do t=${x#*:}; [ $t = $x ] && t=aar
  echo "<dependency><groupId>$g</groupId><artifactId>${x%:jar}</artifactId><version>$v</version><type>$t</type>
<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done; done > deps
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version>
<dependencies>$(cat deps)</dependencies></project>" > libs.xml
  mvn -q -B -f libs.xml dependency:copy-dependencies -DoutputDirectory=libs; }
for f in libs/*; do
  case $f in *.aar) d=aar/${f#libs/}; unzip -qo $f -d $d; f=$d/classes.jar
    if [ -d $d/res ]; then S="$S -S $d/res"; P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
      find $d/res -path '*values*' -name '*.xml' -exec sed -i -e /android:lStar/d -e 's/<id name=/<item type="id" name=/' {} +; fi; esac
  [ -f $f ] && unzip -qqo $f -d classes -x module-info.class 'META-INF/versions/*'
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $S -J r -F app.ap_ --extra-packages ${P#:}
javac -nowarn -d classes $(find r -name R.java)
