/*
 * Collects a receipt as ESC/POS bytes in a buffer and sends it through ESCPrinter as one job. The
 * printer is looked up once in the constructor and may be absent: isAtivo reports this, and
 * finaliza then refuses to send. The static helpers only return formatting strings, which callers
 * embed in the text given to printText.
 */
package br.com.jalrira.core.print;

import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.core.MaximaException;

import java.io.ByteArrayOutputStream;

import javax.print.PrintService;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;

/**
 * Impressora térmica Bematech no modo ESC/POS: instalada no sistema com "Bematech" no nome ou,
 * sem ela, a impressora padrão. O conteúdo é acumulado e enviado como um único trabalho em finaliza().
 */
public class BematechPrinter {

    private static final String MARCA = "bematech";
    private static final int TAMANHO_QRCODE = 4;

    // tamanho normal dos caracteres (GS ! 0)
    public static final byte[] CHAR_SIZE_1 = {ESCPrinter.GS, '!', 0};

    private final PrintService impressora;
    /**
     * Each receipt starts with the character table command, written here and again after every
     * send.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public BematechPrinter() {
        // The result may be null, and construction still succeeds, unlike in ElginPrinter.
        this.impressora = ESCPrinter.localizaImpressora(null, MARCA);
        buffer.write(ESCPrinter.TABELA_CARACTERES, 0, ESCPrinter.TABELA_CARACTERES.length);
    }

    public static String iniciaImpressao() {
        return ESCPrinter.iniciaImpressao();
    }

    public static String finalizaImpressao() {
        return ESCPrinter.FINAL_IMPRESSAO;
    }

    public static String negrita(String texto) {
        return ESCPrinter.negrita(texto);
    }

    public static String centraliza(String texto) {
        return ESCPrinter.centraliza(texto);
    }

    public static String alinha_esquerda(String texto) {
        return ESCPrinter.alinha_esquerda(texto);
    }

    public static String alinha_direita(String texto) {
        return ESCPrinter.alinha_direita(texto);
    }

    /** Impressora encontrada e aceitando trabalhos. */
    public boolean isAtivo() {
        if (impressora == null) {
            return false;
        }
        // A printer that does not report this attribute is treated as accepting jobs.
        PrinterIsAcceptingJobs aceita = impressora.getAttribute(PrinterIsAcceptingJobs.class);
        return aceita == null || aceita == PrinterIsAcceptingJobs.ACCEPTING_JOBS;
    }

    public void printText(String texto) {
        byte[] dados = ESCPrinter.codifica(texto);
        buffer.write(dados, 0, dados.length);
    }

    public void printBarCode128(String codigo) {
        byte[] dados = ESCPrinter.codigoBarras128(codigo);
        buffer.write(dados, 0, dados.length);
    }

    public void printQRCode(String conteudo) {
        byte[] dados = ESCPrinter.qrCode(conteudo, TAMANHO_QRCODE);
        buffer.write(dados, 0, dados.length);
    }

    public void finaliza() throws MaximaException {
        // This is checked before the buffer is read, so the pending receipt is kept when no
        // printer exists.
        if (impressora == null) {
            throw new MaximaException("AVISO: Impressora Bematech não instalada corretamente.");
        }
        byte[] dados = buffer.toByteArray();
        // The buffer is reset and reseeded before sending, so it is ready for the next receipt
        // whether or not envia succeeds.
        buffer.reset();
        buffer.write(ESCPrinter.TABELA_CARACTERES, 0, ESCPrinter.TABELA_CARACTERES.length);
        ESCPrinter.envia(impressora.getName(), MARCA, dados);
    }
}
