#!/bin/bash
# Prepara o substituto da SEFAZ (stubs/sefaz): autoridade certificadora própria, certificado do servidor para os
# endereços da SEFAZ, certificado A1 de teste da empresa do seed (CNPJ 11222333000181) na pasta de certificados,
# o arquivo de hosts (jdk.net.hosts.file) que leva os endereços da SEFAZ a 127.0.0.1 e o trust store com a AC.
# Tudo fica em C:/Maxima/ (pasta de trabalho); rodar de novo só refaz o arquivo de hosts.
set -e
cd "$(dirname "$0")/.."
DIR="C:/Maxima/sefaz"
CERT="C:/Maxima/certificado"
mkdir -p "$DIR/distribuicao" "$CERT"
if ! command -v openssl >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssl unzip >/dev/null
fi

if [ ! -f "$DIR/confianca.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/C=BR/O=SEFAZ SUBSTITUTA/CN=AC SEFAZ SUBSTITUTA" \
        -keyout "$DIR/ca.key" -out "$DIR/ca.crt" 2>/dev/null
    # servidor: os endereços de homologação de SP (NF-e, NFC-e) e o nacional
    openssl req -newkey rsa:2048 -nodes -subj "/C=BR/O=SEFAZ SUBSTITUTA/CN=homologacao.nfe.fazenda.sp.gov.br" \
        -keyout "$DIR/servidor.key" -out "$DIR/servidor.csr" 2>/dev/null
    printf 'subjectAltName=DNS:homologacao.nfe.fazenda.sp.gov.br,DNS:homologacao.nfce.fazenda.sp.gov.br,DNS:hom.nfe.fazenda.gov.br\n' > "$DIR/servidor.ext"
    openssl x509 -req -in "$DIR/servidor.csr" -CA "$DIR/ca.crt" -CAkey "$DIR/ca.key" -CAcreateserial -days 3650 \
        -extfile "$DIR/servidor.ext" -out "$DIR/servidor.crt" 2>/dev/null
    openssl pkcs12 -export -name servidor -inkey "$DIR/servidor.key" -in "$DIR/servidor.crt" -certfile "$DIR/ca.crt" \
        -passout pass:changeit -out "$DIR/servidor.p12"
    # A1 de teste da empresa (nome:CNPJ, como os e-CNPJ da ICP-Brasil); senha 1234
    openssl req -newkey rsa:2048 -nodes -subj "/C=BR/O=ICP-Brasil/CN=EMPRESA MODELO LTDA:11222333000181" \
        -keyout "$DIR/empresa.key" -out "$DIR/empresa.csr" 2>/dev/null
    openssl x509 -req -in "$DIR/empresa.csr" -CA "$DIR/ca.crt" -CAkey "$DIR/ca.key" -CAcreateserial -days 3650 \
        -out "$DIR/empresa.crt" 2>/dev/null
    openssl pkcs12 -export -name empresa-modelo -inkey "$DIR/empresa.key" -in "$DIR/empresa.crt" -certfile "$DIR/ca.crt" \
        -passout pass:1234 -out "$CERT/empresa-modelo.p12"
    # trust store: as AC do JDK e a AC do substituto
    keytool -importkeystore -noprompt -srckeystore "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts" \
        -srcstorepass changeit -destkeystore "$DIR/confianca.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
    keytool -importcert -noprompt -alias sefaz-substituta -file "$DIR/ca.crt" -keystore "$DIR/confianca.p12" -storepass changeit >/dev/null
fi

# hosts: todos os endereços https da biblioteca nfe (também os que o GerarCacerts visita) em 127.0.0.1
JAR="$HOME/.m2/repository/com/github/wmixvideo/nfe/3.0.34/nfe-3.0.34.jar"
[ -f "$JAR" ] || mvn -B -q dependency:get -Dartifact=com.github.wmixvideo:nfe:3.0.34 >/dev/null
{
    echo "127.0.0.1 localhost $(hostname)"
    unzip -p "$JAR" '*.class' | grep -aoE 'https://[A-Za-z0-9.-]+' | sed 's#https://#127.0.0.1 #' | sort -u
} > "$DIR/hosts"
echo "SEFAZ substituta pronta em $DIR (certificado da empresa: $CERT/empresa-modelo.p12, senha 1234)"
