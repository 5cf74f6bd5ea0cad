#!/bin/sh
# Tag details: taginfo_updator.sh <dir> <cvspassdir> <cvsroot> <dir1,dir2,...>
# Writes the header of each file's log, with its symbolic names, to <dir>/logs.conf.
dir=$1
CVS_PASSFILE=$2/.cvspass
export CVS_PASSFILE
root=$3
dirs=$(echo "$4" | tr ',' ' ')
mkdir -p "$dir" && cd "$dir" || exit 1
cvs -Q -d "$root" rlog -h $dirs > logs.conf || exit 1
