#!/usr/bin/env bash
# Creates the two databases on the local MariaDB and, where they are absent, the Quartz tables of the
# management server from the script the Quartz jar ships. Safe to run again. The names may be given:
#   db/setup.sh [platform-db [bisheng-db]]   (default: lannetra bisheng)
set -euo pipefail
sql="mariadb -uroot -h127.0.0.1"
db=${1:-lannetra}
$sql -e "CREATE DATABASE IF NOT EXISTS $db CHARACTER SET utf8mb4; CREATE DATABASE IF NOT EXISTS ${2:-bisheng} CHARACTER SET utf8mb4;"
if ! $sql $db -e 'SELECT 1 FROM QRTZ_LOCKS LIMIT 1' >/dev/null 2>&1; then
  jar=~/.m2/repository/org/quartz-scheduler/quartz/2.3.2/quartz-2.3.2.jar
  [ -f "$jar" ] || mvn -q -B dependency:get -Dartifact=org.quartz-scheduler:quartz:2.3.2
  unzip -p "$jar" org/quartz/impl/jdbcjobstore/tables_mysql_innodb.sql | $sql $db
fi
