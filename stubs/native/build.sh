#!/bin/bash
# Builds the stand-in native library createdata (see createdata.c) into $1.
mkdir -p "$1"
