#!/bin/bash
# Builds the stand-in native library createdata (see createdata.c) into $1.
set -e
mkdir -p "$1"
JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -std=c99 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
	-o "$1/libcreatedata.so" "$(dirname "$0")/createdata.c"
