/*
 * Controller for a window that shows text in a TextArea. A caller loads the form and then passes
 * the text in through setConteudo, which replaces whatever the area held before. initialize runs
 * the icon, action and combo hooks.
 */
package br.com.jalrira.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioFormController extends MaximaController implements Initializable {

    @FXML private TextArea textArea;
    @Lazy @Autowired private StageManager stageManager;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
    }    
    
    @Override
    public void inicializa() {
        
    }
    
    /**
     * Only callable after FXML loading, since textArea stays null until injection.
     */
    public void setConteudo(String conteudo){
        textArea.setText(conteudo);
    }

    private void carregaCombos() {
        
    }
    
    private void carregaIcones() {
        
    }

    private void registraAcoes() {
        
    }

}
