/*
 * Lists DepartamentoImpressora records in a table and opens a modal form to create or edit them,
 * with confirmed deletion. initialize sets the icons, creates the backing list, binds the nome
 * column and loads the rows. A double click or the edit button edits the selected row.
 * createWindowForm builds each form window and stores the form's controller as the stage's user
 * data. Callers use it to hand the form a record, or null for a new one, before showAndWait
 * blocks. After the modal closes, or after a delete attempt, the table reloads from findAll.
 */
package br.com.jalrira.food.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.food.modelo.DepartamentoImpressora;
import br.com.jalrira.food.service.DepartamentoImpressoraService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class DepartamentoImpressoraController extends MaximaController implements Initializable {

    @FXML
    private Button btNovo;
    @FXML
    private Button btEdita;
    @FXML
    private Button btDelete;
    @FXML
    private Button btAtualiza;
    @FXML
    private TableView<DepartamentoImpressora> tabela;
    @FXML
    private TableColumn<DepartamentoImpressora, String> colNome;
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private DepartamentoImpressoraService departamentoImpressoraService;
    /**
     * One list instance is reused: loadTabela clears and refills it rather than replacing it.
     */
    private ObservableList<DepartamentoImpressora> departamentoImpressoraList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // Must exist before loadTabela runs below, because loadTabela clears it.
        departamentoImpressoraList = FXCollections.observableArrayList();

        tabela.setOnMouseClicked(event -> {
            // A double click on an empty area also reaches the edit path, which does nothing when
            // no row is selected.
            if (event.getClickCount() == 2) {
                editaDepartamentoImpressora();
            }
        });

        setColumnProperties();
        loadTabela();
    }

    @FXML
    private void edita(ActionEvent event) {
        editaDepartamentoImpressora();
    }

    @FXML
    private void delete(ActionEvent event) {
        DepartamentoImpressora departamentoImpressora = tabela.getSelectionModel().getSelectedItem();
        // Thanks to short-circuiting, the confirmation dialog appears only when a row is selected.
        // Declining skips both the delete and the notice.
        if (departamentoImpressora != null && MaximaAlert.confirmacao("Deseja remover o departamento: '" + departamentoImpressora.getNome() + "'?")) {
            departamentoImpressoraService.delete(departamentoImpressora);
            MaximaAlert.informe(stageManager, "Departamento removido com sucesso.");
        }
        // Reloads whether or not anything was removed.
        loadTabela();
    }

    @FXML
    private void atualiza(ActionEvent event) {
        loadTabela();
    }

    @FXML
    private void novo(ActionEvent event) throws IOException {
        // An IOException from loading the FXML leaves this handler, whereas the edit path catches
        // and logs it.
        Stage stage = createWindowForm();
        DepartamentoImpressoraFormController controller = (DepartamentoImpressoraFormController) stage.getUserData();
        // Null makes the form start empty and create a new record when saved.
        controller.setDepartamentoImpressora(null);
        stage.setTitle("Cadastro de Departamento/Impressora");
        // showAndWait blocks until the form closes, so the reload that follows sees any saved
        // change.
        stage.showAndWait();
        loadTabela();
    }

    private void editaDepartamentoImpressora() {
        DepartamentoImpressora departamentoImpressora = tabela.getSelectionModel().getSelectedItem();
        // With no selection nothing opens and the table is not reloaded.
        if (departamentoImpressora != null) {
            try {
                Stage stage = createWindowForm();
                DepartamentoImpressoraFormController controller = (DepartamentoImpressoraFormController) stage.getUserData();
                controller.setDepartamentoImpressora(departamentoImpressora);
                stage.setTitle("Edição de Departamento/Impressora");
                stage.showAndWait();
                loadTabela();
            } catch (IOException ex) {
                Logger.getLogger(DepartamentoImpressoraController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private Stage createWindowForm() throws IOException {
        // Every call loads the FXML anew, giving a fresh form controller and window each time.
        FXMLLoader loader = stageManager.loader("/fxml/food/departamentoImpressora/DepartamentoImpressoraForm.fxml");
        AnchorPane content = (AnchorPane) loader.load();
        Scene scene = new Scene(content);
        // The controller exists only after load() and is kept on the stage, so callers reach it
        // through getUserData.
        DepartamentoImpressoraFormController controller = (DepartamentoImpressoraFormController) loader.getController();
        Stage stage = new Stage();
        // Application-modal and owned by the main stage, so the other windows stay blocked until
        // the form closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setUserData(controller);
        stage.initStyle(StageStyle.DECORATED);
        stage.initOwner(stageManager.getStage());
        stage.setScene(scene);
        return stage;
    }

    private void setColumnProperties() {
        // PropertyValueFactory reads each row's nome through a nomeProperty method, or failing
        // that a getNome getter.
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
    }

    private void loadTabela() {
        departamentoImpressoraList.clear();
        departamentoImpressoraList.addAll(departamentoImpressoraService.findAll());
        // Passing the same list again is harmless; the table already shows the refilled contents.
        tabela.setItems(departamentoImpressoraList);
    }

    private void carregaIcones() {
        btNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btEdita.setGraphic(new MaximaIcone().edita());
        btDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }
}
