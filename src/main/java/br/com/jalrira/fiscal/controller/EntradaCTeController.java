/*
 * Backs a JavaFX screen that lists stored transport-document (CT-e) entries for a date range and
 * text filter, imports new ones from XML files, and deletes selected ones. initialize loads the
 * configuration, defaults the range to the current month, binds the columns, fills the table and
 * wires the controls. Importing parses the chosen file with DFPersister, rejects an access key
 * already stored, copies emitter, recipient, ICMS and value fields into a new EntradaCTe and saves
 * it. Import, delete and search all end in loadTabela, which refills the one observable list the
 * table shows and recomputes the total label.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.modelo.EntradaCTe;
import br.com.jalrira.fiscal.service.EntradaCTeService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;

import com.fincatto.documentofiscal.cte300.classes.nota.CTeNotaInfo;
import com.fincatto.documentofiscal.cte300.classes.nota.CTeProcessado;
import com.fincatto.documentofiscal.utils.DFPersister;

import java.io.File;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class EntradaCTeController extends MaximaController implements Initializable {

    @FXML
    private Button btnEntradaManual;
    @FXML
    private Button btnImportaXml;
    @FXML
    private Button btnDelete;

    @FXML
    private TableView<EntradaCTe> tabela;
    @FXML
    private TableColumn<EntradaCTe, String> colFornecedor;
    @FXML
    private TableColumn<EntradaCTe, String> colNota;
    @FXML
    private TableColumn<EntradaCTe, String> colDestinatario;
    @FXML
    private TableColumn<EntradaCTe, String> colData;
    @FXML
    private TableColumn<EntradaCTe, BigDecimal> colTotal;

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

    @FXML
    private CheckBox ccbExcluida;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private EntradaCTeService entradaCTeService;

    @Autowired
    private ConfiguracaoService configuracaoService;

    /**
     * Created once in initialize and then only cleared and refilled, so the table stays bound to
     * this same instance.
     */
    private ObservableList<EntradaCTe> entradaCTeList;
    /**
     * Read once when the screen opens; importaXml takes the XML directory and the company's state
     * from it, so configuration saved later is not seen until the screen is reloaded.
     */
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb
    ) {

        conf = configuracaoService.load();
        carregaIcones();
        // Defaulting both dates lets the first loadTabela pass its null-date check.
        tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());
        // Must exist before loadTabela, which clears it on its first line.
        entradaCTeList = FXCollections.observableArrayList();

        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {

            }
        });

        // Column factories are set before loadTabela fills the rows.
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    /**
     * Each failed check shows a warning and returns before anything is saved; only a fully mapped,
     * not yet stored CT-e reaches salva.
     */
    private void importaXml() {
        if (conf.getCaminhoNFeEntrada() == null || conf.getCaminhoNFeEntrada().isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: Caminho para nota fiscal de entrada não configurado.\nNão é possível continuar.");
            return;
        }

        File diretorioXml = new File(conf.getCaminhoNFeEntrada());
        if (!diretorioXml.exists()) {
            // mkdir creates only the last folder of the path, so a missing parent folder makes it
            // return false and the import stops.
            boolean sucesso = diretorioXml.mkdir();
            if (!sucesso) {
                MaximaAlert.aviso(stageManager, "Erro: Diretório para armazenar os XML de entrada não encontrado.\nNão foi possível criar a pasta.\nNão é possível continuar.");
                return;
            }
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(diretorioXml);
        fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter("Nota Fiscal de Entrada", ".xml"));
        // Blocks until the user picks a file; cancelling returns null and ends the import quietly.
        File arquivoXml = fileChooser.showOpenDialog(btnImportaXml.getScene().getWindow());
        if (arquivoXml == null) {
            return;
        }

        CTeProcessado cteProcessado;
        try {
            // Any parse failure, such as a malformed file or another kind of XML, is logged and
            // shown as a warning.
            cteProcessado = (CTeProcessado) new DFPersister().read(CTeProcessado.class, arquivoXml);
        } catch (Exception ex) {
            Logger.getLogger(EntradaCTeController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível parsear o arquivo xml para objeto CT-e.\nVerifique se o arquivo xml é um conhecimento de transporte eletrônico.\nNão é possível continuar.");
            return;
        }

        if (cteProcessado == null) {
            MaximaAlert.aviso(stageManager, "Não foi possível salvar o CT-e.");
            return;
        }

        CTeNotaInfo cte = cteProcessado.getCte().getCteNotaInfo();
        EntradaCTe entradaCTe = new EntradaCTe();

        // The access key is the duplicate test: a key the service already finds ends the import
        // without changes.
        if (entradaCTeService.getByChaveAcesso(cte.getChaveAcesso()) != null) {
            MaximaAlert.aviso(stageManager, "CT-e já cadastrado no sistema.");
            return;
        }

        // ICMS fields are filled only when a 00 or 20 group is present; if both are, the 20 group
        // runs second and its values win, and with neither they stay unset.
        if (cte.getInformacoesRelativasImpostos() != null && cte.getInformacoesRelativasImpostos().getIcms() != null) {

            if (cte.getInformacoesRelativasImpostos().getIcms().getIcms00() != null) {
                entradaCTe.setAliquotaIcms(new BigDecimal(cte.getInformacoesRelativasImpostos().getIcms().getIcms00().getAliquotaICMS()));
                entradaCTe.setBaseCalculoIcms(new BigDecimal(cte.getInformacoesRelativasImpostos().getIcms().getIcms00().getBaseCalculoICMS()));
                entradaCTe.setValorIcms(new BigDecimal(cte.getInformacoesRelativasImpostos().getIcms().getIcms00().getValorICMS()));
                entradaCTe.setCst(cte.getInformacoesRelativasImpostos().getIcms().getIcms00().getCodigoSituacaoTributaria().getCodigo());
            }

            if (cte.getInformacoesRelativasImpostos().getIcms().getIcms20() != null) {
                entradaCTe.setAliquotaIcms(new BigDecimal(cte.getInformacoesRelativasImpostos().getIcms().getIcms20().getAliquotaICMS()));
                entradaCTe.setBaseCalculoIcms(new BigDecimal(cte.getInformacoesRelativasImpostos().getIcms().getIcms20().getBaseCalculoICMS()));
                entradaCTe.setValorIcms(new BigDecimal(cte.getInformacoesRelativasImpostos().getIcms().getIcms20().getValorICMS()));
                entradaCTe.setCst(cte.getInformacoesRelativasImpostos().getIcms().getIcms20().getCodigoSituacaoTributaria().getCodigo());
            }
        }

        // CFOP interestadual quando o destinatário está em outra UF
        String cfop = "1352";
        // Compares the recipient's UF with the company's state: recipient in SP and company in SP
        // keeps 1352, recipient in RJ gives 2352.
        if (!cte.getDestinatario().getEndereco().getSiglaUF().equals(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla())) {
            cfop = "2352";
        }
        entradaCTe.setCfop(cfop);
        entradaCTe.setChaveAcesso(cte.getChaveAcesso());
        // parseInt throws NumberFormatException on a blank or non-numeric municipality code, and
        // nothing here catches it, so the import stops before saving.
        entradaCTe.setCodigoMunicipioDestino(Integer.parseInt(cte.getDestinatario().getEndereco().getCodigoMunicipio()));
        entradaCTe.setCodigoMunicipioOrigem(Integer.parseInt(cte.getRemetente().getEndereco().getCodigoMunicipio()));
        // The issue date doubles as the service date.
        entradaCTe.setDataEmissao(cte.getIdentificacao().getDataEmissao().toLocalDate());
        entradaCTe.setDataServico(cte.getIdentificacao().getDataEmissao().toLocalDate());
        entradaCTe.setDestinatario(cte.getDestinatario().getRazaoSocial());
        // The CNPJ is stored when present; otherwise the recipient's CPF goes into the same field.
        if (cte.getDestinatario().getCnpj() != null) {
            entradaCTe.setDestinatarioCnpj(cte.getDestinatario().getCnpj());
        } else {
            entradaCTe.setDestinatarioCnpj(cte.getDestinatario().getCpf());
        }
        entradaCTe.setEmitente(cte.getEmitente().getRazaoSocial());
        entradaCTe.setEmitenteBairro(cte.getEmitente().getEnderEmit().getBairro());
        entradaCTe.setEmitenteCnpj(cte.getEmitente().getCnpj());
        entradaCTe.setEmitenteCodigoIBGE(Integer.parseInt(cte.getEmitente().getEnderEmit().getCodigoMunicipio()));
        entradaCTe.setEmitenteComplemento(cte.getEmitente().getEnderEmit().getComplemento());
        entradaCTe.setEmitenteEndereco(cte.getEmitente().getEnderEmit().getLogradouro());
        entradaCTe.setEmitenteIE(cte.getEmitente().getInscricaoEstadual());
        entradaCTe.setEmitenteNumero(cte.getEmitente().getEnderEmit().getNumero());
        // New imports start as not deleted, so they appear when the deleted checkbox is off.
        entradaCTe.setExcluida(Boolean.FALSE);
        entradaCTe.setNumero(cte.getIdentificacao().getNumero());
        entradaCTe.setObservacao("");
        entradaCTe.setSerie(cte.getIdentificacao().getSerie());
        // Both valor and valorServico take the total service value, while discount and non-taxed
        // value start at zero.
        entradaCTe.setValor(new BigDecimal(cte.getValorPrestacaoServico().getValorTotalPrestacaoServico()));
        entradaCTe.setValorDesconto(BigDecimal.ZERO);
        entradaCTe.setValorNaoTribuado(BigDecimal.ZERO);
        entradaCTe.setValorServico(new BigDecimal(cte.getValorPrestacaoServico().getValorTotalPrestacaoServico()));

        // Saved before the success alert and reload, so the new row shows only if its date falls
        // in the current range and it matches the filter.
        entradaCTeService.salva(entradaCTe);

        MaximaAlert.informe(stageManager, "CT-e importado com sucesso.");
        loadTabela();
    }

    /**
     * Reached by double-clicking a row; with no row selected it only warns.
     */
    private void edita() {
        EntradaCTe entradaCTe = tabela.getSelectionModel().getSelectedItem();
        if (entradaCTe == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma entrada de materiaPrima.");
            return;
        }

        if (entradaCTe.getExcluida() == null) {
            MaximaAlert.aviso(stageManager, "Aviso: Entrada de materiaPrima já excluida do banco de dados.\nNão pode ser editada.");
            return;
        }

        abreForm(entradaCTe);
    }

    private void entradaManual() {
        abreForm(null);
    }

    private void abreForm(EntradaCTe entradaCTe) {

    }

    /**
     * Needs a selected row and a yes answer to the confirmation before the service delete runs and
     * the table is reloaded.
     */
    private void delete() {
        EntradaCTe entradaCTe = tabela.getSelectionModel().getSelectedItem();
        if (entradaCTe == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma entrada de materiaPrima para remover.");
            return;
        }

        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja remover a entrada de materiaPrima?")) {
            return;
        }

        entradaCTeService.delete(entradaCTe);
        MaximaAlert.informe(stageManager, "CT-e deletado com sucesso.");
        loadTabela();
    }

    private void setColumnProperties() {
        // PropertyValueFactory finds each value by reflection through the matching getter on
        // EntradaCTe, so renaming a property there breaks the column silently.
        colNota.setCellValueFactory(new PropertyValueFactory<>("numero"));
        colData.setCellValueFactory(new PropertyValueFactory<>("dataEmissao"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory<>("emitente"));
        colDestinatario.setCellValueFactory(new PropertyValueFactory<>("destinatario"));
        colTotal.setCellValueFactory(new PropertyValueFactory<>("valor"));
        // Replace the default cells so dates and amounts are shown formatted instead of as raw
        // toString text.
        colData.setCellFactory(new ColumnDateFormatter());
        colTotal.setCellFactory(new ColumnNumberFormatter<>());

        lblTotal.setAlignment(Pos.CENTER_RIGHT);
    }

    /**
     * The list is cleared before the date checks, so invalid dates leave an empty table while
     * lblTotal keeps its previous text.
     */
    private void loadTabela() {
        entradaCTeList.clear();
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

        // The filter text is trimmed and wrapped in % wildcards: " abc " becomes "%abc%", and an
        // empty box gives "%%".
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";

        // The same four arguments go to lista and totalLista, so the label total covers exactly
        // the rows shown.
        List<EntradaCTe> list = entradaCTeService.lista(inicio, fim, ccbExcluida.isSelected(), filtro);
        entradaCTeList.addAll(list);
        tabela.setItems(entradaCTeList);
        // The total is shown with two decimals after an "R$ " prefix.
        lblTotal.setText("R$ " + MaximaNumber.bigDecimalToString(entradaCTeService.totalLista(inicio, fim, ccbExcluida.isSelected(), filtro), 2));

    }

    /**
     * Only three buttons get icons here; btnImportaXml keeps whatever the FXML gives it.
     */
    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnEntradaManual.setGraphic(maximaIcone.getIconeNovo());
        btnDelete.setGraphic(maximaIcone.getIconeDelete());
        btnPesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    private void registraAcoes() {
        btnEntradaManual.setOnAction((ActionEvent event) -> {
            entradaManual();
        });
        btnImportaXml.setOnAction((ActionEvent event) -> {
            importaXml();
        });
        btnDelete.setOnAction((ActionEvent event) -> {
            delete();
        });
        btnPesquisa.setOnAction((ActionEvent event) -> {
            loadTabela();
        });
        // Pressing Enter in the filter box runs the same search as the search button.
        tfFiltro.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
        // setOnMouseClicked keeps a single handler, so this one, set last in initialize, is the
        // one in effect.
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                edita();
            }
        });
    }
}
