/*
 * Lists the products assigned to one seller, with current stock and sale price. The seller is
 * chosen either by typing an id and pressing Enter, or through a modal search dialog. Both paths
 * set the vendedor field and call loadDadosVendedor, which fills the seller fields and reloads the
 * table from VendedorProdutoService. A null vendedor always gives an empty table. inicializa
 * resets to that state.
 */
package br.com.jalrira.vendasexternas.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.geral.controller.VendedorPesquisaController;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.vendasexternas.modelo.VendedorProduto;
import br.com.jalrira.vendasexternas.service.VendedorProdutoService;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 *
 */
@Controller
public class VendedorProdutoController extends MaximaController implements Initializable {

    /**
     * Used as the parent when the seller search dialog is created.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @FXML
    private TableView<VendedorProduto> tabela;
    @FXML
    private TableColumn<VendedorProduto, String> colCodigo;
    @FXML
    private TableColumn<VendedorProduto, String> colProduto;
    @FXML
    private TableColumn<VendedorProduto, BigDecimal> colEstoqueAtual;
    @FXML
    private TableColumn<VendedorProduto, BigDecimal> colPreco;
    @FXML
    private TextField tfVendedorCodigo;
    @FXML
    private TextField tfVendedorDescricao;
    @FXML
    private Button btnVendedor;

    @Autowired
    private VendedorProdutoService vendedorProdutoService;
    @Autowired
    private VendedorService vendedorService;

    private ObservableList<VendedorProduto> vendedorProdutoList;
    /**
     * The selected seller. null means none is selected, and loadTabela then shows no rows.
     */
    private Vendedor vendedor;

    /**
     * Initializes the controller class.
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();

        vendedorProdutoList = FXCollections.observableArrayList();
        tabela.setOnMouseClicked((MouseEvent event) -> {
        });

        setColumnProperties();
        registraAcoes();
    }

    /**
     * Inicializa controller
     */
    @Override
    public void inicializa() {
        // Only the selection and the table are reset; the two text fields keep whatever they held.
        this.vendedor = null;
        loadTabela();
    }

    /**
     * Carrega lista de produtos para o vendedor, através de sua codigo
     */
    private void pesquisaVendedor() {
        // Trimmed first, so input that is empty or only spaces returns at once without opening the
        // dialog.
        String vendedorCodigo = this.tfVendedorCodigo.getText().trim();
        if (vendedorCodigo.isEmpty()) {
            return;
        }

        try {
            // Example: "15" with a matching seller fills the form and returns. "15x" throws
            // NumberFormatException, which is swallowed, so control reaches the dialog below. A
            // numeric id with no seller (load returns null) also falls through to the dialog.
            Long vendedorCodigoNumero = Long.valueOf(vendedorCodigo);
            Vendedor vendedorPesquisa = this.vendedorService.load(vendedorCodigoNumero);
            if (vendedorPesquisa != null) {
                this.vendedor = vendedorPesquisa;
                loadDadosVendedor();
                return;
            }
        } catch (NumberFormatException ex) {
        }

        pesquisaVendedorForm();
    }

    /**
     * Abre form. para pesquisa de vendedor
     */
    @SuppressWarnings("NonPublicExported")
    private void pesquisaVendedorForm() {
        try {
            // The cast on the next line relies on createWindowForm storing the FXML controller as
            // the stage's user data.
            Stage stage = new MaximaDialogFX().createWindowForm(this.stageManager, "/fxml/geral/vendedor/VendedorPesquisa.fxml", "Pesquisa de vendedor");
            VendedorPesquisaController controller = (VendedorPesquisaController) stage.getUserData();
            // The typed text, even if empty or non-numeric, becomes the initial search value in
            // the dialog.
            controller.setValorPesquisa(this.tfVendedorCodigo.getText().trim());
            // showAndWait blocks until the dialog closes, so the selection is read only after the
            // user finishes.
            stage.showAndWait();

            Vendedor vendedorPesquisa = controller.getVendedorSelecionado();
            // A null selection, such as a closed dialog, keeps the previous seller and table
            // unchanged.
            if (vendedorPesquisa != null) {
                this.vendedor = vendedorPesquisa;
                loadDadosVendedor();
            }
        } catch (IOException ex) {
            Logger.getLogger(VendedorProdutoLancamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir janela de pesquisa de vendedores.\n" + ex.getMessage());
        }
    }

    /**
     * Carrega dados do vendedor
     */
    private void loadDadosVendedor() {
        if (this.vendedor != null) {
            this.tfVendedorCodigo.setText(this.vendedor.getId().toString());
            this.tfVendedorDescricao.setText(this.vendedor.getNome().toUpperCase());
            loadTabela();
        } else {
            // Reached only when vendedor is null. It blanks both fields and returns focus to the
            // code field for another try.
            this.tfVendedorCodigo.setText("");
            this.tfVendedorDescricao.setText("");
            this.tfVendedorCodigo.requestFocus();
        }
    }

    /**
     * Carrega a tabela com os produtos do vendedor
     */
    private void loadTabela() {
        // Cleared before the null check, so the table empties even when no seller is set.
        this.vendedorProdutoList.clear();

        if (this.vendedor != null) {
            this.vendedorProdutoList.addAll(this.vendedorProdutoService.list(this.vendedor));
        }

        this.tabela.setItems(vendedorProdutoList);
    }

    /**
     * Carrega os ícones dos botões
     */
    private void carregaIcones() {

    }

    /**
     * Define as propriedades da tabela
     */
    private void setColumnProperties() {
        // The names must match properties of VendedorProduto; only stock and price get number
        // formatting.
        this.colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        this.colProduto.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        this.colEstoqueAtual.setCellValueFactory(new PropertyValueFactory<>("estoqueAtual"));
        this.colPreco.setCellValueFactory(new PropertyValueFactory<>("precoVenda"));

        this.colEstoqueAtual.setCellFactory(new ColumnNumberFormatter());
        this.colPreco.setCellFactory(new ColumnNumberFormatter());
    }

    /**
     * Registra a ação dos botão, menus, etc.
     */
    private void registraAcoes() {
        // The button goes straight to the dialog and skips the direct lookup by id.
        btnVendedor.setOnAction(event -> pesquisaVendedorForm());

        // Only Enter triggers the lookup; typing alone never changes the selected seller.
        this.tfVendedorCodigo.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaVendedor();
            }
        });
    }

}
