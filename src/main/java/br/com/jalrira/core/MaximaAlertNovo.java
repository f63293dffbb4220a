/*
 * Spring component that shows the borderless warning window through MaximaDialogFX, using an
 * injected StageManager, and logs a load failure without showing any fallback.
 */
package br.com.jalrira.core;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.controller.AlertaWindowController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MaximaAlertNovo {
    @Autowired
    @Lazy
    private StageManager stageManager;
    
    public void aviso(String mensagem) {
    System.out.println("== STAGE "+stageManager);
        try {
        Stage stage = new MaximaDialogFX().createWindowUndecaredForm(stageManager, "/fxml/AvisoWindow.fxml", "AVISO");
        AlertaWindowController controller = (AlertaWindowController) stage.getUserData();
            controller.inicializa(mensagem);

            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(MaximaAlertNovo.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
