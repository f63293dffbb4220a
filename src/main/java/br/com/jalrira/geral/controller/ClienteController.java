/*
 * JavaFX screen that lists clients in a table, filtered by search text and an active-only
 * checkbox, and lets the user add, edit or delete them. initialize sets button icons, binds
 * columns, fills the table and registers the handlers. inicializa loads the user's permitted
 * actions into the inherited acoes field, and each add, edit and delete handler checks that field
 * before doing anything. After the modal form closes or a delete succeeds, the table is refilled
 * from ClienteService with the current filters.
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
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.service.ClienteService;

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
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ClienteController extends MaximaController implements Initializable
{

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

    /**
     * Its selected state is passed to ClienteService.list as the second filter argument on every
     * reload.
     */
    @FXML
    private CheckBox ccbAtivo;
    @FXML
    private TableView<Cliente> tabela;
    @FXML
    private TableColumn<Cliente, String> colCnpj;
    @FXML
    private TableColumn<Cliente, String> colNome;
    @FXML
    private TableColumn<Cliente, String> colEndereco;
    @FXML
    private TableColumn<Cliente, String> colTelefone;
    @FXML
    private TableColumn<Cliente, String> colCidade;
    @FXML
    private TableColumn<Cliente, Long> colId;

    @Autowired
    private ClienteService clienteService;
    @Autowired
    private UsuarioService usuarioService;

    /**
     * A single list instance is reused: each load clears and refills it, then hands it to the
     * table.
     */
    private ObservableList<Cliente> clienteList;

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        carregaIcones();
        clienteList = FXCollections.observableArrayList();
        // Only a double click opens the edit flow; with no row selected, editaCliente shows a
        // warning instead.
        tabela.setOnMouseClicked(event ->
        {
            if (event.getClickCount() == 2)
            {
                editaCliente();
            }
        });
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa()
    {
        // Fetches the actions allowed for the logged-in user on the Cliente control; the
        // permission checks in the handlers read this result.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Cliente);
    }

    private void novoCliente()
    {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD))
        {
            return;
        }
        // A null client tells the form to create a new record instead of editing one.
        formCliente(null);
        // Runs after the modal form has closed, so the table is reloaded whether the user saved or
        // cancelled.
        loadTabela();
    }

    private void editaCliente()
    {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT))
        {
            return;
        }
        Cliente cliente = tabela.getSelectionModel().getSelectedItem();
        if (cliente == null)
        {
            MaximaAlert.aviso(stageManager, "Selecione um cliente para editar.");
            return;
        }
        formCliente(cliente);
        loadTabela();
    }

    private void formCliente(Cliente cliente)
    {
        try
        {
            // The returned stage carries the form's controller in its userData; the cast assumes
            // that FXML declares a ClienteFormController.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/cliente/ClienteForm.fxml", "Edita Cliente");
            ClienteFormController controller = (ClienteFormController) stage.getUserData();
            controller.inicializa(cliente);
            // Blocks until the form window is closed, which is what lets callers reload the table
            // right after this call returns.
            stage.showAndWait();
        } catch (IOException ex)
        {
            // A failure to load the form's FXML is logged and shown to the user, and no window
            // opens.
            Logger.getLogger(ClienteController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(this.stageManager, "Ocorreu um erro ao abrir form cliente.\n" + ex.getMessage());
        }
    }

    private void deleteCliente()
    {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE))
        {
            return;
        }
        Cliente cliente = tabela.getSelectionModel().getSelectedItem();
        if (cliente == null)
        {
            MaximaAlert.aviso(stageManager, "Selecione um cliente para remover.");
            return;
        }
        // Nothing is deleted unless the user answers yes to the confirmation.
        if (MaximaAlert.SIM_NAO(stageManager, "Deseja remover o cliente: '" + cliente.getNome() + "'?"))
        {
            try
            {
                clienteService.delete(cliente);
                MaximaAlert.informe(stageManager, "Cliente deletado com sucesso.");
                // The table is reloaded only after a successful delete; on MaximaException the
                // rows stay as they were and the error message is shown.
                loadTabela();
            } catch (MaximaException ex)
            {
                Logger.getLogger(ClienteController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        }
    }

    private void loadTabela()
    {
        clienteList.clear();
        // The search text is trimmed before querying, so "  Silva " is sent as "Silva".
        clienteList.addAll(clienteService.list(tfPesquisa.getText().trim(), ccbAtivo.isSelected()));
        tabela.setItems(clienteList);
    }

    private void carregaIcones()
    {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void setColumnProperties()
    {
        // PropertyValueFactory finds each getter by property name, so "nome" reads getNome();
        // colCnpj shows the cpf property.
        colId.setCellValueFactory(new PropertyValueFactory("id"));
        colCnpj.setCellValueFactory(new PropertyValueFactory("cpf"));
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
        colEndereco.setCellValueFactory(new PropertyValueFactory("enderecoNumeroBairro"));
        colTelefone.setCellValueFactory(new PropertyValueFactory("telefone"));
        colCidade.setCellValueFactory(new PropertyValueFactory("municipio"));
    }

    private void registraAcoes()
    {
        btnNovo.setOnAction(event -> novoCliente());
        btnEdita.setOnAction(event -> editaCliente());
        btnDelete.setOnAction(event -> deleteCliente());
        btnPesquisa.setOnAction(event -> loadTabela());
        tfPesquisa.setOnKeyPressed(event ->
        {
            // Pressing Enter in the search field runs the same reload as the search button.
            if (event.getCode() == KeyCode.ENTER)
            {
                loadTabela();
            }
        });
    }
}
