#!/usr/bin/env bash
# Stand-in for the platform's databases and cache: starts MariaDB and Redis on loopback (installing
# Debian's packages when missing), creates the three databases and loads their SQL. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
TENANT=${APAAS_TENANT_ID:-1000}
DB_USER=${DB_USER:-selfdev}
DB_PASSWORD=${DB_PASSWORD:-selfdev}

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi

if ! mariadb-admin ping --silent 2>/dev/null; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mariadbd-safe --user=mysql --bind-address=127.0.0.1 --character-set-server=utf8mb4 \
        --collation-server=utf8mb4_general_ci >/dev/null 2>&1 &)
    for _ in $(seq 60); do mariadb-admin ping --silent 2>/dev/null && break; sleep 1; done
fi
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    # a cache only: no persistence, so Redis writes no dump into the checkout
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no >/dev/null
    for _ in $(seq 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
fi

sql() { mariadb --default-character-set=utf8mb4 "$@"; }
sql -e "CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
        CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';"
for db in qygs "xdap_app_$TENANT" yc_lrs_test_relsult; do
    sql -e "CREATE DATABASE IF NOT EXISTS \`$db\` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
            GRANT ALL ON \`$db\`.* TO '$DB_USER'@'localhost'; GRANT ALL ON \`$db\`.* TO '$DB_USER'@'127.0.0.1';"
done
sql qygs < src/main/resources/db/qygs.sql
sql qygs < src/main/resources/db/qygs-data.sql
sql "xdap_app_$TENANT" < stubs/db/system.sql
sql yc_lrs_test_relsult < stubs/db/tc.sql
echo "MariaDB and Redis are up on 127.0.0.1"
