package br.com.jalrira.sped;

import br.com.swconsultoria.efd.icms.registros.bloco1.Bloco1;
import br.com.swconsultoria.efd.icms.registros.bloco1.Registro1001;
import br.com.swconsultoria.efd.icms.registros.bloco1.Registro1010;

public class SpedBloco1 {

    /**
     * 1 - OUTRAS INFORMAÇÕES
     *
     */
    public static Bloco1 preencheBloco1() {
        Bloco1 bloco1 = new Bloco1();
        bloco1 = preencheRegistro1001(bloco1);
        bloco1 = preencheRegistro1010(bloco1);

        return bloco1;
    }

    /**
     * Abertura do Bloco 1 - com dados, pois o registro 1010 é obrigatório
     *
     */
    private static Bloco1 preencheRegistro1001(Bloco1 bloco1) {
        Registro1001 registro1001 = new Registro1001();
        registro1001.setInd_mov("0");

        bloco1.setRegistro1001(registro1001);

        return bloco1;
    }

    /**
     * Obrigatoriedade de Registros do Bloco 1 - nenhuma das operações informadas no bloco 1
     *
     */
    private static Bloco1 preencheRegistro1010(Bloco1 bloco1) {
        Registro1010 registro1010 = new Registro1010();
        registro1010.setInd_exp("N");           // Exportações (1100)
        registro1010.setInd_ccrf("N");          // Créditos de ICMS (1200)
        registro1010.setInd_comb("N");          // Combustíveis (1300)
        registro1010.setInd_usina("N");         // Usinas de açúcar/álcool (1390)
        registro1010.setInd_va("N");            // Valores agregados (1400)
        registro1010.setInd_ee("N");            // Energia elétrica (1500)
        registro1010.setInd_cart("N");          // Cartões de crédito/débito (1600)
        registro1010.setInd_form("N");          // Documentos fiscais em formulário (1700)
        registro1010.setInd_aer("N");           // Transporte aéreo (1800)
        registro1010.setInd_giaf1("N");         // GIAF 1 (1960)
        registro1010.setInd_giaf3("N");         // GIAF 3 (1970)
        registro1010.setInd_giaf4("N");         // GIAF 4 (1980)
        registro1010.setInd_rest_ressarc_compl_icms("N"); // Restituição/ressarcimento/complementação do ICMS (1250)

        bloco1.setRegistro1010(registro1010);

        return bloco1;
    }

}
