/*
 * Lists suppliers in a table, filtered by the text in the search field, and offers new, edit and
 * delete actions. Each action first checks the `acoes` permission list that `inicializa` loads for
 * the current user. New and edit open the supplier form as a blocking window and reload the table
 * once it closes. Delete asks for confirmation, calls the service and reloads the table only on
 * success. Enter in the search field and the search button both reload the table with the current
 * filter.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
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

@Controller
public class FornecedorController extends MaximaController implements Initializable {

    /**
     * Injected lazily, so the stage manager is resolved on first use rather than when this
     * controller is built.
     */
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
    private Button btnPesquisa;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private TableView<Fornecedor> tabela;
    @FXML
    private TableColumn<Fornecedor, String> colNome;
    @FXML
    private TableColumn<Fornecedor, String> colEndereco;
    @FXML
    private TableColumn<Fornecedor, String> colTelefone;
    @FXML
    private TableColumn<Fornecedor, String> colCidade;
    @FXML
    private TableColumn<Fornecedor, Long> colId;

    @Autowired
    private FornecedorService fornecedorService;
    @Autowired
    private UsuarioService usuarioService;

    /**
     * One list instance backs the table for the screen's lifetime; `loadTabela` clears and refills
     * it instead of replacing it.
     */
    private ObservableList<Fornecedor> fornecedorList;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        fornecedorList = FXCollections.observableArrayList();
        // A double-click runs the same path as the edit button, so the permission and selection
        // checks still apply.
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                editaFornecedor();
            }
        });
        setColumnProperties();
        // The first load uses whatever the search field holds at startup as the filter.
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // The new, edit and delete handlers read this list, so it must be filled before any of
        // them runs.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Fornecedor);
    }

    private void novoFornecedor() {
        // When the ADD action is not permitted, the method returns without opening the form.
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)){
            return;
        }
        // Null asks the form for a blank record.
        formFornecedor(null);
        // `showAndWait` blocks until the form closes, so this reload runs after a save or a cancel
        // alike.
        loadTabela();
    }

    private void editaFornecedor() {
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)){
            return;
        }
        Fornecedor fornecedor = tabela.getSelectionModel().getSelectedItem();
        if (fornecedor == null) {
            MaximaAlert.aviso(stageManager, "Selecione um fornecedor para editar.");
            return;
        }
        formFornecedor(fornecedor);
        loadTabela();
    }

    /**
     * Expects the created stage's user data to hold the form controller, and hands it the row
     * before showing the window. The window title is the same for new and edit.
     */
    private void formFornecedor(Fornecedor fornecedor) {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/fornecedor/FornecedorForm.fxml", "Edita Fornecedor");
            FornecedorFormController controller = (FornecedorFormController) stage.getUserData();
            // The form fills its fields only when the given supplier has an id.
            controller.inicializa(fornecedor);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(FornecedorController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form fornecedor.\n"+ex.getMessage());
        }
    }

    private void deleteFornecedor() {
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)){
            return;
        }
        Fornecedor fornecedor = tabela.getSelectionModel().getSelectedItem();
        if (fornecedor == null) {
            MaximaAlert.aviso(stageManager, "Selecione um fornecedor para remover.");
            return;
        }
        // The service delete runs only if the user answers yes.
        if (MaximaAlert.SIM_NAO(stageManager, "Deseja remover o fornecedor: '" + fornecedor.getNome() + "'?")) {
            try {
                fornecedorService.delete(fornecedor);
                MaximaAlert.informe(stageManager, "Fornecedor deletado com sucesso.");
                loadTabela();
            } catch (MaximaException ex) {
                Logger.getLogger(FornecedorController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        }
    }

    /**
     * The trimmed search text goes to the service, and the result replaces the list contents.
     */
    private void loadTabela() {
        fornecedorList.clear();
        fornecedorList.addAll(fornecedorService.list(tfPesquisa.getText().trim()));
        tabela.setItems(fornecedorList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void setColumnProperties() {
        // Each name must match a `Fornecedor` property or getter, read by reflection. Address
        // shows `enderecoCompleto` and city shows `municipio`.
        colId.setCellValueFactory(new PropertyValueFactory("id"));
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
        colEndereco.setCellValueFactory(new PropertyValueFactory("enderecoCompleto"));
        colTelefone.setCellValueFactory(new PropertyValueFactory("telefone"));
        colCidade.setCellValueFactory(new PropertyValueFactory("municipio"));
    }

    private void registraAcoes() {
        btnNovo.setOnAction((ActionEvent event) -> novoFornecedor());
        btnEdita.setOnAction((ActionEvent event) -> editaFornecedor());
        btnDelete.setOnAction((ActionEvent event) -> deleteFornecedor());
        btnPesquisa.setOnAction((ActionEvent event) -> loadTabela());
        // Only Enter triggers a search, not every key typed.
        tfPesquisa.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }
}
