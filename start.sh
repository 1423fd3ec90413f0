#!/bin/bash
# Starts the program as a user runs it: the stand-in application server on 127.0.0.1:45454
# (its output in server.log), then the MIDlet in the MicroEmulator window. The emulated
# phone keeps its record stores, files, contacts and SMS outbox under $PHONE (default ./phone),
# made from stubs/phone the first time.
set -e
cd "$(dirname "$0")"
PHONE=${PHONE:-phone}
if [ ! -d "$PHONE/.microemulator" ]; then
	# A new phone: the contacts and media files of stubs/phone, the folders the device names.
	mkdir -p "$PHONE/.microemulator/sms" "$PHONE/.microemulator/filesystem/e/"{private,photos,videos,recordings}
	cp -r stubs/phone/. "$PHONE/.microemulator/"
fi
PHONE=$(cd "$PHONE" && pwd)
mvn -B -q compile dependency:build-classpath -DincludeScope=compile -Dmdep.outputFile=cp.txt
java -cp target/classes wabserver.Main 45454 stubs/server > server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Duser.home="$PHONE" -cp target/classes:$(cat cp.txt) org.microemu.app.Main \
	--device org/microemu/device/default/wab-device.xml \
	--impl org.microemu.cldc.file.FileSystem \
	--propertiesjad app.jad aldadex.wab.cache.CBaseMidlet
