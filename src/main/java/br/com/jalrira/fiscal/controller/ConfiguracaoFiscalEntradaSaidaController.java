/*
 * Lists the fiscal entry/exit configurations in a table and lets the user create, edit, delete and
 * reload them through the service. The new and edit handlers open the modal form, passing the form
 * controller either null or the selected record, and then reload the table from the service once
 * showAndWait returns. The delete handler removes the record by id after the user confirms, then
 * reloads. The table is backed by a single list that is created once and refilled in place on
 * every reload.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.modelo.ConfiguracaoFiscalEntradaSaida;
import br.com.jalrira.fiscal.service.ConfiguracaoFiscalEntradaSaidaService;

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
public class ConfiguracaoFiscalEntradaSaidaController extends MaximaController implements Initializable {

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
    private TableView<ConfiguracaoFiscalEntradaSaida> tabela;

    @FXML
    private TableColumn<ConfiguracaoFiscalEntradaSaida, String> colCfopEntrada;

    @FXML
    private TableColumn<ConfiguracaoFiscalEntradaSaida, String> colCfopSaida;

    @FXML
    private TableColumn<ConfiguracaoFiscalEntradaSaida, String> colCsosn;

    @Autowired
    private ConfiguracaoFiscalEntradaSaidaService configuracaoFiscalEntradaSaidaService;

    /**
     * Backing list for the table; the same instance stays bound to it across every reload.
     */
    private ObservableList<ConfiguracaoFiscalEntradaSaida> configuracaoFiscalEntradaSaidaList;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // Must exist before loadTabela runs at the end of this method, because loadTabela calls
        // clear on it first.
        configuracaoFiscalEntradaSaidaList = FXCollections.observableArrayList();
        // A double click anywhere on the table opens the edit form for the current selection; with
        // no selection, the edit handler shows a warning instead.
        tabela.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                editaConfiguracaoFiscalEntradaSaida();
            }
        });
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    /**
     * Opens the form as a modal window and blocks until it closes. Null means a new record;
     * otherwise the form edits this same object. The cast assumes the window built by
     * MaximaDialogFX carries the form controller as its user data. If loading throws IOException,
     * the error is logged and shown, and the caller still reloads the table afterwards.
     */
    private void abreForm(ConfiguracaoFiscalEntradaSaida configuracaoFiscalEntradaSaida) {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(
                    stageManager,
                    "/fxml/fiscal/configuracaoFiscalEntradaSaida/ConfiguracaoFiscalEntradaSaidaForm.fxml",
                    "Nova Configuração");

            ConfiguracaoFiscalEntradaSaidaFormController controller = (ConfiguracaoFiscalEntradaSaidaFormController) stage.getUserData();
            controller.inicializa(configuracaoFiscalEntradaSaida);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(ConfiguracaoFiscalEntradaSaidaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form tipo de configuracaoFiscalEntradaSaida.\n" + ex.getMessage());
        }
    }

    private void novoConfiguracaoFiscalEntradaSaida() {
        // Null tells the form to start empty; the reload after the form closes shows any record
        // that was saved.
        abreForm(null);
        loadTabela();
    }

    private void editaConfiguracaoFiscalEntradaSaida() {
        ConfiguracaoFiscalEntradaSaida configuracaoFiscalEntradaSaida = tabela.getSelectionModel().getSelectedItem();
        if (configuracaoFiscalEntradaSaida == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma configuração para editar.");
            return;
        }
        // The selected object itself is handed to the form, which writes field values into it when
        // saving. The reload then replaces the rows with fresh data from the service, whether or
        // not the save succeeded.
        abreForm(configuracaoFiscalEntradaSaida);
        loadTabela();
    }

    private void deleteConfiguracaoFiscalEntradaSaida() {
        ConfiguracaoFiscalEntradaSaida configuracaoFiscalEntradaSaida = tabela.getSelectionModel().getSelectedItem();
        if (configuracaoFiscalEntradaSaida == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma configuracaoFiscalEntradaSaida para remover.");
            return;
        }
        // Deletes only after the user confirms; the prompt identifies the record by its entry
        // CFOP.
        if (MaximaAlert.confirmacao("Deseja remover a configuração: '" + configuracaoFiscalEntradaSaida.getCfopEntrada() + "'?")) {
            configuracaoFiscalEntradaSaidaService.deleteById(configuracaoFiscalEntradaSaida.getId());
            MaximaAlert.informe(stageManager, "Configuração deletado com sucesso.");
        }
        // Runs whether or not the user confirmed, so a cancel also refreshes the table.
        loadTabela();
    }

    /**
     * Replaces the list contents with whatever the service returns; setItems binds the same list
     * instance each time.
     */
    private void loadTabela() {
        configuracaoFiscalEntradaSaidaList.clear();
        configuracaoFiscalEntradaSaidaList.addAll(configuracaoFiscalEntradaSaidaService.list());
        tabela.setItems(configuracaoFiscalEntradaSaidaList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    private void setColumnProperties() {
        // PropertyValueFactory looks up the named property on each row object by reflection, so
        // these strings must match the model's property or getter names.
        colCfopEntrada.setCellValueFactory(new PropertyValueFactory("cfopEntrada"));
        colCfopSaida.setCellValueFactory(new PropertyValueFactory("cfopSaida"));
        colCsosn.setCellValueFactory(new PropertyValueFactory("csosn"));
    }

    private void registraAcoes() {
        // The refresh button only reloads; the other three go through the handlers above, which
        // reload after their own work.
        btnNovo.setOnAction(e -> novoConfiguracaoFiscalEntradaSaida());
        btnEdita.setOnAction(e -> editaConfiguracaoFiscalEntradaSaida());
        btnDelete.setOnAction(e -> deleteConfiguracaoFiscalEntradaSaida());
        btnAtualiza.setOnAction(e -> loadTabela());
    }

}
