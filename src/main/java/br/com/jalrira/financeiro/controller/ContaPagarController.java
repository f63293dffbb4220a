/*
 * JavaFX screen that lists accounts-payable installments due in a date range, filtered by text and
 * an optional payment form, with a footer showing the sum of their pending values. The toolbar
 * buttons check the user's permission in `acoes` (set by `inicializa`), then open a modal form to
 * add, edit or pay an installment, or remove it after confirmation. Each action ends by calling
 * `loadTabela`, which reruns the query into the one shared `contaPagarParcelaList` and recomputes
 * the total. The search button and Enter in the filter field rerun the same query.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.service.ContaPagarParcelaService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;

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
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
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
public class ContaPagarController extends MaximaController implements Initializable {

    @FXML
    private Button btnPagamento;
    @FXML
    private Button btnEdita;
    @FXML
    private Button btnAddContaPagar;
    @FXML
    private Button btnRemove;
    @FXML
    private TableView<ContaPagarParcela> tabela;
    @FXML
    private TableColumn<ContaPagarParcela, String> colFornecedor;
    @FXML
    private TableColumn<ContaPagarParcela, String> colCodigo;
    @FXML
    private TableColumn<ContaPagarParcela, String> colObservacao;
    @FXML
    private TableColumn<ContaPagarParcela, String> colData;
    @FXML
    private TableColumn<ContaPagarParcela, String> colFormaPagamento;
    @FXML
    private TableColumn<ContaPagarParcela, BigDecimal> colTotal;
    @FXML
    private TableColumn<ContaPagarParcela, BigDecimal> colTotalPendente;
    @FXML
    private DatePicker tfInicio;
    @FXML
    private DatePicker tfFim;
    @FXML
    private TextField tfFiltro;
    @FXML
    private ComboBox<FormaPagamento> cbbFormaPagamento;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Label lblTotal;

    /**
     * Injected lazily, so the stage manager is only resolved on first use; it is the owner of
     * every alert and modal window opened here.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ContaPagarParcelaService contaPagarParcelaService;
    @Autowired
    private UsuarioService usuarioService;
    @Autowired
    private MovimentoCaixaService movimentoCaixaService;

    /**
     * One list is created in `initialize` and reused for every search: `loadTabela` clears and
     * refills it rather than building a new one.
     */
    private ObservableList<ContaPagarParcela> contaPagarParcelaList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        
        // The default range is the current month, from its first to its last day.
        tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());
        
        contaPagarParcelaList = FXCollections.observableArrayList();
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                
            }
        });
        setColumnProperties();
        loadTabela();
        registraAcoes();
        carregaCombos();
    }

    @Override
    public void inicializa() {
        // Loads the actions this user may perform on the accounts-payable screen; every button
        // handler checks against this set, so it must run before they are used.
        acoes = usuarioService.acoes(this.stageManager.getUsuario(), PermissaoControle.ContaPagar);
    }

    private void novoContaPagar() {
        // Without the ADD permission the method just returns here.
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        
        try {
            Stage formContaPagar = new MaximaDialogFX().createWindowForm(
                    stageManager, 
                    "/fxml/financeiro/contaPagar/ContaPagarForm.fxml", 
                    "Cadastro de Contas a Pagar");
            // The opened stage carries its form controller as user data; the cast only holds if
            // that FXML declares a `ContaPagarFormController`.
            ContaPagarFormController controller = (ContaPagarFormController) formContaPagar.getUserData();
            // Passing null starts the form without an existing installment.
            controller.inicializa(null);
            // `showAndWait` blocks until the form closes, so the table refresh below sees whatever
            // the form saved, or nothing if it was cancelled.
            formContaPagar.showAndWait();
            
            loadTabela();
            
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarController.class.getSimpleName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ContaPagarForm'.\n");
        }
    }

    private void editaContaPagar() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        
        ContaPagarParcela contaPagarParcela = tabela.getSelectionModel().getSelectedItem();
        if (contaPagarParcela == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma parcela para editar os dados.");
            return;
        }
        
        // The selected row is reloaded by id, so the paid check and the edit form work on what the
        // service returns, not on the copy held by the table since the last search.
        contaPagarParcela = contaPagarParcelaService.load(contaPagarParcela.getId());
        // Installments that already have a payment are refused before any window opens.
        if (contaPagarParcela.existePagamento()) {
            MaximaAlert.aviso(stageManager, "Parcela com pagamento efetuado. Não pode ser alterada.");
            return;
        }
        
        try {
            Stage formContaPagar = new MaximaDialogFX().createWindowForm(
                    stageManager, 
                    "/fxml/financeiro/contaPagar/ContaPagarEditaForm.fxml", 
                    "Edição de Contas a Pagar");
            ContaPagarEditaFormController controller = (ContaPagarEditaFormController) formContaPagar.getUserData();
            controller.inicializa(contaPagarParcela);
            formContaPagar.showAndWait();
            
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarController.class.getSimpleName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ContaPagarEditaForm'.\n");
        }
    }

    private void efetuaPagamento() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.PAGAMENTO)) {
            return;
        }
                    
        ContaPagarParcela contaPagarParcela = tabela.getSelectionModel().getSelectedItem();
        if (contaPagarParcela == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma parcela para efetuar pagamento.");
            return;
        }        
        
        // Reloaded by id for the same reason as in editing; here there is no paid check, so the
        // payment form receives the installment as it is.
        contaPagarParcela = contaPagarParcelaService.load(contaPagarParcela.getId());
        
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(
                    stageManager, 
                    "/fxml/financeiro/contaPagar/PagamentoForm.fxml", 
                    "Pagamento");
            PagamentoFormController controller = (PagamentoFormController) stage.getUserData();
            controller.inicializa(contaPagarParcela);
            // Blocks until the payment window closes, then refreshes the list so pending values
            // reflect any payment made.
            stage.showAndWait();
            
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ContaReceberController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o módulo de pagamento.\n" + ex.getMessage());            
        }
    }
    
    private void removeParcela() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        
        ContaPagarParcela contaPagarParcela = tabela.getSelectionModel().getSelectedItem();
        if (contaPagarParcela == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma parcela para remover.");
            return;
        }
        // Nothing is removed unless the user answers yes to the confirmation.
        if (!MaximaAlert.SIM_NAO(stageManager,"Deseja remover a parcela selecionada?")) {
            return;
        }
        
        try {
            // Unlike edit and payment, removal passes the table's own row without reloading it. A
            // `MaximaValidacaoException` from the service is shown to the user as a warning, and
            // the table is refreshed only when removal succeeds.
            contaPagarParcelaService.remove(contaPagarParcela);            
            MaximaAlert.informe(stageManager, "Parcela removida com sucesso.");
            loadTabela();
            
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(ContaPagarController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private void setColumnProperties() {
        // Each `PropertyValueFactory` name is resolved against a getter on `ContaPagarParcela`,
        // e.g. "dataVencimento" reads `getDataVencimento()`, so renaming a property silently
        // blanks its column.
        colCodigo.setCellValueFactory(new PropertyValueFactory("id"));
        colData.setCellValueFactory(new PropertyValueFactory("dataVencimento"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory("fornecedor"));
        colObservacao.setCellValueFactory(new PropertyValueFactory("historico"));
        colFormaPagamento.setCellValueFactory(new PropertyValueFactory("formaPagamento"));
        colTotal.setCellValueFactory(new PropertyValueFactory("valor"));
        colTotalPendente.setCellValueFactory(new PropertyValueFactory("valorPendente"));

        // The cell factories only change how values are shown; the date and the two amount columns
        // keep their raw values for sorting.
        colData.setCellFactory(new ColumnDateFormatter());
        colTotal.setCellFactory(new ColumnNumberFormatter());
        colTotalPendente.setCellFactory(new ColumnNumberFormatter());
        
        lblTotal.setAlignment(Pos.CENTER_RIGHT);
    }

    private void loadTabela() {
        // The list is cleared before the dates are validated, so an invalid range leaves the table
        // empty while the total label keeps the text from the previous search.
        contaPagarParcelaList.clear();

        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();

        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }

        // Equal dates are accepted, giving a one-day range; only a start after the end is refused.
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }
        
        // Filtro no formato LIKE: %texto%
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            // The text is trimmed and wrapped in wildcards: "  luz " becomes "%luz%", and an empty
            // field gives "%%", which applies no text restriction.
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";

        List<ContaPagarParcela> list = 
                contaPagarParcelaService.lista(
                        inicio, 
                        fim, 
                        filtro, 
                        cbbFormaPagamento.getSelectionModel().getSelectedItem());
        
        contaPagarParcelaList.addAll(list);
        tabela.setItems(contaPagarParcelaList);
        
        // The total adds each installment's pending value, not its full value. For example,
        // pending values 100.00 and 50.50 give 150.50, shown with two decimals after "VALOR TOTAL:
        // R$ ".
        BigDecimal total = BigDecimal.ZERO;
        for (ContaPagarParcela parcela : list) {
            total = total.add(parcela.getValorPendente());
        }
        lblTotal.setText("VALOR TOTAL: R$ " + MaximaNumber.bigDecimalToString(total, 2));
    }

    /**
     * A new `MaximaIcone` is created for each button, so each graphic is its own node; one node
     * cannot be shown on two buttons at once.
     */
    private void carregaIcones() {
        btnAddContaPagar.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnPagamento.setGraphic(new MaximaIcone().getIconeMoney());
        btnRemove.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void registraAcoes() {
        btnAddContaPagar.setOnAction((ActionEvent event) -> {
            novoContaPagar();
        });

        btnEdita.setOnAction((ActionEvent event) -> {
            editaContaPagar();
        });
        
        btnPagamento.setOnAction((ActionEvent event) -> {
            efetuaPagamento();
        });
        
        btnRemove.setOnAction((ActionEvent event) -> {
            removeParcela();
        });
        
        btnPesquisa.setOnAction((ActionEvent event) -> {
            loadTabela();
        });
        
        // Pressing Enter in the filter field runs the same search as the search button; other keys
        // only edit the text.
        tfFiltro.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }
    
    private void carregaCombos() {
        // The combo gets the options from `FormaPagamentoUtils.listCombo()` with none preselected,
        // so searches include every payment form until the user picks one.
        cbbFormaPagamento.setItems(FXCollections.observableArrayList(FormaPagamentoUtils.listCombo()));
    }
}
