#!/bin/sh
# Code violations: getpmdreport.sh <file>
# Runs PMD's quickstart rules on the file and prints a line a violation, of three tab-separated
# fields: file:line, rule, message; or "No problems found!" where there is none.
lib=$(dirname "$0")/../target/lib
out=$(java -cp "$lib/*" net.sourceforge.pmd.cli.PmdCli check --no-cache --no-progress --no-fail-on-violation \
	-f text -R rulesets/java/quickstart.xml -d "$1" 2>/dev/null) || exit 1
if [ -z "$out" ]; then
	echo "No problems found!"
else
	printf '%s\n' "$out" | sed 's/:\t/\t/g'
fi
