/*
 * Carrier listing screen: the table shows transportadoraService.list results filtered by the
 * search text and the active checkbox. New and edit open TransportadoraForm in its own window,
 * wait until it closes, then reload the table; delete asks for confirmation first. Each action
 * first checks the permission list acoes, which inicializa loads for the current user and the
 * Transportadora control, so inicializa has to run before the user can act. Reloads happen on
 * Enter in the search field, on the search button, and after each action.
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
import br.com.jalrira.geral.modelo.Transportadora;
import br.com.jalrira.geral.service.TransportadoraService;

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
import javafx.scene.control.CheckBox;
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
public class TransportadoraController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @FXML
    private Button btnNovo, btnEdita, btnDelete, btnPesquisa;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private CheckBox ccbAtivo;
    @FXML
    private TableView<Transportadora> tabela;
    @FXML
    private TableColumn<Transportadora, String> colCnpj, colNome, colEndereco, colTelefone, colCidade;
    @FXML
    private TableColumn<Transportadora, Long> colId;

    @Autowired
    private TransportadoraService transportadoraService;
    @Autowired
    private UsuarioService usuarioService;

    /**
     * Single backing list, cleared and refilled by each load.
     */
    private ObservableList<Transportadora> transportadoraList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();

        transportadoraList = FXCollections.observableArrayList();
        // A double click goes through editaTransportadora, so it gets the same permission and
        // selection checks as the edit button.
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                editaTransportadora();
            }
        });
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // acoes is inherited from MaximaController; every action passes it to
        // PermissaoControleValida.acaoPermitida.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Transportadora);
    }

    /**
     * Returns without opening the form when ADD is not permitted; a null record tells the form it
     * is a new entry.
     */
    private void novoTransportadora() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        formTransportadora(null);
        // Runs after the form window has closed, because showAndWait blocks until then.
        loadTabela();
    }

    private void editaTransportadora() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        // The selection is read only after the permission check passes, so a denied user never
        // sees the selection warning.
        Transportadora transportadora = tabela.getSelectionModel().getSelectedItem();
        if (transportadora == null) {
            MaximaAlert.aviso(stageManager, "Selecione um transportadora para editar.");
            return;
        }
        formTransportadora(transportadora);
        loadTabela();
    }

    private void formTransportadora(Transportadora transportadora) {
        try {
            // The returned Stage carries the form's controller as user data; the cast requires the
            // FXML to declare TransportadoraFormController. The title is the same for new and
            // edit.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/transportadora/TransportadoraForm.fxml", "Novo Transportadora");
            TransportadoraFormController controller = (TransportadoraFormController) stage.getUserData();
            // Called before showAndWait so the form is loaded with the record, or with null for a
            // new one, before it appears.
            controller.inicializa(transportadora);

            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(TransportadoraController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir form transportadora.\n" + ex.getMessage());
        }
    }

    private void deleteTransportadora() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        Transportadora transportadora = tabela.getSelectionModel().getSelectedItem();
        if (transportadora == null) {
            MaximaAlert.aviso(stageManager, "Selecione um transportadora para remover.");
            return;
        }
        // Deletes only when the user answers yes; a MaximaException shows its message as a
        // warning, and then the table is not reloaded.
        if (MaximaAlert.SIM_NAO(stageManager, "Deseja remover o transportadora: '" + transportadora.getNome() + "'?")) {
            try {
                transportadoraService.delete(transportadora);
                MaximaAlert.informe(stageManager, "Transportadora deletado com sucesso.");
                loadTabela();
            } catch (MaximaException ex) {
                Logger.getLogger(TransportadoraController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        }
    }

    private void loadTabela() {
        transportadoraList.clear();
        // Trimmed search text and the active flag go to the service together, e.g. " Rapido " with
        // the box checked is sent as "Rapido", true.
        transportadoraList.addAll(transportadoraService.list(tfPesquisa.getText().trim(), ccbAtivo.isSelected()));
        tabela.setItems(transportadoraList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void setColumnProperties() {
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colCnpj.setCellValueFactory(new PropertyValueFactory<>("cpf"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colEndereco.setCellValueFactory(new PropertyValueFactory<>("enderecoCompleto"));
        colTelefone.setCellValueFactory(new PropertyValueFactory<>("telefone"));
        colCidade.setCellValueFactory(new PropertyValueFactory<>("municipio"));
    }

    /**
     * Registers the button and key handlers; the search field reloads only on Enter.
     */
    private void registraAcoes() {
        btnNovo.setOnAction((event) -> {
            novoTransportadora();
        });
        btnEdita.setOnAction((event) -> {
            editaTransportadora();
        });
        btnDelete.setOnAction((event) -> {
            deleteTransportadora();
        });

        tfPesquisa.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
        btnPesquisa.setOnAction((event) -> {
            loadTabela();
        });
    }
}
