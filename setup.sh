#!/bin/sh
# Installs what the build and tests need (Debian), starts MariaDB on loopback in the non-strict
# SQL mode the code needs, and loads the schema into the database that mysql.conf names.
set -e
need=""
for p in mariadb-server cvs; do
	dpkg -s $p >/dev/null 2>&1 || need="$need $p"
done
command -v mvn >/dev/null || need="$need maven"
if [ -n "$need" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi
if ! mysqladmin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	nohup mysqld_safe --user=mysql --bind-address=127.0.0.1 --sql-mode="" >/dev/null 2>&1 &
	for i in $(seq 1 60); do
		mysqladmin ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mysql -e "set global sql_mode = ''"
mysql <<SQL
create database if not exists cvsmgr;
create user if not exists 'cvsmanager'@'localhost' identified by 'cvsmanager';
create user if not exists 'cvsmanager'@'127.0.0.1' identified by 'cvsmanager';
grant all on cvsmgr.* to 'cvsmanager'@'localhost';
grant all on cvsmgr.* to 'cvsmanager'@'127.0.0.1';
SQL
mysql cvsmgr < sql/cvsmanager.sql
