/*
 * Groups the data of a per-day product sales report into two lists, one of daily rows and one of
 * billing rows. Both start empty and mutable, and the setters replace a list outright.
 */
package br.com.jalrira.estoque.relatorio.bean;

import java.util.ArrayList;
import java.util.List;

public class RelatorioVendaProdutoPorDia {

    /**
     * Both lists are created up front, so a new report returns empty lists rather than null until
     * a setter passes null.
     */
    private List<RelatorioVendaProdutoPorDiaBean> dias = new ArrayList();
    private List<RelatorioVendaProdutoFaturamentoBean> faturamentos = new ArrayList();

    public RelatorioVendaProdutoPorDia() {
    }

    public List<RelatorioVendaProdutoPorDiaBean> getDias() {
        return dias;
    }

    public List<RelatorioVendaProdutoFaturamentoBean> getFaturamentos() {
        return faturamentos;
    }

    public void setDias(final List<RelatorioVendaProdutoPorDiaBean> dias) {
        this.dias = dias;
    }

    public void setFaturamentos(final List<RelatorioVendaProdutoFaturamentoBean> faturamentos) {
        this.faturamentos = faturamentos;
    }
}
