package br.com.jalrira.core;

import br.com.jalrira.administrativo.modelo.Configuracao;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Impressão dos comprovantes na impressora do caixa configurada
 * (Configuração: impressora do caixa / porta e modelo da impressora).
 */
public class MaximaImpressao {

    private static final int TAMANHO_QRCODE = 5;

    private final ImpressoraModelo modelo;
    private final String impressora;

    public MaximaImpressao(Configuracao conf) {
        this.modelo = conf.getImpressoraModelo();
        String nome = conf.getImpressoraCaixaSpooler();
        if (nome == null || nome.trim().isEmpty()) {
            nome = conf.getImpressoraPorta();
        }
        this.impressora = nome;
    }

    public void printText(String texto) throws MaximaValidacaoException {
        if (modelo == ImpressoraModelo.A4) {
            // impressora comum: só o texto, com salto de página no final
            envia((ESCPrinter.removeComandos(texto) + "\f").getBytes(StandardCharsets.UTF_8));
            return;
        }
        envia(ESCPrinter.codificaComTabela(texto));
    }

    public void printCupomNFCe(String texto, String qrCode, String rodape) throws MaximaValidacaoException {
        if (modelo == ImpressoraModelo.A4) {
            // impressora comum: o texto do cupom (a chave e o endereço de consulta), sem o QR Code
            printText(texto + rodape);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] parte = ESCPrinter.codificaComTabela(texto);
        out.write(parte, 0, parte.length);
        if (qrCode != null && !qrCode.isEmpty()) {
            parte = ESCPrinter.qrCode(qrCode.trim(), TAMANHO_QRCODE);
            out.write(parte, 0, parte.length);
        }
        parte = ESCPrinter.codifica(rodape);
        out.write(parte, 0, parte.length);
        envia(out.toByteArray());
    }

    private void envia(byte[] dados) throws MaximaValidacaoException {
        try {
            ESCPrinter.envia(impressora, modelo == null ? null : modelo.getMarca(), dados);
        } catch (MaximaException ex) {
            Logger.getLogger(MaximaImpressao.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaValidacaoException(ex.getMessage());
        }
    }
}
