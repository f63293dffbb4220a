/*
 * Buffers a receipt as ESC/POS bytes and sends it as one job to the printer found at construction,
 * keeping only its name. Construction throws when no printer is found, so every instance has a
 * target.
 */
package br.com.jalrira.core.print;

import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.core.MaximaException;

import java.io.ByteArrayOutputStream;

import javax.print.PrintService;

/**
 * Impressora térmica Elgin (ESC/POS): instalada no sistema com "Elgin" no nome ou, sem ela,
 * a impressora padrão. O conteúdo é acumulado e enviado como um único trabalho em finaliza().
 */
public class ElginPrinter {

    private static final String MARCA = "elgin";
    private static final int TAMANHO_QRCODE = 4;

    private final String impressora;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public ElginPrinter() throws MaximaException {
        PrintService ps = ESCPrinter.localizaImpressora(null, MARCA);
        if (ps == null) {
            throw new MaximaException("AVISO: Impressora Elgin não instalada corretamente.");
        }
        this.impressora = ps.getName();
        buffer.write(ESCPrinter.TABELA_CARACTERES, 0, ESCPrinter.TABELA_CARACTERES.length);
    }

    public void printText(String texto) {
        byte[] dados = ESCPrinter.codifica(texto);
        buffer.write(dados, 0, dados.length);
    }

    public void printBarCode128(String codigo) {
        byte[] dados = ESCPrinter.codigoBarras128(codigo);
        buffer.write(dados, 0, dados.length);
    }

    public void printQRCode(String conteudo, boolean imprimeConteudo) {
        byte[] dados = ESCPrinter.qrCode(conteudo, TAMANHO_QRCODE);
        buffer.write(dados, 0, dados.length);
        // With imprimeConteudo, the encoded text follows the QR code in a smaller font on its own
        // line, inside the same buffer.
        if (imprimeConteudo) {
            printText(ESCPrinter.fonteMenor(conteudo) + "\n");
        }
    }

    public void acionaGaveta() throws MaximaException {
        // The drawer command is sent at once as its own job; it neither uses nor clears the
        // buffer.
        ESCPrinter.envia(impressora, MARCA, ESCPrinter.acionaGaveta());
    }

    public void finaliza() throws MaximaException {
        byte[] dados = buffer.toByteArray();
        // The buffer is reset and reseeded with the character table before sending, whatever the
        // outcome of the send.
        buffer.reset();
        buffer.write(ESCPrinter.TABELA_CARACTERES, 0, ESCPrinter.TABELA_CARACTERES.length);
        ESCPrinter.envia(impressora, MARCA, dados);
    }
}
