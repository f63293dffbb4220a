/*
 * Drives the JavaFX form for creating or editing a product category together with its list of
 * sizes. `initialize` wires the table, columns, icons and button actions, and fills both
 * printer-department combos from the same service list. The parameterless `inicializa` must run
 * before `inicializa(CategoriaProduto)` or any table refresh, because it creates the `tamanhos`
 * list that `loadTabela` iterates and loads the user's permitted actions. Sizes are added and
 * edited in a modal child form and kept only in memory. They are persisted with the category in
 * `salva`, but deleting a size that already has an id removes it from the database at once.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.CategoriaProdutoTamanho;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.food.modelo.DepartamentoImpressora;
import br.com.jalrira.food.service.DepartamentoImpressoraService;
import br.com.jalrira.utils.MaximaDate;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class CategoriaProdutoFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfUltimaAlteracao;
    @FXML
    private ComboBox<DepartamentoImpressora> cbbDepartamento;
    @FXML
    private ComboBox<DepartamentoImpressora> cbbDepartamentoSecundario;
    @FXML
    private CheckBox ccbPermiteMeioAMeio;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnNovoTamanho;
    @FXML
    private TabPane tabPaneFood;
    @FXML
    private TableView<CategoriaProdutoTamanho> tblTamanhos;
    @FXML
    private TableColumn<CategoriaProdutoTamanho, String> colDescricao;
    @FXML
    private TableColumn<CategoriaProdutoTamanho, String> colSigla;
    @FXML
    private TableColumn<CategoriaProdutoTamanho, String> colItem;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    @Autowired
    private DepartamentoImpressoraService departamentoImpressoraService;
    /**
     * Null means the form is creating a new category; `salva` then builds one and marks it active.
     */
    private CategoriaProduto categoriaProduto;
    /**
     * Working list of sizes; its order fixes the item numbers shown in the table, and
     * `inicializa(CategoriaProduto)` replaces it with the sizes loaded for an existing category.
     */
    private List<CategoriaProdutoTamanho> tamanhos;
    /**
     * Single observable instance backing the table; `loadTabela` clears and refills it rather than
     * creating a new list each time.
     */
    private ObservableList<CategoriaProdutoTamanho> categoriaProdutoTamanhoList;
    @Autowired
    private UsuarioService usuarioService;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Starts every form as a creation until `inicializa(CategoriaProduto)` supplies an
        // existing category.
        categoriaProduto = null;
        categoriaProdutoTamanhoList = FXCollections.observableArrayList();

        // A double-click on a size row opens that size in the child form.
        tblTamanhos.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    editaCategoriaProdutoTamanho();
                }
            }
        });
        setColumnProperties();
        carregaIcones();
        registraAcoes();
        carregaCombos();
    }

    /**
     * Fills the fields from an existing category and replaces `tamanhos` with the sizes the
     * service lists for its id; with null only the table is refreshed from the current list. The
     * non-null branch expects a persisted category, since it calls `toString` on the id.
     */
    public void inicializa(CategoriaProduto categoria) {
        categoriaProduto = categoria;
        if (categoriaProduto != null) {
            tfId.setText(categoriaProduto.getId().toString());
            tfUltimaAlteracao.setText(MaximaDate.getDataHora(categoriaProduto.getUltimaAlteracao()));
            tfNome.setText(categoriaProduto.getNome());
            // Selection is made by object, so the department shows only if it matches an item
            // already loaded into the combo by `carregaCombos` during `initialize`.
            cbbDepartamento.getSelectionModel().select(categoriaProduto.getImpressora());
            cbbDepartamentoSecundario.getSelectionModel().select(categoriaProduto.getImpressoraSecundaria());
            ccbPermiteMeioAMeio.setSelected(categoriaProduto.getPermiteMeioAMeio());
            tfNome.selectAll();
            tfNome.requestFocus();
            // carrega tamanhos
            tamanhos = categoriaProdutoService.listaCategoriaProdutoTamanhos(categoriaProduto.getId());
        }
        loadTabela();
    }

    @Override
    public void inicializa() {
        // inicializa lista de tamanhos
        tamanhos = new ArrayList<>();
        // Stores the actions this user may perform on the product-category permission control in
        // the inherited `acoes` field.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.CategoriaProduto);

        // verifica se é uso food
        if (!MaximaConfig.menuFood()) {
            // esconde aba food
            tabPaneFood.setVisible(false);
        }
    }

    /**
     * Copies the form into the category, validates the name, then requires exactly one default
     * size when any sizes exist, before saving category and sizes together and closing the window.
     * The entity is updated before validation, so a rejected save still leaves the typed values in
     * `categoriaProduto`.
     */
    private void salva() {
        if (categoriaProduto == null) {
            categoriaProduto = new CategoriaProduto();
            categoriaProduto.setAtivo(Boolean.TRUE);
        }
        System.out.println("== cat prod: " + categoriaProduto);
        // Names are stored trimmed and upper-cased, e.g. "  pizza " becomes "PIZZA"; an all-blank
        // name becomes empty and fails `validaForm`.
        categoriaProduto.setNome(tfNome.getText().trim().toUpperCase());
        categoriaProduto.setUltimaAlteracao(LocalDateTime.now());
        categoriaProduto.setImpressora((DepartamentoImpressora) cbbDepartamento.getSelectionModel().getSelectedItem());
        categoriaProduto.setImpressoraSecundaria((DepartamentoImpressora) cbbDepartamentoSecundario.getSelectionModel().getSelectedItem());
        categoriaProduto.setPermiteMeioAMeio(ccbPermiteMeioAMeio.isSelected());

        if (!validaForm()) {
            return;
        }

        // valida se existe um item padrão
        boolean existePadrao = false;
        boolean erro = false;
        // Stops at the second size flagged as default, e.g. flags true, false, true raise the
        // warning at the third size and abort the save.
        for (CategoriaProdutoTamanho tamanho : tamanhos) {
            if (!tamanho.getPadrao()) {
                continue;
            }
            if (existePadrao) {
                erro = true;
                MaximaAlert.aviso(stageManager, "Somente um tamanho pode ser cadastrado como padrão.");
                break;
            } else {
                existePadrao = true;
            }
        }
        if (erro) {
            return;
        }
        // An empty size list may be saved without a default; a non-empty list with no default is
        // rejected.
        if (!existePadrao && tamanhos != null && tamanhos.size() > 0) {
            MaximaAlert.aviso(stageManager, "Nenhuma tamanho cadastrado como padrão.");
            return;
        }

        // On success the window is closed through the name field's scene; on a `MaximaException`
        // the error is logged and shown, and the window stays open for another attempt.
        try {
            categoriaProdutoService.save(categoriaProduto, tamanhos);
            MaximaAlert.informe(stageManager, "Categoria de produto salvo com sucesso.");
            Stage stage = (Stage) tfNome.getScene().getWindow();
            stage.close();
        } catch (MaximaException ex) {
            Logger.getLogger(CategoriaProdutoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: " + ex.getMessage());
        }
    }

    /**
     * The name is the only required field; the "error" style class marks the text field while it
     * is invalid and is removed once it passes.
     */
    private boolean validaForm() {
        boolean valido = true;
        if (categoriaProduto.getNome() == null || categoriaProduto.getNome().isEmpty()) {
            tfNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfNome.getStyleClass().remove("error");
        }
        return valido;
    }

    /**
     * Both combos show the same departments, but each gets its own observable list so their
     * selections stay independent.
     */
    private void carregaCombos() {
        List<DepartamentoImpressora> impressoras = departamentoImpressoraService.listaCombo();
        cbbDepartamento.setItems(FXCollections.observableArrayList(impressoras));
        cbbDepartamentoSecundario.setItems(FXCollections.observableArrayList(impressoras));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnNovoTamanho.setGraphic(new MaximaIcone().getIconeNovo());
    }

    /**
     * Opens the size form modally and blocks in `showAndWait` until it closes, then reads the
     * result back through `getTamanho`. A null argument means a new size; if that form closes
     * without saving, the result is null and nothing is added. When an existing size is edited,
     * the same instance comes back already in the list, and the `contains` check keeps it from
     * being added twice.
     */
    private void formCategoriaProdutoTamanho(CategoriaProdutoTamanho categoriaProdutoTamanho) {
        try {
            // The child controller is read back from the stage's user data, so it must be a
            // `CategoriaProdutoTamanhoFormController`.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/categoriaProdutoTamanho/CategoriaProdutoTamanhoForm.fxml", "Novo Tamanho");
            CategoriaProdutoTamanhoFormController controller = (CategoriaProdutoTamanhoFormController) stage.getUserData();
            controller.inicializa(categoriaProdutoTamanho);

            stage.showAndWait();
            // insere tamanho na lista
            CategoriaProdutoTamanho tamanho = controller.getTamanho();
            if (tamanho != null) {
                if (!tamanhos.contains(tamanho)) {
                    tamanhos.add(tamanho);
                }
                loadTabela();
            }
        } catch (IOException ex) {
            Logger.getLogger(CategoriaProdutoTamanhoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form tamanho.\n" + ex.getMessage());
        }
    }

    /**
     * Renumbers the sizes from 1 in list order on each refresh, so removing the second of three
     * leaves items numbered 1 and 2.
     */
    private void loadTabela() {
        categoriaProdutoTamanhoList.clear();
        int cont = 0;
        for (CategoriaProdutoTamanho tam : tamanhos) {
            cont++;
            tam.setNumeroItem(cont);
            categoriaProdutoTamanhoList.add(tam);
        }
        tblTamanhos.setItems(categoriaProdutoTamanhoList);
    }

    private void setColumnProperties() {
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        colSigla.setCellValueFactory(new PropertyValueFactory<>("sigla"));
        colItem.setCellValueFactory(new PropertyValueFactory<>("numeroItem"));
    }

    private void novoCategoriaProdutoTamanho() {
        formCategoriaProdutoTamanho(null);
        loadTabela();
    }

    /**
     * Editing needs a selected row; otherwise a warning is shown and no form opens.
     */
    private void editaCategoriaProdutoTamanho() {
        CategoriaProdutoTamanho categoriaProdutoTamanho = tblTamanhos.getSelectionModel().getSelectedItem();
        if (categoriaProdutoTamanho == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma categoria de produto para editar.");
            return;
        }
        formCategoriaProdutoTamanho(categoriaProdutoTamanho);
        loadTabela();
    }

    /**
     * A null argument takes the table's selected row, and nothing happens if there is none. After
     * confirmation, a size with an id is deleted through the service immediately, even though the
     * category itself is not saved yet. A size without an id is only removed from the in-memory
     * list.
     */
    private void deleteItem(CategoriaProdutoTamanho item) {
        if (item == null) {
            item = tblTamanhos.getSelectionModel().getSelectedItem();
            if (item == null) {
                return;
            }
        }
        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja remover o item: " + item.getNumeroItem() + " ?")) {
            return;
        }
        // elimina do banco e recarrega a lista
        if (item.getId() != null) {
            categoriaProdutoService.deleteTamanho(item.getId());
        }
        tamanhos.remove(item);
        loadTabela();
        MaximaAlert.informe(stageManager, "Item removido com sucesso.");
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> {
            // salva form
            salva();
        });
        btnNovoTamanho.setOnAction(event -> {
            novoCategoriaProdutoTamanho();
        });
        // The Delete key on the table removes the selected size after confirmation.
        tblTamanhos.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteItem(null);
            }
        });
    }
}
