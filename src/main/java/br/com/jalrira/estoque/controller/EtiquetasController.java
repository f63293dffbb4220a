/*
 * Builds a PPLA label job as text and sends it to a named printer as ISO-8859-1 bytes through
 * ESCPrinter. frutaNoPalito lays out each piece of text at a fixed row, campo formats each text
 * record, and texto cleans product strings first. Print errors are logged and shown in an alert
 * instead of being thrown to the caller.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Etiquetas personalizadas (modelo de etiqueta "Personalizada" na configuração), impressas em
 * linguagem PPLA na impressora de etiquetas.
 */
public class EtiquetasController {

    /**
     * Control character with code 2, written in front of the first command line of the job.
     */
    private static final char STX = 2;
    private static final String CR = "\r\n";
    /**
     * Date pattern with two-digit day and month and a four-digit year, used for both the
     * fabrication and validity dates.
     */
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Etiqueta de picolé (fruta no palito), 50 x 30 mm: produto, fabricação/validade,
     * ingredientes, preço e código de barras.
     */
    public void frutaNoPalito(StageManager stageManager, Produto produto, int quantidade, String impressora) {
        // A quantity of zero or less stops here with a warning, before anything is built or sent.
        if (quantidade <= 0) {
            MaximaAlert.aviso(stageManager, "AVISO: Informe uma quantidade maior que zero.");
            return;
        }
        LocalDate fabricacao = LocalDate.now();
        // A null diasValidade counts as 0, which leaves the validity date off the label.
        int dias = produto.getDiasValidade() == null ? 0 : produto.getDiasValidade();

        // Names are uppercased after texto has removed accents and collapsed whitespace, so the
        // length checks below count the cleaned text.
        String nome = texto(produto.getNome()).toUpperCase();
        String composicao = texto(produto.getComposicao()).toUpperCase();

        StringBuilder sb = new StringBuilder();
        sb.append(STX).append("L").append(CR);
        sb.append("D11").append(CR);
        sb.append("H14").append(CR);
        sb.append(campo("3", 97, 10, MaximaUtils.limitaTexto(nome, 22)));
        // Names longer than 22 characters continue on a second row starting at index 22. For a
        // 30-character name, 22 characters go on the top row and 8 on the row below.
        if (nome.length() > 22) {
            sb.append(campo("2", 85, 10, MaximaUtils.limitaTexto(nome.substring(22), 30)));
        }
        // Fabrication is always the current date, and validity is that date plus dias.
        String datas = "FAB: " + fabricacao.format(DATA);
        if (dias > 0) {
            datas += "  VAL: " + fabricacao.plusDays(dias).format(DATA);
        }
        sb.append(campo("2", 73, 10, datas));
        if (!composicao.isEmpty()) {
            sb.append(campo("1", 63, 10, MaximaUtils.limitaTexto("INGR.: " + composicao, 50)));
            // "INGR.: " is 7 characters, so the first row holds 43 characters of composicao within
            // 50. For a 60-character composicao, 67 > 50, so the second row prints characters 43
            // to 59.
            if (composicao.length() + 7 > 50) {
                sb.append(campo("1", 55, 10, MaximaUtils.limitaTexto(composicao.substring(43), 50)));
            }
        }
        sb.append(campo("4", 38, 10, "R$ " + MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2)));
        String codigo = texto(produto.getCodigo());
        // The barcode record is written only when the cleaned product code is not empty.
        if (!codigo.isEmpty()) {
            sb.append("1E1103000050010").append(codigo).append(CR);
        }
        // The quantity record pads the count with zeros on the left to four digits, so 5 becomes
        // "0005".
        sb.append("Q").append(MaximaUtils.completaZeroEsquerda(String.valueOf(quantidade), 4)).append(CR);
        sb.append("E").append(CR);

        try {
            // Accents were already removed by texto. Any character still outside Latin-1 becomes
            // '?' when String.getBytes encodes it.
            ESCPrinter.envia(impressora, null, sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        } catch (MaximaException ex) {
            // On failure the method logs at SEVERE, shows the message and returns normally, so the
            // caller gets no error signal.
            Logger.getLogger(EtiquetasController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao efetuar impressão da etiqueta.\n" + ex.getMessage());
        }
    }

    // registro de texto PPLA: rotação 1, fonte, multiplicadores 1x1, linha e coluna (0,01")
    private String campo(String fonte, int linha, int coluna, String texto) {
        // Example: campo("3", 97, 10, "X") produces "1311000" + "0097" + "0010" + "X" + CRLF.
        return "1" + fonte + "11000"
                + MaximaUtils.completaZeroEsquerda(String.valueOf(linha), 4)
                + MaximaUtils.completaZeroEsquerda(String.valueOf(coluna), 4)
                + texto + CR;
    }

    private String texto(String valor) {
        // Collapsing every whitespace run, line breaks included, into a single space keeps
        // multi-line product text inside one record.
        return MaximaUtils.removeAcentos(MaximaUtils.getText(valor)).replaceAll("\\s+", " ");
    }
}
