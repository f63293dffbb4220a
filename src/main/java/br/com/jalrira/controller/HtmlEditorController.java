/*
 * A JavaFX dialog controller pairing an HTML editor with a save button. Pressing save copies the
 * editor's HTML into a field and closes the window, so a caller that opened the window can read
 * the text back through getTextoHtml once the window is gone. initialize sets the button's icon
 * and action after FXML injection, and inicializa resets the stored text to empty.
 */
package br.com.jalrira.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class HtmlEditorController extends MaximaController implements Initializable {

    @FXML private HTMLEditor htmlEditor;
    @FXML private Button btnSalva;
    @Lazy
    @Autowired 
    private StageManager stageManager;
    /**
     * Null until inicializa or a save sets it, and afterwards holds only the most recently saved
     * HTML.
     */
    private String textoHtml;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
   }   
    
    @Override
    public void inicializa() {
        textoHtml = "";
    }
    
    public String getTextoHtml(){
        return textoHtml;
    }
    
    private void salva(){
        textoHtml = htmlEditor.getHtmlText();
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaCombos() {
        
    }
    
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> salva());
    }

}
