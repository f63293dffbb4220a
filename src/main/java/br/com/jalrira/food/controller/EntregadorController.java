/*
 * JavaFX screen controller, managed by Spring, that lists Entregador records in a table filtered
 * by name and by an active checkbox. initialize sets the search icon, creates the backing list,
 * binds the columns, loads once and then registers the handlers. Every search trigger runs the
 * same loadTabela, which replaces the list contents with a fresh service query.
 */
package br.com.jalrira.food.controller;

import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.delivery.modelo.Entregador;
import br.com.jalrira.food.service.EntregadorService;

import java.net.URL;
import java.util.ResourceBundle;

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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class EntregadorController extends MaximaController implements Initializable {

    @FXML
    private Button btnPesquisa;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private CheckBox ccbAtivo;
    @FXML
    private TableView<Entregador> tabela;
    @FXML
    private TableColumn<Entregador, Long> colId;
    @FXML
    private TableColumn<Entregador, String> colNome;

    @Autowired
    private EntregadorService entregadorService;

    private ObservableList<Entregador> entregadorList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
        entregadorList = FXCollections.observableArrayList();
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    /**
     * Clears and refills the same ObservableList rather than creating a new one, so the table
     * always shows one list. The text is trimmed, so '  abc  ' searches as 'abc', and an empty
     * field sends an empty string.
     */
    private void loadTabela() {
        entregadorList.clear();
        entregadorList.addAll(entregadorService.listaPorNome(tfPesquisa.getText().trim(), ccbAtivo.isSelected()));
        tabela.setItems(entregadorList);
    }

    /**
     * PropertyValueFactory finds getId and getNome by reflection from these strings, so renaming
     * an Entregador property without updating the string leaves the column blank instead of
     * failing at compile time.
     */
    private void setColumnProperties() {
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
    }

    /**
     * Three triggers all rerun the same query: the button, a checkbox toggle and Enter in the
     * search field. Other keys do nothing.
     */
    private void registraAcoes() {
        btnPesquisa.setOnAction((event) -> {
            loadTabela();
        });
        ccbAtivo.setOnAction((event) -> {
            loadTabela();
        });
        tfPesquisa.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }
}
