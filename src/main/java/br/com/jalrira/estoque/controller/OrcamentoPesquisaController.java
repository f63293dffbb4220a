/*
 * A search dialog for orçamentos. The user sets a date range and an optional text filter, and the
 * service returns the matches into the table. Confirming a row, with the button or a double click,
 * stores that row and closes the window. Callers run inicializa before showing the dialog, which
 * clears the previous selection and runs a first search, and then read getOrcamento; null means
 * nothing was chosen. initialize fills the range with the current month's first and last day and
 * wires the handlers.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.service.OrcamentoService;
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
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class OrcamentoPesquisaController extends MaximaController implements Initializable {

    @FXML
    private Button btnConfirma;
    @FXML
    private TableView<Orcamento> tabela;
    @FXML
    private TableColumn<Orcamento, String> colCliente;
    @FXML
    private TableColumn<Orcamento, String> colCodigo;
    @FXML
    private TableColumn<Orcamento, String> colObservacao;
    @FXML
    private TableColumn<Orcamento, String> colData;
    @FXML
    private TableColumn<Orcamento, BigDecimal> colTotal;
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
    private OrcamentoService orcamentoService;
    @Autowired
    private ConfiguracaoService configuracaoService;

    /**
     * One list instance is kept for every search; loadTabela empties and refills it instead of
     * creating a new one.
     */
    private ObservableList<Orcamento> orcamentoList;
    private Configuracao conf;
    /**
     * The confirmed row; it stays null until selecionaVenda finds a selected item.
     */
    private Orcamento orcamento;
    private Boolean faturadas;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        conf = configuracaoService.load();
        carregaIcones();
        tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());

        orcamentoList = FXCollections.observableArrayList();
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {

            }
        });
        setColumnProperties();
        registraAcoes();
    }

    public Orcamento getOrcamento() {
        return orcamento;
    }

    /**
     * Resets the selection so getOrcamento returns null unless a row is confirmed in this session,
     * then searches with the dates currently in the pickers.
     */
    public void inicializa(Boolean faturadas) {
        this.orcamento = null;
        this.faturadas = faturadas;
        loadTabela();
    }

    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory("id"));
        colData.setCellValueFactory(new PropertyValueFactory("dataEmissao"));
        colCliente.setCellValueFactory(new PropertyValueFactory("cliente"));
        colObservacao.setCellValueFactory(new PropertyValueFactory("observacao"));
        colTotal.setCellValueFactory(new PropertyValueFactory("total"));

        colData.setCellFactory(new ColumnDateFormatter());
        colTotal.setCellFactory(new ColumnNumberFormatter());
    }

    /**
     * The list is cleared before validation, so a rejected search (missing dates or start after
     * end) leaves the table empty instead of showing older results.
     */
    private void loadTabela() {
        orcamentoList.clear();

        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();
        if (inicio != null && fim != null) {
            // Equal dates pass, so a single-day search is allowed; only a start later than the end
            // is refused.
            if (inicio.isAfter(fim)) {
                MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
                return;
            }
            // Wraps the trimmed text in percent signs: a filter of "  abc " becomes "%abc%", and
            // an empty field gives "%%".
            String filtro = "%";
            if (tfFiltro.getText() != null) {
                filtro += tfFiltro.getText().trim();
            }
            filtro += "%";
            List<Orcamento> list = orcamentoService.lista(inicio, fim, filtro);
            orcamentoList.addAll(list);
            // The same list is set each time, so the table shows whatever the refill just added.
            tabela.setItems(orcamentoList);
        } else {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
        }

    }

    private void carregaIcones() {
        btnConfirma.setGraphic(new MaximaIcone().getIconeConfirma());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    /**
     * With no row selected, a warning appears and the window stays open; orcamento stays null, so
     * a caller sees no choice if the window is then closed some other way.
     */
    private void selecionaVenda() {
        orcamento = tabela.getSelectionModel().getSelectedItem();
        if (orcamento == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada.");
        } else {
            close();
        }
    }

    private void close() {
        Stage stage = (Stage) btnConfirma.getScene().getWindow();
        stage.close();
    }

    private void registraAcoes() {

        btnConfirma.setOnAction(evt -> {
            selecionaVenda();
        });

        btnPesquisa.setOnAction(evt -> {
            loadTabela();
        });

        // Pressing Enter in the filter field reruns the search with the current dates and text.
        tfFiltro.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });

        // A double click confirms the selected row, the same as the confirm button.
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                selecionaVenda();
            }
        });
    }
}
