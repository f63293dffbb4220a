/*
 * Lists the receivable instalments that fall due in a chosen date range and runs the actions a
 * user takes on them. `initialize` loads the configuration, sets the range to the current month,
 * wires the table and buttons, and fills the table. Each action first checks the permitted actions
 * that `inicializa` loads for the logged-in user. After that it reads the table selection and
 * calls a service or opens a modal form. The table is reloaded after the form closes. Boleto
 * generation takes the next "nosso número" values from the configured bank record, builds the
 * boletos, stores them and writes the last number used back.
 */
package br.com.jalrira.financeiro.controller;

import br.com.caelum.stella.DigitoPara;
import br.com.caelum.stella.boleto.utils.StellaStringUtils;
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
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.relatorio.controller.RelatorioVendaProdutoController;
import br.com.jalrira.financeiro.modelo.BancoBoleto;
import br.com.jalrira.financeiro.modelo.BoletoEmitido;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.service.BancoBoletoService;
import br.com.jalrira.financeiro.service.BoletoEmitidoService;
import br.com.jalrira.financeiro.service.BoletoTecnospeedService;
import br.com.jalrira.financeiro.service.ContaReceberParcelaService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ContaReceberController extends MaximaController implements Initializable {

    @FXML
    private Button btnRecebimento;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnAddContaReceber;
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
    private BoletoTecnospeedService tecnospeedService;
    @Autowired
    private BancoBoletoService bancoBoletoService;
    @Autowired
    private UsuarioService usuarioService;

    /**
     * variáveis de controle
     */
    private ObservableList<ContaReceberParcela> contaReceberParcelaList;
    private ControleSAT controleSAT;
    /**
     * Configuration loaded once in `initialize`. `geraBoleto` takes the bank record for boletos
     * from it, so configuration changes made while this screen is open are not seen.
     */
    private Configuracao conf;

    public ContaReceberController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        conf = configuracaoService.load();
        tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());
        contaReceberParcelaList = FXCollections.observableArrayList();
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
            }
        });
        
        carregaIcones();
        setColumnProperties();
        loadTabela();
        registraAcoes();
        carregaCombos();
        
    }

    @Override
    public void inicializa() {
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.ContaReceber);
    }

    private void imprimeVendaSelecionada() {
        ContaReceberParcela contaReceberParcela = tabela.getSelectionModel().getSelectedItem();
        if (contaReceberParcela == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada para impressão.");
            return;
        }
    }

    /**
     * Opens the edit form for a single selected instalment. If several rows are selected,
     * `getSelectedItem` gives only one of them.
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
        // The instalment is reloaded from the service rather than taken from the table row. The
        // payment check then sees the stored state, including payments made after the table was
        // filled.
        contaReceberParcela = contaReceberParcelaService.load(contaReceberParcela.getId());
        if (contaReceberParcela.existePagamento()) {
            MaximaAlert.aviso(stageManager, "Parcela com recebimento efetuado. Não pode ser alterada.");
            return;
        }
        try {
            // `createWindowForm` returns a stage whose user data is the form's controller. The
            // controller is cast and initialised before `showAndWait`, which blocks until the form
            // closes; only then is the table refreshed.
            Stage formContaPagar = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/contaReceber/ContaReceberEditaForm.fxml",
                    "Edição de Contas a Receber");
            ContaReceberEditaFormController controller = (ContaReceberEditaFormController) formContaPagar.getUserData();
            controller.inicializa(contaReceberParcela);
            formContaPagar.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarController.class.getSimpleName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ContaReceberEditaForm'.\n");
        }

    }

    /**
     * Opens the registration form. Passing null to the form controller's `inicializa` starts it
     * without an existing instalment.
     */
    private void novoContaReceber() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        try {
            Stage formContaReceber = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/contaReceber/ContaReceberForm.fxml",
                    "Cadastro de Contas a Receber");
            ContaReceberFormController controller = (ContaReceberFormController) formContaReceber.getUserData();
            controller.inicializa(null);
            formContaReceber.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarController.class.getSimpleName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ContaReceberForm'.\n");
        }

    }

    /**
     * Opens one of two receipt forms, chosen by how many rows are selected. With one row the
     * instalment is reloaded and sent to the single receipt form. With several rows the whole
     * selection goes to the multiple receipt form, but only if every row belongs to the same
     * client.
     */
    private void efetuaRecebimento() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.RECEBIMENTO)) {
            return;
        }
        if (tabela.getSelectionModel().getSelectedItems().isEmpty()) {
            MaximaAlert.aviso(stageManager, "Selecione uma parcela para receber!");
            return;
        }
        if (tabela.getSelectionModel().getSelectedItems().size() != 1) {
            // Clients are compared by id against the first selected row. For example, rows for
            // client ids 7, 7 and 9 stop at the third row and nothing is opened.
            List<ContaReceberParcela> parcelas = tabela.getSelectionModel().getSelectedItems();
            Cliente cliente = parcelas.get(0).getCliente();
            Boolean mesmoCliente = true;
            for (ContaReceberParcela parc : parcelas) {
                if (!parc.getCliente().getId().equals(cliente.getId())) {
                    mesmoCliente = false;
                    break;
                }
            }
            if (!mesmoCliente) {
                MaximaAlert.aviso(stageManager, "Operção não permitida. Clientes diversos selecionados.");
                return;
            }
            try {
                Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/contaReceber/RecebimentoMultiploForm.fxml",
                        "Recebimento");
                RecebimentoMultiploFormController controller = (RecebimentoMultiploFormController) stage.getUserData();
                controller.inicializa(parcelas);
                stage.showAndWait();
                loadTabela();
            } catch (IOException ex) {
                Logger.getLogger(ContaReceberController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o módulo de recebimento.\n" + ex.getMessage());
            }
            // This return keeps the multiple-selection path from falling through to the
            // single-instalment code below.
            return;
        }
        ContaReceberParcela contaReceberParcela = tabela.getSelectionModel().getSelectedItem();
        contaReceberParcela = contaReceberParcelaService.load(contaReceberParcela.getId());
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/contaReceber/RecebimentoForm.fxml",
                    "Recebimento");
            RecebimentoFormController controller = (RecebimentoFormController) stage.getUserData();
            controller.inicializa(contaReceberParcela);
            stage.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ContaReceberController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o módulo de recebimento.\n" + ex.getMessage());
        }
    }

    /**
     * Builds one boleto for each selected instalment. Every instalment gets a new "nosso número"
     * counting up from the value stored on the configured bank record.
     */
    private void geraBoleto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, br.com.jalrira.administrativo.modelo.PermissaoControleAcao.BOLETO_EMITIR)) {
            return;
        }
        ObservableList<ContaReceberParcela> parcelas = tabela.getSelectionModel().getSelectedItems();
        if (parcelas == null || parcelas.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Selecione ao menos uma parcela para gerar o boleto.");
            return;
        }
        List<BoletoEmitido> boletos = new ArrayList<>();
        BancoBoleto bancoBoleto = bancoBoletoService.load(conf.getBancoBoleto().getId());
        // The stored "nosso número" is kept as a string and must hold only digits for
        // `Long.parseLong` to accept it.
        Long nossoNumero = Long.parseLong(bancoBoleto.getNossoNumero());
        boolean erro = false;

        for (ContaReceberParcela parcela : parcelas) {
            // Each instalment is reloaded so that its boleto flag reflects the stored state, not
            // the row as it was loaded into the table.
            parcela = contaReceberParcelaService.load(parcela.getId());
            if (!parcela.getBoleto()) {
                try {
                    // The counter is increased before use, so the first boleto gets stored value +
                    // 1. For example, a stored "100" with two instalments gives 101 and 102.
                    nossoNumero++;
                    boletos.add(getBoletoEmitido(bancoBoleto, parcela, nossoNumero.toString()));
                } catch (Exception e) {
                    Logger.getLogger(ContaReceberController.class.getSimpleName()).log(Level.SEVERE, null, e);
                    // A failure while building one boleto is logged and shown, and the loop goes
                    // on with the next instalment. `calculaDVNossoNumero` throws an
                    // `IllegalArgumentException` for a number longer than 12 digits, and that
                    // exception is caught here.
                    MaximaAlert.aviso(stageManager, "Erro: Não foi possível gerar o boleto.");
                }
            } else {
                MaximaAlert.aviso(stageManager, "Boleto já emitido para a parcela [ " + parcela.getId() + " ].");
                // One instalment that already has a boleto stops the whole batch. Nothing built so
                // far is stored and the bank counter is not written back.
                erro = true;
                break;
            }
        }
        if (erro) {
            return;
        }
        boletoEmitidoService.add(boletos);
        // The bank record is reloaded before the last used number is set, and this last number is
        // then saved. In the example above it would be stored as "102".
        bancoBoleto = bancoBoletoService.load(bancoBoleto.getId());
        bancoBoleto.setNossoNumero(nossoNumero.toString());
        bancoBoletoService.save(bancoBoleto);
        MaximaAlert.informe(stageManager, "Boleto(s) emitido(s) com sucesso.");
        loadTabela();
    }

    /**
     * Builds an unsaved boleto from the bank record's account data, the instalment's client and
     * the instalment itself. The client's municipality and its state must be present, because
     * their name and abbreviation are read here.
     */
    private BoletoEmitido getBoletoEmitido(BancoBoleto bancoBoleto, ContaReceberParcela contaReceberParcela, String nossoNumero) {
        BoletoEmitido boletoEmitido = new BoletoEmitido();
        boletoEmitido.setAgencia(bancoBoleto.getAgencia());
        boletoEmitido.setAgenciaDigito(bancoBoleto.getAgenciaDigito());
        boletoEmitido.setBancoTipo(bancoBoleto.getBancoTipo());
        boletoEmitido.setCarteira(bancoBoleto.getCarteira());

        Cliente cliente = contaReceberParcela.getCliente();
        boletoEmitido.setCliente(cliente);
        boletoEmitido.setClienteBairro(cliente.getBairro());
        boletoEmitido.setClienteCep(cliente.getCep());
        boletoEmitido.setClienteCnpj(cliente.getCpf());
        boletoEmitido.setClienteEndereco(cliente.getEndereco());
        boletoEmitido.setClienteNumero(cliente.getNumero());
        boletoEmitido.setClienteMunicipio(cliente.getMunicipio().getNome());
        boletoEmitido.setClienteNome(cliente.getNome());
        boletoEmitido.setClienteUF(cliente.getMunicipio().getEstado().getSigla());

        boletoEmitido.setConta(bancoBoleto.getConta());
        boletoEmitido.setContaDigito(bancoBoleto.getContaDigito());
        boletoEmitido.setContaReceberParcela(contaReceberParcela);
        boletoEmitido.setDataEmissao(LocalDate.now());
        boletoEmitido.setDataVencimento(contaReceberParcela.getDataVencimento());
        boletoEmitido.setEmail(Boolean.FALSE);
        boletoEmitido.setNossoNumero(nossoNumero);
        // The check digit comes from `calculaDVNossoNumero`, so the stored digit always matches
        // the "nosso número" passed in.
        boletoEmitido.setNossoNumeroDigito(calculaDVNossoNumero(nossoNumero));
        // The document number is the instalment's id, and the amount is the instalment's pending
        // value, not its original value.
        boletoEmitido.setNumeroDocumento(String.valueOf(contaReceberParcela.getId()));
        boletoEmitido.setNumeroConvenio(bancoBoleto.getNumeroConvenio());
        // New boletos start with the e-mail flag and the remittance flag both set to false.
        boletoEmitido.setRemessa(Boolean.FALSE);
        boletoEmitido.setValor(contaReceberParcela.getValorPendente());
        return boletoEmitido;
    }

    /**
     * Computes a mod-11 check digit with the Stella `DigitoPara` builder. The number is
     * left-padded with zeros to 12 digits. Digits are weighted 2 to 9, cycling from the rightmost
     * digit, and the weighted sum is taken mod 11.
     */
    public String calculaDVNossoNumero(String nossoNumero) {
        if (nossoNumero != null && nossoNumero.length() <= 12) {
            DigitoPara digitoPara = new DigitoPara(StellaStringUtils.leftPadWithZeros(nossoNumero, 12));
            // A remainder of 1 is replaced by "0" and a remainder of 10 by "1". Any other
            // remainder is returned unchanged. A null input, or one longer than 12 characters,
            // throws.
            int digito = Integer.parseInt(digitoPara.comMultiplicadoresDeAte(2, 9).mod(11).trocandoPorSeEncontrar("0", new Integer[]{1}).trocandoPorSeEncontrar("1", new Integer[]{10}).calcula());
            // Remainders 2 to 9 become 11 minus the remainder; 0 and the replaced values stay as
            // they are. Example: "1" is padded to "000000000001", the sum is 1×2 = 2, 2 mod 11 =
            // 2, and the digit is 11 − 2 = 9.
            if (digito > 1) {
                digito = 11 - digito;
            }
            return String.valueOf(digito);
        } else {
            throw new IllegalArgumentException("Nosso Número inválido: " + nossoNumero);
        }
    }

    /**
     * Removes exactly one instalment. A multiple selection is rejected first, then an empty
     * selection. An instalment already marked as deleted is refused before the confirmation dialog
     * appears.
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
            contaReceberParcelaService.remove(contaReceberParcela);
            MaximaAlert.informe(stageManager, "Parcela removida com sucesso.");
            loadTabela();

        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(ContaReceberController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
            return;
        }
    }

    private void setColumnProperties() {
        // `PropertyValueFactory` reads each cell through the getter named by the property on
        // `ContaReceberParcela`. Renaming a getter leaves its column blank instead of causing a
        // compile error.
        colCodigo.setCellValueFactory(new PropertyValueFactory("id"));
        colData.setCellValueFactory(new PropertyValueFactory("dataVencimento"));
        colCliente.setCellValueFactory(new PropertyValueFactory("cliente"));
        colObservacao.setCellValueFactory(new PropertyValueFactory("historico"));
        colFormaPagamento.setCellValueFactory(new PropertyValueFactory("formaPagamento"));
        colTotal.setCellValueFactory(new PropertyValueFactory("valor"));
        colTotalPendente.setCellValueFactory(new PropertyValueFactory("valorPendente"));

        colData.setCellFactory(new ColumnDateFormatter());
        colTotal.setCellFactory(new ColumnNumberFormatter());
        colTotalPendente.setCellFactory(new ColumnNumberFormatter());
        lblTotal.setAlignment(Pos.CENTER_RIGHT);

        // Multiple selection is what lets receipt, boleto generation and booklet printing work on
        // several rows at once.
        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

    }

    /**
     * Refills the table from the service using the date range, the text filter and the optional
     * payment method. The total label comes from a separate service call with the same arguments.
     */
    private void loadTabela() {
        // The list is cleared before the dates are checked, so an invalid range leaves the table
        // empty instead of showing stale rows.
        contaReceberParcelaList.clear();
        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();
        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }
        // The filter text is wrapped in `%` on both sides as a contains pattern. For example, "
        // ana " becomes "%ana%", and empty text gives "%%".
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";
        List<ContaReceberParcela> list;
        BigDecimal total;
        // With no payment method selected, the overloads without one are called. Otherwise both
        // the list and the total are restricted to the selected method.
        if (cbbFormaPagamento.getSelectionModel().getSelectedItem() == null) {
            list = contaReceberParcelaService.lista(inicio, fim, filtro);
            total = contaReceberParcelaService.total(inicio, fim, filtro);
        } else {
            list = contaReceberParcelaService.lista(inicio, fim, filtro, cbbFormaPagamento.getSelectionModel().getSelectedItem());
            total = contaReceberParcelaService.total(inicio, fim, filtro, cbbFormaPagamento.getSelectionModel().getSelectedItem());
        }
        contaReceberParcelaList.addAll(list);
        tabela.setItems(contaReceberParcelaList);
        // The total is shown with two decimal places after the "VALOR TOTAL: R$" prefix.
        lblTotal.setText("VALOR TOTAL: R$ " + MaximaNumber.bigDecimalToString(total, 2));
    }

    private void carregaCombos() {
        cbbFormaPagamento.setItems(FXCollections.observableArrayList(FormaPagamentoUtils.listCombo()));
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnRecebimento.setGraphic(maximaIcone.getIconeMoney());
        btnDelete.setGraphic(maximaIcone.getIconeDelete());
        btnPesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    /**
     * Binds each button to its action and adds a context menu on the table for boletos and
     * booklets. Pressing Enter in the filter field runs the same search as the search button.
     */
    private void registraAcoes() {
        btnEdita.setOnAction(event -> editaContaReceber());
        btnAddContaReceber.setOnAction(event -> novoContaReceber());
        btnRecebimento.setOnAction(event -> efetuaRecebimento());
        btnDelete.setOnAction(event -> deleteParcela());
        btnPesquisa.setOnAction(event -> loadTabela());
        MenuItem menuBoleto = new MenuItem("Gerar Boleto");
        menuBoleto.setOnAction(event -> geraBoleto());
        MenuItem menuCarne = new MenuItem("Imprimir Carnê");
        menuCarne.setOnAction(event -> imprimirCarne());
        tabela.setContextMenu(new ContextMenu(menuBoleto, menuCarne));
        tfFiltro.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }

    /**
     * Prints a payment booklet from the selected instalments, which are passed to the compiled
     * Jasper report as a bean data source.
     */
    private void imprimirCarne() {
        ObservableList<ContaReceberParcela> parcelas = tabela.getSelectionModel().getSelectedItems();
        if (parcelas == null || parcelas.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Selecione ao menos uma parcela para imprimir carne.");
            return;
        }

        try {
            // The report receives the logo and PIX QR code image names as parameters. The report
            // design is what resolves them.
            Map<String, Object> params = new HashMap<>();
            params.put("logo", "logo_boleto.png");
            params.put("pix", "pix_qrcode.jpeg");
            JRDataSource jrds = new JRBeanCollectionDataSource(parcelas);
            new PrintReport().showReport("/jasper/financeiro/contasReceber/carne-receber.jasper",jrds,params);
        } catch (JRException ex) {
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(RelatorioVendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }
    }
}
