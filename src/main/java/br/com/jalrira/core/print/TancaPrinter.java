/*
 * Buffers a receipt as ESC/POS bytes and sends it as one job to the printer named in the
 * configuration. Nothing is looked up at construction, so a wrong name only shows in finaliza.
 * There the MaximaException is logged and rethrown as MaximaValidacaoException.
 */
package br.com.jalrira.core.print;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Impressora térmica Tanca (ESC/POS) configurada para o caixa (nome da impressora ou porta).
 * O conteúdo é acumulado e enviado como um único trabalho em finaliza().
 */
public class TancaPrinter {

    private static final String MARCA = "tanca";
    private static final int TAMANHO_QRCODE = 4;

    private final String impressora;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public TancaPrinter(Configuracao conf) {
        String nome = conf.getImpressoraCaixaSpooler();
        // A blank spooler name falls back to the port, so an empty spooler with port COM1 targets
        // COM1.
        if (nome == null || nome.trim().isEmpty()) {
            nome = conf.getImpressoraPorta();
        }
        this.impressora = nome;
        buffer.write(ESCPrinter.TABELA_CARACTERES, 0, ESCPrinter.TABELA_CARACTERES.length);
    }

    public void printText(String texto) {
        byte[] dados = ESCPrinter.codifica(texto);
        buffer.write(dados, 0, dados.length);
    }

    public void printCodigoBarras(String codigo) {
        byte[] dados = ESCPrinter.codigoBarras128(codigo);
        buffer.write(dados, 0, dados.length);
    }

    public void printQRCode(String conteudo) {
        byte[] dados = ESCPrinter.qrCode(conteudo, TAMANHO_QRCODE);
        buffer.write(dados, 0, dados.length);
    }

    /**
     * The drawer command is appended to the buffer, so it goes out inside the same job in call
     * order, unlike ElginPrinter.acionaGaveta.
     */
    public void adicionaGaveta() {
        byte[] dados = ESCPrinter.acionaGaveta();
        buffer.write(dados, 0, dados.length);
    }

    public void finaliza() throws MaximaValidacaoException {
        byte[] dados = buffer.toByteArray();
        // The buffer is reset and reseeded before sending, so a failed send does not leave the old
        // receipt in it.
        buffer.reset();
        buffer.write(ESCPrinter.TABELA_CARACTERES, 0, ESCPrinter.TABELA_CARACTERES.length);
        try {
            ESCPrinter.envia(impressora, MARCA, dados);
        } catch (MaximaException ex) {
            Logger.getLogger(TancaPrinter.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaValidacaoException(ex.getMessage());
        }
    }
}
