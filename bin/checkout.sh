#!/bin/sh
# Complete log: checkout.sh <dir> <cvspassdir> <cvsroot> <dir1,dir2,...>
# Checks the directories out under <dir> and writes the log of all their revisions to
# <dir>/logs.conf.
dir=$1
CVS_PASSFILE=$2/.cvspass
export CVS_PASSFILE
root=$3
dirs=$(echo "$4" | tr ',' ' ')
rm -rf "$dir"
mkdir -p "$dir" && cd "$dir" || exit 1
cvs -Q -d "$root" checkout $dirs || exit 1
cvs -Q -d "$root" rlog $dirs > logs.conf || exit 1
