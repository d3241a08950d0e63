#!/usr/bin/env bash
# 缺少时用apt-get安装MariaDB和Redis，未运行时启动，建库和用户，载入表结构和初始数据，清空Redis。
# 库名、用户、密码与 src/main/resources/application.properties 一致。
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	nohup mariadbd-safe --user=mysql >/dev/null 2>&1 &
	for i in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
if ! redis-cli ping >/dev/null 2>&1; then
	redis-server --daemonize yes --dir /tmp >/dev/null
	for i in $(seq 30); do redis-cli ping >/dev/null 2>&1 && break; sleep 1; done
fi

mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS security CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'security'@'localhost' IDENTIFIED BY 'security';
GRANT ALL ON security.* TO 'security'@'localhost';
SQL
mariadb -uroot security < src/main/resources/schema.sql
mariadb -uroot security < src/main/resources/data.sql
redis-cli flushall >/dev/null
