#!/usr/bin/env bash
# Builds and runs the tests against a throwaway PostgreSQL (db.sh) in a temporary folder, removed at the end.
set -euo pipefail
cd "$(dirname "$0")"
data=$(mktemp -d)
trap './db.sh stop "$data" || true; rm -rf "$data"' EXIT
url=$(./db.sh start "$data")
mvn -B test -Dd213.db.url="$url"
