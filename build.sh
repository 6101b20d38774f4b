#!/bin/bash
# Run by the pom: libraries fetched without transitives into target/classes; R from Debian's aapt.
set -e
mkdir -p target/{classes,r,aar}; cd target
[ -d libs ] || { for a in org.jetbrains.kotlin:kotlin-stdlib:2.2.21:jar org.jetbrains.kotlinx:kotlinx-coroutines-{core-jvm,android,test-jvm}:1.9.0:jar \
  androidx.compose.{runtime:runtime{,-saveable},ui:ui{,-geometry,-graphics,-text,-unit,-util,-test,-test-junit4},foundation:foundation{,-layout},animation:animation{,-core},material:material-ripple}-android:1.7.6:aar \
  androidx.compose.material3:material3-android:1.3.1:aar androidx.activity:activity{,-compose}:1.9.3:aar \
  androidx.lifecycle:lifecycle-{common-jvm:2.8.7:jar,{runtime,runtime-compose,viewmodel}-android:2.8.7:aar,viewmodel-savedstate:2.8.7:aar} \
  androidx.annotation:annotation-jvm:1.8.1:jar androidx.arch.core:core-{common:2.2.0:jar,runtime:2.2.0:aar} \
  androidx.collection:collection-jvm:1.4.4:jar androidx.core:core{,-ktx}:1.13.1:aar androidx.emoji2:emoji2:1.3.0:aar \
  androidx.savedstate:savedstate:1.2.1:aar androidx.customview:customview-poolingcontainer:1.0.0:aar \
  androidx.tracing:tracing:1.1.0:aar com.google.zxing:core:3.4.1:jar com.journeyapps:zxing-android-embedded:4.3.0:aar \
  androidx.test{:core:1.7.0,:monitor:1.8.0,.espresso:espresso-{core,idling-resource}:3.7.0,.ext:junit:1.3.0}:aar org.hamcrest:hamcrest-library:1.3:jar
  do mvn -q -B dependency:copy -Dartifact=$a -DoutputDirectory=lib; done; mv lib libs; }
for f in libs/*; do
  case $f in *.aar) d=aar/${f#libs/}; unzip -qo $f -d $d; f=$d/classes.jar
    if [ -d $d/res ]; then S="$S -S $d/res"; P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
      find $d/res -path '*values*' -type f -exec sed -i -e /android:lStar/d -e 's/<id name=/<item type="id" name=/' {} +; fi; esac
  [ -f $f ] && unzip -qqo $f -d classes
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $S -J r -F app.ap_ --extra-packages ${P#:}
javac -d classes $(find r -name R.java)
