package br.com.jalrira.sped;

import br.com.swconsultoria.efd.icms.registros.blocoG.BlocoG;
import br.com.swconsultoria.efd.icms.registros.blocoG.RegistroG001;

public class SpedBlocoG {

    /**
     * G - CONTROLE DO CRÉDITO DE ICMS DO ATIVO PERMANENTE (CIAP)
     *
     */
    public static BlocoG preencheBlocoG() {
        BlocoG blocoG = new BlocoG();
        blocoG = preencheRegistroG001(blocoG);

        return blocoG;
    }

    private static BlocoG preencheRegistroG001(BlocoG blocoG) {
        RegistroG001 registroG001 = new RegistroG001();
        registroG001.setInd_mov("1"); // Sem dados no período

        blocoG.setRegistroG001(registroG001);

        return blocoG;
    }

}
