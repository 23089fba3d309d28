#!/bin/bash
# Builds the stand-ins for the app's JNI libraries into OUT_DIR: libffmpeg.so and libvideo_decode.so.
# The test clips in stubs/devices were made with (from the project root):
# ffmpeg -y -f lavfi -i testsrc=size=640x480:rate=10 -t 2 -c:v libx264 -profile:v baseline -g 5 -crf 30 -pix_fmt yuv420p -bsf:v h264_mp4toannexb -f h264 stubs/devices/clip.h264
# ffmpeg -y -f lavfi -i testsrc=size=640x480:rate=10 -t 1 -c:v mpeg4 -g 5 -q:v 8 -f m4v stubs/devices/clip.m4v
set -e
out=$1
src=$(dirname "$0")
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
av="libavcodec libswscale libavutil"
mkdir -p "$out"
for name in ffmpeg video_decode; do
	gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" $(pkg-config --cflags $av) \
		-o "$out/lib$name.so" "$src/$name.c" $(pkg-config --libs $av)
done
