#!/bin/bash
# Instala (se preciso) e inicia o MariaDB local, e cria o banco e o usuário que o maxima.properties usa.
set -e
if ! command -v mysqld_safe >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 1 60); do
        mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS maxima CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'maxima'@'localhost' IDENTIFIED BY 'maxima';
CREATE USER IF NOT EXISTS 'maxima'@'127.0.0.1' IDENTIFIED BY 'maxima';
GRANT ALL PRIVILEGES ON maxima.* TO 'maxima'@'localhost';
GRANT ALL PRIVILEGES ON maxima.* TO 'maxima'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB pronto: banco maxima, usuário maxima"
