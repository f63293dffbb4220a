/*
 * Opens a customer search window over a parent scene, pre-fills its search with the given filter,
 * blocks until the window closes, then returns whatever customer its controller holds as selected.
 * The window's controller is read from the stage's user data, so the dialog helper must have
 * stored it there before this cast runs.
 */
package br.com.jalrira.geral.form;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.geral.controller.ClientePesquisaController;
import br.com.jalrira.geral.modelo.Cliente;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Scene;
import javafx.stage.Stage;

public class ClientePesquisaForm {

    public Cliente getCliente(
            StageManager stageManager,
            Scene componentePai,
            String filtro) {

        try {

            Stage stage = new MaximaDialogFX().createWindowUndecaredForm_(
                    stageManager,
                    (Stage) componentePai.getWindow(),
                    "/fxml/geral/cliente/ClientePesquisa.fxml",
                    "Pesquisa de cliente");

            ClientePesquisaController controller = (ClientePesquisaController) stage.getUserData();
            controller.setValorPesquisa(filtro);

            stage.showAndWait();
            return controller.getClienteSelecionado();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            // A failure to load the search window is logged and reported as null, so callers must
            // handle a null customer.
            return null;
        }
    }
}
