package br.com.jalrira;

import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Preloader that shows a splash window while the application is loading and hides it before the
 * application starts.
 *
 */
public class MyPreloader extends Preloader {

    private static final double WIDTH = 250;
    private static final double HEIGHT = 280;

    private Stage preloaderStage;
    private Scene scene;

    /**
     * Free constructor. The preloader instance is created by the LauncherImpl.
     */
    public MyPreloader() {
        System.out.println(Projeto.STEP() + "MyPreloader constructor called, thread: " + Thread.currentThread().getName());
    }

    /**
     * Method to configure the preloader view on initialization of internals.
     */
    @Override
    public void init() throws Exception {
        System.out.println(Projeto.STEP() + "MyPreloader#init (could be used to initialize preloader view), thread: " + Thread.currentThread().getName());

        // the view is built on the JavaFX application thread
        Platform.runLater(() -> {
            Image image = new Image((getClass().getResourceAsStream("/images/bravovan.png")));

            ImageView logo = new ImageView(image);

            Label title = new Label("Inicializando aplicação....");
            title.setPadding(new Insets(10, 0, 0, 0));
            title.setTextAlignment(TextAlignment.CENTER);
            
            ProgressBar pb = new ProgressBar();
            pb.setPadding(new Insets(10, 0, 0, 0));

            VBox root = new VBox(logo, pb, title);

            Background focusBackground = new Background(new BackgroundFill(Color.web("#FFFFFF"), CornerRadii.EMPTY, Insets.EMPTY));
            root.setBackground(focusBackground);
            
            root.setAlignment(Pos.CENTER);

            scene = new Scene(root, WIDTH, HEIGHT);
        });
    }

    /**
     * Method for configure and show the preloader window.
     *
     * @param primaryStage
     * @throws Exception
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        System.out.println(Projeto.STEP() + "MyPreloader#start (showing preloader stage), thread: " + Thread.currentThread().getName());

        preloaderStage = primaryStage;
        preloaderStage.initStyle(StageStyle.UNDECORATED);
        preloaderStage.setTitle("Máxima ERP");
        preloaderStage.setScene(scene);
        preloaderStage.show();
    }

    /**
     * Method for responding to application notifications sent using the call notifyPreloader from the Launcher.
     *
     * @param info
     */
    @Override
    public void handleApplicationNotification(PreloaderNotification info) {
        if (info instanceof ProgressNotification) {
        }
    }

    /**
     * Method that supports notifications sent by the LauncherImpl in the method Preloader#notifyStateChangeNotification to respond for javafx lifecycle actions (BEFORE_INIT, BEFORE_LOAD or
     * BEFORE_START).
     *
     * @param info
     */
    @Override
    public void handleStateChangeNotification(StateChangeNotification info) {
        StateChangeNotification.Type type = info.getType();
        switch (type) {
            case BEFORE_LOAD:
                System.out.println(Projeto.STEP() + "BEFORE_LOAD");
                break;
            case BEFORE_INIT:
                System.out.println(Projeto.STEP() + "BEFORE_INIT");
                break;
            case BEFORE_START:
                System.out.println(Projeto.STEP() + "BEFORE_START");
                preloaderStage.hide();
                break;
            default:
                break;
        }
    }

}
