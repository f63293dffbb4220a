/*
 * Lists NFC-e fiscal receipts issued in a date range, matched by a text filter, in a JavaFX table
 * and shows the sum of their totals; from that table the user can print the selected receipt, void
 * (inutilizar) a number, or re-sign each listed receipt's XML and write it to disk. The sequence
 * is: initialize loads the configuration, sets default dates, binds the columns, fills the table
 * and only then wires the buttons. inicializa fills the inherited `acoes` permission set that the
 * print and inutilização actions check. The Configuracao held in `conf` is shared by every action
 * for issuer data and certificate credentials.
 */
package br.com.jalrira.nfce.controller;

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
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.fiscal.certificado.AssinaturaDigitalA3;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.nfce.service.NFCeService;
import br.com.jalrira.nfce.service.NFCeServiceImpl;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteEnvio;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.fincatto.documentofiscal.utils.DFPersister;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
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
public class NFCeController extends MaximaController implements Initializable {

    @FXML
    private Button btnImprime;
    @FXML
    private TableView<NFCeCabecalho> tabela;
    @FXML
    private TableColumn<NFCeCabecalho, String> colSerie;
    @FXML
    private TableColumn<NFCeCabecalho, String> colNumero;
    @FXML
    private TableColumn<NFCeCabecalho, String> colData;
    @FXML
    private TableColumn<NFCeCabecalho, String> colNaturezaOperacao;
    @FXML
    private TableColumn<NFCeCabecalho, String> colDestinatario;
    @FXML
    private TableColumn<NFCeCabecalho, String> colStatus;
    @FXML
    private TableColumn<NFCeCabecalho, BigDecimal> colValor;
    @FXML
    private DatePicker tfInicio;
    @FXML
    private DatePicker tfFim;
    @FXML
    private TextField tfFiltro;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Button btnInutilizar;
    @FXML
    private Button btnXml;
    @FXML
    private Label lblTotal;

    /**
     * Lazy injection means the StageManager is resolved on first use rather than when this
     * controller is created.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private NFCeService nFCeService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private UsuarioService usuarioService;

    /**
     * Table backing list, created in initialize before the first loadTabela call clears it, then
     * emptied and refilled on every search.
     */
    private ObservableList<NFCeCabecalho> notaFiscalList;
    /**
     * Loaded once when the screen opens; every later action reuses this same object.
     */
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        conf = configuracaoService.load();

        carregaIcones();

        // The default range runs from today to MaximaDate.getUltimoDiaMes(), so the first load
        // already has both dates set and passes the checks in loadTabela.
        tfInicio.setValue(LocalDate.now());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());

        notaFiscalList = FXCollections.observableArrayList();

        setColumnProperties();
        loadTabela();

        // Handlers are attached only after the table is loaded, so no button can act on a
        // half-initialized screen.
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // Permissions of the logged-in user for the NotaFiscal control; imprimeNota and
        // inutilizarNumero read `acoes`, so this must run before those buttons are used.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.NotaFiscal);
    }


    private void inutilizarNumero() {
        // Returns silently here unless acaoPermitida grants the NFE_CANCELAR action.
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_CANCELAR))
            return;
        Integer numero = null;
        try {
            // The dialog's controller is taken from the stage user data before showAndWait, which
            // blocks until the user closes the form.
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) btnInutilizar.getScene().getWindow(), "/fxml/GetNumeroForm.fxml", "");
            GetNumeroFormController controller = (GetNumeroFormController) form.getUserData();
            form.showAndWait();
            // A null result, such as a dialog closed without a number, leaves `numero` null and
            // ends the method below. intValue keeps only the low 32 bits, so values above
            // Integer.MAX_VALUE wrap.
            Long retorno = controller.getNumero();
            if(retorno != null)
                numero = retorno.intValue();
        } catch(IOException ex) {
            Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Falha ao abrir form get número.");
            return;
        }

        if(numero == null)
            return;

        // The issuer's document number is read from getCpf() with its formatting characters
        // stripped by removeCaracteres.
        final String cnpj = MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf());
        final DFUnidadeFederativa uf = DFUnidadeFederativa.valueOfCodigo(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla());
        // The series comes from the "nfserie" property and falls back to "1" when the property is
        // absent.
        final String serie = MaximaConfig.getInstance().getProperty("nfserie", "1");

        String xml;
        try {
            // If XML generation throws, the user sees the message and nothing is written or
            // transmitted.
            xml = new NFCeInutilizacaoXml().geraXml(cnpj, serie, String.valueOf(numero), uf, conf);
        } catch (Exception ex) {
            Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível gerar o XML de inutilização.\n" + ex.getMessage());
            return;
        }
        try {
            // A failure to write this copy is only logged, and transmission still goes ahead.
            MaximaFile.escreveTexto("C:/Maxima/inut.txt", xml);
        } catch (IOException ex) {
            Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            // The success alert appears only if inutiliza returns without throwing a
            // MaximaException.
            nFCeService.inutiliza(xml);
            MaximaAlert.informe(stageManager, "Inutilização efetuada com sucesso.");
        } catch (MaximaException ex) {
            Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível transmitir inutilização da NFCe.\n" + ex.getMessage());
        }
    }

    private void imprimeNota() {
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_IMPRIMIR))
            return;

        // Nothing selected means a warning and no print call.
        NFCeCabecalho nfce = (NFCeCabecalho) tabela.getSelectionModel().getSelectedItem();
        if(nfce == null) {
            MaximaAlert.aviso(stageManager, "Selecione um cupom fiscal para imprimir.");
            return;
        }

        try {
            nFCeService.imprime(nfce, conf);
        } catch(MaximaException ex) {
            Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Cupom Fiscal Não Impresso.\n" + ex.getMessage());
        }
    }

    private void consultarXmlSefaz() {
        // Works on every row currently in the table, not only the selected one.
        List<NFCeCabecalho> nfceLista = tabela.getItems();
        for(NFCeCabecalho nfce : nfceLista) {
            try {
                // Rebuilds the processed note from the XML text stored on the header.
                final NFNotaProcessada notaProcessada = new DFPersister().read(NFNotaProcessada.class, nfce.getXmlTxt());

                List<NFNota> notas = new ArrayList<>();
                notas.add(notaProcessada.getNota());

                // Wraps the single note in a synchronous batch whose id is the note number,
                // because the A3 signer takes the batch XML.
                final NFLoteEnvio lote = new NFLoteEnvio();
                lote.setIndicadorProcessamento(NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO);
                lote.setNotas(notas);
                lote.setVersao(NFeConfigMaxima.VERSAO_NFE);
                lote.setIdLote(nfce.getNumero());

                // Signs with the certificate password and alias taken from the shared
                // configuration.
                String documentoAssinado = new AssinaturaDigitalA3().assinaEnviNFe(lote.toString(), conf.getSenhaCertificado(), conf.getAliasCertificado());

                // The signed batch is parsed back and its first note replaces the one in the
                // processed wrapper, so the rest of that wrapper stays as it was read.
                final NFLoteEnvio loteAssinado = new DFPersister().read(NFLoteEnvio.class, documentoAssinado);
                notaProcessada.setNota(loteAssinado.getNotas().get(0));


                try {
                    // The file name is the access key, then its check digit, then "-NFCe.xml"; a
                    // write error is only logged.
                    MaximaFile.escreveTexto("C:/Maxima/hmadu/" + nfce.getChaveAcesso() + nfce.getDigitoChaveAcesso() + "-NFCe.xml", notaProcessada.toString());
                } catch (IOException ex) {
                    Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                }
            } catch (Exception ex) {
                Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void registraAcoes() {
        btnXml.setOnAction(evt -> {consultarXmlSefaz();});
        btnInutilizar.setOnAction(evt -> {inutilizarNumero();});

        btnImprime.setOnAction(evt -> {imprimeNota();});

        btnPesquisa.setOnAction(evt -> {loadTabela();});
        // Enter in the filter field runs the same search as the search button.
        tfFiltro.setOnKeyPressed((event) -> {
            if(event.getCode() == KeyCode.ENTER)
                loadTabela();
        });
    }

    private void setColumnProperties() {
        colSerie.setCellValueFactory(new PropertyValueFactory<>("serie"));
        colNumero.setCellValueFactory(new PropertyValueFactory<>("numero"));
        colData.setCellValueFactory(new PropertyValueFactory<>("dataEmissao"));
        colNaturezaOperacao.setCellValueFactory(new PropertyValueFactory<>("naturezaOperacao"));
        colDestinatario.setCellValueFactory(new PropertyValueFactory<>("destinatario"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("statusNota"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valorTotal"));

        // Only the date and value columns get formatting cell factories; the other columns show
        // the raw property values.
        colData.setCellFactory(new ColumnDateFormatter());
        colValor.setCellFactory(new ColumnNumberFormatter());

        lblTotal.setAlignment(Pos.CENTER_RIGHT);
    }

    private void loadTabela() {
        // Cleared before validation, so a rejected date range leaves an empty table while lblTotal
        // keeps its previous text.
        notaFiscalList.clear();

        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();
        if(inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }
        if(inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }

        // The typed text is trimmed and wrapped in percent signs, e.g. "abc" becomes "%abc%" and
        // an empty or null field gives "%%".
        String filtro = "%";
        if(tfFiltro.getText() != null)
            filtro += tfFiltro.getText().trim();
        filtro += "%";

        // Covers whole days: a start of the 1st and an end of the 30th query from the 1st at
        // 00:00:00 up to the 30th at 23:59:59.
        List<NFCeCabecalho> list = (List<NFCeCabecalho>) nFCeService.lista(inicio.atTime(0, 0, 0), fim.atTime(23, 59, 59), filtro);
        BigDecimal valorNotasAutorizadas = BigDecimal.ZERO;

        notaFiscalList.addAll(list);
        tabela.setItems(notaFiscalList);
        // Adds valorTotal of every listed row whatever its status; totals of 10.50 and 4.25 give
        // 14.75, which is shown after "R$ " with two decimals by MaximaNumber.
        for(NFCeCabecalho nfe : list)
            valorNotasAutorizadas = valorNotasAutorizadas.add(nfe.getValorTotal());
        lblTotal.setText("R$ " + MaximaNumber.bigDecimalToString(valorNotasAutorizadas, 2));
    }

    private void carregaIcones() {
    }
}
