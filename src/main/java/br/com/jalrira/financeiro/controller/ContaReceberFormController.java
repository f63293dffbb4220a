/*
 * Creates a receivable account with one or more instalments for a chosen client, in a JavaFX form
 * whose controller Spring manages. The client is picked by typing a code and pressing Enter, or
 * through a search dialog. The instalment fields then generate a batch of instalments that is
 * appended to the in-memory list parcelas and mirrored in the table; the Delete key removes the
 * selected row. Saving sends the client, cost centre, launch date, note number and that list to
 * the service's add method. inicializa must be called before use, because it creates the
 * observable list that loadTabela clears. Failed checks mark controls with the "error" style class
 * instead of showing messages.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.service.CentroCustoService;
import br.com.jalrira.financeiro.service.ContaReceberParcelaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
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

/**
 * Conta Receber Form
 */
@Controller
public class ContaReceberFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfClienteCodigo;
    @FXML
    private TextField tfClienteDescricao;
    @FXML
    private TextField tfQuantidade;
    @FXML
    private TextField tfIntervalo;
    @FXML
    private TextField tfValor;
    @FXML
    private TextField tfHistorico;
    @FXML
    private TextField tfNumeroNota;
    @FXML
    private DatePicker tfDataLancamento;
    @FXML
    private DatePicker tfDataVencimento;
    @FXML
    private ComboBox<CentroCusto> cbbCentroCusto;
    @FXML
    private ComboBox<FormaPagamento> cbbFormaPagamento;
    @FXML
    private TableView<ContaReceberParcela> tabela;

    @FXML
    private TableColumn<ContaReceberParcela, String> colVencimento;
    @FXML
    private TableColumn<ContaReceberParcela, String> colHistorico;
    @FXML
    private TableColumn<ContaReceberParcela, BigDecimal> colValor;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnCliente;
    @FXML
    private Button btnAddParcela;
    @Autowired
    @Lazy
    private StageManager stageManager;
    @Autowired
    private ClienteService clienteService;
    @Autowired
    private ContaReceberParcelaService contaReceberParcelaService;
    @Autowired
    private CentroCustoService centroCustoService;

    /**
     * Instalments waiting to be saved, in table order. The list is null until the first batch is
     * added and is passed to the service as it is on save.
     */
    private List<ContaReceberParcela> parcelas;
    /**
     * Backing list of the table; loadTabela rebuilds it from parcelas.
     */
    private ObservableList<ContaReceberParcela> contaReceberParcelaList;
    /**
     * Selected client; null means none is chosen, and validaForm then blocks saving.
     */
    private Cliente cliente;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
        carregaMascaras();
        setColumnProperties();
    }

    public void inicializa(ContaReceberParcela cpp) {
        // Resets all entry state for a new account. The list has to be created before loadTabela,
        // which calls clear on it.
        contaReceberParcelaList = FXCollections.observableArrayList();
        parcelas = null;
        cliente = null;
        tfDataLancamento.setValue(LocalDate.now());
        tfClienteCodigo.requestFocus();
        loadTabela();
    }

    private void salva() {
        if (!validaForm()) {
            return;
        }
        try {
            contaReceberParcelaService.add(cliente, cbbCentroCusto.getSelectionModel().getSelectedItem(), tfDataLancamento.getValue(), MaximaUtils.getText(tfNumeroNota.getText()), parcelas);
            MaximaAlert.informe(stageManager, "Conta(s) a receber cadastrada(s) com sucesso.");
            Stage stage = (Stage) btnAddParcela.getScene().getWindow();
            stage.close();
        } catch (MaximaValidacaoException ex) {
            // The error is logged and shown, and the window stays open with the instalments kept.
            Logger.getLogger(ContaReceberFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: " + ex.getMessage());
        }
    }

    private void addParcela() {
        if (!validaFormParcela()) {
            return;
        }
        // Created lazily and never reset here, so repeated adds accumulate into one list.
        if (parcelas == null) {
            parcelas = new ArrayList<>();
        }
        int nParcelas = MaximaNumber.toInt(tfQuantidade.getText());
        // A due date in the past needs confirmation; answering no returns before any instalment is
        // created.
        if (tfDataVencimento.getValue().isBefore(LocalDate.now())) {
            if (!MaximaAlert.SIM_NAO(stageManager, "Data de vencimento anterior a data atual. Deseja continuar?")) {
                return;
            }
        }
        // Creates nParcelas instalments, each carrying the full entered value, so the value is per
        // instalment and not split. Quantity 3 with value 100 gives three instalments of 100.
        for (int i = 0; i < nParcelas; i++) {
            ContaReceberParcela obj = new ContaReceberParcela();
            // calcula as datas de vencimento das parcelas
            LocalDate primeiraParcela = tfDataVencimento.getValue();
            Integer intervalo = MaximaNumber.toInt(tfIntervalo.getText());
            // A positive interval spaces due dates by that many days; zero or less spaces them
            // monthly. First due 10 Jan with interval 15 gives 10 Jan, 25 Jan and 9 Feb; with
            // interval 0 it gives 10 Jan, 10 Feb and 10 Mar. plusMonths clamps to the month end,
            // so 31 Jan is followed by 28 or 29 Feb.
            if (intervalo > 0) {
                LocalDate venc = primeiraParcela.plusDays(intervalo * i);
                obj.setDataVencimento(venc);
            } else {
                LocalDate venc = primeiraParcela.plusMonths(i);
                obj.setDataVencimento(venc);
            }
            obj.setDataEmissao(LocalDateTime.now());
            // This label is overwritten right away by loadTabela, which renumbers the whole list
            // as "1", "2", ….
            obj.setNumeroParcela("Parcela " + (i + 1));
            obj.setQuitado(false);
            obj.setValor(MaximaNumber.moneyToBigDecimal(tfValor.getText()));
            obj.setValorPendente(obj.getValor());
            obj.setValorLiquido(obj.getValor());
            obj.setHistorico(tfHistorico.getText());
            obj.setFormaPagamento(cbbFormaPagamento.getSelectionModel().getSelectedItem());
            parcelas.add(obj);
        }
        loadTabela();
        limpaFormParcela();
    }

    /**
     * Finds the selected row by numeroParcela, which loadTabela keeps unique as 1..n, and removes
     * it by position. The break is needed because removing inside a for-each and then continuing
     * would throw ConcurrentModificationException. After removal the rest is renumbered: deleting
     * "2" of three leaves "1" and "2".
     */
    private void deleteParcela() {
        ContaReceberParcela parc = tabela.getSelectionModel().getSelectedItem();
        if (parc == null) {
            return;
        }
        int count = 0;
        for (ContaReceberParcela parcela : parcelas) {
            if (parcela.getNumeroParcela().equals(parc.getNumeroParcela())) {
                System.out.println("== COUNT: " + count);
                parcelas.remove(count);
                break;
            }
            count++;
        }
        loadTabela();
    }

    /**
     * Clears only the instalment fields. Client, cost centre, launch date and note number stay,
     * ready for another batch or for saving.
     */
    private void limpaFormParcela() {
        cbbFormaPagamento.getSelectionModel().select(null);
        tfDataVencimento.setValue(null);
        tfQuantidade.setText(null);
        tfIntervalo.setText(null);
        tfValor.setText(null);
        tfHistorico.setText(null);
    }

    private void setColumnProperties() {
        colVencimento.setCellValueFactory(new PropertyValueFactory<>("dataVencimento"));
        colHistorico.setCellValueFactory(new PropertyValueFactory<>("historico"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colVencimento.setCellFactory(new ColumnDateFormatter());
        colValor.setCellFactory(new ColumnNumberFormatter());
    }

    /**
     * Copies the list into the table, then renumbers the same objects sequentially in list order.
     * The table holds those objects, so it shows the new numbers. Every add and delete goes
     * through here, which keeps the numbers unique for deleteParcela.
     */
    private void loadTabela() {
        contaReceberParcelaList.clear();
        if (parcelas != null) {
            contaReceberParcelaList.addAll(parcelas);
            int cont = 1;
            for (ContaReceberParcela parc : parcelas) {
                parc.setNumeroParcela(String.valueOf(cont));
                cont++;
            }
        }

        tabela.setItems(contaReceberParcelaList);
    }


    private void carregaMascaras() {
        MaximaMask.monetaryField(tfValor);
    }

    /**
     * An empty code does nothing. A numeric code that matches an active client selects it. An
     * inactive client triggers a warning and leaves the previous selection unchanged. Non-numeric
     * text, or a code with no match, falls through to the search dialog, which is given the typed
     * text.
     */
    private void pesquisaCliente() {
        String clienteCodigo = tfClienteCodigo.getText().trim();
        if (clienteCodigo.isEmpty()) {
            return;
        }
        try {
            Long clienteCodigoNumero = Long.valueOf(clienteCodigo);
            Cliente clientePesquisa = clienteService.getById(clienteCodigoNumero);
            if (clientePesquisa != null) {
                if (!clientePesquisa.getAtivo()) {
                    MaximaAlert.aviso(stageManager, "AVISO: Cliente desativado. Não é possível continuar.");
                    return;
                }
                cliente = clientePesquisa;
                loadDadosCliente();
                return;
            }
        } catch (NumberFormatException e) {
        }
        pesquisaClienteForm();
    }

    /**
     * The dialog's result replaces the current client. If it returns null, the client is cleared
     * and loadDadosCliente empties the fields.
     */
    private void pesquisaClienteForm() {
        cliente = new ClientePesquisaForm().getCliente(stageManager, btnCliente.getScene(),
                tfClienteCodigo.getText().trim());
        loadDadosCliente();
    }

    /**
     * Keeps the code and name fields in step with cliente. Focus moves to the launch date when a
     * client is set, and back to the code field when not.
     */
    private void loadDadosCliente() {
        if (cliente != null) {
            tfClienteCodigo.setText(cliente.getId().toString());
            tfClienteDescricao.setText(cliente.getNome().toUpperCase());
            tfDataLancamento.requestFocus();
        } else {
            tfClienteCodigo.setText("");
            tfClienteDescricao.setText("");
            tfClienteCodigo.requestFocus();
        }
    }

    /**
     * Checks only the account header, not the instalment list. Every check runs, so all invalid
     * controls are highlighted at once, and a corrected control loses its "error" class on the
     * next attempt.
     */
    private boolean validaForm() {
        boolean valido = true;
        if (cliente == null) {
            tfClienteCodigo.getStyleClass().add("error");
            tfClienteDescricao.getStyleClass().add("error");
            valido = false;
        } else {
            tfClienteCodigo.getStyleClass().remove("error");
            tfClienteDescricao.getStyleClass().remove("error");
        }
        if (cbbCentroCusto.getSelectionModel().isEmpty()) {
            valido = false;
            cbbCentroCusto.getStyleClass().add("error");
        } else {
            cbbCentroCusto.getStyleClass().remove("error");
        }
        if (tfDataLancamento.getValue() == null) {
            valido = false;
            tfDataLancamento.getStyleClass().add("error");
        } else {
            tfDataLancamento.getStyleClass().remove("error");
        }
        return valido;
    }

    /**
     * Same highlight pattern for the instalment fields; interval and history are not checked. The
     * quantity must be at least 1 and the value greater than zero.
     */
    private boolean validaFormParcela() {
        boolean valido = true;
        if (tfDataVencimento.getValue() == null) {
            valido = false;
            tfDataVencimento.getStyleClass().add("error");
        } else {
            tfDataVencimento.getStyleClass().remove("error");
        }

        int nParcelas = MaximaNumber.toInt(tfQuantidade.getText());
        if (nParcelas <= 0) {
            valido = false;
            tfQuantidade.getStyleClass().add("error");
        } else {
            tfQuantidade.getStyleClass().remove("error");
        }
        BigDecimal valorParcela = MaximaNumber.moneyToBigDecimal(tfValor.getText());
        if (valorParcela == null || valorParcela.compareTo(BigDecimal.ZERO) <= 0) {
            valido = false;
            tfValor.getStyleClass().add("error");
        } else {
            tfValor.getStyleClass().remove("error");
        }

        if (cbbFormaPagamento.getSelectionModel().isEmpty()) {
            valido = false;
            cbbFormaPagamento.getStyleClass().add("error");
        } else {
            cbbFormaPagamento.getStyleClass().remove("error");
        }
        return valido;
    }

    private void carregaCombos() {
        cbbCentroCusto.setItems(FXCollections.observableArrayList(centroCustoService.combo()));
        cbbFormaPagamento.setItems(FXCollections.observableArrayList(FormaPagamentoUtils.listCombo()));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnCliente.setGraphic(new MaximaIcone().getPesquisa());
        btnAddParcela.setGraphic(new MaximaIcone().getIconeNovo());
    }

    /**
     * The search button opens the dialog directly, while Enter in the code field tries the direct
     * lookup first. The Delete key on the table removes the selected instalment.
     */
    private void registraAcoes() {
        btnSalva.setOnAction(event -> salva());
        btnCliente.setOnAction(event -> pesquisaClienteForm());
        btnAddParcela.setOnAction(event -> addParcela());
        tfClienteCodigo.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaCliente();
            }
        });
        tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteParcela();
            }
        });
    }

}
