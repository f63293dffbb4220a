/*
 * Connects the application to the SAT device through the ControleSAT it is given. It checks the
 * device through SatComunicacaoController, and it emits or cancels a CF-e using the SAT password
 * from the configuration.
 */
package br.com.jalrira.sat.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.sat.core.ControleArquivos;
import br.com.jalrira.sat.core.ControleSAT;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SATController {

    private final ControleSAT controleSAT;
    private final Configuracao conf;

    public SATController(ControleSAT controleSAT, Configuracao conf) {
        this.controleSAT = controleSAT;
        this.conf = conf;
    }

    /**
     * Returns only the success flag from a new SatComunicacaoController built from the same device
     * and configuration.
     */
    public boolean consultaSat() {
        MaximaResposta resposta = new SatComunicacaoController(controleSAT, conf).comunicaAplicativo();
        return resposta.getSucesso();
    }

    public String emiteCupom(String xmlCupom) throws Exception {
        try {
            // Each ampersand becomes a hyphen, and each degree sign becomes the masculine ordinal
            // indicator, before the XML is saved and sent.
            xmlCupom = xmlCupom.replace("&", "-").replace("\u00b0", "\u00ba");
            // A copy of the exact XML goes to a fixed file before the device call, so the copy
            // exists even when emission fails.
            ControleArquivos.escreverBytesArquivo("C:/Maxima/xml_enviado_sat.txt", xmlCupom.getBytes());
            System.out.println("----- teste cupom: " + controleSAT);
            // The password is trimmed so blanks around the stored value do not reach the device.
            return controleSAT.processarComandoEmitirCFe(conf.getSatSenha().trim(), xmlCupom);
        } catch (Exception e) {
            Logger.getLogger(SATController.class.getSimpleName()).log(Level.SEVERE, null, e);
            // Any failure, including one from the file write, is logged and rethrown as
            // MaximaValidacaoException with only the original message.
            throw new MaximaValidacaoException(e.getMessage());
        }
    }

    public String cancelaCupom(String xmlCancelamento, String chaveAcesso) throws Exception {
        try {
            return controleSAT.processarComandoCancelarCFe(conf.getSatSenha().trim(), chaveAcesso, xmlCancelamento);
        } catch (Exception e) {
            Logger.getLogger(SATController.class.getSimpleName()).log(Level.SEVERE, null, e);
            throw new MaximaValidacaoException(e.getMessage());
        }
    }
}
