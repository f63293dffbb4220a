/*
 * Drives a JavaFX screen that prints a report of products sold by one salesperson over a date
 * range. At startup the button gets its icon and action, and the salesperson combo is filled. A
 * click validates the dates, checks that a salesperson was chosen, queries the grouped sale items
 * and sums them in calculaTotal. The sums go to the report as parameters, with the items as its
 * data source. The total fields are shared between calculaTotal and geraRelatorio, so calculaTotal
 * must run before the parameters are built; report errors are logged and shown in a warning
 * dialog.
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
import br.com.jalrira.estoque.bean.VendaProdutoItemBean;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.VendedorService;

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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioVendaProdutoCategoriaVendedorController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private VendedorService vendedorService;
    @FXML
    private Button btnGeraRelatorio;
    @FXML
    private DatePicker tfDataInicial;
    @FXML
    private DatePicker tfDataFinal;
    @FXML
    private ComboBox<Vendedor> cbbVendedor;
    /**
     * Run totals written by calculaTotal and read right after in geraRelatorio; every run resets
     * them to zero first, so nothing carries over between clicks.
     */
    private BigDecimal quantidade;
    private BigDecimal total;
    private BigDecimal custoMedio;
    private BigDecimal precoMedio;
    private BigDecimal custoTotal;
    private Integer produtos;

    /**
     * The FXML fields are injected before initialize runs, which is why the button and combo can
     * be set up here.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        inicializa();
    }

    @Override
    public void inicializa() {
        // nao faz nada
    }

    /**
     * Each failed check returns before the query runs, so no report opens on an invalid form or a
     * missing salesperson.
     */
    private void geraRelatorio() {
        if (!validaForm()) {
            return;
        }

        Vendedor vendedor = cbbVendedor.getSelectionModel().getSelectedItem();
        if (vendedor == null) {
            MaximaAlert.aviso(stageManager, "Selecione um vendedor para emitir o relatório.");
            return;
        }

        List<VendaProdutoItemBean> itens = vendaProdutoService.relatorioProdutosAgrupados(tfDataInicial.getValue(), tfDataFinal.getValue(), true, vendedor);
        // Null and empty results are both treated as no data, which also keeps calculaTotal from
        // dividing by a zero item count.
        if (itens == null || itens.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Nenhum registro encontrado para o filtro informado.");
            return;
        }

        calculaTotal(itens);

        String jasper = "vendas-produtos-categorias-vendedor.jasper";
        Configuracao conf = configuracaoService.load();
        try {
            Map parametros = new MaximaRelatorio().getParametros(conf, false);
            // The dd/MM/yyyy pattern puts the day first with a four-digit year in the filter line
            // printed on the report.
            String filtro = "PERÍODO DE: " + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " à " + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            filtro += " | FUNCIONÁRIO: " + vendedor.getNome().toUpperCase();
            parametros.put("FILTRO", filtro);
            parametros.put("QUANTIDADE", quantidade);
            parametros.put("PRODUTOS", produtos);
            parametros.put("TOTAL", total);
            parametros.put("TOTAL_CUSTO", custoTotal);
            // Net value is sales total minus cost total, e.g. 150.00 minus 90.00 gives 60.00.
            parametros.put("LIQUIDO", total.subtract(custoTotal));
            parametros.put("CUSTO_MEDIO", custoMedio);
            parametros.put("PRECO_MEDIO", precoMedio);
            JRDataSource jrds = new JRBeanCollectionDataSource(itens);
            PrintReport printReport = new PrintReport();
            printReport.showReport("/jasper/estoque/vendaProduto/" + jasper, jrds, parametros);
        } catch (JRException ex) {
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(RelatorioVendaProdutoCategoriaVendedorController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }
    }

    /**
     * Sums quantity, sales and cost over all rows, averages unit cost and mean price per row,
     * counts distinct product ids and sets a share of the total on one bean per product.
     */
    private void calculaTotal(List<VendaProdutoItemBean> itens) {
        total = BigDecimal.ZERO;
        quantidade = BigDecimal.ZERO;
        custoTotal = BigDecimal.ZERO;
        custoMedio = BigDecimal.ZERO;
        precoMedio = BigDecimal.ZERO;
        produtos = 0;

        List<VendaProdutoItemBean> produtosAdicionados = new ArrayList<>();

        for (VendaProdutoItemBean bean : itens) {
            quantidade = quantidade.add(bean.getQuantidade());
            total = total.add(bean.getTotal());
            custoTotal = custoTotal.add(bean.getCustoTotal());
            // Unit costs and mean prices are summed here and divided by the row count below,
            // giving a plain mean per row that is not weighted by quantity.
            custoMedio = custoMedio.add(bean.getCustoUnitario());
            precoMedio = precoMedio.add(bean.getValorMedio());

            // Linear scan of the beans already kept, so the first bean seen for each product id is
            // the one kept.
            boolean existe = false;
            for (VendaProdutoItemBean b : produtosAdicionados) {
                if (bean.getProdutoId().equals(b.getProdutoId())) {
                    existe = true;
                    break;
                }
            }
            if (!existe) {
                produtosAdicionados.add(bean);
            }
        }
        produtos = produtosAdicionados.size();
        // Example: unit costs 2.00, 3.00 and 4.50 over three rows sum to 9.50, and 9.50 / 3 at
        // scale 2 with HALF_EVEN gives 3.17.
        custoMedio = custoMedio.divide(new BigDecimal(itens.size()), 2, RoundingMode.HALF_EVEN);
        precoMedio = precoMedio.divide(new BigDecimal(itens.size()), 2, RoundingMode.HALF_EVEN);

        for (VendaProdutoItemBean bean : produtosAdicionados) {
            // Example: a bean total of 25.00 against a run total of 200.00 gives 2500.00 / 200.00
            // = 12.50; a zero run total makes this divide throw ArithmeticException.
            BigDecimal percentual = (bean.getTotal().multiply(new BigDecimal(100))).divide(total, 2, RoundingMode.HALF_EVEN);
            bean.setPercentual(percentual);
        }
    }

    /**
     * An empty date field gets the "error" style class and a filled one has it removed, so a
     * corrected field loses its mark on the next click.
     */
    private boolean validaForm() {
        boolean valido = true;
        if (tfDataInicial.getValue() == null) {
            tfDataInicial.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataInicial.getStyleClass().remove("error");
        }
        if (tfDataFinal.getValue() == null) {
            tfDataFinal.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataFinal.getStyleClass().remove("error");
        }
        if (valido) {
            // The order check runs only when both dates are set; isAfter is strict, so equal start
            // and end dates pass.
            if (tfDataInicial.getValue().isAfter(tfDataFinal.getValue())) {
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
        // Only the report button has an icon on this screen.
        btnGeraRelatorio.setGraphic(maximaIcone.getIconeConfirma());
    }

    private void loadMascaras() {
    }

    private void registraAcoes() {
        // The button is the sole entry point to geraRelatorio.
        btnGeraRelatorio.setOnAction(event -> {
            geraRelatorio();
        });
    }

    private void loadCombos() {
        List<Vendedor> vendedores = new ArrayList<>();
        // The leading null entry gives a blank first choice; leaving it selected hits the null
        // check in geraRelatorio.
        vendedores.add(null);
        vendedores.addAll(vendedorService.list());
        cbbVendedor.setItems(FXCollections.observableList(vendedores));
    }
}
