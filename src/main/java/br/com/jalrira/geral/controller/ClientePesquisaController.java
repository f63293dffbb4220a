/*
 * Runs a client search dialog: the text in tfPesquisa is trimmed and sent to ClienteService, and
 * the matches fill the table through one reused observable list. Confirming a row with the
 * Selecionar button, a double click or Enter stores it in clienteSelecionado and closes the
 * window. A caller that opened the window reads getClienteSelecionado after it closes, and gets
 * null if the window closed without a choice after inicializa reset the field. The Novo Cliente
 * button opens the client form modally and, when a client comes back, searches by that client's
 * name so the new record is listed.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.service.ClienteService;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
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
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ClientePesquisaController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Button btnSelecionar;
    @FXML
    private Button btnNovoCliente;
    @FXML
    private Button btnFechar;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private TableView<Cliente> tabela;
    @FXML
    private TableColumn<Cliente, String> colCnpj;
    @FXML
    private TableColumn<Cliente, String> colNome;
    @FXML
    private TableColumn<Cliente, String> colEndereco;
    @FXML
    private TableColumn<Cliente, String> colCidade;
    @FXML
    private TableColumn<Cliente, String> colTelefone;
    @Autowired
    private ClienteService clienteService;

    /**
     * The one list bound to the table; loadTabela clears and refills it rather than replacing it.
     */
    private ObservableList<Cliente> clienteList;

    /**
     * Set only by seleciona and cleared by inicializa; it stays null when no row was confirmed.
     */
    private Cliente clienteSelecionado;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.carregaIcones();
        // The list must exist before loadTabela runs, because that method clears and fills it.
        this.clienteList = FXCollections.observableArrayList();
        this.setColumnProperties();
        this.loadTabela();
        this.registraAcoes();
        // Selecting the text and focusing the field lets typing replace any existing query at
        // once.
        tfPesquisa.selectAll();
        tfPesquisa.requestFocus();
    }

    @Override
    public void inicializa() {
        clienteSelecionado = null;
    }

    public Cliente getClienteSelecionado() {
        return clienteSelecionado;
    }

    /**
     * Fills the search box from the caller and runs the search only for non-empty input; with null
     * or "" the table keeps what it already shows.
     */
    public void setValorPesquisa(String valor) {
        tfPesquisa.setText(valor);
        tfPesquisa.selectAll();
        tfPesquisa.requestFocus();
        if (valor != null && !valor.isEmpty()) {
            loadTabela();
        }
    }

    private void seleciona() {
        // Reads the highlighted row; with no row the alert is shown and the window stays open with
        // the field null.
        clienteSelecionado = tabela.getSelectionModel().getSelectedItem();
        if (clienteSelecionado == null) {
            MaximaAlert.alerta("Selecione um cliente para continuar.");
            return;
        }
        fechaForm();
    }

    private void loadTabela() {
        // Trimming means a query of "  ana " is searched as "ana", and a query of only spaces
        // becomes empty.
        String valorPesquisa = tfPesquisa.getText().trim();
        clienteList.clear();
        List<Cliente> list = new ArrayList<>();
        // An empty query skips the service call, so the table is emptied instead of listing every
        // client.
        if (!valorPesquisa.isEmpty()) {
            list = clienteService.pesquisa(valorPesquisa);
        }
        clienteList.addAll(list);
        tabela.setItems(clienteList);
    }

    private void carregaIcones() {
        btnSelecionar.setGraphic(new MaximaIcone().getIconeConfirma());
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void setColumnProperties() {
        colCnpj.setCellValueFactory(new PropertyValueFactory<>("cpf"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colEndereco.setCellValueFactory(new PropertyValueFactory<>("enderecoNumeroBairro"));
        colCidade.setCellValueFactory(new PropertyValueFactory<>("municipio"));
        colTelefone.setCellValueFactory(new PropertyValueFactory<>("telefone"));
    }

    private void novoCliente() {
        try {
            // Opens the client form window; showAndWait further down blocks until the user closes
            // it.
            Stage formNovoCliente = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/geral/cliente/ClienteForm.fxml", "Cadastro de Cliente");
            // The form's controller is taken from the stage's user data, and the cast requires
            // that it be a ClienteFormController.
            ClienteFormController controller = (ClienteFormController) formNovoCliente.getUserData();
            // Passing null starts the form with no client loaded, for a new record.
            controller.inicializa(null);
            formNovoCliente.showAndWait();
            // A non-null client after the form closes is taken as the one just created; its name
            // becomes the query so the reload lists it.
            if (controller.getCliente() != null) {
                tfPesquisa.setText(controller.getCliente().getNome());
                loadTabela();
            }
        } catch (IOException ex) {
            // On a load failure the error is logged and the user is warned, and the search window
            // stays as it was.
            Logger.getLogger(ClientePesquisaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir cadstro de cliente.");
        }
    }

    private void registraAcoes() {
        btnNovoCliente.setOnAction(event -> {
            novoCliente();
        });
        btnPesquisa.setOnAction(event -> {
            loadTabela();
        });
        btnFechar.setOnAction(event -> {
            fechaForm();
        });
        tfPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
            // Down arrow moves focus from the search box into the table so rows can be picked by
            // keyboard.
            if (event.getCode() == KeyCode.DOWN) {
                tabela.requestFocus();
            }
        });
        btnSelecionar.setOnAction(event -> {
            seleciona();
        });
        tabela.setOnMouseClicked(event -> {
            // A double click with no row selected still reaches seleciona and shows its alert.
            if (event.getClickCount() == 2) {
                seleciona();
            }
        });
        tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Enter confirms only when a row is selected, so the keyboard path never shows the
                // alert.
                if (tabela.getSelectionModel().getSelectedItem() != null) {
                    seleciona();
                }
            }
        });
    }

    private void fechaForm() {
        // btnPesquisa is used only to find the window that holds this scene; closing here leaves
        // clienteSelecionado unchanged.
        Stage stage = (Stage) btnPesquisa.getScene().getWindow();
        stage.close();
    }

}
