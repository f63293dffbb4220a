/*
 * Builds the purchases-by-product report from a JavaFX form. The user picks a start and end date
 * and can tick grouping; the generate button then validates the dates, asks the raw-material entry
 * service for matching rows, totals them and hands the rows plus header parameters to
 * JasperReports. The grouping checkbox drives the ordering combo and forces product order while
 * grouping is on. The totals live in fields shared by calculaTotal and geraRelatorio, so
 * calculaTotal must run before the report parameters are filled.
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
import br.com.jalrira.estoque.bean.EntradaProdutoItemOrderBy;
import br.com.jalrira.estoque.bean.RelatorioEntradaProdutoItemBean;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.EntradaMateriaPrimaService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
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
import javafx.scene.control.DatePicker;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioCompraMateriaPrimaProdutoController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private EntradaMateriaPrimaService entradaMateriaPrimaService;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    @FXML
    private Button btnGeraRelatorio;
    @FXML
    private DatePicker tfDataInicial;
    @FXML
    private DatePicker tfDataFinal;
    @FXML
    private CheckBox ccbAgruparProdutos;
    @FXML
    private ComboBox<CategoriaProduto> cbbCategoria;
    @FXML
    private ComboBox<EntradaProdutoItemOrderBy> cbbOrderBy;
    /**
     * Report totals are fields rather than locals because the lambda in calculaTotal reassigns
     * them, and Java lambdas cannot assign to local variables. Each calculaTotal call resets them
     * to zero first.
     */
    private BigDecimal quantidade;
    private BigDecimal total;
    private BigDecimal precoMedio;
    private Integer produtos;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Icons and handlers are set up before the combos are filled. inicializa runs last, so
        // habilitaForm picks a default order only after the ordering combo holds the enum values.
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        inicializa();
    }

    /**
     * Grouped output is always ordered by product, and the user cannot change that. Ungrouped
     * output resets to date order and unlocks the combo, which discards any earlier manual choice.
     */
    private void habilitaForm() {
        if (ccbAgruparProdutos.isSelected()) {
            cbbOrderBy.getSelectionModel().select(EntradaProdutoItemOrderBy.PRODUTO);
            cbbOrderBy.setDisable(true);
        } else {
            cbbOrderBy.getSelectionModel().select(EntradaProdutoItemOrderBy.DATA);
            cbbOrderBy.setDisable(false);
        }
    }

    @Override
    public void inicializa() {
        habilitaForm();
    }

    private void geraRelatorio() {
        // Returns without an alert when validation fails; the invalid date pickers already carry
        // the error style class.
        if (!validaForm()) {
            return;
        }
        Boolean agruparProdutos = ccbAgruparProdutos.isSelected();
        // The service receives the two dates, a null third argument, the grouping flag and the
        // chosen order.
        List<RelatorioEntradaProdutoItemBean> itens = entradaMateriaPrimaService.relatorioProdutos(tfDataInicial.getValue(), tfDataFinal.getValue(), null, agruparProdutos, cbbOrderBy.getSelectionModel().getSelectedItem());
        if (itens == null || itens.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Nenhum registro encontrado para o filtro informado.");
            return;
        }
        calculaTotal(itens);
        Configuracao conf = configuracaoService.load();
        try {
            Map params = new MaximaRelatorio().getParametros(conf, false);
            // The header filter text shows both dates as day/month/year; validaForm has already
            // ensured that neither date is null.
            String filtro = "PERÍODO DE: " + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " à " + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            params.put("FILTRO", filtro);
            params.put("QUANTIDADE", quantidade);
            params.put("PRODUTOS", produtos);
            params.put("TOTAL", total);
            params.put("PRECO_MEDIO", precoMedio);
            JRDataSource jrds = new JRBeanCollectionDataSource(itens);
            String jasper;
            // Grouped and ungrouped rows use separate compiled templates in the same resource
            // folder.
            if (agruparProdutos) {
                jasper = "compras-produtos-agrupados.jasper";
            } else {
                jasper = "compras-produtos.jasper";
            }
            new PrintReport().showReport(
                    "/jasper/estoque/entradaProduto/" + jasper,
                    jrds,
                    params);
        } catch (JRException ex) {
            // Jasper failures go to the root logger and the other checked failures to this class's
            // logger. Both cases end in the same alert with the exception message.
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(RelatorioCompraMateriaPrimaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }
    }

    private void calculaTotal(List<RelatorioEntradaProdutoItemBean> itens) {
        total = BigDecimal.ZERO;
        quantidade = BigDecimal.ZERO;
        precoMedio = BigDecimal.ZERO;
        produtos = 0;
        List<RelatorioEntradaProdutoItemBean> produtosAdicionados = new ArrayList<RelatorioEntradaProdutoItemBean>();
        // Sums quantity, total and average value over every row. It keeps the first row seen for
        // each product id, so produtos ends as the count of distinct products; for example, rows
        // for products 7, 7 and 9 give produtos 2.
        itens.stream().forEachOrdered((bean) -> {
            quantidade = quantidade.add(bean.getQuantidade());
            total = total.add(bean.getTotal());
            precoMedio = precoMedio.add(bean.getValorMedio());
            boolean existe = false;
            for (RelatorioEntradaProdutoItemBean b : produtosAdicionados) {
                if (bean.getProdutoId().equals(b.getProdutoId())) {
                    existe = true;
                    break;
                }
            }
            if (!existe) {
                produtosAdicionados.add(bean);
            }
        });
        produtos = produtosAdicionados.size();
        // The average price is a plain mean of the rows' average values, not weighted by quantity,
        // rounded to two places with HALF_EVEN. For example, 10.00 + 15.01 = 25.01, and 25.01 / 2
        // = 12.505, which rounds to 12.50. The list is never empty here because geraRelatorio
        // returns early on an empty result.
        precoMedio = precoMedio.divide(new BigDecimal(itens.size()), 2, RoundingMode.HALF_EVEN);
    }

    /**
     * Both pickers are checked before the range, so each empty one gets marked. The order check
     * runs only when both hold a date, and equal dates pass.
     */
    private boolean validaForm() {
        boolean valido = true;
        //valida data inicial
        if (tfDataInicial.getValue() == null) {
            tfDataInicial.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataInicial.getStyleClass().remove("error");
        }
        //valida data final
        if (tfDataFinal.getValue() == null) {
            tfDataFinal.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataFinal.getStyleClass().remove("error");
        }
        if (valido) {
            if (tfDataInicial.getValue().isAfter(tfDataFinal.getValue())) {
                // A start date after the end date flags only the end date picker.
                tfDataFinal.getStyleClass().add("error");
                valido = false;
            } else {
                tfDataFinal.getStyleClass().remove("error");
            }
        }
        return valido;
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnGeraRelatorio.setGraphic(maximaIcone.getIconeConfirma());
    }

    private void loadMascaras() {
    }

    private void registraAcoes() {
        btnGeraRelatorio.setOnAction((evt) -> geraRelatorio());
        ccbAgruparProdutos.setOnAction((evt) -> habilitaForm());
    }

    private void loadCombos() {
        // Category options come from the service, while the ordering combo lists every constant of
        // the enum.
        cbbCategoria.setItems(FXCollections.observableList(categoriaProdutoService.combo()));
        cbbOrderBy.setItems(FXCollections.observableArrayList(EntradaProdutoItemOrderBy.values()));
    }
}
