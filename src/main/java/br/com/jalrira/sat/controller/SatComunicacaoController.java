/*
 * Pings the SAT device through ControleSAT and turns its text reply into a MaximaResposta carrying
 * a success flag and a message for the user.
 */
package br.com.jalrira.sat.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.sat.core.ControleSAT;

public class SatComunicacaoController {

    private final ControleSAT controleSAT;
    private final Configuracao conf;

    public SatComunicacaoController(ControleSAT controle, final Configuracao configuracao) {
        this.controleSAT = controle;
        this.conf = configuracao;
    }

    public MaximaResposta comunicaAplicativo() {
        String resultado = controleSAT.processarComandoPing();

        // Only the exact reply "Timeout." gives the plain failure message; a null reply throws
        // NullPointerException here.
        if (resultado.equals("Timeout.")) {
            return new MaximaResposta(false, "Falha na comunicação com o equipamento SAT.\nVerifique se o SAT está ligado corretamente.");
        } else if (resultado.contains("0800")) {
            return new MaximaResposta(true, "Equipamento SAT em operação.");
        } else {
            return new MaximaResposta(false, "Falha na comunicação com o equipamento SAT.\nVerifique se o SAT está ligado corretamente.\n" + resultado);
        }

    }
}
