/*
 * Builds and renders the stock write-off report. Each public method first fills the data source
 * and the parameter map from the item list and the company settings in conf. It then hands a fixed
 * template path, together with those, to PrintReport, either to show the report or to export it to
 * a file. The jrds and params fields are shared between geraRelatorio and its callers, so
 * geraRelatorio must run before each render.
 */
package br.com.jalrira.estoque.report;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.modelo.BaixaProduto;
import br.com.jalrira.estoque.modelo.BaixaProdutoItem;

import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

public class BaixaProdutoReport {

    private final Configuracao conf;

    private final String jasper;
    private Map<String, Object> params;

    /**
     * Set by geraRelatorio on every call; holds the items as beans for the template.
     */
    private JRDataSource jrds;

    public BaixaProdutoReport(Configuracao conf) {
        this.conf = conf;
        this.jasper = "/jasper/estoque/baixaProduto/baixa_produto_view.jasper";
    }

    public void visualiza(BaixaProduto baixa, List<BaixaProdutoItem> itens) throws MaximaException {
        try {
            geraRelatorio(itens);
            PrintReport pr = new PrintReport();
            pr.showReport(jasper, jrds, params);
        } catch (JRException | ClassNotFoundException | SQLException ex) {
            Logger.getLogger(BaixaProdutoReport.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("ERRO: Não foi possível gerar o relatório de visualização da venda.\n" + ex.getMessage());
        }
    }

    public void exportaPdf(BaixaProduto baixa, List<BaixaProdutoItem> itens, String arquivoDestino) throws MaximaException {
        try {
            geraRelatorio(itens);
            PrintReport pr = new PrintReport();
            pr.exportaReport(jasper, jrds, params, arquivoDestino);
        } catch (JRException | ClassNotFoundException | SQLException ex) {
            Logger.getLogger(BaixaProdutoReport.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("ERRO: Não foi possível gerar o relatório de visualização da venda.\n" + ex.getMessage());
        }
    }

    /**
     * Rebuilds params on every call, so no key from an earlier report carries over. CIDADE joins
     * the municipality name and the state code with a slash, so Campinas in state SP gives
     * Campinas/SP.
     */
    private void geraRelatorio(List<BaixaProdutoItem> itens) {

        jrds = new JRBeanCollectionDataSource(itens);
        params = new HashMap<String, Object>();
        params.put("EMPRESA", conf.getNomeEmpresa());
        params.put("CNPJ", conf.getCnpjEmpresa());
        params.put("ENDERECO", conf.getEmpresaNFe().getEnderecoCompleto());
        params.put("TELEFONE", conf.getTelefoneEmpresa());
        params.put("CIDADE", conf.getEmpresaNFe().getMunicipio().getNome() + "/" + conf.getEmpresaNFe().getMunicipio().getEstado().getSigla());
        params.put("Logo", "logo.png");

        // The classpath URL of the folder holding the jasper template is passed to the template as
        // a string under subrel.
        URL web = BaixaProdutoReport.class.getResource("/jasper/estoque/baixaProduto/");
        params.put("subrel", web.toString());
    }
}
