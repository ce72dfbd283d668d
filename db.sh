#!/usr/bin/env bash
# ./db.sh start DIR: starts a throwaway PostgreSQL on 127.0.0.1 (port PG_PORT, 55432 by default) with its files
# in DIR, loads the schema d213_loader and prints the JDBC URL. ./db.sh stop DIR stops it.
set -euo pipefail
PG_BIN=${PG_BIN:-/usr/lib/postgresql/15/bin}
PG_PORT=${PG_PORT:-55432}
dir=$(realpath -m "$2")
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ "$1" = stop ]; then
    as_postgres "$PG_BIN/pg_ctl" -D "$dir/db" -m fast stop >/dev/null
    exit
fi
mkdir -p "$dir"
if [ "$(id -u)" = 0 ]; then chown postgres "$dir"; fi
as_postgres "$PG_BIN/initdb" -D "$dir/db" -U postgres -A trust >/dev/null
as_postgres "$PG_BIN/pg_ctl" -D "$dir/db" -l "$dir/log" -w -o "-h 127.0.0.1 -p $PG_PORT -k $dir" start >/dev/null
"$PG_BIN/psql" -q -h 127.0.0.1 -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 \
    -f "$(dirname "$0")/src/main/resources/d213_loader.sql"
echo "jdbc:postgresql://127.0.0.1:$PG_PORT/postgres?user=postgres"
