#!/bin/sh
# Incremental log: incremental_checkout.sh <dir> <cvspassdir> <cvsroot> <from date> <time>
#   <to date> <time> <dir1,dir2,...>
# Checks the directories out under <dir> and writes the log of the revisions made between the
# two times to <dir>/logs.conf.
dir=$1
CVS_PASSFILE=$2/.cvspass
export CVS_PASSFILE
root=$3
since="$4 $5"
until="$6 $7"
dirs=$(echo "$8" | tr ',' ' ')
rm -rf "$dir"
mkdir -p "$dir" && cd "$dir" || exit 1
cvs -Q -d "$root" checkout $dirs || exit 1
cvs -Q -d "$root" rlog -S -d "$since<$until" $dirs > logs.conf || exit 1
