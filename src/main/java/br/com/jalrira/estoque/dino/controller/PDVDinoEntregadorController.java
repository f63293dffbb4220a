/*
 * Modal picker for a delivery person (Entregador). The combo is filled when the FXML loads, and
 * inicializa clears the previous result. Finalizar stores the current combo selection and closes;
 * Fechar clears it and closes. After the window closes, the caller reads getEntregador.
 */
package br.com.jalrira.estoque.dino.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.delivery.modelo.Entregador;
import br.com.jalrira.food.service.EntregadorService;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PDVDinoEntregadorController extends MaximaController implements Initializable {

    @FXML
    private AnchorPane anchorPane;
    @FXML
    private Button btnFechar;
    @FXML
    private Button btnFinalizar;
    @FXML
    private ComboBox<Entregador> comboEntregador;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private EntregadorService entregadorService;

    private Entregador entregador;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Loaded only here, so later inicializa calls reuse the same list without refreshing it.
        carregaCombos();
        carregaIcones();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // Prevents a reused controller from returning the previous choice.
        entregador = null;
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnFechar.setGraphic(maximaIcone.getIconeDelete());
        btnFinalizar.setGraphic(maximaIcone.icone_confirma_48());
    }

    /**
     * Null after Fechar, after Finalizar with nothing selected, or right after inicializa.
     */
    public Entregador getEntregador() {
        return entregador;
    }

    private void registraAcoes() {
        btnFechar.setOnAction(evt -> {
                entregador = null;
                fechaForm();
            }
        );

        btnFinalizar.setOnAction(evt -> {
                // Selection may be null if the user picked nothing.
                entregador = comboEntregador.getSelectionModel().getSelectedItem();
                fechaForm();
            }
        );
    }

    private void carregaCombos() {
        comboEntregador.setItems(FXCollections.observableArrayList(entregadorService.listaPorNome("", true)));
    }
    
    private void fechaForm() {
        // Closes whichever window holds anchorPane, which ends the caller's wait if it was shown
        // with showAndWait.
        Stage form = (Stage) anchorPane.getScene().getWindow();
        form.close();
    }
}
