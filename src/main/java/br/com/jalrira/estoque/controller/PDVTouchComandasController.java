/*
 * Shows the occupied comandas as a touch grid of buttons and closes the window once one is picked.
 * initialize wires the close button when the FXML loads. inicializa clears the previous pick and
 * rebuilds the grid from the service. A button press stores its comanda and closes the stage.
 * Callers then read getComanda, which stays null if the window was closed without a choice.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.food.modelo.Comanda;
import br.com.jalrira.food.service.MesaService;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PDVTouchComandasController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private MesaService mesaService;

    @FXML
    private AnchorPane anchorPane;

    @FXML
    private Button btnFechar;

    @FXML
    private ScrollPane paneComandas;

    private Comanda comanda;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // Resetting here keeps a choice from an earlier opening from being returned when the user
        // leaves via btnFechar.
        this.comanda = null;
        atualizaComandas();
    }
    
    public Comanda getComanda() {
        return comanda;
    }

    private void atualizaComandas() {
        List<Comanda> mesaList = mesaService.listaOcupadasOrderEmissao();
        
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);

        int contColunas = 0;
        int contLinhas = 0;
        
        // Five columns share the pane's preferred width. For example, a 1000-wide pane gives
        // 200-wide buttons, and the 10-pixel gaps are not subtracted.
        double btnWidth = (paneComandas.getPrefWidth() / 5);
        
        for (Comanda mesa : mesaList) {
            Button btn = new Button();
            VBox vBox = new VBox();
            vBox.setAlignment(Pos.CENTER);
            
            Label mesaNome = new Label(mesa.getNome());
            mesaNome.getStyleClass().add("labelComanda");
            
            vBox.getChildren().addAll(mesaNome);
            
            btn.setGraphic(vBox);
            btn.setPrefWidth(btnWidth);
            btn.setPrefHeight(90);
            
            btn.setFont(new Font(32));
            btn.setOnAction(evt -> {
                // The lambda captures this iteration's element, so each button yields its own
                // comanda.
                comanda = mesa;
                fechaForm();
            });
            
            gridPane.add(btn, contColunas, contLinhas);
            
            // Wraps after five buttons: the sixth lands at column 0, row 1.
            if (++contColunas >= 5) {
                contColunas = 0;
                contLinhas++;
            }
        }
        paneComandas.setContent(gridPane);
    }

    private void registraAcoes() {
        btnFechar.setOnAction(evt -> fechaForm());
    }

    private void fechaForm() {
        // The anchor pane must already be in a shown scene for this cast to reach the window.
        Stage form = (Stage) anchorPane.getScene().getWindow();
        form.close();
    }

}
