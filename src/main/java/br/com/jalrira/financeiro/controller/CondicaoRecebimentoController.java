/*
 * Lists receipt conditions (CondicaoRecebimento) by name and runs create, edit, delete and
 * refresh, in the same flow as the cost-centre list screen. initialize sets up the icons, the
 * double-click handler, the name column, the first load and the button handlers. inicializa loads
 * the user's allowed actions for this screen into acoes, and each create, edit and delete call
 * checks them first. Create and edit open CondicaoRecebimentoFormController in a modal window and
 * reload from CondicaoRecebimentoService once it closes, so the table shows the stored state.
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
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;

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
public class CondicaoRecebimentoController extends MaximaController implements Initializable {

    /**
     * This is injected as a lazy proxy, so the StageManager bean is resolved only on first use.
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
    private Button btnAtualiza;
    @FXML
    private TableView<CondicaoRecebimento> tabela;
    @FXML
    private TableColumn<CondicaoRecebimento, String> colNome;

    @Autowired
    private CondicaoRecebimentoService condicaoRecebimentoService;

    @Autowired
    private UsuarioService usuarioService;

    /**
     * This list is reused across loads, and loadTabela refills it in place.
     */
    private ObservableList<CondicaoRecebimento> condicaoRecebimentoList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();

        condicaoRecebimentoList = FXCollections.observableArrayList();

        // A double click with any mouse button edits the selected row. The permission and
        // selection checks in editaCondicaoRecebimento still apply.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                editaCondicaoRecebimento();
            }
        });

        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // The permission set depends on the user StageManager holds when this runs. The create,
        // edit and delete checks read the result.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.CondicaoRecebimento);
    }

    private void novoCondicaoRecebimento() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        // Passing null opens a blank form. The reload runs whether or not the user saved, since
        // formCondicaoRecebimento returns only after the window closes.
        this.formCondicaoRecebimento(null);
        loadTabela();
    }

    private void editaCondicaoRecebimento() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        CondicaoRecebimento condicaoRecebimento = tabela.getSelectionModel().getSelectedItem();
        // With nothing selected, the user is warned and no form opens.
        if (condicaoRecebimento == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma condição de pagamento para editar.");
            return;
        }
        this.formCondicaoRecebimento(condicaoRecebimento);
        loadTabela();
    }

    private void formCondicaoRecebimento(CondicaoRecebimento condicaoRecebimento) {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/condicaoRecebimento/CondicaoRecebimentoForm.fxml", "Edita Condição de Recebimento");
            // The cast expects createWindowForm to have stored the form's controller as the
            // stage's user data. inicializa runs before showAndWait, so the fields are filled when
            // the window appears.
            CondicaoRecebimentoFormController controller = (CondicaoRecebimentoFormController) stage.getUserData();
            controller.inicializa(condicaoRecebimento);
            // This blocks until the form closes, which is why callers can reload right after it
            // returns.
            stage.showAndWait();
        } catch (IOException ex) {
            // A failure to load the form is logged and shown to the user. Callers still reload the
            // table afterwards.
            Logger.getLogger(CondicaoRecebimentoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir form condição de pagamento.\n" + ex.getMessage());
        }

    }

    private void deleteCondicaoRecebimento() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        CondicaoRecebimento condicaoRecebimento = tabela.getSelectionModel().getSelectedItem();
        if (condicaoRecebimento == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma condição de pagamento para remover.");
            return;
        }
        // Deletion needs a yes answer, and the table is reloaded even when the user declines.
        if (MaximaAlert.SIM_NAO(stageManager, "Deseja remover a condição de pagamento: '" + condicaoRecebimento.getNome() + "'?")) {
            condicaoRecebimentoService.deleteById(condicaoRecebimento.getId());
            MaximaAlert.informe(stageManager, "Condição de pagamento deletada com sucesso.");
        }
        loadTabela();
    }

    private void loadTabela() {
        // Clearing first means a reload with, say, 4 stored conditions shows exactly 4 rows
        // instead of adding them to the previous ones.
        condicaoRecebimentoList.clear();
        List<CondicaoRecebimento> list = condicaoRecebimentoService.list();
        condicaoRecebimentoList.addAll(list);
        tabela.setItems(condicaoRecebimentoList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    private void setColumnProperties() {
        // PropertyValueFactory finds nomeProperty(), or else getNome(), on each row by reflection.
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
    }

    private void registraAcoes() {
        btnNovo.setOnAction(event -> novoCondicaoRecebimento());
        btnEdita.setOnAction(event -> editaCondicaoRecebimento());
        btnDelete.setOnAction(event -> deleteCondicaoRecebimento());
        // Refresh just reloads the table, with no permission check.
        btnAtualiza.setOnAction(event -> loadTabela());

    }

}
