/*
 * Reads a fixed-width bank return file into a BoletoRetorno. getRetorno loads every line of the
 * file, cuts the first line into header fields, and reads the lines between the first two and the
 * last two in pairs as receipts. Fields are taken from fixed character positions, with dates in
 * ddMMyyyy and amounts as digit strings with two implied decimals. A line shorter than a position
 * used, or a date that does not parse, makes the whole read throw instead of skipping that record.
 */
package br.com.jalrira.financeiro.boleto;

import br.com.jalrira.financeiro.boleto.bean.BoletoRetorno;
import br.com.jalrira.financeiro.boleto.bean.BoletoRetornoDetalhe;
import br.com.jalrira.financeiro.boleto.bean.BoletoRetornoHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class SantanderRetorno {

    private final File arquivoRetorno;
    /**
     * Day, month and four-digit year with no separators; a field that is not a valid date makes
     * LocalDate.parse throw DateTimeParseException.
     */
    private final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("ddMMyyyy");

    public SantanderRetorno(File arquivo) {
        arquivoRetorno = arquivo;
    }

    /**
     * The whole file is read before any parsing, so an I/O failure surfaces here as IOException
     * and no partial result is returned.
     */
    public BoletoRetorno getRetorno() throws IOException {
        List<String> texto = leArquivo();
        return getCNAB240Retorno(texto);
    }

    private BoletoRetorno getCNAB240Retorno(List<String> texto) {
        BoletoRetorno retorno = new BoletoRetorno();
        // The header always comes from the first line; an empty file makes get(0) throw
        // IndexOutOfBoundsException.
        retorno.setHeader(getHeader(texto.get(0)));
        retorno.setRecebimentos(getRecebimentos(texto));
        return retorno;
    }

    private BoletoRetornoHeader getHeader(String linha) {
        BoletoRetornoHeader header = new BoletoRetornoHeader();
        // Offsets are zero-based and end-exclusive: 0-3 is the first three characters, 18-32 is
        // fourteen, 52-61 is nine and 143-151 is the eight-digit date.
        header.setBanco(linha.substring(0, 3));
        header.setCnpj(linha.substring(18, 32));
        header.setConvenio(linha.substring(52, 61));
        header.setDataArquivo(LocalDate.parse(linha.substring(143, 151), FORMATTER));
        return header;
    }

    // Cada recebimento ocupa um par de linhas: segmento T seguido do segmento U.
    private List<BoletoRetornoDetalhe> getRecebimentos(List<String> texto) {
        List<BoletoRetornoDetalhe> recebimentos = new ArrayList<>();
        // Starts at index 2 and stops before size - 2, so the first two and last two lines are
        // never read as receipts; with 8 lines the pairs 2-3 and 4-5 are read and 6-7 are left
        // out.
        int numeroLinha = 2;
        int ultimaLinha = texto.size() - 2;
        while (numeroLinha < ultimaLinha) {
            String linhaT = texto.get(numeroLinha);
            String segmento = linhaT.substring(13, 14);
            // Only pairs whose T line carries movement code "06" at positions 15-16 are kept; any
            // other code skips both lines of the pair at once.
            String codigoMovimento = linhaT.substring(15, 17);
            if (!codigoMovimento.equalsIgnoreCase("06")) {
                numeroLinha += 2;
                continue;
            }
            BoletoRetornoDetalhe detalhe = new BoletoRetornoDetalhe();
            // If position 13 does not hold the expected letter, the pair is still added, and the
            // setters for that line are simply not called.
            if (segmento.equals("T")) {
                detalhe.setNumeroDocumento(linhaT.substring(54, 60));
                detalhe.setDataVencimento(LocalDate.parse(linhaT.substring(69, 77), FORMATTER));
                detalhe.setValor(formataNumero(linhaT.substring(77, 92)));
            }
            // The U line is taken as the one directly after T; numeroLinha + 1 stays below size -
            // 1 because of the loop bound.
            String linhaU = texto.get(numeroLinha + 1);
            segmento = linhaU.substring(13, 14);
            if (segmento.equals("U")) {
                detalhe.setJuros(formataNumero(linhaU.substring(17, 32)));
                detalhe.setDesconto(formataNumero(linhaU.substring(32, 47)));
                detalhe.setTotal(formataNumero(linhaU.substring(77, 92)));
                detalhe.setDataRecebimento(LocalDate.parse(linhaU.substring(137, 145), FORMATTER));
            }
            recebimentos.add(detalhe);
            numeroLinha += 2;
        }
        return recebimentos;
    }

    private List<String> leArquivo() throws IOException {
        FileInputStream fis = new FileInputStream(arquivoRetorno);
        // No charset is given, so the platform default charset decodes the bytes.
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader br = new BufferedReader(isr);
        List<String> retorno = new ArrayList<>();
        String linha;
        while ((linha = br.readLine()) != null) {
            retorno.add(linha);
        }
        return retorno;
    }

    private BigDecimal formataNumero(String valor) {
        // Null or empty input gives null, so the setter receives null rather than zero.
        if ((valor == null) || (valor.isEmpty())) {
            return null;
        }
        // Two characters or fewer are read as the fraction alone, e.g. "45" gives 0.45.
        if (valor.length() <= 2) {
            return new BigDecimal("0." + valor);
        }
        // The last two characters are the cents: "000000000012345" splits into "0000000000123" and
        // "45", giving 123.45; a non-digit character makes BigDecimal throw NumberFormatException.
        String decimal = valor.substring(valor.length() - 2, valor.length());
        String numero = valor.substring(0, valor.length() - 2);
        return new BigDecimal(numero + "." + decimal);
    }
}
