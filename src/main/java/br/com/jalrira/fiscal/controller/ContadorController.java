/*
 * Lists accountant records in a table filtered by the search field, and opens a modal form to
 * create or edit one, or deletes the selected row after a yes/no confirmation. initialize sets the
 * button icons, wires double-click to edit, binds the columns, fills the table and then registers
 * the button and Enter-key actions. Create, edit, search and a successful delete all end in
 * loadTabela, which queries the service again with the trimmed search text and refills one shared
 * observable list. The form's controller is prepared with inicializa before showAndWait, so its
 * data is loaded before the window appears.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.modelo.Contador;
import br.com.jalrira.fiscal.service.ContadorService;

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
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ContadorController extends MaximaController implements Initializable {

    // comportamentos de stage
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
    @FXML
    private TableView<Contador> tabela;
    @FXML
    private TableColumn<Contador, String> colNome;
    @FXML
    private TableColumn<Contador, String> colEndereco;
    @FXML
    private TableColumn<Contador, String> colTelefone;
    @FXML
    private TableColumn<Contador, String> colCidade;
    @FXML
    private TableColumn<Contador, Long> colId;

    // // SERVICES
    @Autowired
    private ContadorService contadorService;
    // lista de contadors
    private ObservableList<Contador> contadorList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // The list must exist before loadTabela runs on the next lines, because loadTabela clears
        // and refills this same instance rather than creating a new one.
        contadorList = FXCollections.observableArrayList();

        // A double-click edits whatever row is currently selected; with no selection the user gets
        // the same warning as the edit button gives.
        tabela.setOnMouseClicked((event) -> {
            if (event.getClickCount() == 2) {
                editaContador();
            }
        });

        // Columns are bound before the first load so the rows are displayed through these
        // factories from the start.
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    /**
     * Passing null to inicializa starts the form without a record, so saving there creates a new
     * accountant. The table reloads after the window closes, whether the user saved, cancelled or
     * the window failed to open.
     */
    private void novoContador() {
        try {
            // criamos uma janela modal
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/fiscal/contador/ContadorForm.fxml", "Novo Contador");
            // recuperamos o controller do form
            ContadorFormController controller = (ContadorFormController) stage.getUserData();
            // inicializamos o controler
            controller.inicializa(null);
            // abrimos a janela form,
            // nada  acontecera aqui ate que o usuario feche o form
            // enquanto a janela esta modal, o fluxo esta travado aqui
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(ContadorController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir form contador.\n" + ex.getMessage());
        }
        loadTabela();
    }

    /**
     * Only the id is handed to the form, which reads the record again from the service instead of
     * editing the row object shown in the table.
     */
    private void editaContador() {
        // recuperamos o objeto ao qual a linha da tabela representa
        Contador contador = tabela.getSelectionModel().getSelectedItem();
        if (contador == null) {
            MaximaAlert.aviso(stageManager, "Selecione um contador para editar.");
            return;
        }
        try {
            // criamos uma janela modal
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/fiscal/contador/ContadorForm.fxml", "Edita Contador");
            // recuperamos o controller do form
            ContadorFormController controller = (ContadorFormController) stage.getUserData();
            System.out.println("**** EDIT CLIENTE: " + contador.getId());
            // inicializamos o controler
            controller.inicializa(contador.getId());
            // abrimos a janela form, nada  acontecera aqui ate que o usuario feche o form
            // enquanto a janela esta modal, o fluxo esta travado aqui
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(ContadorController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form contador.\n" + ex.getMessage());

        }
        // Runs after the modal window closes, so any saved change appears in the table.
        loadTabela();
    }

    /**
     * Nothing happens if the user answers no. The table reloads only after a successful delete; on
     * MaximaException the message is shown and the rows stay as they were.
     */
    private void deleteContador() {
        Contador contador = tabela.getSelectionModel().getSelectedItem();
        if (contador == null) {
            MaximaAlert.aviso(stageManager, "Selecione um contador para remover.");
            return;
        }
        if (MaximaAlert.SIM_NAO(stageManager, "Deseja remover o contador: '" + contador.getNome() + "'?")) {
            try {
                contadorService.delete(contador);
                MaximaAlert.informe(stageManager, "Contador deletado com sucesso.");
                loadTabela();
            } catch (MaximaException ex) {
                Logger.getLogger(ContadorController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        }
    }

    /**
     * The search text is trimmed before the query, so "  silva " is sent as "silva". The same list
     * instance is set on the table again after being refilled.
     */
    private void loadTabela() {
        contadorList.clear();
        contadorList.addAll(contadorService.list(tfPesquisa.getText().trim()));
        tabela.setItems(contadorList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    /**
     * PropertyValueFactory resolves each name through the matching property or getter on Contador,
     * e.g. "enderecoCompleto" through getEnderecoCompleto(). A name with no match leaves that
     * column's cells empty instead of failing.
     */
    private void setColumnProperties() {
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colEndereco.setCellValueFactory(new PropertyValueFactory<>("enderecoCompleto"));
        colTelefone.setCellValueFactory(new PropertyValueFactory<>("telefone"));
        colCidade.setCellValueFactory(new PropertyValueFactory<>("municipio"));

    }

    private void registraAcoes() {
        btnNovo.setOnAction(e -> novoContador());
        btnEdita.setOnAction(e -> editaContador());
        btnDelete.setOnAction(e -> deleteContador());
        btnPesquisa.setOnAction(e -> loadTabela());
        // Pressing Enter in the search field runs the same query as the search button.
        tfPesquisa.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }
}
