/*
 * Creates one or more accounts-payable instalments for a supplier in one window. The user picks
 * the supplier by typing its code and pressing Enter, or through a search dialog, and fills the
 * header: cost centre, launch date and note number. Instalments are then added in batches from the
 * instalment fields into the in-memory list parcelas, which loadTabela mirrors into the table and
 * renumbers, and pressing Delete on the table removes the selected instalment. Saving validates
 * the header and passes the supplier, header values and whole list to the service in one call,
 * closing the window on success. inicializa resets this state and must be called after FXML
 * initialization.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.service.CentroCustoService;
import br.com.jalrira.financeiro.service.ContaPagarParcelaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.geral.controller.FornecedorPesquisaController;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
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
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ContaPagarFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfFornecedorCodigo;
    @FXML
    private TextField tfFornecedorDescricao;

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
    private TableView<ContaPagarParcela> tabela;
    @FXML
    private TableColumn<ContaPagarParcela, String> colVencimento;
    @FXML
    private TableColumn<ContaPagarParcela, String> colHistorico;
    @FXML
    private TableColumn<ContaPagarParcela, BigDecimal> colValor;

    @FXML
    private Button btnSalva;
    @FXML
    private Button btnFornecedor;
    @FXML
    private Button btnAddParcela;

    // Services
    @Autowired
    @Lazy
    private StageManager stageManager;
    @Autowired
    private FornecedorService fornecedorService;
    @Autowired
    private ContaPagarParcelaService contaPagarParcelaService;
    @Autowired
    private CentroCustoService centroCustoService;

    // properties
    private Fornecedor fornecedor;
    // lista de parcelas add
    private List<ContaPagarParcela> parcelas;
    // contas a pagar para tabela
    private ObservableList<ContaPagarParcela> contaPagarParcelaList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
        carregaMascaras();
        // Column bindings are set once here; the table contents are bound later, in inicializa.
        this.setColumnProperties();
    }

    public void inicializa(ContaPagarParcela cpp) {
        // Métodos de carregamento dos dados iniciais.
        this.fornecedor = null;
        this.parcelas = null;
        // The backing list must exist before loadTabela clears it.
        contaPagarParcelaList = FXCollections.observableArrayList();
        loadTabela();
        // datas default
        tfDataLancamento.setValue(LocalDate.now());
        tfFornecedorCodigo.requestFocus();
    }

    // salva conta a pagar
    private void salva() {
        if (!validaForm()) {
            return;
        }
        try {
            // The whole batch of instalments goes to the service together with the header values;
            // a rejection arrives as MaximaValidacaoException.
            contaPagarParcelaService.add(
                    this.fornecedor,
                    cbbCentroCusto.getSelectionModel().getSelectedItem(),
                    tfDataLancamento.getValue(),
                    MaximaUtils.getText(tfNumeroNota.getText()),
                    parcelas
            );

            MaximaAlert.informe(stageManager, "Conta(s) a pagar cadastrada(s) com sucesso.");
            // The window is reached through the add-instalment button's scene; because it closes
            // only after success, the entered data stays in the form when saving fails.
            Stage stage = (Stage) btnAddParcela.getScene().getWindow();
            stage.close();

        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: " + ex.getMessage());
        }
    }

    // Adiciona nova parcela
    private void addParcela() {
        if (!validaFormParcela()) {
            return;
        }

        // Created lazily so that instalments from several add batches accumulate in the same list.
        if (parcelas == null) {
            parcelas = new ArrayList<>();
        }

        int nParcelas = MaximaNumber.toInt(tfQuantidade.getText());
        // A first due date in the past needs explicit confirmation; answering no aborts without
        // adding anything.
        if (tfDataVencimento.getValue().isBefore(LocalDate.now())) {
            if (!MaximaAlert.SIM_NAO(stageManager, "Data de vencimento anterior a data atual. Deseja continuar?")) {
                return;
            }
        }

        // Creates nParcelas instalments with the same value, each spaced from the first due date
        // by its index i.
        for (int i = 0; i < nParcelas; i++) {
            ContaPagarParcela obj = new ContaPagarParcela();

            // data vencimento
            LocalDate primeiraParcela = tfDataVencimento.getValue();
            Integer intervalo = MaximaNumber.toInt(tfIntervalo.getText());
            // intervalo em meses ou dias
            if (intervalo > 0) {

                // acrescenta dias conforme intervalo
                LocalDate venc = primeiraParcela.plusDays(intervalo * i);

                obj.setDataVencimento(venc);
            } else {
                // acrescenta um mes para cada parcela
                LocalDate venc = primeiraParcela.plusMonths(i);
                obj.setDataVencimento(venc);
            }
            // restante dos dados
            obj.setDataEmissao(LocalDateTime.now());
            // This label is temporary, because loadTabela replaces every number with its 1-based
            // position in the list.
            obj.setNumeroParcela("Parcela " + (i + 1));
            obj.setQuitado(false);
            // The identifier is the current time in milliseconds when the instalment is built.
            obj.setIdentificador(new Date().getTime());
            obj.setValor(MaximaNumber.moneyToBigDecimal(tfValor.getText()));
            // A new instalment starts with its full value pending.
            obj.setValorPendente(obj.getValor());
            obj.setHistorico(tfHistorico.getText());
            obj.setFormaPagamento(cbbFormaPagamento.getSelectionModel().getSelectedItem());

            parcelas.add(obj);
        }

        // Refreshes and renumbers the table, then clears only the instalment fields, keeping the
        // supplier and header.
        loadTabela();
        limpaFormParcela(); // form parcela
    }

    private void deleteParcela() {
        ContaPagarParcela parc = tabela.getSelectionModel().getSelectedItem();
        if (parc == null) {
            return;
        }

        int count = 0;
        // Matching is by instalment number, which is distinct per entry because loadTabela
        // renumbers all entries 1..n; the loop breaks right after removing, so iteration never
        // continues over the modified list.
        for (ContaPagarParcela parcela : parcelas) {
            if (parcela.getNumeroParcela().equals(parc.getNumeroParcela())) {
                System.out.println("== COUNT: " + count);
                parcelas.remove(count);
                break;
            }
            count++;
        }
        // Renumbering closes the gap: deleting 2 from 1, 2, 3 leaves 1, 2.
        loadTabela();
    }

    private void limpaFormParcela() {
        cbbFormaPagamento.getSelectionModel().select(null);
        tfDataVencimento.setValue(null);
        tfQuantidade.setText(null);
        tfIntervalo.setText(null);
        tfValor.setText(null);
        tfHistorico.setText(null);
    }

    /**
     * Configura os valores e a formatação das colunas da tabela.
     */
    private void setColumnProperties() {
        // PropertyValueFactory reads the named properties of each ContaPagarParcela row through
        // its getters.
        colVencimento.setCellValueFactory(new PropertyValueFactory<>("dataVencimento"));
        colHistorico.setCellValueFactory(new PropertyValueFactory<>("historico"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));

        // The formatter cell factories render the due date and the value; the raw Callback casts
        // fit them to these column types.
        colVencimento.setCellFactory((Callback) new ColumnDateFormatter());
        colValor.setCellFactory((Callback) new ColumnNumberFormatter());
    }

    /**
     * Faz a ligação da lista com a tabela.
     */
    private void loadTabela() {
        // preciso atualizar o sequencial das parcelas por causa da deleção
        contaPagarParcelaList.clear();

        // With no instalments added yet, the table is shown empty.
        if (parcelas != null) {
            contaPagarParcelaList.addAll(parcelas);

            int cont = 1;
            for (ContaPagarParcela parc : parcelas) {
                // Numbers are assigned after copying into the backing list, but both lists hold
                // the same objects, so the table rows carry the new numbers too.
                parc.setNumeroParcela(String.valueOf(cont));
                cont++;
            }
        }

        tabela.setItems(contaPagarParcelaList);
    }

    private void carregaMascaras() {
        MaximaMask.monetaryField(tfValor);
    }

    /**
     * Método para pesquisa de fornecedor
     */
    private void pesquisaFornecedor() {
        // The text is trimmed so that surrounding spaces neither break the numeric lookup nor
        // reach the search dialog.
        String fornecedorCodigo = tfFornecedorCodigo.getText().trim();
        if (fornecedorCodigo.isEmpty()) {
            return;
        }

        try {
            // tenta converter valor
            Long fornecedorCodigoNumero = Long.valueOf(fornecedorCodigo);

            // Procura fornecedor pelo seu código
            Fornecedor fornecedorPesquisa = fornecedorService.getById(fornecedorCodigoNumero);
            if (fornecedorPesquisa != null) {
                fornecedor = fornecedorPesquisa;
                loadDadosFornecedor();
                return;
            }
        } catch (NumberFormatException e) {
            // não converteu ok... segue para tentar pesquisar por outros meios
        }

        // executar form
        pesquisaFornecedorForm();
    }

    private void pesquisaFornecedorForm() {
        try {
            // createWindowForm returns a stage whose user data is the dialog's controller; the
            // typed text becomes its initial search term.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/fornecedor/FornecedorPesquisa.fxml", "Pesquisa de fornecedor");
            FornecedorPesquisaController controller = (FornecedorPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfFornecedorCodigo.getText().trim());
            // showAndWait blocks until the dialog closes, so the selection is read only
            // afterwards; closing without a selection leaves the current supplier unchanged.
            stage.showAndWait();
            // resultado
            Fornecedor fornecedorPesquisa = controller.getFornecedorSelecionado();
            if (fornecedorPesquisa != null) {
                fornecedor = fornecedorPesquisa;
                loadDadosFornecedor();
            }
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'FornecedorPesquisa'");
        }
    }

    /**
     * Carrega dados do fornecedor
     */
    private void loadDadosFornecedor() {
        if (fornecedor != null) {
            // Shows the code and the uppercased name, then moves focus to the launch date, the
            // next header field.
            tfFornecedorCodigo.setText(fornecedor.getId().toString());
            tfFornecedorDescricao.setText(fornecedor.getNome().toUpperCase());
            // requer o próximo campo
            tfDataLancamento.requestFocus();
        } else {
            // With no supplier the fields are cleared and focus returns to the code field.
            tfFornecedorCodigo.setText("");
            tfFornecedorDescricao.setText("");
            tfFornecedorCodigo.requestFocus();
        }
    }

    /**
     * Validar o formulário
     */
    private boolean validaForm() {
        // Every check runs even after a failure, so all invalid header fields are marked with the
        // "error" style class at once, and fields that pass lose that class.
        boolean valido = true;

        // Fornecedor
        if (fornecedor == null) {
            tfFornecedorCodigo.getStyleClass().add("error");
            tfFornecedorDescricao.getStyleClass().add("error");
            valido = false;
        } else {
            tfFornecedorCodigo.getStyleClass().remove("error");
            tfFornecedorDescricao.getStyleClass().remove("error");
        }

        // centro de custo
        if (cbbCentroCusto.getSelectionModel().isEmpty()) {
            valido = false;
            cbbCentroCusto.getStyleClass().add("error");
        } else {
            cbbCentroCusto.getStyleClass().remove("error");
        }

        // data lançamento
        if (tfDataLancamento.getValue() == null) {
            valido = false;
            tfDataLancamento.getStyleClass().add("error");
        } else {
            tfDataLancamento.getStyleClass().remove("error");
        }

        return valido;
    }

    /**
     * Validar os dados da parcela
     */
    private boolean validaFormParcela() {
        // Uses the same marking scheme as validaForm, applied to the instalment fields that
        // addParcela reads.
        boolean valido = true;

        // data vencimento
        if (tfDataVencimento.getValue() == null) {
            valido = false;
            tfDataVencimento.getStyleClass().add("error");
        } else {
            tfDataVencimento.getStyleClass().remove("error");
        }

        // quantidade
        int nParcelas = MaximaNumber.toInt(tfQuantidade.getText());
        // The quantity must be at least one.
        if (nParcelas <= 0) {
            valido = false;
            tfQuantidade.getStyleClass().add("error");
        } else {
            tfQuantidade.getStyleClass().remove("error");
        }

        // valor da parcela
        BigDecimal valorParcela = MaximaNumber.moneyToBigDecimal(tfValor.getText());
        if (valorParcela == null || valorParcela.compareTo(BigDecimal.ZERO) <= 0) {
            valido = false;
            tfValor.getStyleClass().add("error");
        } else {
            tfValor.getStyleClass().remove("error");
        }

        // forma pagamento
        if (cbbFormaPagamento.getSelectionModel().isEmpty()) {
            valido = false;
            cbbFormaPagamento.getStyleClass().add("error");
        } else {
            cbbFormaPagamento.getStyleClass().remove("error");
        }

        return valido;
    }

    private void carregaCombos() {
        // centro de custo
        cbbCentroCusto.setItems(
                FXCollections.observableArrayList(centroCustoService.combo())
        );
        // forma pagamento
        cbbFormaPagamento.setItems(
                FXCollections.observableArrayList(FormaPagamentoUtils.listCombo())
        );
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnFornecedor.setGraphic(new MaximaIcone().getPesquisa());
        btnAddParcela.setGraphic(new MaximaIcone().getIconeNovo());
    }

    private void registraAcoes() {
        // Salvar
        btnSalva.setOnAction((ActionEvent event) -> {
            salva();
        });
        // Pesquisa de fornecedor
        btnFornecedor.setOnAction((ActionEvent event) -> {
            pesquisaFornecedorForm();
        });
        // Adiciona parcela
        btnAddParcela.setOnAction((ActionEvent event) -> {
            addParcela();
        });
        // Pesquisa de fornecedor por código ou enter
        tfFornecedorCodigo.setOnKeyPressed((KeyEvent e) -> {
            // KEY ENTER
            if (e.getCode() == KeyCode.ENTER) {

                pesquisaFornecedor();
            }
        });
        // Delete parcela
        tabela.setOnKeyPressed((KeyEvent e) -> {
            // KEY DELETE
            if (e.getCode() == KeyCode.DELETE) {
                deleteParcela();
            }
        });

    }

}
