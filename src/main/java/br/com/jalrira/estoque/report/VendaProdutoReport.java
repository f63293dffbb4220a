/*
 * Builds and renders sale documents from a VendaProduto, its items and its invoicing rows, with
 * company data from conf. The constructor picks the template path from the configured A4 receipt
 * type. visualiza and exportaPdf use that path, while visualizaOS always uses the os_view template
 * with the same data. Each of them calls geraRelatorio first, which fills jrds and a params map
 * that lives as long as the object. Keys in that map are overwritten on each call, and RECIBO,
 * which is set only in the constructor, stays in every report.
 */
package br.com.jalrira.estoque.report;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoComprovanteA4Tipo;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.service.VendaProdutoAgrupa;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.utils.MaximaDate;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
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

public class VendaProdutoReport {

    private String jasper;
    private final Map<String, Object> params = new HashMap<String, Object>();

    private JRDataSource jrds;

    public VendaProdutoReport(Configuracao conf) {

        // Later checks overwrite earlier ones, so the default full-sheet template stays only when
        // no branch below matches.
        this.jasper = "/jasper/estoque/vendaProduto/pedido-view.jasper";
        if (conf.getVendaProdutoComprovanteA4Tipo().equals(VendaProdutoComprovanteA4Tipo.MEIA_FOLHA)) {
            this.jasper = "/jasper/estoque/vendaProduto/pedido-meia-folha-view.jasper";
        }

        if (conf.getVendaProdutoComprovanteA4Tipo().equals(VendaProdutoComprovanteA4Tipo.MEIA_FOLHA)) {
            this.jasper = "/jasper/estoque/vendaProduto/pedido-meia-folha-view.jasper";
        }
        if (conf.getVendaProdutoComprovanteA4Tipo().equals(VendaProdutoComprovanteA4Tipo.FOLHA_INTEIRA_RECIBO_ENTREGA)) {
            this.jasper = "/jasper/estoque/vendaProduto/pedido-view-recibo-entrega.jasper";
            params.put("RECIBO", conf.getVendaProdutoComprovanteReciboEntrega());
        }

        // PERSONALIZADO takes the file name from MaximaConfig and resolves it inside the same
        // vendaProduto template folder.
        if (conf.getVendaProdutoComprovanteA4Tipo().equals(VendaProdutoComprovanteA4Tipo.PERSONALIZADO)) {
            String jasperPedido = MaximaConfig.getJasperPedido();
            this.jasper = "/jasper/estoque/vendaProduto/" + jasperPedido;
        }
    }

    public void visualiza(VendaProduto vendaProduto, List<VendaProdutoItem> itens,
            List<VendaProdutoFaturamento> faturamentos, List<ContaReceberParcela> parcelas, Configuracao conf) throws MaximaException {
        try {
            geraRelatorio(vendaProduto, itens, faturamentos, conf);
            PrintReport pr = new PrintReport();
            pr.showReport(jasper, jrds, params);
        } catch (JRException | ClassNotFoundException | SQLException ex) {
            Logger.getLogger(VendaProdutoReport.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("ERRO: Não foi possível gerar o relatório de visualização da venda.\n" + ex.getMessage());
        }
    }

    public void visualizaOS(VendaProduto vendaProduto, List<VendaProdutoItem> itens,
            List<VendaProdutoFaturamento> faturamentos, List<ContaReceberParcela> parcelas, Configuracao conf) throws MaximaException {
        try {
            geraRelatorio(vendaProduto, itens, faturamentos, conf);
            PrintReport pr = new PrintReport();
            // The OS template path is fixed here, so the type chosen in the constructor does not
            // affect this output.
            pr.showReport("/jasper/estoque/vendaProduto/os_view.jasper", jrds, params);
        } catch (JRException | ClassNotFoundException | SQLException ex) {
            Logger.getLogger(VendaProdutoReport.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("ERRO: Não foi possível gerar o relatório de visualização da venda.\n" + ex.getMessage());
        }
    }

    public void exportaPdf(VendaProduto vendaProduto, List<VendaProdutoItem> itens,
            List<VendaProdutoFaturamento> faturamentos, List<ContaReceberParcela> parcelas, Configuracao conf, String arquivoDestino) throws MaximaException {
        try {
            geraRelatorio(vendaProduto, itens, faturamentos, conf);
            PrintReport pr = new PrintReport();
            pr.exportaReport(jasper, jrds, params, arquivoDestino);
        } catch (JRException | ClassNotFoundException | SQLException ex) {
            Logger.getLogger(VendaProdutoReport.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("ERRO: Não foi possível gerar o relatório de visualização da venda.\n" + ex.getMessage());
        }
    }

    private void geraRelatorio(VendaProduto vendaProduto, List<VendaProdutoItem> itens,
            List<VendaProdutoFaturamento> faturamentos, Configuracao conf) {
        // Appends each non-empty observation to the description on the caller's objects; for
        // example, Parafuso with observation inox becomes Parafuso (inox).
        itens.forEach(i -> {
            if ((i.getObservacao() != null) && (!i.getObservacao().isEmpty())) {
                i.setDescricao(i.getDescricao() + " (" + i.getObservacao() + ")");
                System.out.println("Descricao: " + i.getDescricao());
            }
        });
        // false sorts before true, so products come before services. The stable in-place sort
        // keeps their original order within each group.
        Collections.sort(itens, Comparator.comparing(VendaProdutoItem::getServico));

        //Verifica valor de peças e servicos
        BigDecimal valorProdutos = BigDecimal.ZERO;
        BigDecimal valorServicos = BigDecimal.ZERO;
        // Totals are summed before any grouping, so the piece and service figures come from the
        // full item list. Products of 10.00 and 5.50 plus a service of 20.00 give valorPecas 15.50
        // and valorServicos 20.00.
        for (VendaProdutoItem item : itens) {
            if (item.getServico()) {
                valorServicos = valorServicos.add(item.getPrecoTotal());
            } else {
                valorProdutos = valorProdutos.add(item.getPrecoTotal());
            }
        }

        // The result of agrupa replaces only the local list, which then feeds the data source; the
        // caller's list stays sorted but ungrouped.
        if (conf.getAgruparItensImpressao()) {
            itens = VendaProdutoAgrupa.agrupa(itens);
        }
        params.put("valorPecas", valorProdutos);
        params.put("valorServicos", valorServicos);

        jrds = new JRBeanCollectionDataSource(itens);
        params.put("EMPRESA", conf.getNomeEmpresa());
        params.put("CNPJ", conf.getCnpjEmpresa());
        params.put("ENDERECO", conf.getEmpresaNFe().getEnderecoCompleto());
        params.put("TELEFONE", conf.getTelefoneEmpresa());
        params.put("CIDADE", conf.getEmpresaNFe().getMunicipio().getNome() + "/" + conf.getEmpresaNFe().getMunicipio().getEstado().getSigla());
        params.put("Logo", "logo.png");

        // The receipt-delivery text from conf is also sent as INSTRUCAO, whatever template is in
        // use.
        String instrucao = conf.getVendaProdutoComprovanteReciboEntrega();
        params.put("INSTRUCAO", instrucao);
        
        String faturamento = "PEDIDO NÃO FATURADO";
        // For an invoiced sale, the text gains the invoicing date formatted by MaximaDate, and
        // PARCELAS gets the invoicing rows. Otherwise PARCELAS is an empty list, so the template
        // always receives a list.
        if (vendaProduto.isFaturado()) {
            faturamento = "PEDIDO FATURADO EM: " + MaximaDate.getData(vendaProduto.getDataFaturamento());
            params.put("PARCELAS", faturamentos);
        } else {
            params.put("PARCELAS", new ArrayList<>());
        }
        params.put("FATURAMENTO", faturamento);
        
        URL web = VendaProdutoReport.class.getResource("/jasper/estoque/vendaProduto/");
        params.put("subrel", web.toString());
    }
}
