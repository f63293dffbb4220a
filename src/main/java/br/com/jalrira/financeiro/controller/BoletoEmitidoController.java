/*
 * Lists issued boletos for a date range and text filter in a multi-select JavaFX table, shows
 * their summed value, and lets the user delete or print the selected rows. initialize loads the
 * configuration, seeds the date pickers with the current month, sets up the columns, fills the
 * table and then binds the buttons and the Enter key. Every search path (startup, the search
 * button, Enter in the filter, a successful delete) goes through loadTabela, which refills one
 * shared observable list. Printing either hands all selected rows to one carnê PDF generator or
 * builds one Stella Santander PDF per row. Deletion is gated by the action permissions that
 * inicializa fetches for the logged-in user.
 */
package br.com.jalrira.financeiro.controller;

import br.com.caelum.stella.boleto.Banco;
import br.com.caelum.stella.boleto.Beneficiario;
import br.com.caelum.stella.boleto.Boleto;
import br.com.caelum.stella.boleto.Datas;
import br.com.caelum.stella.boleto.Endereco;
import br.com.caelum.stella.boleto.Pagador;
import br.com.caelum.stella.boleto.bancos.Santander;
import br.com.caelum.stella.boleto.transformer.GeradorDeBoleto;
import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.financeiro.boleto.BopepoGerandoVariosBoletosEmUmPDF;
import br.com.jalrira.financeiro.modelo.BoletoEmitido;
import br.com.jalrira.financeiro.service.BancoBoletoService;
import br.com.jalrira.financeiro.service.BoletoEmitidoService;
import br.com.jalrira.financeiro.service.BoletoTecnospeedService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.geral.modelo.Empresa;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class BoletoEmitidoController extends MaximaController implements Initializable {

    @FXML
    private Button btnImprime;
    @FXML
    private Button btnDelete;
    @FXML
    private TableView<BoletoEmitido> tabela;
    @FXML
    private TableColumn<BoletoEmitido, String> colCliente;
    @FXML
    private TableColumn<BoletoEmitido, String> colCodigo;
    @FXML
    private TableColumn<BoletoEmitido, String> colData;
    @FXML
    private TableColumn<BoletoEmitido, BigDecimal> colTotal;
    @FXML
    private DatePicker tfInicio;
    @FXML
    private DatePicker tfFim;
    @FXML
    private TextField tfFiltro;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Label lblTotal;

    @Lazy
    @Autowired
    private StageManager stageManager;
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
     * Created once in initialize and then only cleared and refilled by loadTabela, so the table
     * keeps pointing at the same list instance.
     */
    private ObservableList<BoletoEmitido> boletoEmitidoList;

    /**
     * Loaded once when the screen initializes; imprimeUmPorFolha takes the beneficiary company
     * from it, so it must be set before any print.
     */
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        conf = configuracaoService.load();
        // Defaulting to the first and last day of the current month lets the first loadTabela pass
        // its null and order checks.
        tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());
        boletoEmitidoList = FXCollections.observableArrayList();
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {

            }
        });
        carregaIcones();
        // Columns get their value and cell factories, and multiple selection is enabled, before
        // the first load fills the table.
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // Fetches the actions the current user may perform on the BancoBoleto control;
        // deleteBoleto checks DELETE against this list.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.BancoBoleto);
    }

    private void deleteBoleto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        // The live selection of the table is passed straight to the service, so every highlighted
        // row is deleted in one call.
        List<BoletoEmitido> boletos = tabela.getSelectionModel().getSelectedItems();
        if (boletos == null || boletos.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Selecione ao menos um boleto para excluir.");
            return;
        }
        try {
            boletoEmitidoService.delete(boletos);
            MaximaAlert.informe(stageManager, "Boleto(s) excluído(s) com sucesso.");
            // Reloading with the same dates and filter drops the deleted rows and recomputes the
            // total label; on a MaximaException the error is logged and shown and the table is
            // left as it was.
            loadTabela();
        } catch (MaximaException ex) {
            Logger.getLogger(BoletoEmitidoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível excluir os boletos.\n" + ex.getMessage());
        }
    }

    private void imprimeBoleto() {
        ObservableList<BoletoEmitido> boletos = tabela.getSelectionModel().getSelectedItems();
        if (boletos == null || boletos.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Selecione ao menos um boleto para imprimir.");
            return;
        }
        // The configuration flag chooses between one combined carnê PDF for the whole selection
        // and one separate PDF file per boleto.
        if (MaximaConfig.getBoletoCarne()) {
            try {
                new BopepoGerandoVariosBoletosEmUmPDF().gerarPdfCarne(boletos);
            } catch (IOException ex) {
                Logger.getLogger(BoletoEmitidoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Erro ao gerar pdf dos boletos.\n" + ex.getMessage());
            }
        } else {
            // Rows are processed in selection order, each producing its own file through
            // imprimeUmPorFolha.
            boletos.forEach(boleto -> {
                imprimeUmPorFolha(boleto);
            });
        }

        MaximaAlert.informe(stageManager, "Boletos gerados com sucesso.");
    }

    private void imprimeUmPorFolha(BoletoEmitido boleto) {
        // Stella's Datas takes day, month and year as separate ints; the emission date fills both
        // the document and processing dates and the due date fills vencimento, so day 5 of month 3
        // becomes the arguments (5, 3, year).
        Datas datas = Datas.novasDatas()
                .comDocumento(boleto.getDataEmissao().getDayOfMonth(), boleto.getDataEmissao().getMonthValue(), boleto.getDataEmissao().getYear())
                .comProcessamento(boleto.getDataEmissao().getDayOfMonth(), boleto.getDataEmissao().getMonthValue(), boleto.getDataEmissao().getYear())
                .comVencimento(boleto.getDataVencimento().getDayOfMonth(), boleto.getDataVencimento().getMonthValue(), boleto.getDataVencimento().getYear());

        // The beneficiary is the company configured for NF-e, read from the configuration loaded
        // in initialize.
        Empresa empresa = conf.getEmpresaNFe();
        // The street line joins the company's address and number with ", ", giving "address,
        // number".
        Endereco enderecoBeneficiario = Endereco.novoEndereco()
                .comLogradouro(empresa.getEndereco() + ", " + empresa.getNumero())
                .comBairro(empresa.getBairro())
                .comCep(empresa.getCep())
                .comCidade(empresa.getMunicipio().getNome())
                .comUf(empresa.getMunicipio().getEstado().getSigla());
        // Agency, convenio and nosso número come from the stored boleto, not from the company; the
        // convenio number serves as both beneficiary code and convenio, its check digit is null
        // and the carteira is fixed at "101".
        Beneficiario beneficiario = Beneficiario.novoBeneficiario()
                .comNomeBeneficiario(empresa.getNome())
                .comAgencia(boleto.getAgencia()).comDigitoAgencia(boleto.getAgenciaDigito())
                .comCodigoBeneficiario(boleto.getNumeroConvenio()).comDigitoCodigoBeneficiario(null)
                .comNumeroConvenio(boleto.getNumeroConvenio())
                .comCarteira("101")
                .comEndereco(enderecoBeneficiario)
                .comNossoNumero(boleto.getNossoNumero()).comDigitoNossoNumero(boleto.getNossoNumeroDigito())
                .comDocumento(empresa.getCpf());

        System.out.println("*** NOSSO NUMERO: " + boleto.getNossoNumero());

        // The payer's data comes entirely from the client fields copied onto the boleto, using the
        // same "address, number" street format as the beneficiary.
        Endereco enderecoPagador = Endereco.novoEndereco()
                .comLogradouro(boleto.getClienteEndereco() + ", " + boleto.getClienteNumero())
                .comBairro(boleto.getClienteBairro())
                .comCep(boleto.getClienteCep())
                .comCidade(boleto.getClienteMunicipio())
                .comUf(boleto.getClienteUF());
        Pagador pagador = Pagador.novoPagador()
                .comNome(boleto.getClienteNome()).comDocumento(boleto.getClienteCnpj())
                .comEndereco(enderecoPagador);

        // The Santander layout is used for every boleto printed one per page.
        Banco banco = new Santander();
        // The value is passed as the BigDecimal's plain string form; the two instruction lines are
        // fixed text and the payment location is a single empty string.
        Boleto boletoGerado = Boleto.novoBoleto()
                .comBanco(banco)
                .comDatas(datas)
                .comBeneficiario(beneficiario)
                .comPagador(pagador)
                .comValorBoleto(boleto.getValor().toString())
                .comNumeroDoDocumento(boleto.getNumeroDocumento())
                .comInstrucoes(new String[]{"Após o vencimento cobrar multa de 2% e juros de 1% ao mês.",
                    "Não receber após 5 dias."})
                .comLocaisDePagamento(new String[]{""});

        GeradorDeBoleto gerador = new GeradorDeBoleto(boletoGerado);
        // The file goes to C:/Maxima/ and is named
        // numeroDocumento-dd-MM-yyyy-Boleto-Mensalidade-Maxima.pdf using the due date, so document
        // "123" yields "123-" followed by the formatted due date; a second print of the same
        // document and due date writes to the same path.
        gerador.geraPDF("C:/Maxima/" + boleto.getNumeroDocumento() + "-" + boleto.getDataVencimento().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + "-" + "Boleto-Mensalidade-Maxima.pdf");
    }

    private void setColumnProperties() {
        // PropertyValueFactory looks up the getters for these names on BoletoEmitido, so renaming
        // a property there breaks the column silently.
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("id"));
        colData.setCellValueFactory(new PropertyValueFactory<>("dataVencimento"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colTotal.setCellValueFactory(new PropertyValueFactory<>("valor"));
        // Custom cell factories format the due date and the value for display instead of showing
        // the raw objects.
        colData.setCellFactory(new ColumnDateFormatter());
        colTotal.setCellFactory(new ColumnNumberFormatter());
        lblTotal.setAlignment(Pos.CENTER_RIGHT);
        // Multiple selection is what lets print and delete act on several rows at once.
        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    private void loadTabela() {
        // Clearing first means a failed date check below leaves the table empty, while lblTotal
        // keeps its previous text.
        boletoEmitidoList.clear();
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
        // The filter is wrapped in % wildcards on both sides after trimming, so " ana " becomes
        // "%ana%" and an empty field becomes "%%".
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";
        // The rows and the total are queried separately with the same three arguments, so both
        // reflect the same range and filter.
        List<BoletoEmitido> list = boletoEmitidoService.lista(inicio, fim, filtro);
        boletoEmitidoList.addAll(list);
        tabela.setItems(boletoEmitidoList);
        // The total is formatted with two decimal places after the "R$" prefix.
        lblTotal.setText("VALOR TOTAL: R$ " + MaximaNumber.bigDecimalToString(boletoEmitidoService.total(inicio, fim, filtro), 2));
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        // btnImprime receives no icon here; only delete and search get graphics.
        btnDelete.setGraphic(maximaIcone.getIconeDelete());
        btnPesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    private void registraAcoes() {
        btnImprime.setOnAction((event) -> {
            imprimeBoleto();
        });
        btnDelete.setOnAction((event) -> {
            deleteBoleto();
        });
        btnPesquisa.setOnAction((event) -> {
            loadTabela();
        });

        // Enter in the filter field runs the same search as the search button, using the current
        // dates.
        tfFiltro.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });

    }
}
