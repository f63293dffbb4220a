/*
 * Runs the municipality list screen: it searches through MunicipioService and gives new, edit and
 * delete actions. Each action first checks the permissions held in acoes. Those permissions are
 * filled only by inicializa, from the current user and PermissaoControle.Municipio, so the checks
 * depend on that call having happened. New and edit open the modal municipality form and reload
 * the table once it closes, whatever the form did. Delete asks for confirmation, calls the service
 * and reloads only when the delete succeeds.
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
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.MunicipioService;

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
public class MunicipioController extends MaximaController implements Initializable {

    @Autowired
    @Lazy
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
    private TableView<Municipio> tabela;
    @FXML
    private TableColumn<Municipio, String> colNome;
    @FXML
    private TableColumn<Municipio, String> colCodigo;
    @FXML
    private TableColumn<Municipio, String> colEstado;

    @Autowired
    private MunicipioService municipioService;
    @Autowired
    private UsuarioService usuarioService;
    private ObservableList<Municipio> municipioList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        municipioList = FXCollections.observableArrayList();
        // A double-click goes through editaMunicipio, so it still checks the EDIT permission and
        // whether a row is selected.
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                editaMunicipio();
            }
        });
        setColumnProperties();
        // Unlike the supplier search, this runs the query even when the search text is empty.
        loadTabela();
        registraAcoes();
    }
    
    @Override
    public void inicializa() {
        // acoes is inherited from MaximaController. Every action method passes it to
        // PermissaoControleValida.
        this.acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Municipio);
    }

    private void novoMunicipio() {
        // A denied permission simply returns. Any message to the user comes from acaoPermitida,
        // which gets the stageManager.
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        formMunicipio(null);
        // Runs after the modal form closes, whether the user saved or cancelled.
        loadTabela();
    }

    private void editaMunicipio() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        // The selection is checked only after the permission, so a user without EDIT never sees
        // the selection warning.
        Municipio municipio = tabela.getSelectionModel().getSelectedItem();
        if (municipio == null) {
            MaximaAlert.aviso(stageManager, "Selecione um municipio para editar.");
            return;
        }
        formMunicipio(municipio);
        loadTabela();
    }

    private void formMunicipio(Municipio municipio) {
        Stage stage;
        try {
            // The same window title is used for both creating and editing.
            stage = new MaximaDialogFX()
                    .createWindowForm(
                            stageManager,
                            "/fxml/geral/municipio/MunicipioForm.fxml",
                            "Novo Municipio");
            MunicipioFormController controller = (MunicipioFormController) stage.getUserData();
            // null starts a new record. An existing row is passed along, and the form reloads it
            // by id.
            controller.inicializa(municipio);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(MunicipioController.class.getName()).log(Level.SEVERE, null, ex);
            // Unlike the supplier search, a form loading failure is also shown to the user,
            // through the alerta overload without the stageManager.
            MaximaAlert.alerta("Ocorreu um erro ao abrir form municipio.\n" + ex.getMessage());
        }
    }

    private void deleteMunicipio() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        Municipio municipio = tabela.getSelectionModel().getSelectedItem();
        
        if (municipio == null) {
            MaximaAlert.aviso(stageManager, "Selecione um municipio para remover.");
            return;
        }
        
        // Declining the confirmation leaves everything as it was.
        if (MaximaAlert.SIM_NAO(stageManager, "Deseja remover o municipio: '" + municipio.getNome() + "'?")) {
            try {
                // A MaximaException is shown as a warning and the table is not reloaded, so the
                // row stays listed.
                municipioService.deleteById(municipio.getId());
                MaximaAlert.informe(stageManager, "Municipio deletado com sucesso.");
                
                loadTabela();
            } catch (MaximaException ex) {
                Logger.getLogger(MunicipioController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        }
    }

    private void loadTabela() {
        municipioList.clear();
        // There is no empty check here: a blank field sends an empty string to lista, and what
        // comes back depends on the service.
        municipioList.addAll(municipioService.lista(tfPesquisa.getText().trim()));
        tabela.setItems(municipioList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigoIBGE"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colEstado.setCellValueFactory(new PropertyValueFactory<>("estado"));
    }

    private void registraAcoes() {
        btnNovo.setOnAction((ActionEvent event)
                -> novoMunicipio()
        );

        btnEdita.setOnAction((ActionEvent event)
                -> editaMunicipio()
        );

        btnDelete.setOnAction((ActionEvent event)
                -> deleteMunicipio()
        );

        btnPesquisa.setOnAction((ActionEvent event)
                -> loadTabela()
        );

        // Only Enter is handled here, with no Down-arrow jump to the table as in the supplier
        // search.
        tfPesquisa.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }

}
