/*
 * Serializable holder for one parsed bank return: a header plus the list of receipt details. The
 * parser fills both through setters after construction, and they are null until then.
 */
package br.com.jalrira.financeiro.boleto.bean;

import java.io.Serializable;
import java.util.List;

public class BoletoRetorno implements Serializable {

    private BoletoRetornoHeader header;
    private List<BoletoRetornoDetalhe> recebimentos;

    public List<BoletoRetornoDetalhe> getRecebimentos() {
        return recebimentos;
    }

    public void setRecebimentos(List<BoletoRetornoDetalhe> recebimentos) {
        this.recebimentos = recebimentos;
    }

    public BoletoRetornoHeader getHeader() {
        return header;
    }

    public void setHeader(BoletoRetornoHeader header) {
        this.header = header;
    }
}
