/*
 * JavaFX list screen for Comanda records, backed by MesaService. initialize sets up icons,
 * columns, button handlers and a double-click hook, but the table is filled only when inicializa
 * calls loadTabela. Create and edit both open ComandaForm.fxml, hand ComandaFormController either
 * null or the selected Comanda, wait for the window to close, then reload. Every action path ends
 * by refilling mesaList from findAll.
 */
package br.com.jalrira.food.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.food.modelo.Comanda;
import br.com.jalrira.food.service.MesaService;
import br.com.jalrira.javafx.formatter.ColumnBooleanFormatter;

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
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ComandaController extends MaximaController implements Initializable {

    @FXML
    private Button btNovo;
    @FXML
    private Button btEdita;
    @FXML
    private Button btDelete;
    @FXML
    private Button btAtualiza;
    @FXML
    private TableView<Comanda> tabela;
    @FXML
    private TableColumn<Comanda, String> colNome;
    @FXML
    private TableColumn<Comanda, String> colMesa;
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private MesaService mesaService;
    /**
     * One list instance is created once and reused, so each reload clears and refills it instead
     * of replacing it.
     */
    private ObservableList<Comanda> mesaList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // The list must exist before inicializa runs, because loadTabela clears it, so initialize
        // has to run first.
        mesaList = FXCollections.observableArrayList();

        // Only double clicks open the editor. A double click with no row selected does nothing,
        // because editaComanda checks for a null selection.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                editaComanda();
            }
        });

        setColumnProperties();
        registraAcoes();

    }

    @Override
    public void inicializa() {
        loadTabela();
    }

    private void novaComanda() {
        try {
            // The window title given here is replaced by the setTitle call below before the window
            // is shown.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/food/mesa/ComandaForm.fxml", "Edição de Comanda");
            ComandaFormController controller = (ComandaFormController) stage.getUserData();
            // Passing null here differs from editing, which passes the selected Comanda.
            controller.inicializa(null);
            stage.setTitle("Cadastro de Comanda");
            // showAndWait blocks until the form window closes, so the reload that follows runs
            // only after the user is done.
            stage.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ComandaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo para cadastrar nova comanda.");
        }
    }

    private void editaComanda() {
        Comanda comanda = tabela.getSelectionModel().getSelectedItem();
        if (comanda != null) {
            try {
                Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/food/mesa/ComandaForm.fxml", "Edição de Comanda");
                ComandaFormController controller = (ComandaFormController) stage.getUserData();
                controller.inicializa(comanda);
                stage.showAndWait();
                loadTabela();
            } catch (IOException ex) {
                // Unlike novaComanda, a load failure here is only logged and no alert is shown.
                Logger.getLogger(ComandaController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void deleteComanda() {
        Comanda mesa = tabela.getSelectionModel().getSelectedItem();
        // Short-circuit evaluation means the confirmation dialog appears only when a row is
        // selected.
        if (mesa != null && MaximaAlert.confirmacao("Deseja remover a mesa: '" + mesa.getNome() + "'?")) {
            mesaService.delete(mesa);
            MaximaAlert.informe(stageManager, "Mesa removida com sucesso.");
        }
        // The reload runs in every case, including no selection or a cancelled confirmation.
        loadTabela();
    }

    private void setColumnProperties() {
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colMesa.setCellValueFactory(new PropertyValueFactory<>("mesa"));
        // The raw Callback cast lets ColumnBooleanFormatter be installed as the mesa column's cell
        // factory.
        colMesa.setCellFactory((Callback) new ColumnBooleanFormatter());
    }

    private void loadTabela() {
        mesaList.clear();
        mesaList.addAll(mesaService.findAll());
        // The same list is set as the table's items on every reload.
        tabela.setItems(mesaList);
    }

    private void carregaIcones() {
        btNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btEdita.setGraphic(new MaximaIcone().edita());
        btDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    private void registraAcoes() {
        btNovo.setOnAction(evt -> novaComanda());
        btEdita.setOnAction(evt -> editaComanda());
        btDelete.setOnAction(evt -> deleteComanda());
        // Atualiza only reloads the table from the service and changes nothing.
        btAtualiza.setOnAction(evt -> loadTabela());
    }

}
