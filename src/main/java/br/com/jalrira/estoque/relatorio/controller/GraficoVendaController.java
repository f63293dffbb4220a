/*
 * Draws a line chart of sale values by day for a chosen date range, optionally filtered by one
 * customer and by the invoiced checkbox. Spring injects the services and FXML injects the
 * controls; initialize sets button icons and event handlers, then clears the customer. Generating
 * the chart checks both date pickers, caps the span at 31 days, asks VendaProdutoService for the
 * points and swaps the new chart into paneGrafico. The cliente field is shared state: a code
 * lookup or the search form sets it, and it is passed as-is to the chart query.
 */
package br.com.jalrira.estoque.relatorio.controller;

import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.relatorio.dto.VendaProdutoGraficoDto;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.service.ClienteService;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class GraficoVendaController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private VendaProdutoService vendaProdutoService;

    @Autowired
    private ClienteService clienteService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private Button btnClientePesquisa;

    @FXML
    private DatePicker tfDataInicial;

    @FXML
    private DatePicker tfDataFinal;

    @FXML
    private TextField tfClientePesquisa;

    @FXML
    private TextField tfClienteNome;

    @FXML
    private CheckBox ccbFaturadas;

    @FXML
    private Pane paneGrafico;

    /**
     * Running sums written only by calculaTotal, which resets each to zero before adding.
     */
    private BigDecimal total;
    private BigDecimal produtos;
    private BigDecimal produtosCusto;
    private BigDecimal servicos;
    private BigDecimal servicosCusto;
    private BigDecimal totalCusto;
    private BigDecimal desconto;

    /**
     * Selected customer filter; starts null and is reset to null when a code lookup finds nothing.
     */
    private Cliente cliente;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        // inicializa runs after the handlers are registered, so the screen always opens with no
        // customer selected.
        inicializa();
    }

    @Override
    public void inicializa() {
        cliente = null;
    }

    private void geraRelatorio() {
        // validaForm also marks empty or misordered pickers with the "error" style class, so the
        // user sees which field blocked the chart.
        if (!validaForm()) {
            return;
        }

        LocalDate dataInicial = tfDataInicial.getValue();
        LocalDate dataFinal = tfDataFinal.getValue();

        // Validation has already ensured both dates exist and start is not after end. DAYS.between
        // excludes the end date, so 1 Jan to 1 Feb gives 31 and is allowed, while 1 Jan to 2 Feb
        // gives 32 and is rejected.
        if (ChronoUnit.DAYS.between(dataInicial, dataFinal) > 31) {
            MaximaAlert.aviso(stageManager, "AVISO: Período de 31 dias é o máximo permitido.");
            return;
        }

        List<VendaProdutoGraficoDto> vendas = vendaProdutoService.grafico(dataInicial, dataFinal, ccbFaturadas.isSelected(), cliente);

        if (vendas == null || vendas.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Nenhum registro encontrado para o filtro informado.");
            return;
        }

        // A new chart and axes are built on each run rather than reused.
        CategoryAxis xAxis = new CategoryAxis();
        xAxis.setLabel("Data");

        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Valor");

        LineChart lineChart = new LineChart(xAxis, yAxis);
        lineChart.setTitle("Vendas por período");
        lineChart.setPrefWidth(950);

        XYChart.Series data = new XYChart.Series();

        // Each DTO becomes one point, labelled with its emission date as dd/MM; points are plotted
        // in the order the service returns them.
        for (VendaProdutoGraficoDto dto : vendas) {
            data.getData().add(new XYChart.Data(dto.getDataEmissao().format(DateTimeFormatter.ofPattern("dd/MM")), dto.getValor()));
        }

        lineChart.getData().add(data);
        // Only an earlier LineChart is removed, so other children of the pane stay; without this,
        // each run would stack another chart.
        paneGrafico.getChildren().removeIf(node -> node instanceof LineChart);
        paneGrafico.getChildren().add(lineChart);
    }

    /**
     * Adds each sale's product, service, discount and cost values in list order. It also prints
     * any sale whose total differs from pieces plus service: pieces 100 and service 50 with total
     * 140 prints "150  x  140". compareTo ignores scale, so 150.00 and 150 count as equal.
     */
    private void calculaTotal(List<VendaProduto> vendas) {
        produtos = BigDecimal.ZERO;
        produtosCusto = BigDecimal.ZERO;
        servicos = BigDecimal.ZERO;
        servicosCusto = BigDecimal.ZERO;
        desconto = BigDecimal.ZERO;
        total = BigDecimal.ZERO;
        totalCusto = BigDecimal.ZERO;

        vendas.stream().forEachOrdered(venda -> {
            produtos = produtos.add(venda.getValorPecas());
            produtosCusto = produtosCusto.add(venda.getCustoProdutos());
            servicos = servicos.add(venda.getValorServico());
            servicosCusto = servicosCusto.add(venda.getCustoServicos());
            desconto = desconto.add(venda.getDesconto());
            total = total.add(venda.getTotal());
            totalCusto = totalCusto.add(venda.getCustoTotal());
            BigDecimal valida = venda.getValorPecas().add(venda.getValorServico());
            if (venda.getTotal().compareTo(valida) != 0) {
                System.out.println("== VENDA: " + venda.getId() + " | " + valida + "  x  " + venda.getTotal());
            }
        });
    }

    /**
     * Flags each missing date with "error" and clears the flag once it is filled. Order is checked
     * only when both dates exist, and a start after the end flags the final date. Returns false if
     * any check failed.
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
        btnGeraRelatorio.setGraphic(maximaIcone.getIconeConfirma());
        btnClientePesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    private void loadMascaras() {
    }

    /**
     * Enter in the code field runs a direct lookup, while the button always opens the search form.
     */
    private void registraAcoes() {
        btnGeraRelatorio.setOnAction(event -> geraRelatorio());
        tfClientePesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaCliente();
            }
        });
        btnClientePesquisa.setOnAction(event -> pesquisaClienteForm());
    }

    private void loadCombos() {
    }

    /**
     * Empty text does nothing and keeps the current customer. Numeric text is looked up by id; if
     * no customer is found, cliente is cleared and an alert is shown. Text that is not a number,
     * such as a name, raises NumberFormatException and opens the search form with that text as its
     * starting filter.
     */
    private void pesquisaCliente() {
        String clienteCodigo = tfClientePesquisa.getText().trim();

        if (clienteCodigo.isEmpty()) {
            return;
        }

        try {
            Long clienteCodigoNumero = Long.valueOf(clienteCodigo);
            Cliente clientePesquisa = clienteService.getById(clienteCodigoNumero);
            if (clientePesquisa != null) {
                cliente = clientePesquisa;
            } else {
                cliente = null;
                MaximaAlert.aviso(stageManager, "Código de cliente não encontrado.");
                tfClientePesquisa.requestFocus();
                tfClientePesquisa.selectAll();
            }
            // Runs in both the found and not-found cases. When nothing is found, it clears the two
            // fields that were just selected.
            loadDadosCliente();
        } catch (NumberFormatException e) {
            pesquisaClienteForm();
        }
    }

    /**
     * Replaces cliente with whatever the form returns, passing the typed text as the initial
     * search, then refreshes the fields to match.
     */
    private void pesquisaClienteForm() {
        cliente = new ClientePesquisaForm()
                .getCliente(stageManager, btnClientePesquisa.getScene(), tfClientePesquisa.getText().trim());
        loadDadosCliente();
    }

    /**
     * Keeps the two text fields in step with cliente: it shows the id and the upper-cased name, or
     * clears both fields and puts focus back on the code field.
     */
    private void loadDadosCliente() {
        if (cliente != null) {
            tfClientePesquisa.setText(cliente.getId().toString());
            tfClienteNome.setText(cliente.getNome().toUpperCase());
        } else {
            tfClienteNome.setText("");
            tfClientePesquisa.setText("");
            tfClientePesquisa.requestFocus();
        }
    }
}
