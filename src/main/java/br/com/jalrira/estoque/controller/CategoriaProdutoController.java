/*
 * Runs the list screen for product categories: a table fed by CategoriaProdutoService, with
 * buttons to add, edit, delete and refresh. On FXML load, initialize sets icons, the name column,
 * handlers and the first load. inicializa then fetches the current user's allowed actions for
 * CategoriaProduto into the inherited acoes field, which each add, edit and delete action checks
 * first. Add and edit open CategoriaProdutoFormController modally and reload after the window
 * closes, and delete confirms, removes by id and reloads.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.service.CategoriaProdutoService;

import java.io.IOException;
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
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class CategoriaProdutoController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @FXML
    private Button btnNovo;
    @FXML
    private Button btnEdita;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnAtualiza;
    @FXML
    private TableView<CategoriaProduto> tabela;
    @FXML
    private TableColumn<CategoriaProduto, String> colNome;

    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    @Autowired private UsuarioService usuarioService;

    /**
     * This same list object backs the table for the screen's whole life; each reload clears it and
     * refills it from the service.
     */
    private ObservableList<CategoriaProduto> categoriaProdutoList;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();

        categoriaProdutoList = FXCollections.observableArrayList();

        // Double-clicking anywhere on the table runs editaCategoriaProduto, which edits the
        // currently selected row after the EDIT permission check.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                editaCategoriaProduto();
            }
        });

        setColumnProperties();
        // The first load depends on the list created above and the column factory set just before.
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // Each PermissaoControleValida check in this class reads the acoes filled here, so it has
        // to run before the buttons are used.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.CategoriaProduto);
    }

    private void novoCategoriaProduto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        // Null makes the form create a new category; because the form is modal, the reload below
        // runs only after the user has closed it.
        formCategoriaProduto(null);
        loadTabela();
    }

    private void editaCategoriaProduto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        // When no row is selected, a warning is shown and no form opens.
        CategoriaProduto categoriaProduto = tabela.getSelectionModel().getSelectedItem();
        if (categoriaProduto == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma categoria de produto para editar.");
            return;
        }
        formCategoriaProduto(categoriaProduto);
        loadTabela();
    }

    private void formCategoriaProduto(CategoriaProduto categoriaProduto) {
        try {
            // createWindowForm loads the form FXML and can throw IOException, which is handled
            // below.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/categoriaProduto/CategoriaProdutoForm.fxml", "Novo Categoria Produto");
            // The stage's user data has to be a CategoriaProdutoFormController, or this cast
            // throws ClassCastException.
            CategoriaProdutoFormController controller = (CategoriaProdutoFormController) stage.getUserData();
            controller.inicializa(categoriaProduto);
            // This blocks until the form closes, so callers reload only after any save has
            // finished.
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(CategoriaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            // On a load failure the error is logged and shown; the calling method then reloads the
            // table as usual.
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form categoria de produto.\n" + ex.getMessage());
        }
    }

    private void deleteCategoriaProduto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        CategoriaProduto produto = tabela.getSelectionModel().getSelectedItem();
        if (produto == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma categoria de produto para remover.");
            return;
        }
        // The category is removed only if the user confirms; a cancel skips the service call and
        // the success message.
        if (MaximaAlert.confirmacao("Deseja remover a categoria de produto: '" + produto.getNome() + "'?")) {
            categoriaProdutoService.deleteById(produto.getId());
            MaximaAlert.informe(stageManager, "Categoria de produto deletada com sucesso.");
        }
        // The reload runs in both branches, so a cancelled delete also refreshes the table from
        // the service.
        loadTabela();
    }

    private void loadTabela() {
        categoriaProdutoList.clear();
        // The whole table contents come from categoriaProdutoService.list on each call; clearing
        // first keeps earlier rows from being repeated.
        categoriaProdutoList.addAll(categoriaProdutoService.list());
        tabela.setItems(categoriaProdutoList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    private void setColumnProperties() {
        // Each cell shows the row's nome property, looked up by reflection through nomeProperty or
        // getNome.
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
    }

    private void registraAcoes() {
        btnNovo.setOnAction(event -> {
            novoCategoriaProduto();
        });

        btnEdita.setOnAction(event -> {
            editaCategoriaProduto();
        });

        btnDelete.setOnAction(event -> {
            deleteCategoriaProduto();
        });

        btnAtualiza.setOnAction(event -> {
            // Refresh only reloads the table and needs no permission check, unlike the other three
            // buttons.
            loadTabela();
        });
    }

}
