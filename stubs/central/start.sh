#!/usr/bin/env bash
# The start: builds the app, starts the dispatch central stand-in (HTTP on port 80, TCP on 6000, on
# 127.0.0.1; www.taxi.example is pointed there by stubs/hosts) and runs the app once under
# Robolectric, printing its screen. Lines for the central (offers, messages) go on its stdin.
set -e
cd "$(dirname "$0")/../.."
mvn -q test-compile
java -cp target/classes central.Central 80 6000 > target/central.log 2>&1 < /dev/null &
trap 'kill $!' EXIT
sleep 1
mvn -q surefire:test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false | grep -v '^\[Robolectric\]'
