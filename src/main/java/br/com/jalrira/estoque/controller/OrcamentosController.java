/*
 * Lists quotes (Orcamento) whose dates fall in a chosen range and match an optional text filter,
 * and acts on the selected row. `initialize` builds the screen: it loads the configuration, sets
 * button icons, defaults the date range, binds the columns, runs a first search and wires the
 * handlers. Each handler reads the table's selection and then either calls OrcamentoService or
 * opens a modal window through MaximaDialogFX. `deleteOrcamento` checks the inherited `acoes`
 * field, which only `inicializa` fills, so `inicializa` must run before a delete can pass the
 * permission check.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.controller.HtmlEditorController;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.service.OrcamentoService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class OrcamentosController extends MaximaController implements Initializable {

    @FXML
    private Button btnVisualiza;
    @FXML
    private Button btnImprime;
    @FXML
    private Button btnDeleteOrcamento;
    @FXML
    private Button btnEmail;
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
    @FXML
    private Label labelTotal;
    @FXML
    private Label labelQuantidade;
    @FXML
    private CheckBox ccbFaturado;
    @FXML
    private CheckBox ccbExcluida;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private OrcamentoService orcamentoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private UsuarioService usuarioService;

    /**
     * Backing list shared by the table and the totals. `loadTabela` clears and refills it on every
     * search.
     */
    private ObservableList<Orcamento> orcamentoList;
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.conf = configuracaoService.load();
        carregaIcones();

        // Default range runs from today to the date returned by `MaximaDate.getUltimoDiaMes`, so
        // the first search has both dates set.
        tfInicio.setValue(LocalDate.now());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());

        // Must exist before `loadTabela` runs, because `loadTabela` clears it first.
        orcamentoList = FXCollections.observableArrayList();
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
            }
        });
        // Columns are bound before the first load so rows render formatted. Handlers are
        // registered last, after the data is in place.
        setColumnProperties();
        loadTabela();
        registraAcoes();

    }

    @Override
    public void inicializa() {
        // Fetches the actions the logged-in user may perform on the Orcamento control.
        // `deleteOrcamento` checks against this result.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Orcamento);
    }

    private void deleteOrcamento() {
        // If DELETE is not among the permitted actions, the method stops here and changes nothing.
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }

        Orcamento orcamento = tabela.getSelectionModel().getSelectedItem();
        if (orcamento == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma orcamento para excluir.");
            return;
        }

        // Reloads the quote by id so the active and excluded flags reflect stored state, not the
        // row as it was at the last search.
        orcamento = orcamentoService.getById(orcamento.getId());

        // Either condition blocks the delete: an inactive quote or one already marked excluded.
        if (!orcamento.isAtivo() || orcamento.isExcluida()) {
            MaximaAlert.aviso(stageManager, "Orcamento excluída do sistema.\nNão é possível excluir o faturamento.");
            return;
        }

        // The user must answer yes to the confirmation. Any other answer leaves the quote
        // untouched.
        if (!MaximaAlert.SIM_NAO(stageManager, "Essa operação irá excluir todas informações da orcamento.\nTem certeza que deseja continuar?")) {
            return;
        }

        try {
            // On success the table is reloaded so the list and totals reflect the change. A
            // MaximaException is logged and its message is shown instead.
            orcamentoService.delete(orcamento);
            MaximaAlert.informe(stageManager, "Orcamento excluída com sucesso.");
            loadTabela();
        } catch (MaximaException ex) {
            Logger.getLogger(OrcamentosController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
        }
    }

    private void visualiza() {
        Orcamento orcamento = tabela.getSelectionModel().getSelectedItem();
        if (orcamento == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma orcamento selecionada para impressão.");
            return;
        }

        try {
            // Opens an undecorated window owned by the table's window. The loaded view's
            // controller is read back from the stage's userData.
            Stage orcamentoView = new MaximaDialogFX().
                    createWindowUndecaredForm_(stageManager,
                            (Stage) tabela.getScene().getWindow(),
                            "/fxml/estoque/orcamento/OrcamentoView.fxml",
                            "");
            final OrcamentoViewController controller = (OrcamentoViewController) orcamentoView.getUserData();
            // Receives the row object as listed, not a copy reloaded from the service.
            controller.inicializa(orcamento);
            // Blocks until the view window is closed.
            orcamentoView.showAndWait();

        } catch (IOException ex) {
            Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível visualziar a venda.");
        }
    }

    private void setColumnProperties() {
        // PropertyValueFactory resolves each name to a getter, for example "dataEmissao" to
        // getDataEmissao.
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("id"));
        colData.setCellValueFactory(new PropertyValueFactory<>("dataEmissao"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colObservacao.setCellValueFactory(new PropertyValueFactory<>("observacao"));
        colTotal.setCellValueFactory(new PropertyValueFactory<>("total"));

        colData.setCellFactory(new ColumnDateFormatter());
        colTotal.setCellFactory(new ColumnNumberFormatter());
        // Several rows can be selected, but every handler uses `getSelectedItem`, which is the
        // most recently selected row.
        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    private void loadTabela() {
        // Cleared before validation, so a rejected date range leaves the table empty while the
        // total and count labels keep their previous values.
        orcamentoList.clear();
        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();

        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }

        // Equal dates are accepted, which searches a single day.
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }

        // A null field text becomes an empty filter. Otherwise the filter is the text with
        // surrounding spaces trimmed.
        String filtro = "";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }

        filtro += "";
        List<Orcamento> list = orcamentoService.lista(inicio, fim, filtro);

        orcamentoList.addAll(list);
        tabela.setItems(orcamentoList);
        //Calcula o total da lista de orçamentos.
        BigDecimal total = BigDecimal.ZERO;
        // Sums every listed total. For example, rows of 10.50 and 4.25 give 14.75, which is shown
        // with 2 decimal places.
        for (Orcamento obj : orcamentoList) {
            total = total.add(obj.getTotal());
        }

        labelTotal.setText(MaximaNumber.bigDecimalToString(total, 2));
        // The row count is left-padded with zeros to 3 digits, so 7 rows show as "007".
        labelQuantidade.setText(MaximaUtils.completaZeroEsquerda(String.valueOf(orcamentoList.size()), 3));
    }

    private void carregaIcones() {
        btnVisualiza.setGraphic(new MaximaIcone().iconeVisualizar());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void email() {
        Orcamento orcamento = tabela.getSelectionModel().getSelectedItem();
        if (orcamento == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Selecione uma orcamento para enviar por e-mail.");
            return;
        }

        // Checks the row object's flags as listed. Unlike delete, this path does not reload the
        // quote.
        if (orcamento.isExcluida() || !orcamento.isAtivo()) {
            MaximaAlert.aviso(stageManager, "AVISO: Não é permitido o envio de orcamento excluída.");
            return;
        }

        String emailCliente = orcamento.getCliente().getEmail();
        // Both a null and an empty client e-mail stop the send with a warning.
        if (emailCliente == null || emailCliente.isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: E-mail não cadastrado para o cliente.");
            return;
        }

        String textoHtml = "";
        // Opens the HTML editor as a window and, once it closes, reads the composed HTML back from
        // its controller.
        try {
            // Ferramenta HTMLEditor para montar o Conteúdo do Email
            Stage htmlEditor = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/HtmlEditor.fxml",
                    "Conteúdo E-mail");

            final HtmlEditorController htmlEditorController = (HtmlEditorController) htmlEditor.getUserData();
            htmlEditorController.inicializa();
            htmlEditor.showAndWait();
            textoHtml = htmlEditorController.getTextoHtml();
        } catch (IOException ex) {
            Logger.getLogger(OrcamentosController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void registraAcoes() {
        btnDeleteOrcamento.setOnAction(evt -> deleteOrcamento());
        btnVisualiza.setOnAction(event -> visualiza());
        btnImprime.setOnAction(evt -> imprime());
        btnEmail.setOnAction(evt -> email());
        btnPesquisa.setOnAction(event -> loadTabela());
        // Pressing Enter in the filter field runs the same search as the search button.
        tfFiltro.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }

    private void imprime() {
        Orcamento orcamento = (Orcamento) tabela.getSelectionModel().getSelectedItem();
        if (orcamento == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Selecione uma orcamento para imprimir.");
            return;
        }

        try {
            // The selected row is passed to the service to print. A MaximaException is logged, and
            // its message is appended to the warning.
            orcamentoService.imprime(orcamento);
        } catch (MaximaException ex) {
            Logger.getLogger(OrcamentosController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível imprimir o orçamento.\n" + ex.getMessage());
        }
    }

}
