/*
 * JavaFX screen controller, managed by Spring, that lists Garcon records filtered by name and an
 * active checkbox. initialize sets the icon, creates the list, binds four columns, loads once and
 * then attaches handlers. The button, the checkbox and Enter in the search field all call
 * loadTabela, which refills the one shared list from garcomService.
 */
package br.com.jalrira.food.controller;

import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.food.modelo.Garcon;
import br.com.jalrira.food.service.GarcomService;
import br.com.jalrira.geral.modelo.Vendedor;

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
public class GarcomController extends MaximaController implements Initializable {

    @FXML
    private Button btnPesquisa;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private CheckBox ccbAtivo;
    @FXML
    private TableView<Garcon> tabela;
    @FXML
    private TableColumn<Garcon, Long> colId;
    @FXML
    private TableColumn<Garcon, String> colNome, colTelefone;
    /**
     * This column holds the Vendedor object itself; with no custom cell factory, the cell shows
     * that object's toString.
     */
    @FXML
    private TableColumn<Garcon, Vendedor> colVendedor;

    @Autowired
    private GarcomService garcomService;

    private ObservableList<Garcon> garcomList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
        garcomList = FXCollections.observableArrayList();
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    /**
     * Reuses garcomList, clearing and refilling it, so the table keeps the same list instance. The
     * search text is trimmed before the query, so surrounding spaces never affect the match.
     */
    private void loadTabela() {
        garcomList.clear();
        garcomList.addAll(garcomService.listaPorNome(tfPesquisa.getText().trim(), ccbAtivo.isSelected()));
        tabela.setItems(garcomList);
    }

    /**
     * Each string names a Garcon getter found by reflection (getTelefone, getVendedor and so on);
     * a renamed property makes its column blank rather than causing a compile error.
     */
    private void setColumnProperties() {
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colTelefone.setCellValueFactory(new PropertyValueFactory<>("telefone"));
        colVendedor.setCellValueFactory(new PropertyValueFactory<>("vendedor"));
    }

    private void registraAcoes() {
        btnPesquisa.setOnAction((event) -> {
            loadTabela();
        });
        ccbAtivo.setOnAction((event) -> {
            loadTabela();
        });
        // Only Enter triggers a search, so typing alone does not query the service on every key.
        tfPesquisa.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }
}
