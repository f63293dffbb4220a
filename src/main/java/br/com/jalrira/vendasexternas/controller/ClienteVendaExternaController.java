/*
 * Lists external-sale clients in a table and lets the user open a confirmation form for the
 * selected client, delete it, or reload the list. initialize sets the button icons, creates the
 * backing list, wires the double-click, binds the columns, loads the data and then wires the
 * buttons. The list has to exist before the first loadTabela call, which clears it. Both confirma
 * and deleteClienteVendaExterna reload the table when they finish, whether the dialog or the
 * deletion succeeded, failed or was cancelled.
 */
package br.com.jalrira.vendasexternas.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.vendasexternas.modelo.ClienteVendaExterna;
import br.com.jalrira.vendasexternas.service.ClienteVendaExternaService;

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

/**
 * FXML Controller class
 * <p>
 * Classe responsavel pela tela de Clientes de venda externa
 *
 */
@Controller
public class ClienteVendaExternaController extends MaximaController implements Initializable {

    /**
     * Injected lazily. In this class it is used only as an argument to createWindowForm when
     * opening the client form.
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
    private TableView<ClienteVendaExterna> tabela;
    @FXML
    private TableColumn<ClienteVendaExterna, String> colNome;
    @FXML
    private TableColumn<ClienteVendaExterna, String> colCPF;
    @FXML
    private TableColumn<ClienteVendaExterna, String> colCidade;

    @Autowired
    private ClienteVendaExternaService clienteVendaExternaService;

    /**
     * The same list instance is kept for the life of the controller: loadTabela clears and refills
     * it rather than creating a new one.
     */
    private ObservableList<ClienteVendaExterna> clienteVendaExternaList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // Must be created before loadTabela runs below, because loadTabela calls clear on it.
        clienteVendaExternaList = FXCollections.observableArrayList();
        // A double-click acts like the edit button. If no row is selected, confirma shows the
        // "select a client" alert instead of opening the form.
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                confirma();
            }
        });
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    /**
     * Método responsável por tratar confirmação de cadastro de cliente.
     */
    private void confirma() {
        // Null when no row is selected, which ends the method with an alert.
        ClienteVendaExterna clienteVendaExterna = tabela.getSelectionModel().getSelectedItem();
        if (clienteVendaExterna == null) {
            MaximaAlert.alerta("Selecione um cliente para confirmar cadastro.");
            return;
        }
        try {
            Stage stage = new MaximaDialogFX()
                    .createWindowForm(stageManager,
                            "/fxml/vendasExternas/cliente/ClienteForm.fxml",
                            "Cliente Venda Externa");
            // The stage's user data holds the controller of the loaded FXML. The cast relies on
            // ClienteForm.fxml declaring ClienteVendaExternaFormController.
            ClienteVendaExternaFormController controller = (ClienteVendaExternaFormController) stage.getUserData();
            // Must run before showAndWait, which blocks until the form closes. The form's save
            // reads the record passed here.
            controller.inicializa(clienteVendaExterna);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(ClienteVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir form clienteVendaExterna.\n" + ex.getMessage());
        }
        // Runs after the form closes or fails to open, so any client confirmed in the form shows
        // up in the table.
        loadTabela();
    }

    /**
     * Método responsável por remover um cliente.
     */
    private void deleteClienteVendaExterna() {
        ClienteVendaExterna clienteVendaExterna = tabela.getSelectionModel().getSelectedItem();
        if (clienteVendaExterna == null) {
            MaximaAlert.alerta("Selecione um clienteVendaExterna para remover.");
            return;
        }
        // The service is called only if the user answers yes; otherwise execution goes straight to
        // the reload.
        if (MaximaAlert.confirmacao("Deseja remover o clienteVendaExterna: '" + clienteVendaExterna.getNome() + "'?")) {
            try {
                clienteVendaExternaService.deleteById(clienteVendaExterna.getId());
                MaximaAlert.confirmacao("ClienteVendaExterna deletado com sucesso.");
            } catch (MaximaException ex) {
                Logger.getLogger(ClienteVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.alerta("Erro: Não foi possível remover o cliente.\nCausa:" + ex.getMessage());
            }
        }
        // Reloads after a success, a failure or a cancelled deletion alike.
        loadTabela();
    }

    /**
     * Método responsavel por recarregar a lista de clientes externos.
     */
    private void loadTabela() {
        clienteVendaExternaList.clear();
        // The whole content is replaced by the service's current list, so stale rows are dropped.
        clienteVendaExternaList.addAll(clienteVendaExternaService.list());
        tabela.setItems(clienteVendaExternaList);
    }

    /**
     * Método responsavel por carregar icones iniciais.
     */
    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    /**
     * PropertyValueFactory looks up the getters by name through reflection, for example "cpfCnpj"
     * maps to getCpfCnpj. Renaming a model getter leaves its column empty without a compile error.
     */
    private void setColumnProperties() {
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colCPF.setCellValueFactory(new PropertyValueFactory<>("cpfCnpj"));
        colCidade.setCellValueFactory(new PropertyValueFactory<>("cidade"));
    }

    /**
     * The edit button and the table's double-click share confirma, so both paths behave the same.
     */
    private void registraAcoes() {
        btnEdita.setOnAction(event -> {
            confirma();
        });
        btnDelete.setOnAction(event -> {
            deleteClienteVendaExterna();
        });
        btnAtualiza.setOnAction(event -> {
            loadTabela();
        });
    }

}
