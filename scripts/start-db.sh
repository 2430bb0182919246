#!/usr/bin/env bash
# Starts a local MariaDB on 127.0.0.1:3309 (data in .mariadb/), with the root password that
# MysqlDataBase uses, and loads the schema. Running it again while the server is up does no harm.
set -euo pipefail
cd "$(dirname "$0")/.."
dir="$PWD/.mariadb"
password=PASSWORD_PLACEHOLDER
client=(mariadb --protocol=tcp -h127.0.0.1 -P3309 -uroot "-p$password")

if ! "${client[@]}" -e 'SELECT 1' >/dev/null 2>&1; then
  if [ ! -d "$dir/data/mysql" ]; then
    mkdir -p "$dir/data"
    mariadb-install-db --user=root --datadir="$dir/data" --auth-root-authentication-method=normal >"$dir/install.log" 2>&1
  fi
  setsid mariadbd --no-defaults --user=root --datadir="$dir/data" --port=3309 --bind-address=127.0.0.1 \
    --socket="$dir/mariadb.sock" --pid-file="$dir/mariadb.pid" --log-error="$dir/error.log" </dev/null >/dev/null 2>&1 &
  for _ in $(seq 60); do
    mariadb-admin --socket="$dir/mariadb.sock" -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
  # first start: root has no password yet; give it the application's
  mariadb --socket="$dir/mariadb.sock" -uroot -e \
    "ALTER USER root@localhost IDENTIFIED BY '$password'; ALTER USER root@'127.0.0.1' IDENTIFIED BY '$password';" 2>/dev/null || true
fi
"${client[@]}" < src/main/sql/tims.sql
echo "MariaDB up on 127.0.0.1:3309"
