/*
 * Backs a JavaFX settings screen that shows and edits the stored configuration record. On
 * initialize it fills the combo boxes from services, enum values and the operating system's print
 * services, wires the two buttons, and then copies the record from configuracaoService.load() into
 * the controls. Saving does the reverse: every control is read back into the same conf object, a
 * few values are normalized, and the object goes to configuracaoService.save with an alert for the
 * result. The fields conf and cliente carry state between loading, the client search dialog and
 * saving.
 */
package br.com.jalrira.administrativo.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.EmpresaService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.ImpressoraModelo;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.core.ProdutoEtiquetaModelo;
import br.com.jalrira.estoque.modelo.VendaProdutoComprovanteA4Tipo;
import br.com.jalrira.estoque.modelo.VendaProdutoComprovanteTipo;
import br.com.jalrira.financeiro.modelo.BancoBoleto;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.service.BancoBoletoService;
import br.com.jalrira.financeiro.service.CentroCustoService;
import br.com.jalrira.fiscal.modelo.Contador;
import br.com.jalrira.fiscal.service.ContadorService;
import br.com.jalrira.food.modelo.DepartamentoImpressora;
import br.com.jalrira.food.modelo.TipoPrecoPizza;
import br.com.jalrira.food.service.DepartamentoImpressoraService;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Empresa;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ConfiguracaoFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfId;

    @FXML
    private TextField tfEmpresa;

    @FXML
    private TextField tfNomeFantasia;

    @FXML
    private TextField tfSatCnpjSoftwareHouse;

    @FXML
    private TextField tfSatCodigoAtivacao;

    @FXML
    private TextField tfSatPathXml;

    @FXML
    private TextField tfNfeEntradaXml;

    @FXML
    private TextField tfTelefone;

    @FXML
    private TextField tfCnpj;

    @FXML
    private TextField tfClientePadrao;

    @FXML
    private TextField tfDescontoPermitido;

    @FXML
    private TextField tfProdutoDiretorioFoto;

    @FXML
    private TextField tfImpressoraPorta;

    @FXML
    private TextField tfNfeDiretorio;

    @FXML
    private TextField tfNfeNaturezaOperacao;

    @FXML
    private TextField tfMensagemComanda;

    @FXML
    private TextField tfEtiquetaParcelas;

    @FXML
    private TextArea tfNfeInfAddCont;

    @FXML
    private CheckBox ccbDeliveryTaxaEntrega;

    @FXML
    private CheckBox ccbBloquearPrecoVenda;

    @FXML
    private CheckBox ccbEntradaProdutoCaixa;

    @FXML
    private CheckBox ccbEntradaValores;

    @FXML
    private CheckBox ccbProdutoAlteraPrecoVenda;

    @FXML
    private CheckBox ccbComandaOcupada;

    @FXML
    private CheckBox ccbComandaImpressa;

    @FXML
    private CheckBox ccbComandaExigeAutorizacao;

    @FXML
    private CheckBox ccbProdutoFiscal;

    @FXML
    private CheckBox cbbDeliveryImprimirCaixa;

    @FXML
    private CheckBox ccbNfeIbpt;

    @FXML
    private CheckBox ccbMovimentoCaixaImprimeProdutos;

    @FXML
    private CheckBox ccbMovimentoCaixaImprimeVendas;

    @FXML
    private CheckBox ccbMovimentoCaixaImprimeOutrosRecebimentos;

    @FXML
    private CheckBox ccbVendaPermiteEstoqueNegativo;

    @FXML
    private CheckBox cbbFixarDataRecebimento;

    @FXML
    private CheckBox ccbProdutosEstoquePositivo;

    @FXML
    private CheckBox ccbImprimirIndividual;

    @FXML
    private CheckBox ccbMotivoCancelamento;

    @FXML
    private CheckBox ccbImprimirComanda;

    @FXML
    private CheckBox ccbAgruparImpressao;

    @FXML
    private CheckBox ccbFixarMargem;

    @FXML
    private ComboBox<CentroCusto> cbbCentroCustoVenda;

    @FXML
    private ComboBox<BancoBoleto> cbbFinanceiroBancoBoleto;

    @FXML
    private ComboBox<Contador> cbbContador;

    @FXML
    private ComboBox<ImpressoraModelo> cbbImpressaoImpressora;

    @FXML
    private ComboBox<ProdutoEtiquetaModelo> cbbProdutoEtiquetaModelo;

    /**
     * Holds plain print-service names rather than PrintService objects, so the stored value is
     * just the name string as reported by the operating system.
     */
    @FXML
    private ComboBox<String> cbbImpressoraEtiqueta;

    @FXML
    private ComboBox<String> cbbImpressoraCaixaSpooler;

    @FXML
    private ComboBox<DepartamentoImpressora> cbbComandaImpressoraTransferencia;

    @FXML
    private ComboBox<VendaProdutoComprovanteTipo> cbbVendaProdutoComprovante;

    @FXML
    private ComboBox<VendaProdutoComprovanteA4Tipo> cbbVendaProdutoComprovanteA4;

    @FXML
    private ComboBox<TipoPrecoPizza> cbbTipoPrecoPizza;

    @FXML
    private TextArea tfSatAssinatura;

    @FXML
    private TextArea txtVendaProdutoComprovanteReciboEntrega;

    @FXML
    private Button btnSalva;

    @FXML
    private Button btnClientePesquisa;

    @FXML
    private TextField tfEmailHost;

    @FXML
    private TextField tfEmailPorta;

    @FXML
    private TextField tfEmail;

    /**
     * The email password goes through MaximaUtils.getText on save, but the two password fields
     * below are saved exactly as typed.
     */
    @FXML
    private PasswordField tfEmailSenha;

    @FXML
    private PasswordField tfCancelamentoSenha;

    @FXML
    private PasswordField tfSenhaFechamentoCaixa;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private BancoBoletoService bancoBoletoService;

    @Autowired
    private CentroCustoService centroCustoService;

    @Autowired
    private ContadorService contadorService;

    @Autowired
    private EmpresaService empresaService;

    @Autowired
    private DepartamentoImpressoraService departamentoImpressoraService;

    /**
     * The entity being edited: after loadConfiguracao it is never null, because an empty
     * Configuracao replaces a missing record, and save replaces it with whatever the service
     * returns.
     */
    private Configuracao conf;
    /**
     * Default client; it is set from the loaded record or from the search dialog and written back
     * on save, and no control on this form clears it.
     */
    private Cliente cliente;

    /**
     * Order matters: combos must have their items before loadConfiguracao selects stored values in
     * them, and the buttons are wired before any data is shown.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
        loadConfiguracao();
    }

    private void loadConfiguracao() {

        // Returns null when nothing has been stored yet, which sends control to the else branch at
        // the end.
        conf = configuracaoService.load();

        // The company only supplies the read-out label here; it is loaded again in save rather
        // than kept in a field.
        Empresa empresa = empresaService.load();

        // Fallback label for when no company record exists, so the field never shows an empty
        // name.
        String empresaDescricao = "NENHUMA EMPRESA CADASTRADA";
        if (empresa != null) {
            empresaDescricao = empresa.getNome().toUpperCase();
        }
        tfEmpresa.setText(empresaDescricao);

        if (conf != null) {
            // A loaded record is expected to carry an id, since toString is called on it without a
            // null check.
            tfId.setText(conf.getId().toString());
            tfNomeFantasia.setText(conf.getNomeEmpresa());
            tfTelefone.setText(conf.getTelefoneEmpresa());
            tfCnpj.setText(conf.getCnpjEmpresa());
            cliente = conf.getCliente();
            if (cliente != null) {
                tfClientePadrao.setText(cliente.getNome().toUpperCase());
            }
            // Selection matches the stored object against the items loaded by loadCombos, so it
            // relies on equality between the stored entity and the listed ones.
            cbbCentroCustoVenda.getSelectionModel().select(conf.getCentroCusto());
            ccbBloquearPrecoVenda.setSelected(conf.getBloqueaPrecoVenda());
            // The permitted discount is shown with two decimal places, and save parses it back
            // with moneyToBigDecimal.
            tfDescontoPermitido.setText(MaximaNumber.bigDecimalToString(conf.getDescontoAtualPermitido(), 2));
            ccbVendaPermiteEstoqueNegativo.setSelected(conf.getPermiteEstoqueNegativo());
            tfProdutoDiretorioFoto.setText(conf.getProdutoDiretorioFoto());

            ccbProdutoAlteraPrecoVenda.setSelected(conf.getAlteraPrecoVenda());
            ccbProdutoFiscal.setSelected(conf.getProdutoFiscal());
            ccbProdutosEstoquePositivo.setSelected(conf.getExibirEstoquePositivo());

            cbbImpressaoImpressora.getSelectionModel().select(conf.getImpressoraModeloConfig());
            tfImpressoraPorta.setText(conf.getImpressoraPorta());

            cbbProdutoEtiquetaModelo.getSelectionModel().select(conf.getProdutoEtiquetaModelo());
            // Printers are matched by name, so a printer that is no longer installed does not
            // appear among the items filled from PrintServiceLookup.
            cbbImpressoraEtiqueta.getSelectionModel().select(conf.getImpressoraEtiqueta());
            cbbImpressoraCaixaSpooler.getSelectionModel().select(conf.getImpressoraCaixaSpooler());

            cbbVendaProdutoComprovante.getSelectionModel().select(conf.getVendaProdutoComprovanteTipo());
            cbbVendaProdutoComprovanteA4.getSelectionModel().select(conf.getVendaProdutoComprovanteA4Tipo());
            txtVendaProdutoComprovanteReciboEntrega.setText(conf.getVendaProdutoComprovanteReciboEntrega());
            cbbFinanceiroBancoBoleto.getSelectionModel().select(conf.getBancoBoleto());
            cbbFixarDataRecebimento.setSelected(conf.getFixarDataRecebimento());

            tfNfeEntradaXml.setText(conf.getCaminhoNFeEntrada());
            ccbEntradaProdutoCaixa.setSelected(conf.getEntradaProdutoCaixa());
            ccbEntradaValores.setSelected(conf.getEntradaAlteraValores());
            ccbFixarMargem.setSelected(conf.getFixarMargemProduto());

            tfSatCnpjSoftwareHouse.setText(conf.getSatCnpjSoftwareHouse());
            tfSatCodigoAtivacao.setText(conf.getSatSenha());
            tfSatPathXml.setText(conf.getCaminhoSAT());
            tfSatAssinatura.setText(conf.getSatChaveAssinada());

            cbbContador.getSelectionModel().select(conf.getContador());
            tfNfeDiretorio.setText(conf.getCaminhoNFe());
            tfNfeNaturezaOperacao.setText(conf.getNfeNaturezaOperacao());
            tfNfeInfAddCont.setText(conf.getInfContNfe());
            ccbNfeIbpt.setSelected(conf.getExibirImpostoIBPT());
            
            tfEmailHost.setText(conf.getEmailHost());
            tfEmailPorta.setText(conf.getEmailPorta());
            tfEmail.setText(conf.getEmail());
            tfEmailSenha.setText(conf.getEmailSenha());
            
            ccbComandaOcupada.setSelected(conf.getComandaExibirOcupadas());
            ccbComandaImpressa.setSelected(conf.getComandaFechamentoImpresso());
            cbbComandaImpressoraTransferencia.getSelectionModel().select(conf.getComandaImpressoraTransferencia());
            ccbComandaExigeAutorizacao.setSelected(conf.getFoodExigirAutorizacao());

            cbbDeliveryImprimirCaixa.setSelected(conf.getDeliveryImprimirCaixa());

            cbbTipoPrecoPizza.getSelectionModel().select(conf.getTipoPrecoPizza());

            ccbImprimirIndividual.setSelected(conf.getImprimirItemIndividual());
            tfMensagemComanda.setText(conf.getMensagemComandaIndividual());

            ccbMovimentoCaixaImprimeProdutos.setSelected(conf.getMovimentoCaixaImprimeProdutos());
            ccbMovimentoCaixaImprimeVendas.setSelected(conf.getMovimentoCaixaImprimeVendas());
            ccbMovimentoCaixaImprimeOutrosRecebimentos.setSelected(conf.getMovimentoCaixaImprimeOutrosRecebimentos());
            
            tfSenhaFechamentoCaixa.setText(conf.getSenhaFechamentoCaixa());
            tfCancelamentoSenha.setText(conf.getCancelamentoSenha());
            ccbMotivoCancelamento.setSelected(conf.getExigirMotivoCancelamento());
            ccbImprimirComanda.setSelected(conf.getImprimirComanda());

            ccbAgruparImpressao.setSelected(conf.getAgruparItensImpressao());

            // Formatted with the quantity formatter, the counterpart of quantidadeToBigDecimal
            // used in save.
            tfEtiquetaParcelas.setText(MaximaNumber.quantidadeToString(conf.getEtiquetaParcelas()));
        } else {
            // With no stored record a fresh object is created, so save always has an instance to
            // fill and the id field stays blank.
            conf = new Configuracao();
        }
    }

    /**
     * Mirrors loadConfiguracao field by field; a control added to one method needs its counterpart
     * in the other or its value is lost on the next save.
     */
    private void save() {
        Empresa empresa = empresaService.load();
        // The current company is fetched on each save and attached to the record, even when the
        // load returns null.
        conf.setEmpresaNFe(empresa);
        // Most text fields pass through MaximaUtils.getText, while phone, CNPJ, receipt text and
        // the two passwords are stored raw.
        conf.setNomeEmpresa(MaximaUtils.getText(tfNomeFantasia.getText()));
        conf.setTelefoneEmpresa(tfTelefone.getText());
        conf.setCnpjEmpresa(tfCnpj.getText());
        conf.setCliente(cliente);
        conf.setCentroCusto(cbbCentroCustoVenda.getSelectionModel().getSelectedItem());
        conf.setBloqueaPrecoVenda(ccbBloquearPrecoVenda.isSelected());
        conf.setPermiteEstoqueNegativo(ccbVendaPermiteEstoqueNegativo.isSelected());
        conf.setDescontoAtualPermitido(MaximaNumber.moneyToBigDecimal(tfDescontoPermitido.getText()));

        // Normalizes the photo directory: blank falls back to the default path, backslashes become
        // slashes and a trailing slash is added, so "D:\Fotos" is stored as "D:/Fotos/".
        String produtoDiretorioFoto = MaximaUtils.getText(tfProdutoDiretorioFoto.getText());
        // The null test covers MaximaUtils.getText returning null as well as an empty string.
        if (produtoDiretorioFoto == null || produtoDiretorioFoto.isEmpty()) {
            produtoDiretorioFoto = "C:/Maxima/Fotos/";
        } else {
            produtoDiretorioFoto = produtoDiretorioFoto.replace("\\", "/");
            if (!produtoDiretorioFoto.endsWith("/")) {
                produtoDiretorioFoto = produtoDiretorioFoto + "/";
            }
        }

        conf.setProdutoDiretorioFoto(produtoDiretorioFoto);

        conf.setAlteraPrecoVenda(ccbProdutoAlteraPrecoVenda.isSelected());
        conf.setProdutoFiscal(ccbProdutoFiscal.isSelected());
        conf.setExibirEstoquePositivo(ccbProdutosEstoquePositivo.isSelected());

        conf.setImpressoraModelo(cbbImpressaoImpressora.getSelectionModel().getSelectedItem());
        conf.setImpressoraPorta(MaximaUtils.getText(tfImpressoraPorta.getText()));

        conf.setProdutoEtiquetaModelo(cbbProdutoEtiquetaModelo.getSelectionModel().getSelectedItem());
        conf.setImpressoraEtiqueta(cbbImpressoraEtiqueta.getSelectionModel().getSelectedItem());
        conf.setImpressoraCaixaSpooler(cbbImpressoraCaixaSpooler.getSelectionModel().getSelectedItem());

        conf.setVendaProdutoComprovanteTipo(cbbVendaProdutoComprovante.getSelectionModel().getSelectedItem());
        conf.setVendaProdutoComprovanteA4Tipo(cbbVendaProdutoComprovanteA4.getSelectionModel().getSelectedItem());
        conf.setVendaProdutoComprovanteReciboEntrega(txtVendaProdutoComprovanteReciboEntrega.getText());
        conf.setBancoBoleto(cbbFinanceiroBancoBoleto.getSelectionModel().getSelectedItem());
        conf.setFixarDataRecebimento(cbbFixarDataRecebimento.isSelected());
        conf.setSenhaFechamentoCaixa(tfSenhaFechamentoCaixa.getText());

        conf.setCaminhoNFeEntrada(MaximaUtils.getText(tfNfeEntradaXml.getText()));
        conf.setEntradaProdutoCaixa(ccbEntradaProdutoCaixa.isSelected());
        conf.setEntradaAlteraValores(ccbEntradaValores.isSelected());
        conf.setFixarMargemProduto(ccbFixarMargem.isSelected());

        // The software-house CNPJ goes through MaximaUtils.removeCaracteres instead of getText,
        // unlike the other SAT fields.
        conf.setSatCnpjSoftwareHouse(MaximaUtils.removeCaracteres(tfSatCnpjSoftwareHouse.getText()));
        conf.setSatSenha(MaximaUtils.getText(tfSatCodigoAtivacao.getText()));
        conf.setCaminhoSAT(MaximaUtils.getText(tfSatPathXml.getText()));
        conf.setSatChaveAssinada(MaximaUtils.getText(tfSatAssinatura.getText()));

        conf.setContador(cbbContador.getSelectionModel().getSelectedItem());
        conf.setCaminhoNFe(MaximaUtils.getText(tfNfeDiretorio.getText()));
        conf.setNfeNaturezaOperacao(MaximaUtils.getText(tfNfeNaturezaOperacao.getText()));
        conf.setInfContNfe(MaximaUtils.getText(tfNfeInfAddCont.getText()));
        conf.setExibirImpostoIBPT(ccbNfeIbpt.isSelected());

        conf.setEmailHost(MaximaUtils.getText(tfEmailHost.getText()));
        conf.setEmailPorta(MaximaUtils.getText(tfEmailPorta.getText()));
        conf.setEmail(MaximaUtils.getText(tfEmail.getText()));
        conf.setEmailSenha(MaximaUtils.getText(tfEmailSenha.getText()));
        
        conf.setComandaExibirOcupadas(ccbComandaOcupada.isSelected());
        conf.setComandaFechamentoImpresso(ccbComandaImpressa.isSelected());
        conf.setComandaImpressoraTransferencia(cbbComandaImpressoraTransferencia.getSelectionModel().getSelectedItem());
        conf.setFoodExigirAutorizacao(ccbComandaExigeAutorizacao.isSelected());

        conf.setDeliveryImprimirCaixa(cbbDeliveryImprimirCaixa.isSelected());

        conf.setTipoPrecoPizza(cbbTipoPrecoPizza.getSelectionModel().getSelectedItem());

        conf.setImprimirItemIndividual(ccbImprimirIndividual.isSelected());
        // This text is trimmed directly on the control's value instead of going through
        // MaximaUtils.getText.
        conf.setMensagemComandaIndividual(tfMensagemComanda.getText().trim());

        conf.setMovimentoCaixaImprimeProdutos(ccbMovimentoCaixaImprimeProdutos.isSelected());
        conf.setMovimentoCaixaImprimeVendas(ccbMovimentoCaixaImprimeVendas.isSelected());
        conf.setMovimentoCaixaImprimeOutrosRecebimentos(ccbMovimentoCaixaImprimeOutrosRecebimentos.isSelected());
        conf.setCancelamentoSenha(tfCancelamentoSenha.getText());
        conf.setExigirMotivoCancelamento(ccbMotivoCancelamento.isSelected());

        conf.setImprimirComanda(ccbImprimirComanda.isSelected());
        
        conf.setAgruparItensImpressao(ccbAgruparImpressao.isSelected());

        // Parsed with the quantity parser, matching the quantidadeToString call used when loading.
        conf.setEtiquetaParcelas(MaximaNumber.quantidadeToBigDecimal(tfEtiquetaParcelas.getText()));

        try {
            // Keeps the instance the service returns, so a second save from the same screen works
            // on that result rather than the object sent in.
            conf = configuracaoService.save(conf);

            // The alert says the system must be restarted for the changes to take effect.
            MaximaAlert.informe(stageManager, "Configuração salva com sucesso.\nReinicie o sistema para aplicação das alterações.");
        } catch (MaximaException ex) {
            Logger.getLogger(ConfiguracaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
        }
    }

    //METODOS PRIVADO
    private void carregaIcones() {
        // Gives the client search button its magnifier graphic from MaximaIcone.
        MaximaIcone maximaIcone = new MaximaIcone();
        btnClientePesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    private void loadCombos() {
        // A leading null item gives the bank combo an empty choice, so a boleto bank can be unset;
        // the cost-centre and accountant combos get no such entry.
        List<BancoBoleto> bancoBoletos = new ArrayList<>();
        bancoBoletos.add(null);
        bancoBoletos.addAll(bancoBoletoService.list());
        cbbFinanceiroBancoBoleto.setItems(FXCollections.observableArrayList(bancoBoletos));
        cbbCentroCustoVenda.setItems(FXCollections.observableArrayList(centroCustoService.combo()));
        cbbContador.setItems(FXCollections.observableArrayList(contadorService.list("")));
        // Enum-backed combos list every constant in declaration order.
        cbbImpressaoImpressora.setItems(FXCollections.observableArrayList(ImpressoraModelo.values()));
        cbbProdutoEtiquetaModelo.setItems(FXCollections.observableArrayList(ProdutoEtiquetaModelo.values()));
        cbbVendaProdutoComprovante.setItems(FXCollections.observableArrayList(VendaProdutoComprovanteTipo.values()));
        cbbVendaProdutoComprovanteA4.setItems(FXCollections.observableArrayList(VendaProdutoComprovanteA4Tipo.values()));
        cbbTipoPrecoPizza.setItems(FXCollections.observableArrayList(TipoPrecoPizza.values()));

        // With a null flavor and null attributes the lookup returns every installed print service,
        // or an empty array when there are none, leaving both printer combos empty.
        PrintService[] impressoras = PrintServiceLookup.lookupPrintServices(null, null);

        List<String> listaImpressoras = new ArrayList<>();
        for (PrintService printService : impressoras) {
            listaImpressoras.add(printService.getName());
        }

        // Each combo wraps the names in its own observable list, so the label printer and
        // cash-register printer are chosen independently.
        cbbImpressoraEtiqueta.setItems(FXCollections.observableArrayList(listaImpressoras));
        cbbImpressoraCaixaSpooler.setItems(FXCollections.observableArrayList(listaImpressoras));
        // Unlike the two printer-name combos, this one lists department printer entities from the
        // service.
        cbbComandaImpressoraTransferencia.setItems(FXCollections.observableArrayList(departamentoImpressoraService.listaCombo()));
    }

    private void setMascaras() {
    }

    private void registraAcoes() {
        // Handlers run on the JavaFX application thread, so the save, including the service call,
        // runs on that thread.
        btnSalva.setOnAction(event -> save());
        btnClientePesquisa.setOnAction(evt -> pesquisaClienteForm());
    }

    private void pesquisaClienteForm() {
        // Opens the client search dialog over this window; it returns null when nothing is chosen.
        Cliente clientePesquisa = new ClientePesquisaForm().getCliente(stageManager, btnClientePesquisa.getScene(), "");
        // A cancelled search leaves the previous client and its label unchanged.
        if (clientePesquisa != null) {
            cliente = clientePesquisa;
            tfClientePadrao.setText(cliente.getNome().toUpperCase());
        }
    }

}
