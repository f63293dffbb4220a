#!/bin/bash
# Impressoras e e-mail locais: instala (se preciso) e inicia o CUPS com as filas que o programa usa
# e o receptor SMTP (aiosmtpd) em 127.0.0.1:2525. Tudo o que é impresso ou enviado fica em arquivos
# sob $SAIDA (padrão /var/spool/maxima):
#   PDF         (padrão do sistema) páginas: texto A4, relatórios Jasper, visualizadores -> $SAIDA/pdf/*.pdf
#   BTP-L42(U)  etiqueta Jasper do EtiquetaJasper (PDF)                                  -> $SAIDA/etiqueta-jasper/*.pdf
#   CUPOM       fila crua da impressora térmica (bytes ESC/POS)                          -> $SAIDA/cupom/*.prn
#   ETIQUETA    fila crua da impressora de etiquetas (bytes EPL/PPLA)                    -> $SAIDA/etiqueta/*.prn
#   e-mails     caixa Maildir do receptor SMTP                                            -> $SAIDA/email/new/
set -e
SAIDA="${SAIDA:-/var/spool/maxima}"
PY=/usr/bin/python3

if ! command -v cupsd >/dev/null 2>&1 || ! command -v lpr >/dev/null 2>&1 \
        || [ ! -x /usr/lib/cups/backend/cups-pdf ] || ! $PY -c 'import aiosmtpd' 2>/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cups cups-bsd printer-driver-cups-pdf python3-aiosmtpd >/dev/null
fi

# backend "arquivo:": grava cada trabalho, byte a byte, num arquivo da pasta do URI (0700: roda como root)
cat > /usr/lib/cups/backend/arquivo <<'EOF'
#!/bin/sh
# Backend do CUPS (scripts/impressoras.sh): grava cada trabalho num arquivo da pasta do URI (arquivo:/pasta).
[ $# -eq 0 ] && { echo 'file arquivo "Unknown" "Trabalhos gravados em arquivos"'; exit 0; }
pasta="${DEVICE_URI#arquivo:}"
mkdir -p "$pasta" || exit 1
destino="$pasta/$(date +%Y%m%d-%H%M%S)-trabalho$1.prn"
if [ -n "$6" ]; then cat "$6"; else cat; fi > "$destino.tmp" && mv "$destino.tmp" "$destino"
EOF
chmod 0700 /usr/lib/cups/backend/arquivo
mkdir -p "$SAIDA"/pdf "$SAIDA"/etiqueta-jasper "$SAIDA"/cupom "$SAIDA"/etiqueta "$SAIDA"/email/{cur,new,tmp}

# o CUPS sem systemd: cupsd direto (ele mesmo vai para o segundo plano)
if ! lpstat -r 2>/dev/null | grep -q "scheduler is running"; then
    mkdir -p /run/cups
    cupsd
    for i in $(seq 1 30); do lpstat -r 2>/dev/null | grep -q "scheduler is running" && break; sleep 1; done
fi

# filas de página: cups-pdf com a pasta de saída de cada fila (cups-pdf-<fila>.conf)
fila_pdf() {
    printf 'Out %s\nAnonDirName %s\nLabel 1\nUserUMask 0022\n' "$2" "$2" > "/etc/cups/cups-pdf-$1.conf"
    lpadmin -p "$1" -E -v "cups-pdf:/$1" -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd -D "$3" 2>/dev/null
}
fila_pdf PDF "$SAIDA/pdf" "PDF em $SAIDA/pdf"
fila_pdf 'BTP-L42(U)' "$SAIDA/etiqueta-jasper" "Etiqueta Jasper (PDF) em $SAIDA/etiqueta-jasper"
lpadmin -d PDF
# filas cruas (o brand no texto da fila é o que ESCPrinter procura quando nenhum nome foi configurado)
lpadmin -p CUPOM -E -v "arquivo:$SAIDA/cupom" -m raw -D "Termica ESC/POS Elgin Bematech Tanca em $SAIDA/cupom" 2>/dev/null
lpadmin -p ETIQUETA -E -v "arquivo:$SAIDA/etiqueta" -m raw -D "Etiquetas EPL/PPLA em $SAIDA/etiqueta" 2>/dev/null

# receptor SMTP: guarda cada mensagem recebida na Maildir $SAIDA/email
if ! (exec 3<>/dev/tcp/127.0.0.1/2525) 2>/dev/null; then
    nohup $PY -m aiosmtpd -n -l 127.0.0.1:2525 -c aiosmtpd.handlers.Mailbox "$SAIDA/email" \
        >"$SAIDA/email.log" 2>&1 &
    for i in $(seq 1 30); do (exec 3<>/dev/tcp/127.0.0.1/2525) 2>/dev/null && break; sleep 1; done
fi
echo "Impressoras prontas (padrão PDF; CUPOM, ETIQUETA, BTP-L42(U)); SMTP em 127.0.0.1:2525; saídas em $SAIDA"
