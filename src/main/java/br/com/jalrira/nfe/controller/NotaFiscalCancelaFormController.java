/*
 * Dialog controller that collects a cancellation reason. When the confirm button is pressed, the
 * text area is read into motivo and checked for a minimum of 15 characters. On success the window
 * closes and the caller reads the reason through getMotivo. initialize wires the icon and the
 * button action once, after FXML injection, and inicializa clears the reason before each use.
 */
package br.com.jalrira.nfe.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.utils.MaximaUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class NotaFiscalCancelaFormController extends MaximaController implements Initializable {

    @FXML private TextArea tfMotivo;
    @FXML private Button btnSalva;
    
    @Lazy @Autowired private StageManager stageManager;
    
    private String motivo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.carregaIcones();
        this.registraAcoes();
        this.carregaCombos();
    }
    
    @Override
    public void inicializa() {
        // Clears any reason left over from a previous opening of the dialog.
        motivo = "";
    }

    public String getMotivo() {
        return motivo;
    }
    
    private void salva() {
        // The reason is stored before it is validated, so motivo keeps the typed text even when
        // the check fails and the window stays open.
        motivo = MaximaUtils.getText(tfMotivo.getText());
        
        if(!this.validaForm()) {
            return;
        }
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }
    
    private boolean validaForm() {
        
        boolean valido = true;
        
        // The null test must come first so the later calls cannot dereference null. A 14-character
        // reason fails and a 15-character one passes.
        if(motivo == null || motivo.isEmpty() 
                || motivo.length() < 15) {
            // The style class marks the field in red and is removed again once a valid reason is
            // entered.
            tfMotivo.getStyleClass().add("error");
            valido = false;
        } else {
            tfMotivo.getStyleClass().remove("error");          
        }
        
        return valido;
    }
    
    private void carregaCombos() {

    }
    
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }
    
    private void registraAcoes() {
        btnSalva.setOnAction((ActionEvent event) -> {
            salva();
        });
    }
}
