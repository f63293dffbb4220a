/*
 * Produces a product price-table report and shows it through JasperReports. When the button is
 * pressed, geraRelatorio asks ProdutoService for the products in the selected category, optionally
 * ordered by code. It maps each product to a RelatorioProdutoListaBean holding the code,
 * upper-cased name, unit and, unless hidden, the sale price. It then opens the price-table
 * template with the product count and a category label as parameters. initialize sets up the icon,
 * the button action and the category combo.
 */
package br.com.jalrira.estoque.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaRelatorio;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.bean.RelatorioProdutoListaBean;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioProdutosTabelaPrecoController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private ProdutoService produtoService;

    @Autowired
    private CategoriaProdutoService categoriaProdutoService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private ComboBox<CategoriaProduto> cbbCategoria;

    @FXML
    private CheckBox ccbNaoExibirPreco;

    @FXML
    private CheckBox cbbOrdenarCodigo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        inicializa();
    }

    /**
     * Nothing is reset here, so the combo and checkbox choices stay as the user left them between
     * reports.
     */
    @Override
    public void inicializa() {
    }

    private void geraRelatorio() {
        // With no category chosen this is null; it is passed to the service as is and turned into
        // the "TODAS" label further down.
        CategoriaProduto categoriaProduto = cbbCategoria.getSelectionModel().getSelectedItem();
        List<Produto> produtos = produtoService.relatorioTabelaPreco(categoriaProduto, cbbOrdenarCodigo.isSelected());
        // A null or empty result only shows a warning, and no report is opened.
        if (produtos == null || produtos.isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: Nenhum registro encontrado para o filtro informado.");
        } else {
            List<RelatorioProdutoListaBean> lista = new ArrayList();
            for (Produto produto : produtos) {
                RelatorioProdutoListaBean bean = new RelatorioProdutoListaBean();
                bean.setCodigo(produto.getCodigo());
                bean.setProduto(produto.getNome().toUpperCase());
                bean.setUnidade(produto.getUnidade().getSigla());

                // Ticking the hide-price box leaves venda unset on every bean, so the template
                // receives no price for any row.
                if (!ccbNaoExibirPreco.isSelected()) {
                    bean.setVenda(produto.getPrecoVenda());
                }
                
                lista.add(bean);
            }

            // The configuration is loaded only after the list is built, and is used solely for the
            // common report parameters.
            Configuracao conf = configuracaoService.load();
            try {
                Integer quantidadeProdutos = lista.size();
                Map params = new MaximaRelatorio().getParametros(conf, true);
                params.put("QTDE_PRODUTOS", quantidadeProdutos);                
                // Builds the header text from the selection: no category gives "CATEGORIA PRODUTO:
                // TODAS", and a category named "Bebidas" gives "CATEGORIA PRODUTO: BEBIDAS".
                params.put("CATEGORIA", categoriaProduto == null ? "CATEGORIA PRODUTO: TODAS" : "CATEGORIA PRODUTO: " + categoriaProduto.getNome().toUpperCase());
                JRDataSource jrds = new JRBeanCollectionDataSource(lista);
                new PrintReport().showReport("/jasper/estoque/produto/lista-produtos-tabela-preco.jasper", jrds, params);
            } catch (JRException ex) {
                Logger.getLogger("").log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
            } catch (ClassNotFoundException | SQLException ex) {
                Logger.getLogger(RelatorioProdutosTabelaPrecoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
            }
        }
    }

    private void carregaIcones() {
        btnGeraRelatorio.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void loadMascaras() {
    }

    private void registraAcoes() {
        btnGeraRelatorio.setOnAction(event -> {
            geraRelatorio();
        });
    }

    /**
     * The category list is read once at initialization; categories added later need the screen to
     * be reopened.
     */
    private void loadCombos() {
        cbbCategoria.setItems(FXCollections.observableArrayList(categoriaProdutoService.combo()));
    }

}
