/*
 * Prints the CF-e SAT receipt by choosing the printer-specific routine from the configured printer
 * model, after making sure XML bytes are available.
 */
package br.com.jalrira.sat.print;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.sat.modelo.SatCFe;

/**
 * Impressão do extrato do CF-e SAT no layout da impressora do caixa configurada.
 */
public class SatImpressaoController {

    public static void imprimeCupom(byte[] xml, Configuracao conf, SatCFe satCFe) throws Exception {
        // Bytes passed in take priority; the coupon's stored XML (highest id) is used only when
        // null or an empty array is passed.
        if ((xml == null || xml.length == 0) && satCFe != null && satCFe.getXml() != null) {
            xml = satCFe.getXml().getArquivo();
        }
        if (xml == null || xml.length == 0) {
            // With a coupon numbered 123 and no XML, the message ends with " (cupom 123).";
            // without a coupon or number it ends with ".".
            throw new MaximaException("AVISO: Arquivo XML do cupom fiscal não encontrado"
                    + (satCFe != null && satCFe.getNumeroCupom() != null ? " (cupom " + satCFe.getNumeroCupom() + ")." : "."));
        }
        // conf.getImpressoraModelo() must not be null, because a switch on a null enum throws
        // NullPointerException before any case runs.
        switch (conf.getImpressoraModelo()) {
            case ELGIN:
                SatImpressaoElgin.imprimeCupom(xml, conf);
                break;
            case BEMATECH:
                SatImpressaoBematech.imprimeCupom(xml, conf);
                break;
            default:
                // Tanca e demais: ESC/POS genérico na impressora do caixa configurada
                SatImpressaoTanca.imprimeCupom(xml, conf);
                break;
        }
    }
}
