/*
 * Closes a standalone SAT fiscal receipt for a list of items passed in by the caller. The caller
 * must call inicializa with the SAT control, the configuration and the items, which fills both
 * value fields with the item total. The Finalizar button, or Enter in the received-value field,
 * runs finalizarComanda. It asks for CPF/CNPJ in a modal window, builds the receipt header and one
 * payment, converts them to XML and emits it through SATController. It then re-reads the last
 * receipt XML from disk, persists cupom, items and payments through SatCFeService, prints the
 * receipt and closes the window.
 */
package br.com.jalrira.sat.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.controller.VendaProdutoController;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;
import br.com.jalrira.fiscal.controller.CPFFormController;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.sat.core.ControleArquivos;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.modelo.SatCFeItem;
import br.com.jalrira.sat.modelo.SatCFePagamento;
import br.com.jalrira.sat.modelo.SatCFeXml;
import br.com.jalrira.sat.print.SatImpressaoController;
import br.com.jalrira.sat.service.SatCFeService;
import br.com.jalrira.sat.xml.modelo.CFe;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FXML Controller class
 *
 */
@Controller
public class CupomSatFechamentoFormController extends MaximaController implements Initializable {

    @FXML
    private ComboBox<CondicaoRecebimento> cbbCondicaoPagamento;
    @FXML
    private TextField tfTotal;
    @FXML
    private TextField tfValorRecebido;
    @FXML
    private Label lbComanda;
    @FXML
    private Button btnFinalizar;

    /**
     * Set only by inicializa and read unchanged by finalizarComanda to build the receipt XML.
     */
    private List<SatCFeItem> satCFeItems;

    @Autowired
    private CondicaoRecebimentoService condicaoPagamentoService;
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private NcmService ncmService;
    @Autowired
    private SatCFeService satCFeService;

    /**
     * Both stay null until inicializa runs, and finalizarComanda dereferences them, so a finalize
     * before inicializa fails inside the generic catch.
     */
    private Configuracao conf;
    private ControleSAT controleSAT;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        carregaIcones();
        registraAcoes();
        setMascaras();
        loadCombos();
    }

    /**
     * Sums getValorTotalItem over every item; for example, items of 10.00 and 5.50 give 15.50,
     * shown with two decimals. An empty list shows zero.
     */
    public void inicializa(ControleSAT controleSAT, Configuracao conf, List<SatCFeItem> itens) {
        this.controleSAT = controleSAT;
        this.conf = conf;
        this.satCFeItems = itens;
        BigDecimal totalCupom = BigDecimal.ZERO;
        for (SatCFeItem i : satCFeItems) {
            totalCupom = totalCupom.add(i.getValorTotalItem());
        }
        // Defaulting the received value to the total means the single payment matches the receipt
        // unless the user edits it.
        tfValorRecebido.setText(MaximaNumber.bigDecimalToString(totalCupom, 2));
        tfTotal.setText(MaximaNumber.bigDecimalToString(totalCupom, 2));
        lbComanda.setAlignment(Pos.CENTER);
        cbbCondicaoPagamento.requestFocus();
    }

    private void finalizarComanda() {
        CondicaoRecebimento condicaoPagamento = cbbCondicaoPagamento.getSelectionModel().getSelectedItem();
        BigDecimal valorRecebido = MaximaNumber.moneyToBigDecimal(tfValorRecebido.getText());
        if (condicaoPagamento == null) {
            MaximaAlert.aviso(stageManager, "Selecione a condição de pagamento.");
            return;
        }
        String nome = "";
        String cpf = "";
        try {
            // The CPF form's controller travels in the stage's userData, and showAndWait blocks
            // until that window closes. If the user did not finish the form, the sale is abandoned
            // before anything is emitted.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/fiscal/CPFForm.fxml", "CPF ou CNPJ");
            CPFFormController controller = (CPFFormController) stage.getUserData();
            stage.showAndWait();
            if (!controller.isFinalizado()) {
                return;
            }
            nome = controller.getNome();
            cpf = controller.getCpf();
        } catch (IOException ex) {
            Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de CPF ou CNPJ.");
            return;
        }
        // The emitter's CNPJ and IE are taken from the configured company's getCpf and getRg
        // values. The register number is fixed at "001" and passed again when the XML is built.
        SatCFe cupom = new SatCFe();
        cupom.setAvulso(Boolean.TRUE);
        cupom.setCancelado(Boolean.FALSE);
        cupom.setCnpjEmitente(conf.getEmpresaNFe().getCpf());
        cupom.setCnpjSoftwareHouse(conf.getSatCnpjSoftwareHouse());
        cupom.setChaveAssinada(conf.getSatChaveAssinada());
        cupom.setIeEmitente(conf.getEmpresaNFe().getRg());
        cupom.setNumeroCaixa("001");

        // Exactly one payment is created, carrying the whole received value under the selected
        // condition's payment form, so split payments are not possible here.
        SatCFePagamento pgto = new SatCFePagamento();
        pgto.setCfe(cupom);
        pgto.setFormaPagamento(condicaoPagamento.getFormaPagamento());
        pgto.setValor(valorRecebido);

        List<SatCFePagamento> satCFePagamentos = new ArrayList<>();
        satCFePagamentos.add(pgto);

        try {
            // The steps are chained: build the XML, emit it and get the returned XML text, then
            // turn that into file bytes. When tratarResultadoVenda returns null, satCFeXml is
            // saved without a file.
            String xmlEnvio = SatEnviaController.convertCupomAvulsoToXmlCupom(ncmService, cupom, satCFeItems, satCFePagamentos, conf, cupom.getNumeroCaixa(), cpf, nome);
            String xmlCupomEmitido = new SATController(controleSAT, conf).emiteCupom(xmlEnvio);
            byte[] arquivoCupom = SatEnviaController.tratarResultadoVenda(xmlCupomEmitido, conf);
            SatCFeXml satCFeXml = new SatCFeXml();
            if (arquivoCupom != null) {
                satCFeXml.setArquivo(arquivoCupom);
            }
            //gera o objeto cupom a partir do xml do último cupom gravado
            String xmlCupom = ControleArquivos.lerBytesArquivo("C:/Maxima/ultimoCupom.xml");
            // DOCTYPE declarations are refused and namespaces are kept. The document's first child
            // node is then taken as the CFe root element.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            ByteArrayInputStream is = new ByteArrayInputStream(xmlCupom.getBytes(StandardCharsets.UTF_8));
            Document doc = db.parse(is);
            NodeList raizes = doc.getChildNodes();
            Node raiz = raizes.item(0);
            CFe xmlCFe = new CFe(raiz);
            // The saved receipt comes from the parsed file rather than from the object built
            // above. salvaCupom persists header, items, payments and XML together, and its
            // returned entity is what gets printed.
            SatCFe satCFe = satCFeService.getSatCfeXmlCupom(xmlCFe);
            List<SatCFeItem> itens = satCFeService.getSatCfeItemXmlCupom(xmlCFe);
            List<SatCFePagamento> parcelas = satCFeService.getSatCfePagamento(xmlCFe);
            satCFe = satCFeService.salvaCupom(satCFe, itens, parcelas, satCFeXml, null);
            // The window closes only after emission, saving and printing all succeed; on any
            // exception it stays open with an alert.
            SatImpressaoController.imprimeCupom(arquivoCupom, conf, satCFe);
            fechaForm();
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(CupomSatFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        } catch (Exception ex) {
            Logger.getLogger(CupomSatFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao emitir o Cupom Fiscal SAT.\n" + ex.getMessage());
        }
    }

    public void loadMesaAberta() {
    }

    private void carregaIcones() {
        this.btnFinalizar.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * Enter in the combo moves focus to the value field with its text selected, so typing replaces
     * it. Enter in the value field finalizes, the same as the button.
     */
    private void registraAcoes() {
        this.btnFinalizar.setOnAction((final ActionEvent actionEvent) -> {
            finalizarComanda();
        });
        this.cbbCondicaoPagamento.setOnKeyPressed((final KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.tfValorRecebido.selectAll();
                this.tfValorRecebido.requestFocus();
            }
        });
        this.tfValorRecebido.setOnKeyPressed((final KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                finalizarComanda();
            }
        });
    }

    private void setMascaras() {
        // The mask shapes the text that moneyToBigDecimal later parses into the received value.
        MaximaMask.monetaryField(tfValorRecebido);
    }

    private void fechaForm() {
        // The owning window is reached through the button's scene, so this works for whatever
        // stage loaded the FXML.
        Stage stage = (Stage) btnFinalizar.getScene().getWindow();
        stage.close();
    }

    private void loadCombos() {
        // Loads every payment condition once, at FXML initialization, with no filtering.
        this.cbbCondicaoPagamento.setItems(FXCollections.observableArrayList(condicaoPagamentoService.list()));
    }

}
