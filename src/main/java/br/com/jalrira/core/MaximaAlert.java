/*
 * Shows modal dialogs in two ways. The first is JavaFX's built-in Alert for a warning, an
 * information note or an OK/Cancel confirmation. The second is custom borderless FXML windows
 * built by MaximaDialogFX.createWindowUndecaredForm. For a custom window, the caller reads the
 * controller back from the stage's user data, passes it the message through inicializa, and blocks
 * in showAndWait until the stage closes. After that it reads the controller's finished and
 * confirmed flags. When a custom window cannot be loaded, the confirm methods fall back to aviso,
 * and the notice methods fall back to the built-in Alert, which loads no FXML.
 */
package br.com.jalrira.core;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.controller.AlertaWindowController;
import br.com.jalrira.core.controller.ConfirmaSimNaoCancelaWindowController;
import br.com.jalrira.core.controller.ConfirmaSimNaoWindowController;
import br.com.jalrira.core.controller.InformePrecoController;
import br.com.jalrira.core.controller.InformeWindowController;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class MaximaAlert {

    public static void alerta(String mensagem) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("AVISO");
        alert.setHeaderText(null);
        alert.setContentText(mensagem);
        alert.showAndWait();
    }

    public static void mensagemInformativa(String mensagem) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Informativo");
        alert.setHeaderText(null);
        alert.setContentText(mensagem);
        alert.showAndWait();
    }

    /**
     * Returns true only when the OK button is the result. Cancel, or closing the dialog with an
     * empty result, yields false.
     */
    public static boolean confirmacao(String mensagem) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Tem certeza?");
        alert.setHeaderText(null);
        alert.setContentText(mensagem);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            return true;
        }
        return false;
    }

    /**
     * Gives a three-way answer: true or false from the controller's choice, with cancel reported
     * as MaximaValidacaoException, so callers must catch it to tell cancel apart from no.
     */
    public static boolean SIM_NAO_CANCELA(StageManager stageManager, String mensagem) throws MaximaValidacaoException {
        try {
            Stage stage = new MaximaDialogFX().createWindowUndecaredForm(stageManager, "/fxml/Confirma_SIM_NAO_CANCELA_Window.fxml", "Confirmação");
            // createWindowUndecaredForm stores the FXML controller as user data. The FXML named
            // here must declare this controller class, or the cast throws ClassCastException.
            ConfirmaSimNaoCancelaWindowController controller = (ConfirmaSimNaoCancelaWindowController) stage.getUserData();
            controller.inicializa(mensagem);

            stage.showAndWait();
            // showAndWait has returned, so the stage is closed. A controller that reports it did
            // not finish is turned into the cancel exception rather than a yes or no.
            if (!controller.getFinalizado()) {
                throw new MaximaValidacaoException("Cancelado.");
            }
            return controller.getConfirma();

        } catch (IOException ex) {
            Logger.getLogger(MaximaAlert.class.getName()).log(Level.SEVERE, null, ex);
            // A window that fails to load is logged, shown through aviso, and then counted as no
            // by returning false.
            aviso(stageManager, "Erro: Não foi possível abrir janela de confirmação.");
            return false;
        }
    }

    /**
     * Same flow as SIM_NAO_CANCELA, except an unfinished window returns false instead of throwing,
     * so no and cancel look alike to the caller.
     */
    public static boolean SIM_NAO(StageManager stageManager, String mensagem) {

        try {

            Stage stage = new MaximaDialogFX().createWindowUndecaredForm(stageManager, "/fxml/Confirma_SIM_NAO_Window.fxml", "Confirmação");
            ConfirmaSimNaoWindowController controller = (ConfirmaSimNaoWindowController) stage.getUserData();
            controller.inicializa(mensagem);

            stage.showAndWait();
            if (!controller.getFinalizado()) {
                return false;
            }
            return controller.getConfirma();

        } catch (IOException ex) {
            Logger.getLogger(MaximaAlert.class.getName()).log(Level.SEVERE, null, ex);
            aviso(stageManager, "Erro: Não foi possível abrir janela de confirmação.");
            return false;
        }

    }

    /**
     * If the FXML fails to load, it falls back to the built-in warning Alert, which needs no
     * resource file and can still be shown.
     */
    public static void aviso(StageManager stageManager, String mensagem) {
        try {
            Stage stage = new MaximaDialogFX().createWindowUndecaredForm(stageManager, "/fxml/AvisoWindow.fxml", "AVISO");
            AlertaWindowController controller = (AlertaWindowController) stage.getUserData();
            controller.inicializa(mensagem);

            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(MaximaAlert.class.getName()).log(Level.SEVERE, null, ex);
            alerta("Erro: Não foi possível abrir janela de confirmação.");
        }
    }

    public static void informe(StageManager stageManager, String mensagem) {
        try {
            Stage stage = new MaximaDialogFX().createWindowUndecaredForm(stageManager, "/fxml/InformeWindow.fxml", "INFORMATIVO");
            InformeWindowController controller = (InformeWindowController) stage.getUserData();
            controller.inicializa(mensagem);

            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(MaximaAlert.class.getName()).log(Level.SEVERE, null, ex);
            alerta("Erro: Não foi possível abrir janela de confirmação.");
        }
    }

    /**
     * Passes the product and price strings to the controller exactly as given; any formatting of
     * the price is up to the caller.
     */
    public static void informePreco(StageManager stageManager, String produto, String preco) {
        try {
            Stage stage = new MaximaDialogFX().createWindowUndecaredForm(stageManager, "/fxml/InformePreco.fxml", "INFORMATIVO");
            InformePrecoController controller = (InformePrecoController) stage.getUserData();
            controller.inicializa(produto, preco);

            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(MaximaAlert.class.getName()).log(Level.SEVERE, null, ex);
            alerta("Erro: Não foi possível abrir janela de confirmação.");
        }
    }

}
