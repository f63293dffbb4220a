/*
 * Builds JavaFX Stages from FXML loaded through StageManager.loader. Most builders add the /styles
 * stylesheet, call the controller's inicializa(), and store that controller as the stage's user
 * data, so callers can cast it and configure it before showing. The variants differ in root type
 * (AnchorPane or VBox), window decoration, modality and owner. The modal FXML builders also close
 * the stage when ESC is released. centerChildWindowOnStage places a child stage over its owner
 * using preferred root sizes, and progress wraps the borderless builder for the Progress.fxml
 * window.
 */
package br.com.jalrira.core;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.controller.ProgressController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MaximaDialogFX {

    /**
     * Builds a decorated, non-resizable, application-modal window owned by the StageManager's main
     * stage.
     */
    public Stage createWindowForm(StageManager stageManager, String fxml, String titulo) throws IOException {

        FXMLLoader loader = stageManager.loader(fxml);
        // The result is assigned to AnchorPane, so an FXML file with a different root type throws
        // ClassCastException here.
        AnchorPane content = loader.load();
        Scene scene = new Scene(content);
        scene.getStylesheets().add(getClass().getResource("/styles/Styles.css").toExternalForm());

        // The controller must be a MaximaController. Its no-argument inicializa runs before
        // callers such as MaximaAlert call their own inicializa overloads.
        MaximaController controller = loader.getController();
        controller.inicializa();

        Stage stage = new Stage();
        stage.setResizable(false);
        stage.setTitle(titulo);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setUserData(controller);
        stage.initStyle(StageStyle.DECORATED);
        // Owner, modality and style must all be set before the stage is first shown, or JavaFX
        // throws IllegalStateException. The owner keeps the dialog above the main window.
        stage.initOwner(stageManager.getStage());
        // Closing from this handler ends any showAndWait the caller is blocked in, in the same way
        // as a normal close.
        stage.addEventHandler(KeyEvent.KEY_RELEASED, (event) -> {
            if (KeyCode.ESCAPE == event.getCode()) {
                stage.close();
            }
        });
        stage.setScene(scene);
        return stage;
    }
    
    //Janela modal sem bordas, tendo a janela principal como dona; fecha com ESC.
    public Stage createWindowUndecaredForm(StageManager stageManager, String fxml, String titulo) throws IOException {

        FXMLLoader loader = stageManager.loader(fxml);
        AnchorPane content = loader.load();
        Scene scene = new Scene(content);
        scene.getStylesheets().add(getClass().getResource("/styles/Styles.css").toExternalForm());

        MaximaController controller = loader.getController();
        controller.inicializa();

        // Unlike createWindowForm, resizability is left at the JavaFX default.
        Stage stage = new Stage();
        stage.setTitle(titulo);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setUserData(controller);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initOwner(stageManager.getStage());
        stage.addEventHandler(KeyEvent.KEY_RELEASED, (event) -> {
            if (KeyCode.ESCAPE == event.getCode()) {
                stage.close();
            }
        });
        stage.setScene(scene);
        return stage;
    }
    /**
     * Criar uma janela sem bordas para ser carregado por cima de uma janela já existente.
     * A janela será criada do tamanho da janela mãe (componentePai), ou do conteúdo se este for mais largo.
     * A janela já sera centralizada em cima da janela mãe.
     */
    public Stage createWindowUndecaredForm_(StageManager stageManager, Stage componentePai,String fxml, String titulo) throws IOException {
        
        // Creates a backdrop the size of the parent stage, 80% opaque black, with the loaded
        // content centred in it.
        VBox pane = new VBox();
        pane.setPrefWidth(componentePai.getWidth());
        pane.setPrefHeight(componentePai.getHeight());
        pane.setLayoutX(0);
        pane.setLayoutY(0);
        pane.setStyle("-fx-background-color: rgba(0, 0, 0, 0.8);");
        pane.setAlignment(Pos.CENTER);
    
        FXMLLoader loader = stageManager.loader(fxml);
        AnchorPane content = loader.load();
        
        // Only a wider content replaces both dimensions. For a parent of 800x600 and content of
        // 1024x400, the pane becomes 1024x400, so the height follows the content even when the
        // parent is taller.
        if (pane.getPrefWidth()<content.getPrefWidth()){
            pane.setPrefWidth(content.getPrefWidth());
            pane.setPrefHeight(content.getPrefHeight());
        }
        pane.getChildren().add(content);
        
        Scene scene = new Scene(pane);
        // A transparent scene fill together with the TRANSPARENT style means only the translucent
        // backdrop and the content are painted.
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("/styles/Styles.css").toExternalForm());

        MaximaController controller = (MaximaController) loader.getController();
        controller.inicializa();

         Stage stage = new Stage();
        stage.setTitle(titulo);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setUserData(controller);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setScene(scene);
        stage.initOwner(componentePai);
        
        stage.addEventHandler(KeyEvent.KEY_RELEASED, (event) -> {
            if (KeyCode.ESCAPE == event.getCode()){
                stage.close();
            }
        });
        
        // Must run after setScene, because centring reads stage.getScene() and its root sizes.
        centerChildWindowOnStage(stage, componentePai);
        
        return stage;
    }
    
    /**
     * Builds an empty red Pane 50 px smaller than the parent in each dimension, for example
     * 974x718 over a 1024x768 parent. It loads no FXML, has no controller or owner, and adds no
     * ESC handler.
     */
    public Stage createWindowUndecaredForm_(StageManager stageManager, Stage componentePai) throws IOException {
        
        Pane pane = new Pane();
        pane.setPrefWidth(componentePai.getWidth()-50);
        pane.setPrefHeight(componentePai.getHeight()-50);
        pane.setLayoutX(0);
        pane.setLayoutY(0);
        pane.setBackground(new Background(new BackgroundFill(Color.web("#F00"), CornerRadii.EMPTY, Insets.EMPTY)));
        
        Scene scene = new Scene(pane);
        scene.setFill(Color.TRANSPARENT);
        
         Stage stage = new Stage();        
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setScene(scene);
        stage.setWidth(componentePai.getWidth()-50);
        stage.setHeight(componentePai.getHeight()-50);
        
        centerChildWindowOnStage(stage, componentePai);
        
        return stage;
    }

    /**
     * Same as createWindowForm except that the FXML root must be a VBox.
     */
    public Stage createWindowVBox(StageManager stageManager, String fxml, String titulo) throws IOException {

        FXMLLoader loader = stageManager.loader(fxml);
        VBox content = loader.load();
        Scene scene = new Scene(content);
        scene.getStylesheets().add(getClass().getResource("/styles/Styles.css").toExternalForm());

        MaximaController controller = loader.getController();
        controller.inicializa();

        Stage stage = new Stage();
        stage.setResizable(false);
        stage.setTitle(titulo);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setUserData(controller);
        stage.initStyle(StageStyle.DECORATED);
        stage.initOwner(stageManager.getStage());
        stage.addEventHandler(KeyEvent.KEY_RELEASED, (event) -> {
            if (KeyCode.ESCAPE == event.getCode()) {
                stage.close();
            }
        });
        stage.setScene(scene);
        return stage;
    }
    
    /**
     * Builds a non-modal, resizable window with no owner and no ESC handler.
     */
    public Stage createFrameVBox(StageManager stageManager, String fxml, String titulo, String ... arquivoCss) throws IOException {

        FXMLLoader loader = stageManager.loader(fxml);
        VBox content = loader.load();
        Scene scene = new Scene(content);
        // The first optional argument replaces Styles.css under /styles/, and any further
        // arguments are ignored. A name that does not exist there makes getResource return null,
        // and toExternalForm then throws NullPointerException.
        String css="Styles.css";
        if (arquivoCss!=null && arquivoCss.length>0)
            css=arquivoCss[0];
        
        scene.getStylesheets().add(getClass().getResource("/styles/"+css).toExternalForm());

        MaximaController controller = loader.getController();
        controller.inicializa();

        Stage stage = new Stage();
        stage.setResizable(true);
        stage.setTitle(titulo);
        stage.setUserData(controller);
        stage.initStyle(StageStyle.DECORATED);
        stage.setScene(scene);
        return stage;
    
    }
    
    /**
     * Builds a non-modal, non-resizable decorated window with an AnchorPane root and no owner.
     */
    public Stage createFrame(StageManager stageManager, String fxml, String titulo) throws IOException {
        
        FXMLLoader loader = stageManager.loader(fxml);
        AnchorPane content = loader.load();
        Scene scene = new Scene(content);
        scene.getStylesheets().add(getClass().getResource("/styles/Styles.css").toExternalForm());
        
        MaximaController controller = loader.getController();
        controller.inicializa();
        
        Stage stage = new Stage();
        stage.setResizable(false);
        stage.setTitle(titulo);
        stage.setUserData(controller);
        stage.initStyle(StageStyle.DECORATED);
        stage.setScene(scene);
        return stage;
    }
    
    /**
     * Returns the stage unshown, so the caller shows it and closes it. A Progress.fxml that fails
     * to load gives null, which callers must check for.
     */
    public Stage progress(StageManager stageManager, String mensagem) {
        try{
        
        
            Stage stage = createWindowUndecaredForm(stageManager,"/fxml/Progress.fxml","Vendas Exemplo");
            ProgressController controller = (ProgressController) stage.getUserData();
            controller.inicializa(mensagem);
            
            return stage;
        }catch(IOException ex){
            return null;
        }
    }
    
    /**
     * Leaves the stage where it is when there is no owner.
     */
    public void centerChildWindowOnStage(Stage stage, Stage primaryStage) {
        if (primaryStage == null) {
            return;
        }
        
        double x = stage.getX();
        double y = stage.getY();
        // Faz o layout da cena antes de medir o tamanho preferido da raiz.
        stage.getScene().getRoot().applyCss();
        stage.getScene().getRoot().layout();
        Scene ownerScene = primaryStage.getScene();
        double titleBarHeight = ownerScene.getY(); // height of parent's title bar
        double dialogWidth = stage.getScene().getRoot().prefWidth(-1); // -1 means use the natural width of the root.
        double dialogHeight = stage.getScene().getRoot().prefHeight(dialogWidth);
        double ownerWidth = primaryStage.getScene().getRoot().prefWidth(-1);
        double ownerHeight = primaryStage.getScene().getRoot().prefHeight(ownerWidth);
        
        // Both comparisons use the owner root's preferred size, but the centring uses the owner
        // scene's actual width. For an owner at x=100 with a scene 800 wide and a dialog 300 wide,
        // x=100+400-150=350. A dialog at least as wide as the owner is left-aligned with it and
        // widened to its preferred width.
        if (dialogWidth<ownerWidth) {
            x = primaryStage.getX() + ownerScene.getWidth()/2.0 - dialogWidth/2.0;
        }else{
            x=primaryStage.getX();
            stage.setWidth(dialogWidth);
        }
        // For an owner at y=50 with a 30 px offset, a scene 600 high and a dialog 200 high,
        // y=50+15+300-100=265. A dialog at least as tall as the owner is aligned to the owner's
        // top.
        if (dialogHeight<ownerHeight) {
            y = primaryStage.getY() + titleBarHeight/2.0 + ownerScene.getHeight()/2.0 - dialogHeight/2.0;
        }else{
            y=primaryStage.getY();
        }
        stage.setX(x);
        stage.setY(y);
    }
}
