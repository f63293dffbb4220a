/*
 * Builds a SAT fiscal receipt on a JavaFX screen, one item at a time, and hands the finished list
 * to a closing dialog. initialize only loads the configuration and button icons. inicializa,
 * called separately, loads the SAT native library, masks the price field, wires the handlers and
 * columns, and starts an empty receipt. Pressing Enter moves the operator from code to quantity to
 * unit price, and the last Enter adds the item to satCFeItems. The table and total label are
 * rebuilt from that list after each change. Menu items reprint the last stored receipt and query
 * the device status.
 */
package br.com.jalrira.sat.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.controller.ProdutoPesquisaController;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoComplemento;
import br.com.jalrira.estoque.modelo.ProdutoObservacao;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.modelo.SatCFeItem;
import br.com.jalrira.sat.modelo.SatModelo;
import br.com.jalrira.sat.print.SatImpressaoController;
import br.com.jalrira.sat.service.SatCFeService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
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
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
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
public class CupomFiscalFormController extends MaximaController implements Initializable {

    /**
     * Injected lazily and used as the owner of every alert and dialog opened here.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    /**
     * Product found by barcode or chosen in the search dialog; null means nothing can be added,
     * and addItem rejects that case.
     */
    private Produto produtoSelecionado;
    /**
     * Items of the current receipt in entry order; addItem numbers each new item from this list's
     * size.
     */
    private List<SatCFeItem> satCFeItems;
    @Autowired
    private SatCFeService satCFeService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    /**
     * Loaded once in initialize and passed on to the closing dialog, the status query and
     * printing.
     */
    private Configuracao conf;
    /**
     * Replaced with an empty list for every new item in inicializaItem.
     */
    private List<ProdutoComplemento> complementoList;
    private List<ProdutoObservacao> observacaoList;

    @FXML
    private MenuItem btnVerificaSat;
    @FXML
    private MenuItem btnImprimeUltimoCupom;
    @FXML
    private Button btnLancarProduto;
    @FXML
    private Button btnFinalizarComanda;

    @FXML
    private TextField tfProdutoCodigo;
    @FXML
    private TextField tfProdutoDescricao;
    @FXML
    private TextField tfQuantidade;
    @FXML
    private TextField tfValorUnitario;

    @FXML
    private TableView<SatCFeItem> tabela;
    @FXML
    private TableColumn<SatCFeItem, String> colCodigo;
    @FXML
    private TableColumn<SatCFeItem, String> colNome;
    @FXML
    private TableColumn<SatCFeItem, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<SatCFeItem, BigDecimal> colPrecoUnitario;
    @FXML
    private TableColumn<SatCFeItem, BigDecimal> colPrecoTotal;

    @FXML
    private Label lbTotal;

    /**
     * Stays null when no model is configured or the library fails to load; verificaStatusSat
     * reports null as a communication failure.
     */
    private ControleSAT controleSAT;

    /**
     * Runs when the FXML is loaded, so it touches only configuration and icons; the rest waits for
     * inicializa.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        conf = configuracaoService.load();
        carregaIcones();
    }

    /**
     * Reads the "sat" property with an empty default and maps it to a SatModelo. An empty value,
     * an unknown model or a load failure each show a warning and return without throwing, so the
     * screen still opens with controleSAT left null.
     */
    private void inicializaSAT() {
        String sat = MaximaConfig.getInstance().getProperty("sat", "");
        if (sat != null && !sat.isEmpty()) {
            SatModelo satModelo = SatModelo.get(sat);
            if (satModelo == null) {
                MaximaAlert.aviso(stageManager, "AVISO: Modelo de SAT não configurado no sistema.");
                return;
            }
            System.out.println("== MODELO SAT: " + satModelo);
            try {
                loadSAT(satModelo);
            } catch (MaximaException ex) {
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        } else {
            MaximaAlert.aviso(stageManager, "Nenhum modelo de SAT configurado.");
        }
    }

    /**
     * UnsatisfiedLinkError is an Error, not an Exception, so it is caught here by name and turned
     * into a MaximaException that carries the model name for the warning.
     */
    private void loadSAT(SatModelo satModelo) throws MaximaException {
        try {
            controleSAT = new ControleSAT(satModelo.getDll());
        } catch (UnsatisfiedLinkError e) {
            throw new MaximaException("AVISO: Falha ao carregar DLL do equipamento SAT: " + satModelo.toString() + ".");
        }
    }

    /**
     * The SAT is loaded first. inicializaCupom comes last because it fills the table, which needs
     * the column factories already set.
     */
    @Override
    public void inicializa() {
        inicializaSAT();
        MaximaMask.monetaryField(tfValorUnitario);
        this.registaAcoes();
        this.setColumnProperties();
        this.inicializaCupom();
    }

    /**
     * The new list must exist before inicializaItem, because loadTabela iterates it.
     */
    private void inicializaCupom() {
        satCFeItems = new ArrayList<>();
        this.inicializaItem();
    }

    /**
     * Refreshes the table and total first, then clears the selection and entry fields and puts
     * focus back on the code field for the next scan.
     */
    private void inicializaItem() {
        this.loadTabela();
        produtoSelecionado = null;
        tfProdutoCodigo.setText("");
        tfProdutoDescricao.setText("");
        tfQuantidade.setText("");
        tfValorUnitario.setText("");
        complementoList = new ArrayList<>();
        observacaoList = new ArrayList<>();
        tfProdutoCodigo.requestFocus();
    }

    /**
     * The formatted sale price is only a suggestion: addItem reads whatever value is in the price
     * field, so the operator can change it.
     */
    private void loadDadosProduto(Produto produto) {
        tfProdutoCodigo.setText(produto.getCodigo());
        tfProdutoDescricao.setText(produto.getNome().toUpperCase());
        tfValorUnitario.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
        produtoSelecionado = produto;
    }

    /**
     * A blank code does nothing. A code with no barcode match opens the search dialog, prefilled
     * with the typed text. Focus goes to quantity only when a product ended up selected; otherwise
     * it returns to the code field.
     */
    private void selecionaProduto() {
        String produtoCodigo = tfProdutoCodigo.getText().trim();
        if (produtoCodigo.isEmpty()) {
            return;
        }
        Produto produto = produtoService.getByCodigoBarras(produtoCodigo);
        if (produto == null) {
            produto = produtoService.getByCodigoBarras(produtoCodigo);
        }
        if (produto != null) {
            this.loadDadosProduto(produto);
        } else {
            this.pesquisaProdutoForm();
        }

        if (produtoSelecionado != null) {
            tfQuantidade.requestFocus();
        } else {
            tfProdutoCodigo.requestFocus();
        }
    }

    /**
     * The dialog's controller comes from the stage's user data, and showAndWait blocks until the
     * dialog closes. A null result leaves the current selection unchanged. An IOException while
     * opening is logged and shown to the operator.
     */
    private void pesquisaProdutoForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfProdutoCodigo.getText().trim());
            stage.showAndWait();
            Produto produtoPesquisa = controller.getProdutoSelecionado();
            if (produtoPesquisa != null) {
                this.loadDadosProduto(produtoPesquisa);
            }

        } catch (IOException ex) {
            Logger.getLogger(CupomFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de pesquisa.\n" + ex.getMessage());
        }
    }

    /**
     * Without a selection, the entry is reset. A quantity of zero or less keeps the product and
     * reselects the quantity field. Tax codes, unit and origin are copied from the product, and
     * item numbers start at "1" for an empty list.
     */
    private void addItem() {
        if (produtoSelecionado == null) {
            MaximaAlert.aviso(stageManager, "Nenhum produto selecionado para adicionar.");
            this.inicializaItem();
            return;
        }

        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText().trim());
        if (quantidade.compareTo(BigDecimal.ZERO) <= 0) {
            MaximaAlert.aviso(stageManager, "A quantidade deve ser maior que zero.");
            tfQuantidade.selectAll();
            tfQuantidade.requestFocus();
            return;
        }

        SatCFeItem item = new SatCFeItem();
        item.setCfop(produtoSelecionado.getCfop());
        item.setCodigo(produtoSelecionado.getCodigo());
        item.setCofins(produtoSelecionado.getCofins().getCodigo());
        item.setCson(produtoSelecionado.getIcmsSN().getCodigo());
        item.setDesconto(BigDecimal.ZERO);
        item.setDescricao(produtoSelecionado.getNome());
        item.setEan13(null);
        item.setNcm(produtoSelecionado.getNcm());
        item.setNumeroItem(String.valueOf(satCFeItems.size() + 1));
        item.setOrigem(produtoSelecionado.getOrigem().getCodigo());
        item.setPis(produtoSelecionado.getPis().getCodigo());
        item.setProduto(produtoSelecionado);
        item.setQuantidade(quantidade);
        item.setUnidade(produtoSelecionado.getUnidade().getSigla());
        item.setValorUnitario(MaximaNumber.moneyToBigDecimal(tfValorUnitario.getText()));
        // Example: 2.50 × 3 gives 7.50, and 1.99 × 0.333 gives 0.662667, which rounds HALF_EVEN to
        // 0.66. With a zero discount, this is also the item total.
        item.setValorProdutos(item.getValorUnitario().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        item.setValorTotalItem(item.getValorProdutos());
        satCFeItems.add(item);
        this.inicializaItem();
    }

    /**
     * The dialog gets the current list object. Once it closes, a new receipt starts whatever the
     * outcome. Because inicializaCupom assigns a new list instead of clearing this one, the
     * dialog's list is not emptied.
     */
    private void finalizaCupomFiscal() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/fiscal/CupomSatFechamentoForm.fxml", "Cupom Fiscal SAT - Fechamento");
            CupomSatFechamentoFormController controller = (CupomSatFechamentoFormController) stage.getUserData();
            controller.inicializa(controleSAT, conf, satCFeItems);
            stage.showAndWait();
            this.inicializaCupom();
        } catch (IOException ex) {
            Logger.getLogger(CupomFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela para inserir CPF ou CNPJ.");
        }
    }

    private void carregaIcones() {
        btnLancarProduto.setGraphic(new MaximaIcone().getIconeNovo());
        btnFinalizarComanda.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * Together these handlers form the keyboard flow: Enter on the code looks up the product,
     * Enter on the quantity moves to the price, and Enter on the price adds the item.
     */
    private void registaAcoes() {
        btnImprimeUltimoCupom.setOnAction(event -> {
            this.imprimeUltimoCupomSAT();
        });

        btnVerificaSat.setOnAction(event -> {
            this.verificaStatusSat();
        });

        btnFinalizarComanda.setOnAction(event -> {
            this.finalizaCupomFiscal();
        });

        btnLancarProduto.setOnAction(event -> {
            this.addItem();
        });

        tfProdutoCodigo.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.selecionaProduto();
            }
        });

        // An empty quantity keeps focus where it is. selectAll lets the suggested price be
        // overwritten by typing.
        tfQuantidade.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (!tfQuantidade.getText().trim().isEmpty()) {
                    tfValorUnitario.requestFocus();
                    tfValorUnitario.selectAll();
                }
            }
        });

        // Only an empty price is blocked here; addItem does the remaining checks.
        tfValorUnitario.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (!tfValorUnitario.getText().trim().isEmpty()) {
                    this.addItem();
                }
            }
        });
    }

    private void fechaForm() {
        Stage stage = ((Stage) btnFinalizarComanda.getScene().getWindow());
        stage.close();
    }

    /**
     * Builds a new observable copy on every call, so the table shows a snapshot of the list. The
     * total sums valorTotalItem; for example, items of 7.50 and 0.66 show 8.16 with two decimals.
     */
    private void loadTabela() {
        ObservableList<SatCFeItem> satcfeItemList = FXCollections.observableArrayList();
        satcfeItemList.clear();
        if (satCFeItems != null) {
            satcfeItemList.addAll(satCFeItems);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (SatCFeItem i : satCFeItems) {
            total = total.add(i.getValorTotalItem());
        }
        lbTotal.setText(MaximaNumber.bigDecimalToString(total, 2));
        tabela.setItems(satcfeItemList);
    }

    /**
     * PropertyValueFactory finds each value through the matching getter on SatCFeItem, such as
     * getValorTotalItem, so these names must follow the model's properties.
     */
    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory("codigo"));
        colNome.setCellValueFactory(new PropertyValueFactory("descricao"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory("quantidade"));
        colPrecoUnitario.setCellValueFactory(new PropertyValueFactory("valorUnitario"));
        colPrecoTotal.setCellValueFactory(new PropertyValueFactory("valorTotalItem"));
    }

    /**
     * Prints the most recent receipt stored by the service from its saved XML file. Any exception
     * from printing is logged and shown, and the screen stays usable.
     */
    private void imprimeUltimoCupomSAT() {
        SatCFe cupom = satCFeService.getUltimo();
        if (cupom == null) {
            MaximaAlert.aviso(stageManager, "Nenhum cupom fiscal entrado.");
            return;
        }
        try {
            SatImpressaoController.imprimeCupom(cupom.getXml().getArquivo(), conf, cupom);
        } catch (Exception ex) {
            Logger.getLogger(CupomFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Falha ao imprimir cupom fiscal.\n" + ex.getMessage());
        }
    }

    /**
     * When no library is loaded, the device is never called and the check counts as a failure.
     * Otherwise a false result from consultaSat is reported as a failure.
     */
    private void verificaStatusSat() {
        boolean falha = false;
        if (controleSAT == null) {
            falha = true;
        } else {
            falha = !new SATController(controleSAT, conf).consultaSat();
        }

        if (falha) {
            MaximaAlert.aviso(stageManager, "Falha na comunicação com o equipamento SAT.");
        } else {
            MaximaAlert.informe(stageManager, "SAT em operação.");
        }
    }
}
