/*
 * Produces the stock inventory report. The generate button fetches inventory rows from the product
 * service for the category chosen in the combo and sums stock quantity and total cost across them.
 * It then passes the rows, those totals and the row count to a JasperReports template. An empty
 * result shows a warning instead of a report, and report or data errors are logged and shown to
 * the user.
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
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.relatorio.bean.RelatorioInventarioBean;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioInventarioController extends MaximaController implements Initializable {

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

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Follows the same setup order as the purchases report screen, but inicializa has no work
        // to do here.
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        inicializa();
    }

    @Override
    public void inicializa() {
    }

    private void geraRelatorio() {
        // The selected category is passed as is, so it is null when the user has chosen none.
        List<RelatorioInventarioBean> produtos = produtoService.relatorioInventario(cbbCategoria.getSelectionModel().getSelectedItem());
        if (produtos == null || produtos.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Nenhum registro encontrado.");
            return;
        }
        BigDecimal quantidadeEstoque = BigDecimal.ZERO;
        BigDecimal valorTotalEstoque = BigDecimal.ZERO;
        BigDecimal custoMedioProduto = BigDecimal.ZERO;

        // Totals add each row's stock and total cost. For example, rows with stock 3 and 5 and
        // costs 30.00 and 12.50 give a quantity of 8 and a value of 42.50.
        for (RelatorioInventarioBean bean : produtos) {
            quantidadeEstoque = quantidadeEstoque.add(bean.getEstoque());
            valorTotalEstoque = valorTotalEstoque.add(bean.getCustoTotal());
        }

        Configuracao conf = configuracaoService.load();
        try {
            Map params = new MaximaRelatorio().getParametros(conf, true);
            params.put("QUANTIDADE_ESTOQUE", quantidadeEstoque);
            params.put("VALOR_ESTOQUE", valorTotalEstoque);
            // The product count is the number of rows returned by the service, not a sum of stock.
            params.put("QUANTIDADE_PRODUTOS", produtos.size());
            JRDataSource jrds = new JRBeanCollectionDataSource(produtos);
            new PrintReport().showReport(
                    "/jasper/estoque/produto/inventario-estoque.jasper",
                    jrds,
                    params);
        } catch (JRException ex) {
            // JRException goes to the root logger and the other checked failures to this class's
            // logger. Either way, the user sees the exception message in an alert.
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(RelatorioInventarioController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }
    }

    private void carregaIcones() {
        btnGeraRelatorio.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void loadMascaras() {
    }

    private void registraAcoes() {
        btnGeraRelatorio.setOnAction((evt) -> geraRelatorio());
    }

    private void loadCombos() {
        // The service's list is copied into a new observable list once during initialize, so the
        // combo does not follow later changes to that list.
        cbbCategoria.setItems(FXCollections.observableArrayList(categoriaProdutoService.combo()));
    }
}
