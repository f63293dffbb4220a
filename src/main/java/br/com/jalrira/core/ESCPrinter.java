/*
 * Builds receipt text for ESC/POS thermal printers as Java strings that carry printer commands
 * inline as control characters. Its helpers pad lines to the 48- or 64-column width while skipping
 * those commands. codifica turns the finished string into PC850 bytes, and the barcode, QR code
 * and drawer-pulse helpers return raw byte arrays to append to it. localizaImpressora and envia
 * then deliver the bytes to an installed print queue or to a port or device path, while
 * removeComandos strips the commands for printers that do not understand them.
 */
package br.com.jalrira.core;

import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.barcode.QRCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.standard.PrinterInfo;

/**
 * Comandos ESC/POS para impressoras térmicas de 48 colunas (fonte menor: 64 colunas)
 * e envio dos bytes para a impressora (fila do sistema pelo nome ou porta/dispositivo).
 */
public class ESCPrinter {

    /**
     * Kept as char so commands can be concatenated into receipt strings and later recognised and
     * skipped by tamanhoComando.
     */
    public static final char ESC = 27;
    public static final char GS = 29;

    public static final int COLUNAS = 48;
    public static final int COLUNAS_FONTE_MENOR = 64;

    /**
     * Every byte is below 128, so negrita's new String(byte[]) maps them to the same char values
     * under ASCII-compatible default charsets.
     */
    public static final byte[] BOLD = {ESC, 'E', 1};
    public static final byte[] BOLD_END = {ESC, 'E', 0};

    /**
     * One full normal-font line: 48 dashes plus the newline.
     */
    public static final String LINHA = repete('-', COLUNAS) + "\n";

    // avança 5 linhas e faz o corte parcial do papel
    public static final String FINAL_IMPRESSAO = "" + ESC + "d" + (char) 5 + GS + "V" + (char) 1;

    /**
     * ESC @ resets the printer to its power-on state, which is why iniciaImpressao puts it before
     * the table selection.
     */
    private static final String INICIALIZA = "" + ESC + "@";
    // tabela de caracteres PC850 (multilingual), a usada na codificação do texto
    private static final String TABELA_PC850 = "" + ESC + "t" + (char) 2;
    /**
     * The byte form of TABELA_PC850, which codificaComTabela prepends.
     */
    public static final byte[] TABELA_CARACTERES = {ESC, 't', 2};
    /**
     * ESC M 1 switches to the smaller font and ESC M 0 switches back; largura looks for the first
     * of these to choose 64 columns.
     */
    private static final String FONTE_MENOR = "" + ESC + "M" + (char) 1;
    private static final String FONTE_NORMAL = "" + ESC + "M" + (char) 0;

    /**
     * Must match the table the printer is told to use (ESC t 2), or accented letters print as
     * other glyphs.
     */
    private static final Charset CHARSET = Charset.forName("IBM850");

    public static String iniciaImpressao() {
        return INICIALIZA + TABELA_PC850;
    }

    public static String finaliza() {
        return FINAL_IMPRESSAO;
    }

    public static String negrita(String texto) {
        return new String(BOLD) + texto + new String(BOLD_END);
    }

    public static String fonteMenor(String texto) {
        // mantém a posição física do recuo inicial (fonte menor: 64 colunas no lugar de 48)
        int espacos = 0;
        while (espacos < texto.length() && texto.charAt(espacos) == ' ') {
            espacos++;
        }
        if (espacos > 0) {
            // Example: 6 leading spaces become 6 * 64 / 48 = 8; integer division keeps 1 space as
            // 1 and turns 2 spaces into 2.
            texto = repete(' ', espacos * COLUNAS_FONTE_MENOR / COLUNAS) + texto.substring(espacos);
        }
        return FONTE_MENOR + texto + FONTE_NORMAL;
    }

    public static String centraliza(String texto) {
        int largura = largura(texto);
        int visiveis = colunasVisiveis(texto);
        if (visiveis >= largura) {
            return texto;
        }
        int inicio = fimComandosIniciais(texto);
        // Padding goes after any leading commands so it takes their font. Example: "TOTAL" in the
        // normal font has 5 visible columns, so (48 - 5) / 2 = 21 spaces go before it; text of 48
        // or more columns comes back unchanged.
        return texto.substring(0, inicio) + repete(' ', (largura - visiveis) / 2) + texto.substring(inicio);
    }

    public static String alinha_esquerda(String texto) {
        int largura = largura(texto);
        int visiveis = colunasVisiveis(texto);
        // Pads to the end of the current printed line. At width 48, 50 visible columns leave 50 %
        // 48 = 2 on the second line, so 46 spaces are added; empty text and exact multiples stay
        // as they are.
        if (visiveis == 0 || visiveis % largura == 0) {
            return texto;
        }
        return texto + repete(' ', largura - (visiveis % largura));
    }

    public static String alinha_direita(String texto) {
        int largura = largura(texto);
        int visiveis = colunasVisiveis(texto);
        // Example: 10 visible columns get 38 leading spaces. Empty text is not skipped here, so it
        // comes back as a full line of 48 spaces.
        if (visiveis % largura == 0 && visiveis > 0) {
            return texto;
        }
        int inicio = fimComandosIniciais(texto);
        return texto.substring(0, inicio) + repete(' ', largura - (visiveis % largura)) + texto.substring(inicio);
    }

    public static String bravoVan() {
        // centraliza finds the FONTE_MENOR command in this text, centres over 64 columns and
        // places the padding after that command.
        return centraliza(fonteMenor("Maxima - Bravo Van Sistemas")) + "\n";
    }

    /** Texto para os bytes da impressora, precedido da seleção da tabela PC850. */
    public static byte[] codificaComTabela(String texto) {
        // Prepending the table selection lets bytes sent without iniciaImpressao still print with
        // the table that codifica assumes.
        byte[] dados = codifica(texto);
        byte[] bytes = new byte[TABELA_CARACTERES.length + dados.length];
        System.arraycopy(TABELA_CARACTERES, 0, bytes, 0, TABELA_CARACTERES.length);
        System.arraycopy(dados, 0, bytes, TABELA_CARACTERES.length, dados.length);
        return bytes;
    }

    /** Texto para os bytes da impressora (tabela PC850); caracteres sem equivalente perdem o acento. */
    public static byte[] codifica(String texto) {
        if (texto == null) {
            return new byte[0];
        }
        CharsetEncoder encoder = CHARSET.newEncoder();
        StringBuilder sb = new StringBuilder(texto.length());
        // Works one UTF-16 char at a time, so a character outside the Basic Multilingual Plane
        // becomes two "?".
        for (char c : texto.toCharArray()) {
            if (encoder.canEncode(c)) {
                sb.append(c);
            } else {
                // NFD splits a letter into its base plus combining marks, and \p{M} drops the
                // marks. A letter missing from PC850 therefore prints as its bare base letter when
                // that letter can be encoded, and as "?" otherwise.
                String semAcento = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
                sb.append(!semAcento.isEmpty() && encoder.canEncode(semAcento) ? semAcento : "?");
            }
        }
        return sb.toString().getBytes(CHARSET);
    }

    /** Remove os comandos ESC/POS, deixando só o texto (impressoras comuns / A4). */
    public static String removeComandos(String texto) {
        StringBuilder sb = new StringBuilder(texto.length());
        int i = 0;
        // Commands are measured by tamanhoComando and skipped whole, while newlines and all other
        // characters are kept.
        while (i < texto.length()) {
            int tamanho = tamanhoComando(texto, i);
            if (tamanho > 0) {
                i += tamanho;
            } else {
                sb.append(texto.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    /** Código de barras CODE128 centralizado, sem texto legível; dados numéricos de tamanho par usam o conjunto C. */
    public static byte[] codigoBarras128(String codigo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ESC);
        out.write('a');
        out.write(1);
        // ESC a 1 centres the code. GS h 50 sets the bar height to 50 dots, GS w 2 sets the module
        // width and GS H 0 turns off the human-readable text.
        out.write(new byte[]{GS, 'h', 50, GS, 'w', 2, GS, 'H', 0}, 0, 9);
        byte[] dados;
        // Code set C packs two digits into each byte: "123456" becomes '{', 'C', 12, 34, 56, so
        // the data length is 5. An odd digit count or any non-digit uses set B, with one ASCII
        // byte per character.
        if (codigo.matches("\\d+") && codigo.length() % 2 == 0) {
            dados = new byte[2 + codigo.length() / 2];
            dados[0] = '{';
            dados[1] = 'C';
            for (int i = 0; i < codigo.length(); i += 2) {
                dados[2 + i / 2] = (byte) Integer.parseInt(codigo.substring(i, i + 2));
            }
        } else {
            byte[] texto = codigo.getBytes(StandardCharsets.US_ASCII);
            dados = new byte[2 + texto.length];
            dados[0] = '{';
            dados[1] = 'B';
            System.arraycopy(texto, 0, dados, 2, texto.length);
        }
        out.write(GS);
        out.write('k');
        // GS k 73 selects CODE128 with an explicit length byte, which must equal the length of the
        // data array written next.
        out.write(73);
        out.write(dados.length);
        out.write(dados, 0, dados.length);
        out.write('\n');
        // Alignment goes back to left so the text that follows is not centred; qrCode ends the
        // same way.
        out.write(new byte[]{ESC, 'a', 0}, 0, 3);
        return out.toByteArray();
    }

    /** QR Code centralizado (comandos gerados pelo escpos-coffee). */
    public static byte[] qrCode(String conteudo, int tamanho) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] qr = new QRCode()
                .setSize(tamanho)
                .setJustification(EscPosConst.Justification.Center)
                .getBytes(conteudo);
        out.write(qr, 0, qr.length);
        out.write('\n');
        out.write(new byte[]{ESC, 'a', 0}, 0, 3);
        return out.toByteArray();
    }

    /** Pulso no conector da gaveta (pino 2). */
    public static byte[] acionaGaveta() {
        // ESC p with pin 0 drives connector pin 2, with the pulse on for 25 * 2 ms = 50 ms and off
        // for 250 * 2 ms = 500 ms. The cast keeps 250 as the transmitted byte value.
        return new byte[]{ESC, 'p', 0, 25, (byte) 250};
    }

    /**
     * Localiza a impressora instalada: pelo nome exato quando informado; sem nome, a primeira
     * cujo nome ou descrição (printer-info) contém a marca e, por fim, a impressora padrão do sistema.
     */
    public static PrintService localizaImpressora(String nome, String marca) {
        PrintService[] servicos = PrintServiceLookup.lookupPrintServices(null, null);
        // A configured name is matched after trimming and ignoring case. If no queue matches, null
        // is returned instead of the default printer, so envia can treat the name as a port or
        // device path.
        if (nome != null && !nome.trim().isEmpty()) {
            for (PrintService ps : servicos) {
                if (ps.getName().equalsIgnoreCase(nome.trim())) {
                    return ps;
                }
            }
            return null;
        }
        // A null marca, as for the A4 model, goes straight to the system default printer, which
        // may itself be null.
        if (marca != null) {
            for (PrintService ps : servicos) {
                PrinterInfo info = ps.getAttribute(PrinterInfo.class);
                String descricao = ps.getName() + (info == null ? "" : " " + info.getValue());
                if (descricao.toLowerCase().contains(marca.toLowerCase())) {
                    return ps;
                }
            }
        }
        return PrintServiceLookup.lookupDefaultPrintService();
    }

    /**
     * Envia os bytes para a impressora (nome da fila do sistema) ou, quando não há fila com esse
     * nome, para a porta/dispositivo informado (ex.: /dev/usb/lp0, COM1, \\servidor\impressora).
     */
    public static void envia(String nome, String marca, byte[] dados) throws MaximaException {
        PrintService impressora = localizaImpressora(nome, marca);
        if (impressora != null) {
            // The byte array is passed directly when the queue accepts it; otherwise the same
            // bytes are wrapped in an input-stream flavor.
            DocFlavor flavor = impressora.isDocFlavorSupported(DocFlavor.BYTE_ARRAY.AUTOSENSE)
                    ? DocFlavor.BYTE_ARRAY.AUTOSENSE : DocFlavor.INPUT_STREAM.AUTOSENSE;
            Object dadosDoc = flavor == DocFlavor.BYTE_ARRAY.AUTOSENSE ? dados : new ByteArrayInputStream(dados);
            Doc doc = new SimpleDoc(dadosDoc, flavor, null);
            DocPrintJob job = impressora.createPrintJob();
            try {
                job.print(doc, null);
            } catch (PrintException ex) {
                throw new MaximaException("Ocorreu um erro ao efetuar impressão [" + impressora.getName() + "].\n"
                        + ex.getLocalizedMessage());
            }
            return;
        }
        // Reached only when no queue was found. A name that exists as a file path, such as a
        // device or port, gets the bytes written to it directly.
        if (nome != null && !nome.trim().isEmpty() && new File(nome.trim()).exists()) {
            try (OutputStream porta = new FileOutputStream(nome.trim())) {
                porta.write(dados);
                porta.flush();
            } catch (IOException ex) {
                throw new MaximaException("Ocorreu um erro ao efetuar impressão [" + nome + "].\n"
                        + ex.getLocalizedMessage());
            }
            return;
        }
        // With no queue and no existing path, the message carries the trimmed name when one was
        // given.
        throw new MaximaException("AVISO: Impressora não instalada corretamente"
                + (nome != null && !nome.trim().isEmpty() ? " [" + nome.trim() + "]." : "."));
    }

    private static int largura(String texto) {
        // Any occurrence of FONTE_MENOR anywhere in the text switches the whole text to 64
        // columns.
        return texto.contains(FONTE_MENOR) ? COLUNAS_FONTE_MENOR : COLUNAS;
    }

    private static int colunasVisiveis(String texto) {
        int colunas = 0;
        int i = 0;
        while (i < texto.length()) {
            int tamanho = tamanhoComando(texto, i);
            if (tamanho > 0) {
                i += tamanho;
                continue;
            }
            // Characters below space, such as the newline, take no column.
            if (texto.charAt(i) >= ' ') {
                colunas++;
            }
            i++;
        }
        return colunas;
    }

    /**
     * Returns the index just after the run of commands at the start of the text, or 0 when the
     * text begins with plain characters.
     */
    private static int fimComandosIniciais(String texto) {
        int i = 0;
        int tamanho;
        while (i < texto.length() && (tamanho = tamanhoComando(texto, i)) > 0) {
            i += tamanho;
        }
        return i;
    }

    // tamanho do comando ESC/GS que começa na posição (0 se não é comando)
    private static int tamanhoComando(String texto, int i) {
        char c = texto.charAt(i);
        if (c != ESC && c != GS) {
            return 0;
        }
        // A lone ESC or GS at the very end counts as 1 character.
        if (i + 1 >= texto.length()) {
            return 1;
        }
        char comando = texto.charAt(i + 1);
        if (c == ESC && comando == '@') {
            return 2;
        }
        // GS V with mode 65 or 66 carries an extra feed byte and spans 4 chars, while GS V 1 in
        // FINAL_IMPRESSAO spans 3. Any other command is taken as the command plus one parameter, 3
        // chars, clipped at the end of the text.
        if (c == GS && comando == 'V' && i + 2 < texto.length() && (texto.charAt(i + 2) == 65 || texto.charAt(i + 2) == 66)) {
            return Math.min(4, texto.length() - i);
        }
        return Math.min(3, texto.length() - i);
    }

    private static String repete(char c, int vezes) {
        StringBuilder sb = new StringBuilder();
        // A zero or negative count gives an empty string.
        for (int i = 0; i < vezes; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
