#!/bin/bash
# Builds the stand-in for the native library maxim_sha256_tools (stubs/native) into
# <outdir>/libmaxim_sha256_tools.so, for the running JDK's JNI headers and this machine's arch.
# Usage: bash build/native.sh <outdir>; then run Java with -Djava.library.path=<outdir>.
set -e
out=${1:?usage: bash build/native.sh <outdir>}
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$out/libmaxim_sha256_tools.so" "$(dirname "$0")/../stubs/native/maxim_sha256_tools.c"
