/*
 * Drives a JavaFX screen that lists NF-e headers for a date range and text filter, shows the
 * summed value of authorized notes, and runs actions on the selected row: open or create it in a
 * form, delete, clone, print, export, e-mail, import a sale and void a number. Spring injects the
 * services, and initialize wires the table, default dates and button handlers once the FXML fields
 * exist. Each action that changes stored notes ends by calling loadTabela, which refills
 * notaFiscalList from the service. Permission checks read acoes, which inicializa fills for the
 * logged user, and company and e-mail data come from conf, loaded at start.
 */
package br.com.jalrira.nfe.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.controller.GetNumeroFormController;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaFile;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.controller.VendaProdutoPesquisaController;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.fiscal.modelo.NFeCobranca;
import br.com.jalrira.fiscal.modelo.NFeDestinatario;
import br.com.jalrira.fiscal.modelo.NFeDetalhe;
import br.com.jalrira.fiscal.modelo.NFeDocumento;
import br.com.jalrira.fiscal.modelo.NFeEmitente;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.fiscal.modelo.Ncm;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.nfe.service.NotaFiscalService;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.NFFinalidade;
import com.fincatto.documentofiscal.nfe400.classes.NFIndicadorFormaPagamento;
import com.fincatto.documentofiscal.nfe400.classes.NFModalidadeFrete;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFTipo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFOperacaoConsumidorFinal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * Screen controller created by Spring, whose annotated controls are filled by the FXML loader
 * before initialize runs.
 */
@Controller
public class NotaFiscalController extends MaximaController implements Initializable {

    @FXML
    private Button btnNovo;
    @FXML
    private Button btnImprime;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnImportaVenda;
    @FXML
    private Button btnExporta;
    @FXML
    private Button btnEmail;
    @FXML
    private Button btnInutilizar;
    @FXML
    private Button btnClonar;
    @FXML
    private TableView<NFeCabecalho> tabela;
    @FXML
    private TableColumn<NFeCabecalho, String> colSerie;
    @FXML
    private TableColumn<NFeCabecalho, String> colNumero;
    @FXML
    private TableColumn<NFeCabecalho, String> colData;
    @FXML
    private TableColumn<NFeCabecalho, String> colNaturezaOperacao;
    @FXML
    private TableColumn<NFeCabecalho, String> colDestinatario;
    @FXML
    private TableColumn<NFeCabecalho, String> colStatus;
    @FXML
    private TableColumn<NFeCabecalho, BigDecimal> colValor;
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
    private NotaFiscalService notaFiscalService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private UsuarioService usuarioService;
    @Autowired
    private NcmService ncmService;

    /**
     * Single backing list for the table; loadTabela clears and refills it instead of replacing it.
     */
    private ObservableList<NFeCabecalho> notaFiscalList;
    /**
     * Configuration read once in initialize; supplies the NF-e company, e-mail settings, default
     * nature of operation and extra contributor text used below.
     */
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Loaded first because the e-mail, emitter, item CFOP and voiding code all read conf.
        conf = configuracaoService.load();
        carregaIcones();
        // Default range runs from today to the last day of the current month.
        tfInicio.setValue(LocalDate.now());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());
        // Must exist before loadTabela, which clears it on entry.
        notaFiscalList = FXCollections.observableArrayList();
        // A double click opens the selected note through detalhaNota, which also checks the
        // issuing permission.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                detalhaNota();
            }
        });
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // Fills acoes with the actions the logged user may perform on the NF-e screen; every
        // PermissaoControleValida.acaoPermitida call below reads it.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.NotaFiscal);
    }

    /**
     * Deletes the selected note only while its status is EM_DIGITACAO and the user confirms; a
     * MaximaValidacaoException from the service is only logged, so the user then sees no message
     * and the table is not reloaded.
     */
    private void deleteNota() {
        NFeCabecalho notaFiscal = (NFeCabecalho) tabela.getSelectionModel().getSelectedItem();
        if (notaFiscal == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma nota fiscal para excluir.");
            return;
        }
        // Any other status, such as AUTORIZADA, blocks deletion before the confirmation is asked.
        if (!notaFiscal.getStatusNota().equals(NFeStatus.EM_DIGITACAO)) {
            MaximaAlert.aviso(stageManager, "AVISO: Nota fiscal não pode ser excluída.");
            return;
        }
        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja remover a NF-e: " + notaFiscal.getNumero() + " ?")) {
            return;
        }
        try {
            notaFiscalService.delete(notaFiscal);
            MaximaAlert.informe(stageManager, "Nota fiscal excluída com sucesso.");
            loadTabela();
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void detalhaNota() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_EMITIR)) {
            return;
        }
        NFeCabecalho notaFiscal = (NFeCabecalho) tabela.getSelectionModel().getSelectedItem();
        if (notaFiscal == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma nota fiscal para detalhar.");
            return;
        }
        // abreForm blocks until the form window closes, so this reload shows whatever the form
        // saved.
        abreForm(notaFiscal);
        loadTabela();
    }

    private void novaNota() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_EMITIR)) {
            return;
        }
        // A null header tells the form to start a new note.
        abreForm(null);
        loadTabela();
    }

    /**
     * Builds the form window, hands the scene and then the header to its controller, and waits
     * until the window closes. When inicializa(nfe) returns false the window is never shown, yet
     * the caller still reloads the table.
     */
    private void abreForm(NFeCabecalho nfe) {
        try {
            Stage notaFiscalForm = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/fiscal/nfe/NotaFiscalForm.fxml", "Nota Fiscal NF-e");
            NotaFiscalFormController controller = (NotaFiscalFormController) notaFiscalForm.getUserData();
            controller.inicializa(notaFiscalForm.getScene());
            if (!controller.inicializa(nfe)) {
                return;
            }
            notaFiscalForm.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não é possível abrir o formulário de nota fiscal.\n" + ex.getMessage());
        }
    }

    /**
     * Binds each column to an NFeCabecalho property by name through PropertyValueFactory, so
     * renaming a getter such as getValorTotal leaves its column empty without an error; the date
     * and value columns get formatted cells.
     */
    private void setColumnProperties() {
        colSerie.setCellValueFactory(new PropertyValueFactory<>("serie"));
        colNumero.setCellValueFactory(new PropertyValueFactory<>("numero"));
        colData.setCellValueFactory(new PropertyValueFactory<>("dataEmissao"));
        colNaturezaOperacao.setCellValueFactory(new PropertyValueFactory<>("naturezaOperacao"));
        colDestinatario.setCellValueFactory(new PropertyValueFactory<>("destinatario"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("statusNota"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valorTotal"));
        colData.setCellFactory(new ColumnDateFormatter());
        colValor.setCellFactory(new ColumnNumberFormatter());
        lblTotal.setAlignment(Pos.CENTER_RIGHT);
    }

    /**
     * Reloads the table for the chosen dates and filter and shows the sum of authorized notes in
     * lblTotal. The list is cleared before the dates are checked, so a missing or reversed range
     * leaves the table empty and the total label as it was.
     */
    private void loadTabela() {
        notaFiscalList.clear();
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
        // Wraps the trimmed filter text in % signs: " abc " becomes "%abc%", and an empty field
        // becomes "%%".
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";
        List<NFeCabecalho> list = notaFiscalService.lista(inicio, fim, filtro);
        BigDecimal valorNotasAutorizadas = BigDecimal.ZERO;
        notaFiscalList.addAll(list);
        tabela.setItems(notaFiscalList);
        // Only AUTORIZADA notes count: authorized notes of 100.00 and 50.50 plus an EM_DIGITACAO
        // note of 30.00 give 150.50, shown with two decimals after "R$ ".
        for (NFeCabecalho nfe : list) {
            if (nfe.getStatusNota().equals(NFeStatus.AUTORIZADA)) {
                valorNotasAutorizadas = valorNotasAutorizadas.add(nfe.getValorTotal());
            }
        }
        lblTotal.setText("R$ " + MaximaNumber.bigDecimalToString(valorNotasAutorizadas, 2));
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    /**
     * Saves the selected note again as a new draft: status becomes EM_DIGITACAO, its emitter,
     * recipient and items are fetched and their ids cleared, the header id is cleared and a new
     * number is taken. The selected row object itself is changed in memory before the save.
     */
    private void clonar() {
        try {
            NFeCabecalho notaFiscal = (NFeCabecalho) tabela.getSelectionModel().getSelectedItem();
            if (notaFiscal == null) {
                MaximaAlert.aviso(stageManager, "Selecione uma nota fiscal para clonar.");
                return;
            }
            notaFiscal.setStatusNota(NFeStatus.EM_DIGITACAO);
            // The related records are looked up while the header still has its id, which is
            // cleared only afterwards.
            NFeDestinatario destinatario = notaFiscalService.getDestinatario(notaFiscal);
            destinatario.setId(null);
            NFeEmitente emitente = notaFiscalService.getEmitente(notaFiscal);
            emitente.setId(null);
            List<NFeDetalhe> produtos = notaFiscalService.listaProdutos(notaFiscal);
            for (NFeDetalhe det : produtos) {
                det.setId(null);
            }
            notaFiscal.setId(null);
            // The series property defaults to "01" and goes through
            // MaximaUtils.completaZeroEsquerda with width 2 before the next number is requested.
            String serie = MaximaConfig.getInstance().getProperty("nfserie", "01");
            notaFiscal.setNumero(notaFiscalService.getProximoNumero(MaximaUtils.completaZeroEsquerda(serie, 2)).toString());
            // Empty lists are passed for charges and referenced documents and null for the last
            // two arguments, so only header, emitter, recipient and items come from the original
            // note.
            notaFiscalService.salva(notaFiscal, emitente, destinatario, produtos, new ArrayList<>(), new ArrayList<>(), null, null);
            loadTabela();
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ops, ocorreu um erro ao duplicar NF-e.");
        }
    }

    /**
     * Writes the note's stored XML text as UTF-8 to danfe.xml in the working directory,
     * overwriting it, and hands that file to PrintReport.showDanfe. A write failure is only
     * logged; the existence check then stops before the report when no file is there.
     */
    private void imprimeNota() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_IMPRIMIR)) {
            return;
        }
        NFeCabecalho notaFiscal = (NFeCabecalho) tabela.getSelectionModel().getSelectedItem();
        if (notaFiscal == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma nota fiscal para detalhar.");
            return;
        }
        String arquivoXml = "danfe.xml";
        File file = new File(arquivoXml);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(notaFiscal.getXmlTxt().getBytes("UTF-8"));
        } catch (Exception ex) {
            Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (!file.exists()) {
            MaximaAlert.aviso(stageManager, "Não foi possível carregar o arquivo XML.");
            return;
        }
        try {
            new PrintReport().showDanfe(file);
        } catch (JRException | ClassNotFoundException | SQLException ex) {
            Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível visualizar nota fiscal.\n" + ex.getMessage());
        }
    }

    /**
     * Imports a sale picked in the search dialog: service items are dropped, the client and goods
     * are validated, then header, emitter, recipient and items are built and saved as an
     * EM_DIGITACAO note with empty charge and document lists.
     */
    private void importaVenda() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_EMITIR)) {
            return;
        }
        try {
            Stage formPesquisa = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/vendaProduto/VendaProdutoPesquisa.fxml", "Pesquisar venda");
            VendaProdutoPesquisaController controller = (VendaProdutoPesquisaController) formPesquisa.getUserData();
            controller.inicializa(true);
            formPesquisa.showAndWait();
            VendaProduto vendaProduto = controller.getVendaProduto();
            if (vendaProduto == null) {
                return;
            }
            // Only items whose product is not a service go on to validation and the note.
            List<VendaProdutoItem> itens = vendaProdutoService.listItens(vendaProduto);
            List<VendaProdutoItem> produtos = new ArrayList<>();
            for (VendaProdutoItem item : itens) {
                if (!item.getProduto().getServico()) {
                    produtos.add(item);
                }
            }
            if (conf.getAgruparItensImpressao()) {
            }
            // Validation runs after filtering, so service products are never checked for NCM, ICMS
            // SN or origin.
            if (!validaVenda(vendaProduto, produtos)) {
                return;
            }
            List<NFeDocumento> documentos = new ArrayList<>();
            List<NFeCobranca> cobrancas = new ArrayList<>();
            // Java evaluates these arguments left to right, so getNFe requests the number before
            // getItensNFe can throw a MaximaException for a bad NCM, which the catch below shows
            // to the user.
            notaFiscalService.salva(getNFe(vendaProduto, produtos), getEmitente(), getDestinatario(vendaProduto.getCliente()),
                    getItensNFe(vendaProduto, produtos), cobrancas, documentos, null, null);
            MaximaAlert.informe(stageManager, "Venda importada para nota fiscal com sucesso.");
            loadTabela();
        } catch (IOException ex) {
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir a pesquisa de vendas para emissão de nota fiscal.");
        } catch (MaximaValidacaoException | MaximaException ex) {
            Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível converter a venda em nota fiscal.\n" + ex.getMessage());
        }
    }

    /**
     * Collects every missing or invalid field into one message instead of stopping at the first,
     * shows it, and returns false if anything was found. The CPF/CNPJ must have length 11 or 14
     * after MaximaUtils.removeCaracteres, so a length of 12 gives the "preenchido incorretamente"
     * line.
     */
    private boolean validaVenda(VendaProduto venda, List<VendaProdutoItem> itens) {
        String msg = "";
        String cpf = MaximaUtils.removeCaracteres(venda.getCliente().getCpf());
        if (cpf == null || cpf.isEmpty()) {
            // Plain assignment works here because this is the first check and msg is still empty;
            // every later check appends.
            msg = "CPF/CNPJ: campo obrigatório não informado.\n";
        } else if (!(cpf.length() == 11 || cpf.length() == 14)) {
            msg = "CPF/CNPJ: campo preenchido incorretamente.\n";
        }
        String endereco = MaximaUtils.removeAcentos(venda.getCliente().getEndereco());
        if (endereco == null || endereco.isEmpty()) {
            msg += "ENDEREÇO: campo obrigatório não informado.\n";
        }
        String numero = MaximaUtils.removeAcentos(venda.getCliente().getNumero());
        if (numero == null || numero.isEmpty()) {
            msg += "NÚMERO: campo obrigatório não informado.\n";
        }
        String bairro = MaximaUtils.removeAcentos(venda.getCliente().getBairro());
        if (bairro == null || bairro.isEmpty()) {
            msg += "BAIRRO: campo obrigatório não informado.\n";
        }
        String cep = MaximaUtils.removeCaracteres(venda.getCliente().getCep());
        if (cep == null || cep.isEmpty()) {
            msg += "CEP: campo obrigatório não informado.\n";
        }
        if (venda.getCliente().getMunicipio() == null) {
            msg += "MUNICÍPIO: campo obrigatório não informado.\n";
        }
        // An NCM that is null, empty or "00000000" counts as missing, and a missing ICMS SN
        // setting or origin is reported per product name, so one product can add up to three
        // lines; getItensNFe reads these fields without its own null checks.
        for (VendaProdutoItem i : itens) {
            Produto p = i.getProduto();
            if (p.getNcm() == null || p.getNcm().isEmpty() || p.getNcm().equals("00000000")) {
                msg += "PRODUTO [ " + p.getNome() + " ]: ncm não informado.\n";
            }
            if (p.getIcmsSN() == null) {
                msg += "PRODUTO [ " + p.getNome() + " ]: tributação não configurada.\n";
            }
            if (p.getOrigem() == null) {
                msg += "PRODUTO [ " + p.getNome() + " ]: origem (fiscal) não informada.\n";
            }
        }
        if (!msg.isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: Não é possível importar a venda.\n" + msg);
            return false;
        }
        return true;
    }

    /**
     * Exports the selected note as PDF and XML into the folder from the fileexport property,
     * default C:/Maxima/, once MaximaFile.validaDiretorio accepts it; a MaximaException from
     * either step is shown to the user.
     */
    private void exportaNota() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_IMPRIMIR)) {
            return;
        }
        NFeCabecalho nf = (NFeCabecalho) tabela.getSelectionModel().getSelectedItem();
        if (nf == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma nota fiscal para exportar.");
            return;
        }
        String path = MaximaConfig.getInstance().getProperty("fileexport", "C:/Maxima/");
        try {
            MaximaFile.validaDiretorio(path);
        } catch (MaximaException ex) {
            MaximaAlert.aviso(stageManager, ex.getMessage());
            return;
        }
        // The folder is concatenated directly, so it must end with a separator: number 123, access
        // key K and digit 7 give C:/Maxima/123-K7-NFe.pdf and the matching .xml.
        String filePdf = path + nf.getNumero() + "-" + nf.getChaveAcesso() + nf.getDigitoChaveAcesso() + "-NFe.pdf";
        String fileXml = path + nf.getNumero() + "-" + nf.getChaveAcesso() + nf.getDigitoChaveAcesso() + "-NFe.xml";
        try {
            PrintReport.exportaPdfXml(nf.getXmlTxt(), filePdf, fileXml);
            MaximaAlert.informe(stageManager, "Arquivos exportados para a pasta: " + path);
        } catch (MaximaException ex) {
            Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Sends the note by e-mail on a background JavaFX Service. The progress window opened by the
     * caller is closed on every path: permission refused, sender settings invalid, client without
     * e-mail, task succeeded or task failed.
     */
    private void enviaEmail(Stage progress, NFeCabecalho nfe) {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_IMPRIMIR)) {
            progress.close();
            return;
        }
        // Sender settings are checked before the client's address, so an unconfigured system shows
        // this warning even for a client without e-mail.
        if (!conf.senEmailValido()) {
            progress.close();
            MaximaAlert.aviso(stageManager, "Configuração de e-mail não efetuada.");
            return;
        }
        if (nfe.getCliente().getEmail() != null && !nfe.getCliente().getEmail().isEmpty()) {
            Service service = new Service<MaximaResposta>() {
                @Override
                protected Task<MaximaResposta> createTask() {
                    return new Task<MaximaResposta>() {
                        @Override
                        protected MaximaResposta call() throws Exception {
                            try {
                                NotaFiscalEmail.sendMail(nfe, conf);
                                return new MaximaResposta(true, "Nota Fiscal enviada por e-mail com sucesso.");
                            } catch (MaximaException ex) {
                                return new MaximaResposta(false, ex.getMessage());
                            }
                        }
                    };
                }
            };
            // Runs on the FX thread after call returns and shows an info or a warning alert
            // according to the response flag.
            service.setOnSucceeded(e -> {
                progress.close();
                MaximaResposta retorno = (MaximaResposta) service.getValue();
                if (retorno.getSucesso()) {
                    MaximaAlert.informe(stageManager, retorno.getMensagem());
                } else {
                    MaximaAlert.aviso(stageManager, retorno.getMensagem());
                }
            });
            // Only exceptions other than MaximaException reach here; the window closes without a
            // message.
            service.setOnFailed(e -> {
                progress.close();
            });
            service.start();
        } else {
            progress.close();
            MaximaAlert.aviso(stageManager, "E-mail do cliente não informado.");
        }
    }

    /**
     * Voids one note number: reads the number in a small dialog, builds the voiding XML for the
     * NF-e company's CNPJ, state and series, writes a copy to a text file and transmits it through
     * notaFiscalService.inutiliza.
     */
    private void inutilizarNumero() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_CANCELAR)) {
            return;
        }
        Integer numero = null;
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) btnInutilizar.getScene().getWindow(),
                    "/fxml/GetNumeroForm.fxml", "");
            GetNumeroFormController controller = (GetNumeroFormController) form.getUserData();
            form.showAndWait();
            // The dialog returns a Long, narrowed to int with intValue; null leaves numero null
            // and ends the method below.
            Long retorno = controller.getNumero();
            if (retorno != null) {
                numero = retorno.intValue();
            }
        } catch (IOException ex) {
            Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Falha ao abrir form get número.");
            return;
        }
        if (numero == null) {
            return;
        }
        String cnpj = MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf());
        // The state enum is looked up by passing the company state's sigla to
        // DFUnidadeFederativa.valueOfCodigo.
        DFUnidadeFederativa uf = DFUnidadeFederativa.valueOfCodigo(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla());
        // Here the series property defaults to "1" and is passed without padding.
        String serie = MaximaConfig.getInstance().getProperty("nfserie", "1");
        String xml;
        try {
            xml = new NFeInutilizacaoXml().geraXml(cnpj, serie, String.valueOf(numero), uf, conf);
        } catch (Exception ex) {
            Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível gerar o XML de inutilização.\n" + ex.getMessage());
            return;
        }
        try {
            // A failure to write this copy is only logged and does not stop the transmission.
            MaximaFile.escreveTexto("C:/Maxima/inut.txt", xml);
        } catch (IOException ex) {
            Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            notaFiscalService.inutiliza(xml);
            MaximaAlert.informe(stageManager, "Inutilização efetuada com sucesso.");
        } catch (MaximaException ex) {
            Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível transmitir inutilização da NFCe.\n" + ex.getMessage());
        }
    }

    /**
     * Binds each button and the filter field to its handler; all handlers run on the FX thread.
     */
    private void registraAcoes() {
        btnInutilizar.setOnAction(event -> {
            inutilizarNumero();
        });
        btnEmail.setOnAction(event -> {
            NFeCabecalho nfe = (NFeCabecalho) tabela.getSelectionModel().getSelectedItem();
            if (nfe == null) {
                MaximaAlert.aviso(stageManager, "AVISO: Selecione uma nota fiscal para enviar por e-mail.");
                return;
            }
            // The progress window is shown before enviaEmail so it stays visible while the mail
            // task runs; enviaEmail is responsible for closing it.
            Stage progress = new MaximaDialogFX().progress(stageManager, "Enviando nota fiscal por e-mail.......");
            progress.show();
            enviaEmail(progress, nfe);
        });
        btnExporta.setOnAction(event -> {
            exportaNota();
        });
        btnImportaVenda.setOnAction(event -> {
            importaVenda();
        });
        btnDelete.setOnAction(event -> {
            deleteNota();
        });
        btnImprime.setOnAction(event -> {
            imprimeNota();
        });
        btnNovo.setOnAction(event -> {
            novaNota();
        });
        btnPesquisa.setOnAction(event -> {
            loadTabela();
        });
        btnClonar.setOnAction(event -> {
            clonar();
        });
        // Enter in the filter field reloads the table like the search button.
        tfFiltro.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }

    /**
     * Builds the draft header for an imported sale. It sums three totals over the items:
     * discounts, gross products as unit price times quantity, and item totals. Tax values,
     * freight, insurance and other expenses are zero, and the note is a normal outgoing note for a
     * final consumer with A_VISTA condition and no transport.
     */
    private NFeCabecalho getNFe(VendaProduto vendaProduto, List<VendaProdutoItem> itens) {
        String serie = MaximaConfig.getInstance().getProperty("nfserie", "01");
        NFeCabecalho nfe = new NFeCabecalho();
        nfe.setEmpresa(conf.getEmpresaNFe());
        try {
            // If no number can be obtained the user is warned, but the header is still built and
            // returned with its number unset.
            nfe.setNumero(notaFiscalService.getProximoNumero(serie).toString());
        } catch (MaximaValidacaoException ex) {
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível carregar número da nota fiscal.\n" + ex.getMessage());
        }

        BigDecimal valorDesconto = BigDecimal.ZERO;
        BigDecimal valorProdutos = BigDecimal.ZERO;
        BigDecimal valorTotal = BigDecimal.ZERO;
        for (VendaProdutoItem item : itens) {
            valorDesconto = valorDesconto.add(item.getDesconto());
            // Rounding happens per item before summing: 3 × 1.335 = 4.005 becomes 4.00 under
            // HALF_EVEN, so the sum can differ from rounding the grand total once.
            valorProdutos = valorProdutos.add(item.getPrecoUnitario().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
            valorTotal = valorTotal.add(item.getPrecoTotal());
        }

        // A missing or empty configured nature of operation falls back to "VENDA".
        String naturezaOperacao = conf.getNfeNaturezaOperacao();
        if (naturezaOperacao == null || naturezaOperacao.isEmpty()) {
            naturezaOperacao = "VENDA";
        }

        nfe.setDataEmissao(LocalDate.now());
        nfe.setDataEntradaSaida(null);
        nfe.setHoraEntradaSaida(null);
        nfe.setCodigoModelo("55");
        nfe.setTipoOperacao(NFTipo.SAIDA);
        nfe.setFinalidadeEmissao(NFFinalidade.NORMAL);
        nfe.setTipoEmissao(NFTipoEmissao.EMISSAO_NORMAL);
        nfe.setNaturezaOperacao(naturezaOperacao);
        nfe.setStatusNota(NFeStatus.EM_DIGITACAO);
        nfe.setSerie(MaximaUtils.completaZeroEsquerda(serie, 2));
        nfe.setValorFrete(BigDecimal.ZERO);
        nfe.setValorDespesasAcessorias(BigDecimal.ZERO);
        nfe.setValorSeguro(BigDecimal.ZERO);
        nfe.setValorDesconto(valorDesconto);
        nfe.setValorTotal(valorTotal);
        nfe.setValorTotalProdutos(valorProdutos);
        nfe.setInformacoesAddContribuinte(conf.getInfContNfe());
        nfe.setBaseCalculoIcms(BigDecimal.ZERO);
        nfe.setValorIpi(BigDecimal.ZERO);
        nfe.setValorCofins(BigDecimal.ZERO);
        nfe.setValorPis(BigDecimal.ZERO);
        nfe.setValorIcms(BigDecimal.ZERO);
        nfe.setBaseCalculoIcmsSt(BigDecimal.ZERO);
        nfe.setValorIcmsSt(BigDecimal.ZERO);
        nfe.setConsumidorFinal(NFOperacaoConsumidorFinal.SIM);
        nfe.setCliente(vendaProduto.getCliente());
        nfe.setCondicaoPagamento(NFIndicadorFormaPagamento.A_VISTA);
        nfe.setFormaPagamento(null);
        nfe.setModalidadeFrete(NFModalidadeFrete.SEM_OCORRENCIA_TRANSPORTE);
        // The sale observation and the SAT coupon key are each prefixed with "#" and appended to
        // the configured contributor text: observation X with a coupon gives that text + "#X#Cupom
        // SAT: " + key. The coupon reference stores the key with spaces removed.
        String obsVenda = vendaProduto.getObservacao();
        if (obsVenda == null) {
            obsVenda = "";
        } else {
            obsVenda = "#" + obsVenda;
        }
        if (vendaProduto.getSatCFe() != null) {
            obsVenda += "#Cupom SAT: " + vendaProduto.getSatCFe().getChaveAcesso();
            nfe.setCupomSatRef(vendaProduto.getSatCFe().getChaveAcesso().replace(" ", ""));
        }
        // Replaces the value set earlier with the same configured text plus the sale notes.
        nfe.setInformacoesAddContribuinte(conf.getInfContNfe() + obsVenda);
        return nfe;
    }

    /**
     * Maps the sale's client to the NF-e recipient: text fields pass through MaximaUtils.getText,
     * CEP, CPF/CNPJ, IE and phone through removeCaracteres, and complement, e-mail, trade name and
     * phone are set only when non-empty. The name is cut to 60 characters; the municipality's IBGE
     * code is parsed to an int and its state gives the UF.
     */
    private NFeDestinatario getDestinatario(Cliente cliente) {
        NFeDestinatario destinatario = new NFeDestinatario();
        destinatario.setBairro(MaximaUtils.getText(cliente.getBairro()));
        destinatario.setCep(MaximaUtils.removeCaracteres(cliente.getCep()));
        destinatario.setCodigoMunicipio(Integer.parseInt(cliente.getMunicipio().getCodigoIBGE()));
        destinatario.setCodigoPais(1058);
        if (cliente.getComplemento() != null && !cliente.getComplemento().isEmpty()) {
            destinatario.setComplemento(MaximaUtils.getText(cliente.getComplemento()));
        }
        destinatario.setCpfCnpj(MaximaUtils.removeCaracteres(cliente.getCpf()));
        if (cliente.getEmail() != null && !cliente.getEmail().isEmpty()) {
            destinatario.setEmail(MaximaUtils.getText(cliente.getEmail()));
        }
        if (cliente.getFantasia() != null && !cliente.getFantasia().isEmpty()) {
            destinatario.setFantasia(MaximaUtils.getText(cliente.getFantasia()));
        }
        // The state registration is taken from the client's rg field.
        destinatario.setIe(MaximaUtils.removeCaracteres(cliente.getRg()));
        destinatario.setLogradouro(MaximaUtils.getText(cliente.getEndereco()));
        destinatario.setMunicipio(cliente.getMunicipio());
        destinatario.setNomeMunicipio(MaximaUtils.getText(cliente.getMunicipio().getNome()));
        destinatario.setNomePais("BRASIL");
        destinatario.setNumero(MaximaUtils.getText(cliente.getNumero()));
        destinatario.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(cliente.getNome()), 60));
        if (cliente.getTelefone() != null && !cliente.getTelefone().isEmpty()) {
            destinatario.setTelefone(MaximaUtils.removeCaracteres(cliente.getTelefone()));
        }
        destinatario.setUf(cliente.getMunicipio().getEstado().getSigla());
        return destinatario;
    }

    /**
     * Builds the emitter from the configured NF-e company with the same field rules as the
     * recipient, minus e-mail and complement; returns null when conf or its company is missing.
     */
    private NFeEmitente getEmitente() {
        if (conf != null && conf.getEmpresaNFe() != null) {
            NFeEmitente emitente = new NFeEmitente();
            emitente.setBairro(MaximaUtils.getText(conf.getEmpresaNFe().getBairro()));
            emitente.setCep(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCep()));
            emitente.setCodigoMunicipio(Integer.parseInt(conf.getEmpresaNFe().getMunicipio().getCodigoIBGE()));
            emitente.setCodigoPais(1058);
            emitente.setCpfCnpj(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()));
            if (conf.getEmpresaNFe().getFantasia() != null && !conf.getEmpresaNFe().getFantasia().isEmpty()) {
                emitente.setFantasia(MaximaUtils.getText(conf.getEmpresaNFe().getFantasia()));
            }
            emitente.setIe(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getRg()));
            emitente.setLogradouro(MaximaUtils.getText(conf.getEmpresaNFe().getEndereco()));
            emitente.setMunicipio(conf.getEmpresaNFe().getMunicipio());
            emitente.setNomeMunicipio(MaximaUtils.getText(conf.getEmpresaNFe().getMunicipio().getNome()));
            emitente.setNomePais("BRASIL");
            emitente.setNumero(MaximaUtils.getText(conf.getEmpresaNFe().getNumero()));
            emitente.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(conf.getEmpresaNFe().getNome()), 60));
            if (conf.getEmpresaNFe().getTelefone() != null && !conf.getEmpresaNFe().getTelefone().isEmpty()) {
                emitente.setTelefone(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getTelefone()));
            }
            emitente.setUf(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla());
            return emitente;
        }
        return null;
    }

    /**
     * Turns sale items into NF-e detail lines numbered from 1 in list order. For each item it
     * picks the CFOP, copies product, values and unit, mirrors the commercial quantity, unit and
     * price into the taxable fields, sets CSOSN, PIS and COFINS, and computes national and state
     * tax amounts from the NCM row. A non-numeric or unknown NCM throws MaximaException and aborts
     * the whole import.
     */
    private List<NFeDetalhe> getItensNFe(VendaProduto vendaProduto, List<VendaProdutoItem> list) throws MaximaException {
        List<NFeDetalhe> itens = new ArrayList<>();
        int count = 1;
        for (VendaProdutoItem v : list) {
            NFeDetalhe item = new NFeDetalhe();
            item.setProduto(v.getProduto());
            // vendas já registradas em cupom SAT usam sempre o CFOP 5929
            if (vendaProduto.getCliente().getMunicipio().getEstado().getSigla().equals(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla())) {
                if (vendaProduto.getSatCFe() != null) {
                    item.setCfop(5929);
                } else {
                    item.setCfop(Integer.valueOf(v.getProduto().getCfop()));
                }
            } else {
                if (vendaProduto.getSatCFe() != null) {
                    item.setCfop(5929);
                } else {
                    item.setCfop(Integer.valueOf(v.getProduto().getCfopInterEstad()));
                }
            }
            item.setCodigoProduto(v.getProduto().getCodigo());
            item.setNcm(v.getProduto().getNcm());
            // GTIN fields are left null for every item.
            item.setGtin(null);
            item.setGtinUnidadeTributavel(null);
            item.setNomeProduto(v.getDescricao());
            // Origin and, below, ICMS SN are read without null checks; validaVenda already
            // rejected sales where either is missing.
            item.setOrigemMercadoria(v.getProduto().getOrigem().getCodigo());
            item.setQuantidadeComercial(v.getQuantidade());
            item.setUnidadeComercial(v.getProduto().getUnidade().getSigla().toUpperCase());

            // Gross, unit, total and discount come straight from the sale item, and the subtotal
            // repeats the item total.
            item.setValorBrutoProdutos(v.getPrecoTotalBruto());
            item.setValorUnitarioComercial(v.getPrecoUnitario());
            item.setValorTotal(v.getPrecoTotal());
            item.setValorDesconto(v.getDesconto());

            item.setUnidadeTributavel(v.getProduto().getUnidade().getSigla().toUpperCase());
            item.setQuantidadeTributavel(item.getQuantidadeComercial());
            item.setValorUnitarioTributacao(item.getValorUnitarioComercial());
            item.setValorSubtotal(v.getPrecoTotal());

            item.setCsosn(v.getProduto().getIcmsSN().getCodigo());
            item.setInformacoesAdicionais(v.getObservacao());

            // Only the three PIS situations listed zero the base, rate and value and set the CST;
            // for any other situation these fields stay unset here.
            if (v.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_ISENTA_CONTRIBUICAO)
                    || v.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_SEM_INCIDENCIA_CONTRIBUICAO)
                    || v.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO)) {
                item.setValorBaseCalculoPis(BigDecimal.ZERO);
                item.setAliquotaPisPercentual(BigDecimal.ZERO);
                item.setValorPis(BigDecimal.ZERO);
                item.setCstPis(v.getProduto().getPis().getCodigo());
            }
            // Same rule for COFINS with its three matching situations.
            if (v.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_ISENTA_CONTRIBUICAO)
                    || v.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_SEM_INCIDENCIA_CONTRIBUICAO)
                    || v.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO)) {
                item.setCstCofins(v.getProduto().getCofins().getCodigo());
                item.setBaseCalculoCofins(BigDecimal.ZERO);
                item.setAliquotaCofinsPercentual(BigDecimal.ZERO);
                item.setValorCofins(BigDecimal.ZERO);
            }
            // count advances only after an item is filled, so item numbers run 1, 2, 3 without
            // gaps.
            item.setNumeroItem(count);

            try {
                // The NCM string is parsed as a long for the lookup; a non-numeric NCM raises
                // NumberFormatException, which is turned below into the same error as a missing
                // row.
                Ncm ncm = ncmService.loadByNCM(Long.parseLong(item.getNcm()));
                if (ncm == null) {
                    throw new MaximaException("NCM não encontrado na tabela do banco de dados.");
                }
                // Each tax is rate times item total divided by 100, rounded HALF_UP to two
                // decimals: rates 13.45 and 18 on 200.00 give 26.90 and 36.00.
                item.setTributoNacional(ncm.getAliqNac().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
                item.setTributoEstadual(ncm.getAliqEstadual().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
            } catch (NumberFormatException numberFormatException) {
                throw new MaximaException("NCM não encontrado na tabela do banco de dados.");
            }
            itens.add(item);

            count++;
        }
        return itens;
    }
}
