#!/bin/bash
# Compila os substitutos dos dispositivos em target/native (o jna.library.path do pom.xml):
# libdllsat.so (equipamento SAT, stubs/sat) e libP05.so (balança Toledo, stubs/balanca); instala o gcc se faltar.
# Cria também a pasta que a exportação da lista de cupons SAT exige (C:/Maxima/ExportSAT na pasta de trabalho).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v gcc >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq gcc libc6-dev >/dev/null
fi
mkdir -p target/native C:/Maxima/ExportSAT
gcc -shared -fPIC -O2 -Wall -DARQUIVO_ESTADO="\"$PWD/target/native/sat-estado.txt\"" -o target/native/libdllsat.so stubs/sat/sat.c
gcc -shared -fPIC -O2 -Wall -o target/native/libP05.so stubs/balanca/balanca.c
echo "Dispositivos prontos em target/native: libdllsat.so (SAT), libP05.so (balança)"
