/*
 * Shows a JavaFX dialog, run as a Spring controller, for picking one product sale from a list
 * limited by a date range and a text filter. initialize loads the configuration, sets the button
 * icons, defaults the range to the current month and binds the columns and actions. The caller
 * then calls inicializa to choose between invoiced and open sales and to run the first search. A
 * search runs again on the search button or on Enter in the filter field. Confirming or
 * double-clicking a row stores that sale and closes the window, and the caller then reads it
 * through getVendaProduto.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.service.ContaReceberParcelaService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class VendaProdutoPesquisaController extends MaximaController implements Initializable {

    @FXML
    private Button btnConfirma;
    @FXML
    private TableView<VendaProduto> tabela;
    @FXML
    private TableColumn<VendaProduto, String> colCliente;
    @FXML
    private TableColumn<VendaProduto, String> colCodigo;
    @FXML
    private TableColumn<VendaProduto, String> colObservacao;
    @FXML
    private TableColumn<VendaProduto, String> colData;
    @FXML
    private TableColumn<VendaProduto, String> colDataFaturamento;
    @FXML
    private TableColumn<VendaProduto, BigDecimal> colTotal;
    @FXML
    private TableColumn<VendaProduto, BigDecimal> colLiquido;
    @FXML
    private DatePicker tfInicio;
    @FXML
    private DatePicker tfFim;
    @FXML
    private TextField tfFiltro;
    @FXML
    private Button btnPesquisa;
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private ContaReceberParcelaService contaReceberParcelaService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    private ObservableList<VendaProduto> vendaProdutoList;
    private Configuracao conf;
    private VendaProduto vendaProduto;
    /**
     * Must be set by inicializa before loadTabela runs, because the if statement unboxes it and a
     * null value throws NullPointerException.
     */
    private Boolean faturadas;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        conf = configuracaoService.load();

        carregaIcones();

        tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());

        vendaProdutoList = FXCollections.observableArrayList();

        // The next handler set in registraAcoes replaces this one, since a node holds only one
        // onMouseClicked handler.
        tabela.setOnMouseClicked((event) -> {
            if (event.getClickCount() == 2) {
            }
        });

        setColumnProperties();
        registraAcoes();

    }

    /**
     * Returns the sale confirmed in this session, or null when inicializa reset it and nothing was
     * confirmed afterwards.
     */
    public VendaProduto getVendaProduto() {
        return vendaProduto;
    }

    /**
     * Clears the previous choice first, so a reused controller never hands back a sale picked in
     * an earlier session.
     */
    public void inicializa(Boolean faturadas) {
        this.vendaProduto = null;
        this.faturadas = faturadas;
        loadTabela();
    }

    private void setColumnProperties() {

        // PropertyValueFactory finds each value through a getter by name, for example
        // "totalLiquido" reads getTotalLiquido().
        colCodigo.setCellValueFactory(new PropertyValueFactory("id"));
        colData.setCellValueFactory(new PropertyValueFactory("dataEmissao"));
        colDataFaturamento.setCellValueFactory(new PropertyValueFactory("dataFaturamento"));
        colCliente.setCellValueFactory(new PropertyValueFactory("cliente"));
        colObservacao.setCellValueFactory(new PropertyValueFactory("observacao"));
        colTotal.setCellValueFactory(new PropertyValueFactory("total"));
        colLiquido.setCellValueFactory(new PropertyValueFactory("totalLiquido"));

        colData.setCellFactory(new ColumnDateFormatter<>());
        colDataFaturamento.setCellFactory(new ColumnDateFormatter<>());
        colTotal.setCellFactory(new ColumnNumberFormatter<>());
        colLiquido.setCellFactory(new ColumnNumberFormatter<>());

    }

    private void loadTabela() {
        // Clearing first empties the displayed table even when the date checks below return early,
        // because the table is bound to this same list instance.
        vendaProdutoList.clear();

        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();

        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }

        // Equal dates are accepted, so a single-day search works.
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }

        // Wraps the trimmed text in percent signs, so "  abc " becomes "%abc%" and an empty field
        // becomes "%%".
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            filtro = filtro + tfFiltro.getText().trim();
        }
        filtro = filtro + "%";

        // Both branches fill the same list; only the service query differs between invoiced and
        // open sales.
        if (faturadas) {

            List<VendaProduto> list = vendaProdutoService.faturadas(inicio, fim, filtro);

            vendaProdutoList.addAll(list);

            tabela.setItems(vendaProdutoList);

        } else {

            List<VendaProduto> list = vendaProdutoService.emAberto(inicio, fim, filtro);

            vendaProdutoList.addAll(list);

            tabela.setItems(vendaProdutoList);

        }

    }

    private void carregaIcones() {
        btnConfirma.setGraphic(new MaximaIcone().getIconeConfirma());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void selecionaVenda() {
        // Selection is single-row, so this takes the highlighted sale or null when no row is
        // selected.
        vendaProduto = tabela.getSelectionModel().getSelectedItem();
        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada.");
            return;
        }
        // The window closes only after a sale is stored, so a confirmed close always leaves
        // getVendaProduto non-null.
        close();
    }

    private void close() {
        // The stage is taken from the confirm button's scene, so the button must sit in the shown
        // window.
        Stage stage = (Stage) btnConfirma.getScene().getWindow();
        stage.close();
    }

    private void registraAcoes() {
        btnConfirma.setOnAction((event) -> {
            selecionaVenda();
        });
        btnPesquisa.setOnAction((event) -> {
            loadTabela();
        });
        tfFiltro.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
        // A double-click behaves like the confirm button and takes the row under the selection.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                selecionaVenda();
            }
        });
    }
}
