/*
 * Builds and renders the quote report from an Orcamento's items and the company settings in conf.
 * The constructor fixes the template once, choosing half-sheet or full-sheet from the configured
 * A4 type. Each public method then calls geraRelatorio to fill the shared jrds and params fields
 * and hands them to PrintReport, either to show the report or to export it to a file. Items are
 * sorted, and may be grouped, before they reach the data source.
 */
package br.com.jalrira.estoque.report;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.modelo.OrcamentoItem;
import br.com.jalrira.estoque.modelo.VendaProdutoComprovanteA4Tipo;
import br.com.jalrira.estoque.service.VendaProdutoAgrupa;

import java.net.URL;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

public class OrcamentoReport {

    private final Configuracao conf;

    private final String jasper;
    private Map<String, Object> params;

    private JRDataSource jrds;

    public OrcamentoReport(Configuracao conf) {
        this.conf = conf;
        // MEIA_FOLHA selects the half-sheet template; every other type gets the full-sheet one.
        if (conf.getVendaProdutoComprovanteA4Tipo().equals(VendaProdutoComprovanteA4Tipo.MEIA_FOLHA)) {
            this.jasper = "/jasper/estoque/vendaProduto/orcamento-meia-folha-view.jasper";
        } else {
            this.jasper = "/jasper/estoque/vendaProduto/orcamento-view.jasper";
        }
    }

    public void visualiza(Orcamento orcamento, List<OrcamentoItem> itens) throws MaximaException {
        try {
            geraRelatorio(orcamento, itens);
            PrintReport pr = new PrintReport();
            pr.showReport(jasper, jrds, params);
        } catch (JRException | ClassNotFoundException | SQLException ex) {
            Logger.getLogger(OrcamentoReport.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("ERRO: Não foi possível gerar o relatório de visualização da venda.\n" + ex.getMessage());
        }
    }

    public void exportaPdf(Orcamento orcamento, List<OrcamentoItem> itens, String arquivoDestino) throws MaximaException {
        try {
            geraRelatorio(orcamento, itens);
            PrintReport pr = new PrintReport();
            pr.exportaReport(jasper, jrds, params, arquivoDestino);
        } catch (JRException | ClassNotFoundException | SQLException ex) {
            Logger.getLogger(OrcamentoReport.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("ERRO: Não foi possível gerar o relatório de visualização da venda.\n" + ex.getMessage());
        }
    }

    private void geraRelatorio(Orcamento orcamento, List<OrcamentoItem> itens) {
        // Changes the caller's item objects in place: a description Parafuso with observation inox
        // becomes Parafuso (inox). Items whose observation is null or empty stay as they are.
        itens.forEach(i -> {
            if ((i.getObservacao() != null) && (!i.getObservacao().isEmpty())) {
                i.setDescricao(i.getDescricao() + " (" + i.getObservacao() + ")");
                System.out.println("Descricao: " + i.getDescricao());
            }
        });
        // Boolean ordering puts false before true, so products come before services. The sort is
        // stable and runs in place on the caller's list.
        Collections.sort(itens, Comparator.comparing(OrcamentoItem::getServico));
        
        // Grouping runs after the sort and replaces only the local reference. The data source
        // therefore gets the grouped list, while the caller keeps the sorted one.
        if(conf.getAgruparItensImpressao()) {
            itens = VendaProdutoAgrupa.agrupaOrcamento(itens);
        }
        
        jrds = new JRBeanCollectionDataSource(itens);
        params = new HashMap<String, Object>();
        params.put("EMPRESA", conf.getNomeEmpresa());
        params.put("CNPJ", conf.getCnpjEmpresa());
        params.put("ENDERECO", conf.getEmpresaNFe().getEnderecoCompleto());
        params.put("TELEFONE", conf.getTelefoneEmpresa());
        params.put("CIDADE", conf.getEmpresaNFe().getMunicipio().getNome() + "/" + conf.getEmpresaNFe().getMunicipio().getEstado().getSigla());
        params.put("Logo", "logo.png");
        // Quotes always carry the not-invoiced text; unlike sales, no invoicing date or
        // installment list is added.
        String faturamento = "PEDIDO NÃO FATURADO";
        params.put("FATURAMENTO", faturamento);

        URL web = OrcamentoReport.class.getResource("/jasper/estoque/vendaProduto/");
        params.put("subrel", web.toString());
    }
}
