/*
 * Owns the program's primary Stage: each screen change loads an FXML view through SpringFXMLLoader
 * and shows it in that one window. The loader method instead hands the caller an FXMLLoader from
 * the same SpringFXMLLoader without showing anything. The logged-in Usuario is kept here, so every
 * screen that holds this object reads the same user.
 */
package br.com.jalrira.config;

import br.com.jalrira.administrativo.modelo.Usuario;
import br.com.jalrira.view.FxmlView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.HostServices;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Janela principal do programa: troca as cenas do FxmlView, entrega os carregadores de FXML
 * ligados ao contexto Spring e guarda o usuário logado.
 */
public class StageManager {

    private final SpringFXMLLoader springFXMLLoader;
    private final Stage primaryStage;
    private Usuario usuario;
    private HostServices hostServices;

    public StageManager(SpringFXMLLoader springFXMLLoader, Stage stage) {
        this.springFXMLLoader = springFXMLLoader;
        this.primaryStage = stage;
    }

    /**
     * The first call creates the Scene; later calls keep it and only swap its root, so the window
     * keeps a single Scene across screens.
     */
    public void switchScene(final FxmlView view) {
        try {
            Parent root = springFXMLLoader.load(view.getFxmlFile());
            Scene scene = primaryStage.getScene();
            if (scene == null) {
                scene = new Scene(root);
                primaryStage.setScene(scene);
            } else {
                scene.setRoot(root);
            }
            scene.getStylesheets().add(getClass().getResource("/styles/Styles.css").toExternalForm());
            primaryStage.setTitle(view.getTitle());
            // Resizes the window to the new root's preferred size before centring it, since each
            // view can have a different size.
            primaryStage.sizeToScene();
            primaryStage.centerOnScreen();
            primaryStage.show();
        } catch (IOException ex) {
            // The failure is logged with the FXML path, and then the JVM exits with status 1, so
            // callers never see the exception.
            Logger.getLogger(StageManager.class.getName()).log(Level.SEVERE, "Não foi possível carregar " + view.getFxmlFile(), ex);
            System.exit(1);
        }
    }

    public FXMLLoader loader(String fxml) {
        try {
            return springFXMLLoader.loader(fxml);
        } catch (IOException ex) {
            // Wrapped in UncheckedIOException so callers need no throws clause; the original
            // IOException is kept as the cause.
            throw new UncheckedIOException(ex);
        }
    }

    public Stage getStage() {
        return primaryStage;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public void setGetHostController(HostServices hostServices) {
        this.hostServices = hostServices;
    }
}
