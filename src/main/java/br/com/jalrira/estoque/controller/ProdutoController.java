/*
 * JavaFX screen controller for the product list: a table filled from ProdutoService.pesquisa using
 * the category combo, three check boxes and a search text, plus buttons, a table context menu and
 * menu items that act on the selected row. Most actions first check the permission list acoes,
 * then open a modal form, wait for it to close and call loadTabela again so the table shows what
 * the form saved. Other paths change prices in batch, adjust stock, print labels through a Java
 * print service and write a fixed-width item file for a scale. initialize wires the controls and
 * runs first; inicializa must run before any action, since it sets conf, acoes and multiSelected,
 * which the actions read.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.controller.GetNumeroFormController;
import br.com.jalrira.controller.GetValorFormController;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.core.ProdutoEtiqueta;
import br.com.jalrira.estoque.core.ProdutoEtiquetaModelo;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.nfe400.classes.NFRegimeTributario;

import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ProdutoController extends MaximaController implements Initializable {

    @FXML
    private Button btnNovo;
    @FXML
    private Button btnEdita;
    @FXML
    private Button btnDuplica;
    @FXML
    private Button btnDelete;

    @FXML
    private Button btnPesquisa;

    /**
     * The four menu items are bound in registraAcoes to the scale export, the ordering form, the
     * import notice and the batch price change.
     */
    @FXML
    private MenuItem menuItemBalancaToledo;
    @FXML
    private MenuItem menuItemOrdenar;
    @FXML
    private MenuItem menuItemImportar;
    @FXML
    private MenuItem menuItemAlterarPreco;
    /**
     * The first item is null, added by carregaCombos, and the selected value, null included, goes
     * unchanged into produtoService.pesquisa as the category filter.
     */
    @FXML
    private ComboBox<CategoriaProduto> cbbCategoriaProduto;
    /**
     * The three check boxes are passed as filter flags to pesquisa; ccbEstoquePositivo starts from
     * the configuration each time inicializa runs.
     */
    @FXML
    private CheckBox ccbAtivo;
    @FXML
    private CheckBox ccbEstoquePositivo;
    @FXML
    private CheckBox ccbServico;

    @FXML
    private TextField tfPesquisa;
    /**
     * Single selection by default; alterarPrecoLote switches it to MULTIPLE, and it stays that way
     * for the rest of the screen's life.
     */
    @FXML
    private TableView<Produto> tabela;
    @FXML
    private TableColumn<Produto, String> colNome;
    @FXML
    private TableColumn<Produto, String> colCodigo;
    @FXML
    private TableColumn<Produto, String> colCategoria;
    @FXML
    private TableColumn<Produto, String> colUnidade;
    /**
     * The four BigDecimal columns share one ColumnNumberFormatter cell factory, set in
     * setColumnProperties.
     */
    @FXML
    private TableColumn<Produto, BigDecimal> colEstoque;
    @FXML
    private TableColumn<Produto, BigDecimal> colPrecoVenda;
    @FXML
    private TableColumn<Produto, BigDecimal> colMargemCusto;
    @FXML
    private TableColumn<Produto, BigDecimal> colMargemVenda;

    /**
     * Lazy injection; used as the owner for every alert and dialog and as the source of the
     * logged-in user whose permissions fill acoes.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    @Autowired
    private UsuarioService usuarioService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private UnidadeService unidadeService;

    /**
     * One observable list, created in initialize and reused: loadTabela clears and refills it, so
     * the table keeps the same backing list between searches.
     */
    private ObservableList<Produto> produtoList;
    /**
     * Loaded in inicializa and null before that; formProduto, duplicaProduto and etiqueta read the
     * tax regime, the label printer and the label model from it.
     */
    private Configuracao conf;
    /**
     * Set to FALSE by inicializa; alterarPrecoLote uses it to tell its first call, which only
     * enables multi-selection, from later calls that apply the change.
     */
    private Boolean multiSelected;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // The list has to exist before registraAcoes binds handlers that call loadTabela.
        produtoList = FXCollections.observableArrayList();
        setColumnProperties();
        registraAcoes();
        carregaCombos();
    }
    
    /**
     * Per-use setup that needs services and the current user; it has to run before any button
     * works, because the permission checks read acoes and the form paths read conf.
     */
    @Override
    public void inicializa() {
        // Resetting the flag means the first batch price click after inicializa again only
        // switches the selection mode.
        multiSelected = Boolean.FALSE;
        // The configuration is read again on each call, so changes to the printer, the label model
        // or the tax regime take effect the next time the screen is set up.
        conf = configuracaoService.load();
        ccbEstoquePositivo.setSelected(conf.getExibirEstoquePositivo());
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Produto);
        loadTabela();

    }

    /**
     * Needs DELETE permission and a selected row. A product with a size parent first asks the
     * extra question about all sizes, then the normal removal question; declining either one
     * stops.
     */
    private void delete() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        Produto produto = tabela.getSelectionModel().getSelectedItem();
        if (produto != null) {
            
            if (produto.getProdutoPaiTamanho() != null) {
                if (!MaximaAlert.SIM_NAO(stageManager,"Todos os tamanhos serão excluídos. Deseja continuar?")) {
                    return;
                }
            }
            
            if (MaximaAlert.SIM_NAO(stageManager, "Deseja remover o produto: '" + produto.getNome() + "'?")) {
                try {
                    // Service errors come back as MaximaException; the message is logged and
                    // shown, and the table is still reloaded below.
                    produtoService.remove(produto);
                    MaximaAlert.informe(stageManager, "Produto removido com sucesso.");
                } catch (MaximaException ex) {
                    Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
                    MaximaAlert.aviso(stageManager, "AVISO: Não foi possível remover o produto.\n" + ex.getMessage());
                }
            }
        }
        // Runs whether the product was removed, the user declined or nothing was selected.
        loadTabela();
    }

    /**
     * Needs ADD permission; passing null tells the size form to start a new product.
     */
    private void produtoPorTamanho() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        formProdutoPorTamanho(null);
    }

    /**
     * The form's controller is taken from the stage's user data and cast, so the FXML must declare
     * ProdutoPorTamanhoFormController; a different controller throws ClassCastException, which the
     * IOException handler does not catch.
     */
    private void formProdutoPorTamanho(Produto produto) {
        Stage stage;
        try {
            stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoPorTamanhoForm.fxml", "Produto Por Tamanho");
            ProdutoPorTamanhoFormController controller = (ProdutoPorTamanhoFormController) stage.getUserData();
            controller.inicializa(produto);
            // showAndWait blocks until the form closes, so the reload sees whatever the form
            // saved.
            stage.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de cadastro de combo produto.");
        }
    }

    /**
     * Needs ADD permission and opens an empty combo form through formCombo.
     */
    private void combo() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        formCombo(null);
    }

    /**
     * Used both for new combos (null) and for editing a selected combo product from editaProduto.
     */
    private void formCombo(Produto produto) {
        Stage stage;
        try {
            stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ComboForm.fxml", "Novo Combo");
            ProdutoComboFormController controller = (ProdutoComboFormController) stage.getUserData();
            controller.inicializa(produto);
            stage.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de cadastro de combo produto.");
        }
    }

    /**
     * Needs ADD permission; null opens the product form for a new record.
     */
    private void novo() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }

        formProduto(null);
    }

    /**
     * Needs EDIT permission and routes by product kind: combo products open the combo form,
     * products with a size parent open that parent's size form, and all others open the regular
     * product form.
     */
    private void editaProduto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }

        Produto produto = tabela.getSelectionModel().getSelectedItem();

        if (produto != null) {

            if (produto.getCombo()) {
                formCombo(produto);
            } else {

                if (produto.getProdutoPaiTamanho() != null) {
                    // The parent is passed, not the selected row, so editing one size opens the
                    // form that covers the whole family of sizes.
                    formProdutoPorTamanho(produto.getProdutoPaiTamanho());
                } else {
                    formProduto(produto);
                }

            }

        }
    }

    /**
     * Chooses the form by the company's tax regime: SIMPLES_NACIONAL opens ProdutoForm, any other
     * regime opens ProdutoRegimeNormalForm; both receive the product or null. conf.getEmpresaNFe()
     * must be non-null here.
     */
    private void formProduto(Produto produto) {
        Stage stage;
        if (conf.getEmpresaNFe().getRegime().equals(NFRegimeTributario.SIMPLES_NACIONAL)) {
            try {
                stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoForm.fxml", "Cadastro Produto");
                ProdutoFormController controller = (ProdutoFormController) stage.getUserData();
                controller.inicializa(produto);
                stage.showAndWait();
                loadTabela();
            } catch (IOException ex) {
                // A failure to open the form is only logged, with no alert to the user.
                Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }else{
            try {
                stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoRegimeNormalForm.fxml", "Cadastro Produto");
                ProdutoRegimeNormalFormController controller = (ProdutoRegimeNormalFormController) stage.getUserData();
                controller.inicializa(produto);
                stage.showAndWait();
                loadTabela();
            } catch (IOException ex) {
                Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Needs ADD permission. Opens the same form as formProduto, chosen by tax regime, filled with
     * a copy of the selected product; with no selection it shows a notice.
     */
    private void duplicaProduto() {
         if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }

        Produto produto = tabela.getSelectionModel().getSelectedItem();
        if (produto != null) {
            Stage stage;
            try {
                String fxml = conf.getEmpresaNFe().getRegime().equals(NFRegimeTributario.SIMPLES_NACIONAL)
                        ? "/fxml/estoque/produto/ProdutoForm.fxml" : "/fxml/estoque/produto/ProdutoRegimeNormalForm.fxml";
                stage = new MaximaDialogFX().createWindowForm(stageManager, fxml, "Novo Produto");
                Object controller = stage.getUserData();
                // The selected object itself is changed, not a copy: its id, codigo, referencia
                // and uuid are cleared, sincronizado is set to false, the three stock values are
                // set to zero, and the photo and composition are dropped. That row in the table
                // shows these values until loadTabela refills the list after the form closes.
                produto.setId(null);
                produto.setCodigo(null);
                produto.setReferencia(null);
                produto.setUuid(null);
                produto.setSincronizado(Boolean.FALSE);
                produto.setEstoqueInicial(BigDecimal.ZERO);
                produto.setEstoqueAtual(BigDecimal.ZERO);
                produto.setEstoqueMinimo(BigDecimal.ZERO);
                produto.setFotoPrincipal(null);
                produto.setComposicao(null);
                // The controller type decides which inicializa is called, so the same code serves
                // both regime forms.
                if (controller instanceof ProdutoRegimeNormalFormController) {
                    ((ProdutoRegimeNormalFormController) controller).inicializa(produto);
                } else {
                    ((ProdutoFormController) controller).inicializa(produto);
                }
                stage.showAndWait();
                loadTabela();
            } catch (IOException ex) {
                Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form de cadastro de produto.\n" + ex.getMessage());
            }
        }else{
            MaximaAlert.aviso(stageManager, "Selecione um produto para duplicar.");
        }
    }

    /**
     * PropertyValueFactory reads each column through the getter named by its string, e.g.
     * "estoqueAtual" calls getEstoqueAtual; renaming a Produto property without updating these
     * strings leaves the column empty.
     */
    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colCategoria.setCellValueFactory(new PropertyValueFactory<>("categoriaProduto"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colUnidade.setCellValueFactory(new PropertyValueFactory<>("unidade"));
        colEstoque.setCellValueFactory(new PropertyValueFactory<>("estoqueAtual"));
        colPrecoVenda.setCellValueFactory(new PropertyValueFactory<>("precoVenda"));
        colMargemCusto.setCellValueFactory(new PropertyValueFactory<>("margemLucroCusto"));
        colMargemVenda.setCellValueFactory(new PropertyValueFactory<>("margemLucroVenda"));

        // One formatter instance serves as the cell factory for four columns; JavaFX calls it once
        // per cell it creates.
        ColumnNumberFormatter numberFormatter = new ColumnNumberFormatter();
        colEstoque.setCellFactory(numberFormatter);
        colPrecoVenda.setCellFactory(numberFormatter);
        colMargemCusto.setCellFactory(numberFormatter);
        colMargemVenda.setCellFactory(numberFormatter);

        // The name column draws a Text node whose wrap width follows the cell width, so long names
        // wrap onto more lines instead of being cut off.
        colNome.setCellFactory(new Callback<TableColumn<Produto, String>, TableCell<Produto, String>>() {
            @Override
            public TableCell<Produto, String> call(TableColumn<Produto, String> soCalledFriendStringTableColumn) {
                return new TableCell<Produto, String>() {

                    private Text text = new Text();

                    {
                        text.wrappingWidthProperty().bind(widthProperty());
                    }

                    @Override
                    public void updateItem(String item, boolean empty) {
                        // The call to super must come first; it updates the cell's empty and item
                        // state as JavaFX requires.
                        super.updateItem(item, empty);
                        if (!empty && item != null) {
                            text.setText(item);
                            setGraphic(text);
                        } else {
                            // Clearing the graphic matters because cells are reused while
                            // scrolling; without it an empty row would still show an earlier name.
                            setGraphic(null);
                        }
                    }
                };
            }
        });
    }

    /**
     * Rebuilds the table from the current filters: the trimmed search text, the selected category
     * (null included) and the three check boxes all go to pesquisa, and the result is copied into
     * produtoList.
     */
    private void loadTabela() {
        String valorPesquisa = tfPesquisa.getText().trim();
        // The list is cleared before the query, so if pesquisa throws the table stays empty.
        produtoList.clear();
        List<Produto> list = produtoService.pesquisa(cbbCategoriaProduto.getSelectionModel().getSelectedItem(),
                ccbAtivo.isSelected(),
                ccbEstoquePositivo.isSelected(),
                ccbServico.isSelected(),
                valorPesquisa);
       System.out.println("=== lista de produtos: " + list.size());
        for (Produto prod : list) {
            // Products whose getPorTamanho() is true are left out of the table.
            if (!prod.getPorTamanho()) {
                produtoList.add(prod);
            }
        }
        tabela.setItems(produtoList);
    }

    /**
     * Loaded once from initialize, so categories added later do not appear in the combo until
     * initialize runs again.
     */
    private void carregaCombos() {
        List<CategoriaProduto> categorias = new ArrayList<>();
        // The leading null gives the user an entry that clears the category choice.
        categorias.add(null);
        categorias.addAll(categoriaProdutoService.list());
        cbbCategoriaProduto.setItems(FXCollections.observableArrayList(categorias));

    }

    /**
     * Each button gets its own MaximaIcone instance.
     */
    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDuplica.setGraphic(new MaximaIcone().duplca());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    /**
     * Builds the table's right-click menu. Etiqueta, Visualizar Vendas, Visualizar Compras,
     * Atualizar Estoque and Extrato act on the selected row and do nothing when no row is
     * selected; the two "Novo" entries start new records.
     */
    private ContextMenu getTableMenu() {
        ContextMenu cm = new ContextMenu();
        
        MenuItem menuEtiqueta = new MenuItem("Etiqueta");
        menuEtiqueta.setOnAction(event -> {
            etiqueta();
        });
        
        MenuItem menuVendas = new MenuItem("Visualizar Vendas");
        menuVendas.setOnAction(event -> {
            vendasPorProduto();
        });
        
        MenuItem menuCompras = new MenuItem("Visualizar Compras");
        menuCompras.setOnAction(event -> {
            comprasPorProduto();
        });
        
        MenuItem menuExtrato = new MenuItem("Extrato");
        menuExtrato.setOnAction(event -> {
            extratoProduto();
        });
        
        MenuItem menuBalanco = new MenuItem("Atualizar Estoque");
        menuBalanco.setOnAction(event -> {
             // Stock adjustment from this menu needs DELETE permission.
             if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        
            balancoProduto();
        });
        
        cm.getItems().add(menuEtiqueta);
        cm.getItems().add(menuVendas);
         cm.getItems().add(menuCompras);
        cm.getItems().add(menuBalanco);
        cm.getItems().add(menuExtrato);
        // The combo and size entries come last; the ADD permission check happens inside combo and
        // produtoPorTamanho.
        MenuItem menuCombo = new MenuItem("Novo Combo");
        menuCombo.setOnAction(event -> combo());
        MenuItem menuTamanho = new MenuItem("Novo Produto por Tamanho");
        menuTamanho.setOnAction(event -> produtoPorTamanho());
        cm.getItems().addAll(menuCombo, menuTamanho);
        
        return cm;
    }
    
    /**
     * Binds every control to its action. The search runs on the search button or on Enter in the
     * search field, not on each keystroke.
     */
    private void registraAcoes() {
        tabela.setContextMenu(getTableMenu());
        btnNovo.setOnAction(event -> novo());
        btnEdita.setOnAction(event -> editaProduto());
        btnDuplica.setOnAction(t -> duplicaProduto());
        btnDelete.setOnAction(event -> delete());
        btnPesquisa.setOnAction(t -> loadTabela());
        tfPesquisa.setOnKeyPressed(t -> {
            if (t.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });

        // Only a click count of exactly 2 opens the edit path; a quick third click reports count 3
        // and does not open it again.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                editaProduto();
            }
        });

        menuItemBalancaToledo.setOnAction(event -> {
            geraArquivoBalancaToledo();
        });

        menuItemOrdenar.setOnAction(event -> {
            ordenarForm();
        });

        menuItemImportar.setOnAction(event -> {
            importarExcel();
        });

        menuItemAlterarPreco.setOnAction(event -> {
            alterarPrecoLote();
        });
        // The batch price item is set enabled in code, whatever the FXML says.
        menuItemAlterarPreco.setDisable(false);
    }

    /**
     * Works in two steps. When multiSelected is false it switches the table to multiple selection,
     * sets the flag, shows a notice and stops. Later calls take the selected rows, ask for a
     * percentage and pass both to produtoService.alteraPreco. For example: first click gives the
     * notice; the user selects three rows; second click, entering 10, calls alteraPreco with those
     * three products and 10.
     */
    private void alterarPrecoLote() {

        if (!multiSelected) {
            tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            multiSelected = Boolean.TRUE;
            MaximaAlert.aviso(stageManager, "Tabela alterada para permitir selecionar mais de um produto.");
            return;
        }

        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // getSelectedItems is a live view of the selection; it is read by the service before
        // loadTabela clears the list and, with it, the selection.
        ObservableList<Produto> listaProdutos = tabela.getSelectionModel().getSelectedItems();

        if (listaProdutos.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Nenhum produto informado na tabela.");
            return;
        }

        BigDecimal novoPrecoVenda = getPercentualAumento();

        // A null value or a value of zero or less is rejected, which also covers the ZERO that
        // getPercentualAumento returns when its dialog cannot be opened.
        if (novoPrecoVenda != null && novoPrecoVenda.compareTo(BigDecimal.ZERO) > 0) {

            try {
                produtoService.alteraPreco(listaProdutos, novoPrecoVenda);

                MaximaAlert.informe(stageManager, "Preços alterados com sucesso!");
                loadTabela();

            } catch (MaximaException ex) {
                Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);

                MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao alterar os preços.\n" + ex.getMessage());
            }

        } else {
            MaximaAlert.aviso(stageManager, "Percentual deve ser um valor maior que zero.");
        }

    }

    /**
     * Opens the value dialog over this table's window and returns what the user typed. It starts
     * from ZERO, so an IOException while opening gives ZERO back, and the caller rejects that.
     */
    private BigDecimal getPercentualAumento() {
        Stage form;
        BigDecimal valorUnitario = BigDecimal.ZERO;
        try {
            form = new MaximaDialogFX()
                    .createWindowUndecaredForm_(stageManager, (Stage) tabela.getScene().getWindow(),
                            "/fxml/GetValorForm.fxml", "Informe o precentual de aumento:");
            GetValorFormController controller = (GetValorFormController) form.getUserData();
            form.showAndWait();
            valorUnitario = controller.getValor();
        } catch (IOException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return valorUnitario;
    }

    /**
     * No import is performed; the user only sees a notice.
     */
    private void importarExcel() {
        MaximaAlert.aviso(stageManager, "Entrar em contato com o suporte para ativar a função.");
    }

    /**
     * Opens the ordering form modally; unlike the other forms, the table is not reloaded after it
     * closes.
     */
    private void ordenarForm() {
        Stage form;
        try {
            form = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoOrdenaForm.fxml", "Ordernar Produto");
            form.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo de ordenação de produtos.");
        }
    }

    /**
     * Writes a fixed-width text file with one line per product from produtoService.listaBalanca.
     * Each line is "010", the product code, the price, the days of validity, two 25-column
     * description parts, a run of constant fields and CRLF.
     */
    private void geraArquivoBalancaToledo() {
        String dirFile = System.getProperty("user.home") + File.separator + "Desktop";
        dirFile += "\\ITENSMGV.txt";
        File arquivo = new File(dirFile);

        // The file is created if it is missing; if creation fails the user is told and nothing is
        // written.
        if (!arquivo.exists()) {
            try {
                arquivo.createNewFile();
            } catch (IOException ex) {
                MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao criar o arquivo ITENSMGV.TXT\n" + ex.getMessage());
                return;
            }
        }

        try {
            // FileWriter opened without append mode truncates the file, so every export replaces
            // the previous contents.
            BufferedWriter buffWrite = new BufferedWriter(new FileWriter(dirFile));
            List<Produto> balancaLista = produtoService.listaBalanca();

            boolean sucesso = true;
            for (Produto prod : balancaLista) {
                // Inicio da montagem do arquivo de exportação
                String linha = "010";
                // The reference is used when it has 1 to 6 characters; otherwise the internal code
                // is used. Example: a referencia of "1234567" (7 characters) falls back to
                // getCodigo.
                String codigoProduto = prod.getReferencia();
                if (codigoProduto == null || codigoProduto.isEmpty() || codigoProduto.length() > 6) {
                    codigoProduto = prod.getCodigo();
                }

                // A code that is null or shorter than 3 characters stops the export: break leaves
                // the lines already written in the file, and sucesso = false suppresses the
                // success message.
                if (codigoProduto == null || codigoProduto.length() < 3) {
                    MaximaAlert.aviso(stageManager, "O código interno do produto [ " + prod.getNome() + " ] deve conter 3 ou 4 caracteres.");
                    sucesso = false;
                    break;
                }

                linha += MaximaUtils.completaZeroEsquerda(codigoProduto, 6);
                // The price text comes from BigDecimal.toString with the dot removed, so it
                // depends on the value's scale: 12.50 becomes "1250" but 12.5 becomes "125" before
                // padding.
                String preco = prod.getPrecoVenda().toString().replace(".", "");
                preco = MaximaUtils.completaZeroEsquerda(preco, 6);
                linha += preco;
                linha += MaximaUtils.completaZeroEsquerda(prod.getDiasValidade().toString(), 3);

                // desc1 is the whole name in upper case; desc2 is the part from the 26th character
                // on, not upper-cased, and stays empty for names of 25 characters or fewer.
                String desc1 = MaximaUtils.completaDireita(prod.getNome().toUpperCase(), " ", 25);
                String desc2 = "";
                if (prod.getNome().length() > 25) {
                    desc2 = MaximaUtils.completaDireita(prod.getNome().substring(25), " ", 25);
                }

                System.out.println(desc1 + desc2);
                linha += MaximaUtils.completaDireita(desc1, " ", 25);
                linha += MaximaUtils.completaDireita(desc2, " ", 25);

                // These constant fields are written unchanged for every product.
                linha += "000000";
                linha += "000";
                linha += "0000";
                linha += "1";
                linha += "1";
                linha += "0000";
                linha += "000000000000";
                linha += "00000000000";
                linha += "0";
                linha += "00";
                // Lines end with CRLF whatever the host platform is.
                linha += "\r\n";

                buffWrite.append(linha);
            }

            // The writer is closed after the loop, both when it ends normally and when it is left
            // by break.
            buffWrite.close();

            if (sucesso) {
                MaximaAlert.informe(stageManager, "Arquivo para balança gerado com sucesso.\nArquivo localizado na área de trabalho.");
            }
        } catch (IOException ex) {
            Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Diretório/Arquivo não encontrada para gerar ITENSMGV.TXT");
        } catch (Exception ex) {
            Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao recuperar lista de produtos.\n" + ex.getMessage());
        }

    }

    /**
     * Prints labels for the selected product. It needs a configured printer name that matches an
     * installed print service (case-insensitive), a configured label model and a quantity from a
     * dialog; it then builds a printer-command text for that model and sends it as raw bytes.
     */
    private void etiqueta() {

        Produto produto = tabela.getSelectionModel().getSelectedItem();
        if (produto == null) {
            return;
        }

        String imp = conf.getImpressoraEtiqueta();
        if (imp == null || imp.isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: Impressora de etiquetas não encontrada.");
            return;
        }

        PrintService impressora = null;
        // With no print services installed the array is empty, impressora stays null and the check
        // below stops the method.
        PrintService[] pservices = PrinterJob.lookupPrintServices();
        if (pservices.length > 0) {
            for (PrintService ps : pservices) {
                if (ps.getName().equalsIgnoreCase(imp)) {
                    impressora = ps;
                    break;
                }
            }
        }

        if (impressora == null) {
            // Impressora configurada não está entre as impressoras instaladas
            MaximaAlert.aviso(stageManager, "AVISO: Impressora não instalada corretamente.");
            return;
        }

        ProdutoEtiquetaModelo etiquetaModelo = conf.getProdutoEtiquetaModelo();
        if (etiquetaModelo == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Modelo de etiquta não informado em:\nAdministrativo->Configuração->Produtos");
            return;
        }

        Long numeroItem;
        Stage form;
        try {
            form = new MaximaDialogFX()
                    .createWindowUndecaredForm_(stageManager, (Stage) tabela.getScene().getWindow(), "/fxml/GetNumeroForm.fxml",
                            "Informe o número do Item");
            GetNumeroFormController controller = (GetNumeroFormController) form.getUserData();
            controller.setLabel("Informe a quantidade de etiquetas:");
            form.showAndWait();
            numeroItem = controller.getNumero();
        } catch (IOException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não é possível excluir item.");
            return;
        }

        // A cancelled dialog (null) or a negative quantity stops here.
        if (numeroItem == null || numeroItem < 0L) {
            MaximaAlert.aviso(stageManager, "AVISO: Informe uma quantidade maior que zero.");
            return;
        }

        // Stays empty when no branch below matches the model, which leads to the "not supported"
        // notice.
        String texto = "";

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_40_30_1) {
            texto = ProdutoEtiqueta.etiqueta_40_30_1_coluna(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_50_30_1) {
            texto = ProdutoEtiqueta.etiqueta_50_30_1_coluna(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_50_30_SEM_PRECO) {
            texto = ProdutoEtiqueta.etiqueta_50_30_Sem_Preco(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_50_30_2) {
            texto = ProdutoEtiqueta.etiqueta_50_30_2_coluna(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_60_30_1) {
            texto = ProdutoEtiqueta.etiqueta_60_30_1_coluna(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_60_40_1) {
            texto = ProdutoEtiqueta.etiqueta_60_40_1_coluna(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_60_40_1_PARCELADO) {
            texto = ProdutoEtiqueta.etiqueta_60_40_parcelado(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_gondola) {
            texto = ProdutoEtiqueta.etiqueta_gondola(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_gondola_35) {
            texto = ProdutoEtiqueta.etiqueta_gondola_35(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_33_55_2) {
            // Two-column models print two labels per row, so the count becomes rows, rounded up: 5
            // gives (5 + 1) / 2 = 3, and 4 gives (4 + 0) / 2 = 2.
            numeroItem = (numeroItem + (numeroItem % 2)) / 2;
            texto = ProdutoEtiqueta.etiqueta_roupa_33_55_2(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_50_75_2) {
            numeroItem = (numeroItem + (numeroItem % 2)) / 2;
            texto = ProdutoEtiqueta.etiqueta_roupa_50_75_2(conf, produto, numeroItem.toString());
        }
        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_50_75_2_INVERTIDA) {
            numeroItem = (numeroItem + (numeroItem % 2)) / 2;
            texto = ProdutoEtiqueta.etiqueta_roupa_50_75_2_INVERTIDA(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_50_75_1) {
            texto = ProdutoEtiqueta.etiqueta_roupa_50_75_1(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_33_18_3) {
            // These two models take the quantity as int and the printer name instead of the
            // configuration object.
            texto = ProdutoEtiqueta.etiqueta_33_18_3(produto, numeroItem.intValue(), conf.getImpressoraEtiqueta());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_33_18_3_SEM_PRECO) {
            texto = ProdutoEtiqueta.etiqueta_33_18_3_SEM_PRECO(produto, numeroItem.intValue(), conf.getImpressoraEtiqueta());
        }

        // For the custom model the layout name comes from MaximaConfig and is compared without
        // case. "fruta_no_palito" prints through EtiquetasController and returns before the shared
        // print step; a name matching none of the three leaves texto empty.
        if (etiquetaModelo == ProdutoEtiquetaModelo.Personalizada) {
            String modeloEtiquetaPersonalizada = MaximaConfig.modeloEtiquetaPersonalizada();
System.out.println("== etiqueta modelo: " + modeloEtiquetaPersonalizada);
            if (modeloEtiquetaPersonalizada == null || modeloEtiquetaPersonalizada.isEmpty()) {
                MaximaAlert.aviso(stageManager, "AVISO: Nenhum modelo de etiqueta configurado.");
                return;
            }

            if (modeloEtiquetaPersonalizada.equalsIgnoreCase("duradiadores")) {
                texto = ProdutoEtiqueta.etiqueta_du_radiadores(conf, produto, numeroItem.toString());
            }
            
            if (modeloEtiquetaPersonalizada.equalsIgnoreCase("fruta_no_palito")) {
                new EtiquetasController().frutaNoPalito(stageManager, produto, numeroItem.intValue(), conf.getImpressoraEtiqueta());
                return;
            }
            
            if (modeloEtiquetaPersonalizada.equalsIgnoreCase("deluxe_brinco")) {
                texto = ProdutoEtiqueta.deluxe_brinco(conf, produto, numeroItem.toString());
            }

        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_joia) {
            texto = ProdutoEtiqueta.joia(conf, produto, numeroItem.toString());
        }

        if (etiquetaModelo == ProdutoEtiquetaModelo.Etiqueta_25_15_4) {
            // Four labels per row, so the count is rounded up to whole rows: 10 gives 10 / 4 + 1 =
            // 3, and 8 gives 2.
            if (numeroItem % 4 == 0) {
                numeroItem = numeroItem / 4;
            } else {
                numeroItem = (numeroItem / 4) + 1;
            }
            texto = ProdutoEtiqueta.etiqueta_25_15_5(conf, produto, numeroItem.toString());
        }

        // Also reached when a builder returns null or an empty string.
        if (texto == null || texto.isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: Modelo de etiqueta não suportado.");
            return;
        }

        // getBytes uses the platform's default charset, so characters outside it can reach the
        // printer changed.
        InputStream pis = new ByteArrayInputStream(texto.getBytes());
        // AUTOSENSE leaves it to the print service to detect the data format from the raw bytes.
        DocFlavor df = DocFlavor.INPUT_STREAM.AUTOSENSE;
        Doc d = new SimpleDoc(pis, df, null);

        DocPrintJob job = impressora.createPrintJob();
        try {
            job.print(d, null);
        } catch (PrintException e) {
            // Print errors are only shown to the user; they are not logged.
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao efetuar impressão da eitqueta.");
        }

    }

    /**
     * Opens the sales view for the selected product and reloads the table after it closes.
     */
    private void vendasPorProduto() {
        Produto produto = tabela.getSelectionModel().getSelectedItem();
        if (produto == null) {
            return;
        }
        
         Stage form;
        try {
            form = new MaximaDialogFX()
                    .createWindowUndecaredForm(stageManager, "/fxml/estoque/produto/VendasPorProdutoView.fxml", "Vendas por Produto");
            VendasPorProdutoViewController controller = (VendasPorProdutoViewController) form.getUserData();
            controller.inicializa(produto);
            form.showAndWait();
             loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(EstoqueBalancoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível visualizar vendas do produto.");
        }
    }
    
     /**
      * Same flow as vendasPorProduto, using the purchases view and its controller.
      */
     private void comprasPorProduto() {
        Produto produto = tabela.getSelectionModel().getSelectedItem();
        if (produto == null) {
            return;
        }
        
         Stage form;
        try {
            form = new MaximaDialogFX()
                    .createWindowUndecaredForm(stageManager, "/fxml/estoque/produto/ComprasPorProdutoView.fxml", "Compras por Produto");
            ProdutoComprasController controller = (ProdutoComprasController) form.getUserData();
            controller.inicializa(produto);
            form.showAndWait();
             loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(EstoqueBalancoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível visualizar vendas do produto.");
        }
    }
     
     /**
      * Same flow again, opening the stock statement view for the selected product.
      */
     private void extratoProduto(){
        System.out.println("--- entrou aqui ----");
        Produto produto = tabela.getSelectionModel().getSelectedItem();
        if (produto == null) {
            return;
        }
        
         Stage form;
        try {
            form = new MaximaDialogFX()
                    .createWindowUndecaredForm(stageManager, "/fxml/estoque/produto/ExtratoProdutoView.fxml", "Exrato Estoque Produto");
            ProdutoExtratoController controller = (ProdutoExtratoController) form.getUserData();
            controller.inicializa(produto);
            form.showAndWait();
             loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(EstoqueBalancoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível visualizar vendas do produto.");
        }
     }
     
     /**
      * Asks for a new stock figure in EstoqueForm, owned by this screen's window, and calls
      * produtoService.atualizaEstoque only when the form reports confirmation; closing it without
      * confirming changes nothing.
      */
     private void balancoProduto(){
        Produto produto = tabela.getSelectionModel().getSelectedItem();
        if (produto == null) {
            return;
        }
        BigDecimal estoque;
       // Starts false, so the update runs only when the form explicitly sets confirmation.
       Boolean confirma = false;

        Stage form;
        try {
            form = new MaximaDialogFX()
                    .createWindowUndecaredForm_(stageManager, (Stage) btnDelete.getScene().getWindow(),
                            "/fxml/EstoqueForm.fxml", "");
            EstoqueController controller = (EstoqueController) form.getUserData();
            form.showAndWait();
            estoque =  controller.getEstoque();
             confirma = controller.getConfirma();
        } catch (IOException ex) {
            Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro ao abrir módulo de autorização.");
            return;
        }
        if (confirma) {
            try {
                // Any exception from the service is logged and shown, and the table is reloaded
                // only on success.
                produtoService.atualizaEstoque(produto,estoque);
                MaximaAlert.informe(stageManager,"Estoque atualizado com sucesso.");
                loadTabela();
            } catch (Exception e) {
                Logger.getLogger(ProdutoController.class.getSimpleName()).log(Level.SEVERE, null, e);
                MaximaAlert.aviso(stageManager,"Ocorreu um erro ao atualizar estoque.\n" +e.getMessage());
            }
        }
       
     }



}
