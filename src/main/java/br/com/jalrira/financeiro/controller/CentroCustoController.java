/*
 * Lists cost centres (CentroCusto) in a one-column table and runs create, edit, delete and refresh
 * from the toolbar buttons and from double clicks. initialize sets up the icons, the name column,
 * the first load and the button handlers. inicializa fills the inherited acoes with the user's
 * allowed actions for this screen, and the create, edit and delete actions check those first.
 * Create and edit open CentroCustoFormController in a modal window and reload from
 * CentroCustoService once it closes, so the table shows stored data rather than in-memory edits.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.service.CentroCustoService;

import java.io.IOException;
import java.net.URL;
import java.util.List;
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
public class CentroCustoController extends MaximaController implements Initializable {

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
    private TableView<CentroCusto> tabela;
    @FXML
    private TableColumn<CentroCusto, String> colNome;

    @Autowired
    private CentroCustoService centroCustoService;

    @Autowired
    private UsuarioService usuarioService;

    /**
     * One list is kept for the controller's lifetime, and loadTabela refills it in place instead
     * of building a new one.
     */
    private ObservableList<CentroCusto> centroCustoList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();

        centroCustoList = FXCollections.observableArrayList();

        // A double click with any mouse button edits the selected row. The permission and
        // selection checks in editaCentroCusto still apply.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                editaCentroCusto();
            }
        });

        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // The create, edit and delete permission checks read acoes. Their result depends on the
        // user StageManager held when this ran.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.CentroCusto);
    }

    /**
     * Passing null opens a blank form that creates a new entity on save. The reload runs whether
     * or not the user saved, because formCentroCusto returns only after the window closes.
     */
    private void novoCentroCusto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        this.formCentroCusto(null);
        loadTabela();
    }

    private void editaCentroCusto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        CentroCusto centroCusto = tabela.getSelectionModel().getSelectedItem();
        if (centroCusto == null) {
            MaximaAlert.alerta("Selecione um centro de custo para editar.");
            return;
        }
        this.formCentroCusto(centroCusto);
        loadTabela();
    }

    private void formCentroCusto(CentroCusto centroCusto) {
        try {
            // The cast below expects createWindowForm to have stored the form's controller as the
            // stage's user data. inicializa runs before showAndWait, so the fields are filled when
            // the window appears.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/centroCusto/CentroCustoForm.fxml", "Edita Centro de Custo");

            CentroCustoFormController controller = (CentroCustoFormController) stage.getUserData();
            controller.inicializa(centroCusto);

            // This blocks until the form window closes, which is why callers can reload the table
            // right after it returns.
            stage.showAndWait();

        } catch (IOException ex) {
            Logger.getLogger(CentroCustoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir form centro custo.\n"+ex.getMessage());
        }
    }

    private void deleteCentroCusto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        CentroCusto centroCusto = tabela.getSelectionModel().getSelectedItem();
        if (centroCusto == null) {
            MaximaAlert.alerta("Selecione um centro de custo para remover.");
            return;
        }
        if (MaximaAlert.confirmacao("Deseja remover o centro de custo: '" + centroCusto.getNome() + "'?")) {
            centroCustoService.deleteById(centroCusto.getId());
            MaximaAlert.confirmacao("Centro de custo deletado com sucesso.");
        }
        loadTabela();
    }

    private void loadTabela() {
        // Clearing first keeps refreshes from piling up rows. For example, with 3 stored cost
        // centres each refresh ends with exactly 3 rows, not 3, then 6, then 9.
        centroCustoList.clear();
        List<CentroCusto> list = centroCustoService.list();
        centroCustoList.addAll(list);
        tabela.setItems(centroCustoList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    private void setColumnProperties() {
        // PropertyValueFactory looks up nomeProperty(), or else getNome(), on each row by
        // reflection.
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
    }

    /**
     * Refresh only reloads the table and makes no permission check, unlike the other three
     * buttons.
     */
    private void registraAcoes() {
        btnNovo.setOnAction(event -> novoCentroCusto());
        btnEdita.setOnAction(event -> editaCentroCusto());
        btnDelete.setOnAction(event -> deleteCentroCusto());
        btnAtualiza.setOnAction(event -> loadTabela());

    }

}
