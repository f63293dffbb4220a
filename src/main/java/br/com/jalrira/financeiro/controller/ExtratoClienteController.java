/*
 * Drives a JavaFX screen that shows one customer's receivable installments and lets the user edit,
 * receive or remove a selected one. Spring injects the services and FXML injects the widgets.
 * initialize sets up the table columns and icons, and inicializa must then be called to load the
 * user's permissions, reset the customer and register the button handlers. A customer is chosen by
 * typing a code or through a search dialog and kept in the cliente field, which loadTabela reads
 * to fetch the statement and sum its totals. The edit, receive and delete actions each check the
 * user's permission before acting, and refresh the table when they finish.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.service.BoletoEmitidoService;
import br.com.jalrira.financeiro.service.ContaReceberParcelaService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.utils.MaximaNumber;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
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
public class ExtratoClienteController extends MaximaController implements Initializable {

    @FXML
    private Button btnRecebimento;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnEdita;
    @FXML
    private TableView<ContaReceberParcela> tabela;
    @FXML
    private TableColumn<ContaReceberParcela, String> colCliente;
    @FXML
    private TableColumn<ContaReceberParcela, String> colCodigo;
    @FXML
    private TableColumn<ContaReceberParcela, String> colObservacao;
    @FXML
    private TableColumn<ContaReceberParcela, String> colData;
    @FXML
    private TableColumn<ContaReceberParcela, String> colFormaPagamento;
    @FXML
    private TableColumn<ContaReceberParcela, BigDecimal> colTotal;
    @FXML
    private TableColumn<ContaReceberParcela, BigDecimal> colTotalPendente;
    @FXML
    private TextField tfClienteCodigo;
    @FXML
    private TextField tfClienteDescricao;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Button btnCliente;
    @FXML
    private Label lblTotal;

    /**
     * Lazy, so the stage manager is resolved on first use rather than when this bean is created.
     * It supplies the logged-in user and is passed to every alert and dialog opened here.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ContaReceberParcelaService contaReceberParcelaService;
    @Autowired
    private MovimentoCaixaService movimentoCaixaService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private BoletoEmitidoService boletoEmitidoService;
    @Autowired
    private ClienteService clienteService;
    @Autowired
    private UsuarioService usuarioService;

    private ControleSAT controleSAT;
    /**
     * Settings, reloaded from the service each time inicializa runs.
     */
    private Configuracao conf;
    /**
     * Customer whose statement is shown. It is null until one is chosen and is reset to null on
     * every inicializa, and loadTabela refuses to run while it is null.
     */
    private Cliente cliente;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        setColumnProperties();
    }

    /**
     * Run each time the screen is opened, after initialize. It fetches the current user's allowed
     * actions, which the handlers read when clicked. Calling registraAcoes again replaces the
     * previous handlers because setOnAction sets a single property, so handlers do not stack up.
     */
    @Override
    public void inicializa() {
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.ExtratoCliente);
        cliente = null;
        conf = configuracaoService.load();

        carregaCombos();
        registraAcoes();
    }

    private void imprimeVendaSelecionada() {
        ContaReceberParcela contaReceberParcela = tabela.getSelectionModel().getSelectedItem();

        if (contaReceberParcela == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada para impressão.");
            return;
        }
    }

    /**
     * Opens the edit form only when the user has EDIT permission and the selected installment has
     * no payment recorded yet.
     */
    private void editaContaReceber() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }

        ContaReceberParcela contaReceberParcela = tabela.getSelectionModel().getSelectedItem();

        if (contaReceberParcela == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma parcela para editar os dados.");
            return;
        }

        // Reloads the installment from the service so the payment check uses stored data rather
        // than the possibly stale table row.
        contaReceberParcela = contaReceberParcelaService.load(contaReceberParcela.getId());

        if (contaReceberParcela.existePagamento()) {
            MaximaAlert.aviso(stageManager, "Parcela com recebimento efetuado. Não pode ser alterada.");
            return;
        }

        try {

            // The cast below relies on createWindowForm leaving the form's controller in the
            // stage's user data. showAndWait blocks until the form closes, so loadTabela then sees
            // any saved changes.
            Stage formContaPagar = new MaximaDialogFX()
                    .createWindowForm(stageManager, "/fxml/financeiro/contaReceber/ContaReceberEditaForm.fxml", "Edição de Contas a Receber");

            ContaReceberEditaFormController controller = (ContaReceberEditaFormController) formContaPagar.getUserData();

            controller.inicializa(contaReceberParcela);
            formContaPagar.showAndWait();
            loadTabela();

        } catch (IOException ex) {
            Logger.getLogger(ContaPagarController.class.getSimpleName()).log(Level.SEVERE, null, ex);
            // Reached when the FXML for the edit form cannot be loaded.
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ContaReceberEditaForm'.\n");
        }

    }

    /**
     * Requires RECEBIMENTO permission and exactly one selected row. Because the table allows
     * multiple selection, getSelectedItem would otherwise quietly pick just one of several rows,
     * so more than one selected row is rejected explicitly.
     */
    private void efetuaRecebimento() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.RECEBIMENTO)) {
            return;
        }

        if (tabela.getSelectionModel().getSelectedItems().size() > 1) {
            MaximaAlert.aviso(stageManager, "Não é permitido a seleção de mais de uma parcela para este tipo de operação.");
            return;
        }

        ContaReceberParcela contaReceberParcela = tabela.getSelectionModel().getSelectedItem();

        if (contaReceberParcela == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma parcela para efetuar recebimento.");
            return;
        }

        // Passes a fresh copy of the installment to the receipt form instead of the table row.
        contaReceberParcela = contaReceberParcelaService.load(contaReceberParcela.getId());

        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/financeiro/contaReceber/RecebimentoForm.fxml", "Recebimento");
            RecebimentoFormController controller = (RecebimentoFormController) stage.getUserData();
            controller.inicializa(contaReceberParcela);
            // The receipt window is modal, and the table is reloaded afterwards so paid and
            // pending amounts reflect the receipt.
            stage.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ExtratoClienteController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o módulo de recebimento.\n" + ex.getMessage());
        }

    }

    private void geraBoleto() {

        MaximaAlert.aviso(stageManager, "Implementar.");
    }

    /**
     * Requires DELETE permission and a single selected row. A row already flagged as excluded is
     * refused up front, and the user must confirm before the row is handed to the service.
     */
    private void deleteParcela() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }

        if (tabela.getSelectionModel().getSelectedItems().size() > 1) {
            MaximaAlert.aviso(stageManager, "Não é permitido a seleção de mais de uma parcela para este tipo de operação.");
            return;
        }

        ContaReceberParcela contaReceberParcela = tabela.getSelectionModel().getSelectedItem();

        if (contaReceberParcela == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma parcela para remover.");
            return;
        }

        if (contaReceberParcela.getExcluido()) {
            MaximaAlert.aviso(stageManager, "Parcela já removida.");
            return;
        }

        if (!MaximaAlert.confirmacao("Deseja remover a parcela selecionada?")) {
            return;
        }

        try {
            // The service reports rule violations as MaximaValidacaoException, and its message
            // becomes the alert text; the table is reloaded only on success.
            contaReceberParcelaService.remove(contaReceberParcela);
            MaximaAlert.informe(stageManager, "Parcela removida com sucesso.");
            loadTabela();
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(ExtratoClienteController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }

    }

    /**
     * Binds each column to a ContaReceberParcela getter by property name through reflection.
     * Renaming a getter such as getValorPendente leaves its column blank without any compile
     * error.
     */
    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory("id"));
        colData.setCellValueFactory(new PropertyValueFactory("dataVencimento"));
        colCliente.setCellValueFactory(new PropertyValueFactory("cliente"));
        colObservacao.setCellValueFactory(new PropertyValueFactory("historico"));
        colFormaPagamento.setCellValueFactory(new PropertyValueFactory("formaPagamento"));
        colTotal.setCellValueFactory(new PropertyValueFactory("valor"));
        colTotalPendente.setCellValueFactory(new PropertyValueFactory("valorPendente"));

        // Date and money cells use the shared formatters, while the other columns show the raw
        // value's text.
        colData.setCellFactory(new ColumnDateFormatter());
        colTotal.setCellFactory(new ColumnNumberFormatter());
        colTotalPendente.setCellFactory(new ColumnNumberFormatter());

        lblTotal.setAlignment(Pos.CENTER_RIGHT);

        // Multiple selection is the reason the receive and delete actions check how many rows are
        // selected.
        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    /**
     * Fetches the statement for the current customer, replaces the table items and sums valor and
     * valorPendente over every returned installment, whatever its state, for the footer label. For
     * example, installments of 100.00 with 40.00 pending and 50.00 with 50.00 pending give a total
     * of 150.00 and an open amount of 90.00.
     */
    private void loadTabela() {

        if (cliente == null) {
            MaximaAlert.aviso(stageManager, "Selecione um cliente para visualizar o extrato.");
            return;
        }

        BigDecimal total = BigDecimal.ZERO;
        BigDecimal pendente = BigDecimal.ZERO;
        List<ContaReceberParcela> parcelas = contaReceberParcelaService.extrato(cliente);
        tabela.getItems().clear();
        tabela.setItems(FXCollections.observableArrayList(parcelas));

        for (ContaReceberParcela parc : parcelas) {
            // Neither getValor nor getValorPendente may return null here, or BigDecimal.add throws
            // NullPointerException.
            total = total.add(parc.getValor());
            pendente = pendente.add(parc.getValorPendente());
        }

        lblTotal.setText("VALOR TOTAL: R$ " + MaximaNumber.bigDecimalToString(total, 2) + "   |   VALOR EM ABERTO: R$ " + MaximaNumber.bigDecimalToString(pendente, 2));

    }

    private void carregaCombos() {

    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnRecebimento.setGraphic(maximaIcone.getIconeMoney());
        btnDelete.setGraphic(maximaIcone.getIconeDelete());
        btnPesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    /**
     * Registra as ações dos componentes.
     */
    private void registraAcoes() {

        // Each button calls a method that does its own permission and selection checks.
        btnEdita.setOnAction(event -> editaContaReceber());
        btnRecebimento.setOnAction(event -> efetuaRecebimento());
        btnDelete.setOnAction(event -> deleteParcela());
        btnPesquisa.setOnAction(event -> loadTabela());

        /* Seleciona Cliente */
        btnCliente.setOnAction(event -> pesquisaClienteForm());
        // Only the Enter key triggers the lookup, so typing a code does nothing until it is
        // confirmed.
        tfClienteCodigo.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaCliente();
            }
        });

    }

    /**
     * Busca o cliente pelo código digitado; se não for encontrado, abre a pesquisa de clientes.
     */
    private void pesquisaCliente() {
        // The text is trimmed so spaces around the code do not break the Long parse. An empty
        // field returns early and keeps the current customer.
        String clienteCodigo = tfClienteCodigo.getText().trim();

        if (clienteCodigo.isEmpty()) {
            return;
        }

        try {
            // A non-numeric code and an unknown id both fall through to the search dialog, which
            // is given the typed text.
            Long clienteCodigoNumero = Long.valueOf(clienteCodigo);
            Cliente clientePesquisa = clienteService.getById(clienteCodigoNumero);
            if (clientePesquisa != null) {
                cliente = clientePesquisa;
                loadDadosCliente();
                return;
            }
        } catch (NumberFormatException e) {
        }

        pesquisaClienteForm();
    }

    /**
     * Whatever the dialog returns replaces cliente, including null, and loadDadosCliente then
     * fills or clears the two fields to match. The table is not refreshed here; the statement
     * loads only when the search button is pressed.
     */
    private void pesquisaClienteForm() {
        cliente = new ClientePesquisaForm().getCliente(stageManager, btnCliente.getScene(), tfClienteCodigo.getText());
        loadDadosCliente();
    }

    /**
     * Shows the chosen customer's code and upper-cased name. With no customer it clears both
     * fields and puts focus back on the code field so a new code can be typed.
     */
    private void loadDadosCliente() {
        if (cliente != null) {
            tfClienteCodigo.setText(cliente.getId().toString());
            tfClienteDescricao.setText(cliente.getNome().toUpperCase());
        } else {
            tfClienteCodigo.setText("");
            tfClienteDescricao.setText("");
            tfClienteCodigo.requestFocus();
        }
    }

}
