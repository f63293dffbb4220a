/*
 * Static helpers for SAT cancellation. getXmlCancelamento builds the request XML from a stored
 * receipt. tratarResultado interprets the pipe-delimited reply, writing the decoded cancellation
 * XML to disk and returning its bytes, or throwing MaximaException.
 */
package br.com.jalrira.sat.controller;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.sat.core.ControleArquivos;
import br.com.jalrira.sat.core.ControleDados;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.util.SatUtils;
import br.com.jalrira.utils.MaximaUtils;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.awt.HeadlessException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SatCancelaController {

    /**
     * Processa e interpreta o retorno do cancelamento.
     *
     * @throws MaximaException
     */
    public static byte[] tratarResultado(String retorno) throws MaximaException {
        try {
            String mensagemSefaz = "";

            byte[] c = null;
            System.out.println("== RET: " + retorno);
            // Field 1 holds the status code, field 2 the message for code 07099, field 3 the
            // failure text and field 5 a second message. With more than 8 fields, field 6 is
            // Base64-decoded, prefixed with an XML declaration and written to a file named from
            // field 8 without "CFe". Only status 07000 returns, possibly null; anything else
            // throws field 3.
            if (retorno.contains("|")) {
                String retArray[] = ControleDados.quebrarString(retorno, "|");

                if (retArray[1] != null && retArray[1].equals("07099")) {
                    throw new MaximaException(retArray[2]);
                }
                mensagemSefaz = retArray[5];
                retorno = retArray[3];
                if (retArray.length > 8) {
                    c = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + new String(Base64.decode(retArray[6]), "utf-8")).getBytes("utf-8");
                    ControleArquivos.escreverBytesArquivo("C:/Maxima/cancelado-" + retArray[8].replace("CFe", "") + ".xml", c);
                }
                if ("07000".equals(retArray[1])) return c;
                throw new MaximaException(retorno);
            }
            // A reply without a pipe throws its whole text when non-empty; an empty reply returns
            // null.
            if (retorno.length() > 0) {
                throw new MaximaException(retorno);
            }
            if (mensagemSefaz.length() > 0) {
                SatUtils.salvarAviso(mensagemSefaz);
                throw new MaximaException(mensagemSefaz);
            }
            return c;
        } catch (UnsupportedEncodingException | HeadlessException e) {
            Logger.getLogger(SatCancelaController.class.getSimpleName()).log(Level.SEVERE, null, e);
            throw new MaximaException(retorno);
        }
    }

    /**
     * Monta o XML de cancelamento do cupom.
     */
    public static String getXmlCancelamento(SatCFe cupom) {
        // Built by string concatenation. chCanc is "CFe" followed by the access key, the CNPJ is
        // passed through removeCaracteres, signAC is trimmed, and emit, dest, total and infAdic
        // are empty elements.
        String xml = "<CFeCanc>";

        xml += "<infCFe chCanc=\"CFe" + cupom.getChaveAcesso() + "\">";
        xml += "<ide>";
        xml += "<CNPJ>" + MaximaUtils.removeCaracteres(cupom.getCnpjSoftwareHouse()) + "</CNPJ>";
        xml += "<signAC>" + cupom.getChaveAssinada().trim() + "</signAC>";
        xml += "<numeroCaixa>" + cupom.getNumeroCaixa() + "</numeroCaixa>";
        xml += "</ide>";
        xml += "<emit/>";
        xml += "<dest/>";
        xml += "<total/>";
        xml += "<infAdic/>";
        xml += "</infCFe>";

        xml += "</CFeCanc>";

        return xml;
    }
}
