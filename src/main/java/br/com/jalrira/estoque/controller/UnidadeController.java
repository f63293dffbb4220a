/*
 * Lists units of measure in a table and lets the user create, edit, delete or refresh them, with
 * each change action checked against the logged-in user's permissions. inicializa fills the
 * inherited acoes for that user and the Unidade control. novoUnidade, editaUnidade and
 * deleteUnidade all test acoes through PermissaoControleValida before touching data. Create and
 * edit open UnidadeForm in a modal window and reload the table after it closes. Delete asks for
 * confirmation, calls UnidadeService.deleteById and reloads.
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
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.UnidadeService;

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
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class UnidadeController extends MaximaController implements Initializable {

    /*
     ******* Inicializadores de componentes
     ******* TableViews, Colunas da TableView injetados
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @FXML
    private Button btnNovo, btnEdita, btnDelete, btnAtualiza;
    @FXML
    private TableView<Unidade> tabela;
    @FXML
    private TableColumn<Unidade, String> colNome;
    @FXML
    private TableColumn<Unidade, String> colSigla;

    /*
     ************ Injeção das fonte de dados (Services)
     */
    @Autowired
    private UnidadeService unidadeService;
    @Autowired
    private UsuarioService usuarioService;

    /*
     ******* Iniciadores das Listas observáveis (ObservableList
     */
    private ObservableList<Unidade> unidadeList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        unidadeList = FXCollections.observableArrayList();

        // Double click on a row goes through editaUnidade, so it passes the same EDIT permission
        // and empty-selection checks as the Edita button.
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                editaUnidade();
            }
        });
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // acoes has to be filled here before any button is used, since every permission check in
        // this class reads it.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Unidade);
    }

    private void novoUnidade() {
        // A refused ADD returns before the form opens and before any reload.
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        formUnidade(null);
        loadTabela();
    }

    private void editaUnidade() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        // Editing works on the highlighted row only; with none selected the user is warned and no
        // form opens.
        Unidade unidade = tabela.getSelectionModel().getSelectedItem();
        if (unidade == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma unidade para editar.");
            return;
        }
        formUnidade(unidade);
        loadTabela();
    }

    /**
     * Passing null opens the form for a new unit and a Unidade opens it for editing; showAndWait
     * blocks until the window closes, so the caller's loadTabela then shows the saved result. If
     * loading the FXML fails with an IOException, the error is logged and also shown to the user
     * with its message.
     */
    private void formUnidade(Unidade unidade) {
        try {
            Stage stage = new MaximaDialogFX()
                    .createWindowForm(stageManager, "/fxml/estoque/unidade/UnidadeForm.fxml", "Novo Tipo Unidade");
            UnidadeFormController controller = (UnidadeFormController) stage.getUserData();
            controller.inicializa(unidade);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(UnidadeController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form tipo de unidade.\n" + ex.getMessage());
        }
    }

    private void deleteUnidade() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        Unidade unidade = tabela.getSelectionModel().getSelectedItem();
        if (unidade == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma unidade para remover.");
            return;
        }
        // Removal happens only if the user confirms, while the table is reloaded in either case.
        if (MaximaAlert.confirmacao("Deseja remover a unidade: '" + unidade.getNome() + "'?")) {
            unidadeService.deleteById(unidade.getId());
            MaximaAlert.informe(stageManager, "Unidade deletado com sucesso.");
        }
        loadTabela();
    }

    /**
     * Reuses one ObservableList, clearing it and refilling it with every unit the service returns,
     * with no filtering.
     */
    private void loadTabela() {
        unidadeList.clear();
        unidadeList.addAll(unidadeService.list());
        tabela.setItems(unidadeList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic((new MaximaIcone()).getIconeNovo());
        btnEdita.setGraphic((new MaximaIcone()).edita());
        btnDelete.setGraphic((new MaximaIcone()).getIconeDelete());
        btnAtualiza.setGraphic((new MaximaIcone()).getIconeAtualiza());
    }

    private void setColumnProperties() {
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colSigla.setCellValueFactory(new PropertyValueFactory<>("sigla"));
    }

    private void registraAcoes() {
        btnNovo.setOnAction((event) -> {
            novoUnidade();
        });
        btnEdita.setOnAction((event) -> {
            editaUnidade();
        });
        btnDelete.setOnAction((event) -> {
            deleteUnidade();
        });
        // Atualiza only reloads, picking up changes made elsewhere, and runs no permission check.
        btnAtualiza.setOnAction((event) -> {
            loadTabela();
        });
    }
}
