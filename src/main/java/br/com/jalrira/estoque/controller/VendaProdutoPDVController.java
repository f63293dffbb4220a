/*
 * Shows the sales recorded under the cash movement currently open for the configured register, and
 * lets the operator print a sale, issue a fiscal coupon for it, reprint that coupon or cancel it.
 * initialize wires icons, columns, rows, data and buttons. inicializa must then supply the
 * ControleSAT and Configuracao that the coupon paths pass to the SAT and NFC-e classes.
 * MaximaConfig.getCupomTipo picks the coupon path: "sat" in any letter case uses the SAT device,
 * and any other value goes through NFC-e. Emission and cancellation end by reloading the table, so
 * row styling follows each sale's coupon state.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaFile;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.service.CaixaService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.fiscal.controller.CPFFormController;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.nfce.controller.NFCeController;
import br.com.jalrira.nfce.controller.NFCeImportaVenda;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.nfce.modelo.NFCeDestinatario;
import br.com.jalrira.nfce.modelo.NFCeDetalhe;
import br.com.jalrira.nfce.modelo.NFCeEmitente;
import br.com.jalrira.nfce.modelo.NFCePagamento;
import br.com.jalrira.nfce.service.NFCeService;
import br.com.jalrira.sat.controller.SATController;
import br.com.jalrira.sat.controller.SatCancelaController;
import br.com.jalrira.sat.controller.SatEnviaController;
import br.com.jalrira.sat.core.ControleArquivos;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.modelo.SatCFeItem;
import br.com.jalrira.sat.modelo.SatCFePagamento;
import br.com.jalrira.sat.modelo.SatCFeXml;
import br.com.jalrira.sat.print.SatImpressaoController;
import br.com.jalrira.sat.service.SatCFeService;
import br.com.jalrira.sat.xml.modelo.CFe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Controller
public class VendaProdutoPDVController extends MaximaController implements Initializable {

    @FXML
    private Button btnImprimeVenda;
    @FXML
    private Button btnCupomFiscal;
    @FXML
    private Button btnImprimeCupom;
    @FXML
    private Button btnCancelaCupom;
    @FXML
    private Button btnFechar;
    @FXML
    private TableView<VendaProduto> tabela;
    @FXML
    private TableColumn<VendaProduto, String> colCliente;
    @FXML
    private TableColumn<VendaProduto, String> colCodigo;
    @FXML
    private TableColumn<VendaProduto, String> colObservacao;
    @FXML
    private TableColumn<VendaProduto, String> colData;
    @FXML
    private TableColumn<VendaProduto, BigDecimal> colTotal;
    /**
     * Injected lazily and used as the owner window for every alert and for the CPF dialog.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private NcmService ncmService;
    @Autowired
    private SatCFeService satCFeService;
    @Autowired
    private CaixaService caixaService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private NFCeService nFCeService;
    @Autowired
    private MovimentoCaixaService movimentoCaixaService;
    /**
     * Backing list of the table; loadTabela clears and refills this same instance rather than
     * creating a new one.
     */
    private ObservableList<VendaProduto> vendaProdutoList;
    /**
     * Null until inicializa runs; while null, SAT emission is refused with a warning.
     */
    private ControleSAT controleSAT;
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Icons are set first, which relies on the buttons already being injected by the FXML
        // loader.
        carregaIcones();

        vendaProdutoList = FXCollections.observableArrayList();

        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
            }
        });

        // Cell and row factories are installed before the first load, so the initial rows are
        // already styled by coupon state.
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    /**
     * Not called by initialize, so the code that opens this view must call it before any coupon
     * action, because both fields start as null.
     */
    public void inicializa(ControleSAT controleSAT, Configuracao configuracao) {
        this.controleSAT = controleSAT;
        this.conf = configuracao;
    }

    /**
     * Prints the selected sale through the service. With no selection it only warns. A
     * MaximaException is logged and its message shown, and the table is not reloaded.
     */
    private void imprimeVendaSelecionada() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();
        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada para impressão.");
            return;
        }

        try {
            vendaProdutoService.imprimeVenda(vendaProduto);
        } catch (MaximaException ex) {
            java.util.logging.Logger.getLogger(VendaProdutoPDVController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Flow: require a selection, refuse a sale that already has a SAT or NFC-e coupon, ask for CPF
     * and name in a modal dialog, send the sale to the SAT or NFC-e path, then reload the table.
     */
    private void emiteCupomVendaSelecionada() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();
        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada para emissão de cupom fiscal.");
            return;
        }

        // Valida se cupom já emitido
        if (vendaProduto.getSatCFe() != null || vendaProduto.getNfce() != null) {
            MaximaAlert.aviso(stageManager, "Cupom fiscal já emitido para a venda selecioanda. Não é permitido a operação.");
            return;
        }

        // Both are assigned only when the dialog finishes; every other path returns first, so they
        // are always set when the coupon type check is reached.
        String cpf;
        String nome;
        try {
            // Carrega formulário para informar nome e CPF
            Stage stage = new MaximaDialogFX().createWindowForm(this.stageManager, "/fxml/fiscal/CPFForm.fxml", "CPF ou CNPJ");
            CPFFormController controller = (CPFFormController) stage.getUserData();
            controller.inicializa();
            // Prefills the CPF only when the client has a non-empty one; getCliente() is
            // dereferenced without a check, so the sale must carry a client.
            if (vendaProduto.getCliente().getCpf() != null && !vendaProduto.getCliente().getCpf().isEmpty()) {
                controller.setCpf(vendaProduto.getCliente().getCpf());
            }
            
            controller.setCliente(vendaProduto.getCliente().getNome());
            
            // showAndWait blocks until the dialog closes, so the state read below is what the user
            // confirmed.
            stage.showAndWait();

            // Valida se uzuário cancelou informação do CPF
            if (!controller.isFinalizado()) {
                return;
            }

            // The name and CPF come from the dialog and may differ from the client record that
            // prefilled it.
            nome = controller.getNome();
            cpf = controller.getCpf();

        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de CPF ou CNPJ.");
            return;
        }

        // Identifica o tipo de cupom fiscal
        if (MaximaConfig.getCupomTipo().equalsIgnoreCase("sat")) {
            // The SAT path needs the device handle supplied by inicializa.
            if (controleSAT == null) {
                MaximaAlert.aviso(stageManager, "Falha na comunicação com o equipamento SAT.");
                return;
            }
            emiteCupomSAT(vendaProduto, cpf, nome);

        } else {
            // emite cupom via NFCe
            emiteCupomNFCe(vendaProduto, cpf, nome);
        }

        // Runs after either path, even a failed one, because both coupon methods catch their own
        // errors instead of propagating them.
        loadTabela();
    }

    /**
     * Builds the coupon XML from the sale, its items, its payments, the configuration, the
     * register id and the buyer's CPF and name. It sends this XML to the device, turns the
     * response into printable coupon bytes, and parses the stored coupon XML into a CFe. From the
     * CFe it saves the header, items and payments linked to the sale, and then prints. Any
     * exception along the way is logged and shown, and the later steps are skipped.
     */
    private void emiteCupomSAT(VendaProduto vendaProduto, String cpf, String nome) {
        try {
            // The caixa_id property defaults to "1", the same key and default that loadTabela uses
            // to find the open cash movement.
            String xmlEnvio = SatEnviaController.convertVendaProdutoToXmlCupom(ncmService, vendaProduto, vendaProdutoService.listItens(vendaProduto), vendaProdutoService.listaFaturamentos(vendaProduto), conf, MaximaConfig.getInstance().getProperty("caixa_id", "1"), cpf, nome);
            String xmlCupomEmitido = new SATController(controleSAT, conf).emiteCupom(xmlEnvio);

            ControleArquivos.escreverBytesArquivo("C:/Maxima/xml_sat.txt", xmlCupomEmitido.getBytes());

            // May return null; the SatCFeXml is then saved with no file, and that same null is
            // passed on to printing.
            byte[] arquivoCupom = SatEnviaController.tratarResultadoVenda(xmlCupomEmitido, conf);

            SatCFeXml satCFeXml = new SatCFeXml();
            if (arquivoCupom != null) {
                satCFeXml.setArquivo(arquivoCupom);
            }

            // The XML parsed and stored below is read from this fixed file, not taken from
            // xmlCupomEmitido.
            String xmlCupom = ControleArquivos.lerBytesArquivo("C:/Maxima/ultimoCupom.xml");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Bloqueia DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db;
            db = dbf.newDocumentBuilder();

            ByteArrayInputStream is = new ByteArrayInputStream(xmlCupom.getBytes(StandardCharsets.UTF_8));
            Document doc = db.parse(is);

            NodeList raizes = doc.getChildNodes();

            // The first top-level node is handed to CFe as the coupon root, so the parsed document
            // must start with the coupon element.
            Node raiz = raizes.item(0);

            CFe xmlCFe = new CFe(raiz);

            SatCFe satCFe = satCFeService.getSatCfeXmlCupom(xmlCFe);
            List<SatCFeItem> itens = satCFeService.getSatCfeItemXmlCupom(xmlCFe);
            List<SatCFePagamento> parcelas = satCFeService.getSatCfePagamento(xmlCFe);

            // salvaCupom returns the persisted coupon, and that instance is the one printed below.
            satCFe = satCFeService.salvaCupom(satCFe, itens, parcelas, satCFeXml, vendaProduto);

            // Printing comes after saving, so a print failure still leaves the coupon stored,
            // while the catch reports it as an emission error.
            SatImpressaoController.imprimeCupom(arquivoCupom, conf, satCFe);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(VendaProdutoPDVController.class.getSimpleName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao emitir cupom fiscal.\n" + ex.getMessage());
        }
    }

    /**
     * Builds the NFC-e header from the sale and its items, plus the emitter, the recipient from
     * CPF and name, the item details using NCM data and the payments from the billing entries.
     * nFCeService.salva persists all of it and returns the note with its status. After a failure
     * the header built so far is deleted; a failure of that delete is only logged.
     */
    private void emiteCupomNFCe(VendaProduto ultimaVenda, String cpf, String nome) {
        NFCeCabecalho nfce = null;
        try {
            List<VendaProdutoItem> list = vendaProdutoService.listItens(ultimaVenda);
            List<VendaProdutoFaturamento> faturamentos = vendaProdutoService.listaFaturamentos(ultimaVenda);

            NFCeImportaVenda nFCeImportaVenda = new NFCeImportaVenda(this.conf, this.nFCeService);

            // Assigned first so that both catch blocks can see it: once getNFCe succeeds, any
            // later failure deletes this header even if salva never ran.
            nfce = nFCeImportaVenda.getNFCe(ultimaVenda, list);
            NFCeEmitente emitente = nFCeImportaVenda.getEmitente();
            NFCeDestinatario destinatario = nFCeImportaVenda.getDestinatario(cpf, nome);
            List<NFCeDetalhe> itens = nFCeImportaVenda.getItensNFe(ultimaVenda, list, ncmService);
            List<NFCePagamento> pagamentos = nFCeImportaVenda.pagamentos(faturamentos);

            nfce = nFCeService.salva(nfce, emitente, destinatario, itens, pagamentos, ultimaVenda, conf);
        } catch (MaximaException ex) {
            java.util.logging.Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
            if (nfce != null) {
                try {
                    nFCeService.delete(nfce);
                } catch (MaximaException ex1) {
                    java.util.logging.Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex1);
                }
                // Reset so the print step below is skipped after a failure.
                nfce = null;
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao validar o xml do Cupom Fiscal Consumidor");
            if (nfce != null) {
                try {
                    nFCeService.delete(nfce);
                } catch (MaximaException ex1) {
                    java.util.logging.Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex1);
                }
                nfce = null;
            }
        }

        // Only an AUTORIZADA note is printed; any other status ends with no message. A print
        // failure leaves the saved note in place and warns.
        if ((nfce != null) && (nfce.getStatusNota().equals(NFeStatus.AUTORIZADA))) {
            try {
                nFCeService.imprime(nfce, conf);
            } catch (MaximaException ex) {
                java.util.logging.Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Cupom Fiscal Não Impresso.\n" + ex.getMessage());
            }
        }
    }

    /**
     * Cancels the selected sale's coupon. It needs a selection and an issued coupon, and a SAT
     * coupon takes precedence when both references are set. It then reloads the table.
     */
    private void cancelaCupomFiscal() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();
        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Nenhum cupom fiscal selecionado para efetuar o cancelamento.");
            return;
        }

        if (vendaProduto.getSatCFe() == null && vendaProduto.getNfce() == null) {
            MaximaAlert.aviso(stageManager, "Cupom fiscal não emitido para venda selecionada.");
            return;
        }

        if (vendaProduto.getSatCFe() != null) {
            cancelaCupomSat(vendaProduto);
        } else {
            cancelaCupomNfce(vendaProduto);
        }
        loadTabela();
    }

    /**
     * The success message appears only when the service call throws no MaximaException.
     */
    private void cancelaCupomNfce(VendaProduto vendaProduto) {
        try {
            nFCeService.cancela(vendaProduto.getNfce());
            MaximaAlert.informe(this.stageManager, "Cupom fiscal cancelado com sucesso.");
        } catch (MaximaException ex) {
            java.util.logging.Logger.getLogger(VendaProdutoPDVController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO ao cancelar cupom fiscal.\n" + ex.getMessage());
        }
    }

    /**
     * Refuses a coupon already marked cancelled. It builds the cancellation XML, keeps a copy on
     * disk and sends it to the device with the access key. The device reply is converted into the
     * cancellation file, which is recorded against the coupon.
     */
    private void cancelaCupomSat(VendaProduto vendaProduto) {
        SatCFe cupom = vendaProduto.getSatCFe();
        if (cupom.getCancelado()) {
            MaximaAlert.aviso(stageManager, "Cupom fiscal já cancelado.");
            return;
        }

        String xmlCancelamento = SatCancelaController.getXmlCancelamento(cupom);

        // A failure to write the copy is only logged; the cancellation still goes ahead.
        try {
            MaximaFile.escreveTexto("C:/Maxima/sat_cancela.xml", xmlCancelamento);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(VendaProdutoPDVController.class.getName()).log(Level.SEVERE, null, ex);
        }

        String retorno;
        try {
            System.out.println("== CHAVE ACESSO: " + cupom.getChaveAcesso());
            // A device error returns here, before anything is recorded locally.
            retorno = new SATController(controleSAT, conf).cancelaCupom(xmlCancelamento, cupom.getChaveAcesso());
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(VendaProdutoPDVController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
            return;
        }

        byte[] xmlCancCupom;
        try {
            xmlCancCupom = SatCancelaController.tratarResultado(retorno);
        } catch (MaximaException ex) {
            java.util.logging.Logger.getLogger(VendaProdutoPDVController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
            return;
        }

        // A null result ends the method silently: the coupon is not marked cancelled and no
        // message appears.
        if (xmlCancCupom == null) {
            return;
        }

        satCFeService.cancelaCupom(cupom, xmlCancCupom);
        MaximaAlert.informe(stageManager, "Cupom fiscal cancelado com sucesso.");
    }

    /**
     * Reprints the selected sale's coupon. With no SAT reference the NFC-e path prints and
     * returns. Otherwise the SAT coupon is reloaded from the database and printed from its stored
     * file.
     */
    private void imprimeCupomFiscal() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();
        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada para impressão do cupom fiscal.");
            return;
        }

        if (vendaProduto.getSatCFe() == null && vendaProduto.getNfce() == null) {
            MaximaAlert.aviso(stageManager, "Cupom fiscal não emitido para venda selecionada.");
            return;
        }

        if (vendaProduto.getSatCFe() == null) {
            try {
                nFCeService.imprime(vendaProduto.getNfce(), conf);
            } catch (MaximaException ex) {
                java.util.logging.Logger.getLogger(VendaProdutoPDVController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao imprimir cupom fiscal.\n" + ex.getMessage());
            }
            return;
        }

        // Reloads the sale by id so the SAT coupon reference comes from the database and not from
        // the row object held by the table.
        vendaProduto = vendaProdutoService.getById(vendaProduto.getId());
        SatCFe cupomSAT = satCFeService.load(vendaProduto.getSatCFe().getId());
        try {
            // The bytes printed are the file stored in SatCFeXml at emission, the same kind of
            // data that emiteCupomSAT passed to imprimeCupom.
            SatImpressaoController.imprimeCupom(satCFeService.loadXml(cupomSAT.getId()).getArquivo(), conf, cupomSAT);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(VendaProdutoPDVController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao imprimir cupom fiscal.\n" + ex.getMessage());
        }
    }

    /**
     * PropertyValueFactory looks up each named property, or its getter, on VendaProduto. The
     * client column shows the client object through the default cell rendering, which uses its
     * toString.
     */
    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory("id"));
        colData.setCellValueFactory(new PropertyValueFactory("dataHora"));
        colCliente.setCellValueFactory(new PropertyValueFactory("cliente"));
        colObservacao.setCellValueFactory(new PropertyValueFactory("observacao"));
        colTotal.setCellValueFactory(new PropertyValueFactory("total"));
        colTotal.setCellFactory(new ColumnNumberFormatter());

        // A row whose sale has a SAT or NFC-e coupon gets the CSS id tabela_linha_cupom, so the
        // stylesheet can highlight sales that already have a coupon.
        tabela.setRowFactory((final TableView<VendaProduto> tv) -> new TableRow<VendaProduto>() {
            @Override
            public void updateItem(VendaProduto item, boolean empty) {
                super.updateItem(item, empty);
                // Rows are reused for different items while scrolling, so the id is cleared first;
                // otherwise a recycled row would keep the highlight of an earlier sale.
                setId(null);
                if (item == null) {
                    setStyle("");
                } else if (item.getSatCFe() != null || item.getNfce() != null) {
                    setId("tabela_linha_cupom");
                } else {
                    setStyle("");
                }
            }
        });
    }

    /**
     * Lists the sales of the cash movement open for the configured register (caixa_id, default
     * "1"). With no open movement the table is left empty. A non-numeric caixa_id makes
     * Long.parseLong throw NumberFormatException.
     */
    private void loadTabela() {
        vendaProdutoList.clear();
        MovimentoCaixa movimentoCaixa = movimentoCaixaService.getCaixaAberto(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1")));
        if (movimentoCaixa != null) {
            List<VendaProduto> list = vendaProdutoService.listaPorMovimentoCaixa(movimentoCaixa);
            vendaProdutoList.addAll(list);
        }
        // The same list instance is set on every call, so the table keeps showing whatever the
        // list holds.
        tabela.setItems(vendaProdutoList);
    }

    /**
     * Each button gets its own new icon, because a JavaFX node can belong to only one parent at a
     * time.
     */
    private void carregaIcones() {
        btnImprimeCupom.setGraphic(new MaximaIcone().print());
        btnImprimeVenda.setGraphic(new MaximaIcone().print());
        btnCupomFiscal.setGraphic(new MaximaIcone().print());
        btnCancelaCupom.setGraphic(new MaximaIcone().cancel_24());
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    /**
     * Each button calls one private handler, and each handler reads the table selection at click
     * time.
     */
    private void registraAcoes() {
        btnImprimeVenda.setOnAction(event -> imprimeVendaSelecionada());
        btnCupomFiscal.setOnAction(event -> emiteCupomVendaSelecionada());
        btnImprimeCupom.setOnAction(event -> imprimeCupomFiscal());
        btnCancelaCupom.setOnAction(event -> cancelaCupomFiscal());
        btnFechar.setOnAction((ActionEvent evt) -> {
            fecharForm();
        });
    }

    /**
     * Closes the window that holds the close button, which is this view's stage.
     */
    private void fecharForm() {
        Stage stage = (Stage) btnFechar.getScene().getWindow();
        stage.close();
    }
}
