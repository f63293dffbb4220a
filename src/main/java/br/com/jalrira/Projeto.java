package br.com.jalrira;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.estoque.controller.PDVFormController;
import br.com.jalrira.estoque.controller.PDVTouchController;
import br.com.jalrira.estoque.controller.PDVVendedorFormController;
import br.com.jalrira.estoque.controller.PedidoVendaConstrucaoFormController;
import br.com.jalrira.estoque.controller.PedidoVendaFormController;
import br.com.jalrira.estoque.dino.controller.PDVDinoController;
import br.com.jalrira.sat.controller.CupomFiscalFormController;
import br.com.jalrira.view.FxmlView;

import com.sun.javafx.application.LauncherImpl;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

public class Projeto extends Application {

    protected ConfigurableApplicationContext springContext;

    protected StageManager stageManager;
    private static int stepCount = 1;

    int stateWindow = 1;

    protected void displayInitialScene() {

        // Set before any form opens, so the forms can reach the host services.
        stageManager.setGetHostController(this.getHostServices());
        // The "inicio" setting chooses the first screen. When it is missing or unrecognised, the
        // default PDV opens.
        switch (MaximaConfig.getInstance().getProperty("inicio", "pdv")) {
            case "pdv_dino": PDVDino(); break;
            case "pdv_touch": PDVTouch(); break;
            case "cupom_sat": CupomSAT(); break;
            case "pdv_vendedor": PDVVendedor(); break;
            case "pedido_zorzan": pedidoZorzanForm(); break;
            case "pedido": pedidoForm(); break;
            case "sincronizacao": sincronizacaoForm(); break;
            case "modulos": stageManager.switchScene(FxmlView.MODULOS); break;
            default: PDV();
        }

    }

    private void PDVDino() {
        try {
            Stage stage = new MaximaDialogFX().createFrameVBox(stageManager,
                    "/fxml/estoque/vendaProduto/dino/PDVDino.fxml", "FRENTE DE CAIXA - MÁXIMA SOFT");
            // variavel recebe userData do fxml
            PDVDinoController controller = (PDVDinoController) stage.getUserData();
            controller.inicializaForm(stage.getScene());
            stage.setMaximized(true);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(Projeto.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de pedidos");
        }
    }
    
    private void PDVTouch() {
        try {
            Stage stage = new MaximaDialogFX().createFrameVBox(stageManager,
                    "/fxml/estoque/vendaProduto/PDVTouch.fxml", "FRENTE DE CAIXA - MÁXIMA SOFT");
            // variavel recebe userData do fxml
            PDVTouchController controller = (PDVTouchController) stage.getUserData();
            controller.inicializaForm(stage.getScene());
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(Projeto.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de pedidos");
        }
    }

    private void CupomSAT() {
        try {
            Stage stage = new MaximaDialogFX().createFrame(stageManager,
                    "/fxml/fiscal/CupomSatForm.fxml", "EMISSOR CUPOM SAT");
            // variavel recebe userData do fxml
            CupomFiscalFormController controller = (CupomFiscalFormController) stage.getUserData();
            controller.inicializa();
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(Projeto.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de pedidos");
        }
    }

    private void PDV() {
        try {
            String css = MaximaConfig.getInstance().getProperty("pdv_css", "pdv.css");
            Stage stage = new MaximaDialogFX().createFrameVBox(stageManager,
                    "/fxml/estoque/vendaProduto/PDVForm.fxml", "FRENTE DE CAIXA - MÁXIMA SOFT", css);
            // variavel recebe userData do fxml
            PDVFormController controller = (PDVFormController) stage.getUserData();
            // Initialization waits until the window is on screen, unlike the forms that initialize
            // before showing.
            stage.setOnShown(evt -> {
                controller.inicializaPDV(stage.getScene());
            });
            stage.setMaximized(true);
            // Blocks until this window is closed.
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(Projeto.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de pedidos");
        }
    }
    
    private void PDVVendedor() {
        try {
            Stage stage = new MaximaDialogFX().createFrameVBox(stageManager,
                    "/fxml/estoque/vendaProduto/PDVVendedorForm.fxml", "FRENTE DE CAIXA - MÁXIMA SOFT", "pdv_vendedor.css");
            // variavel recebe userData do fxml
            PDVVendedorFormController controller = (PDVVendedorFormController) stage.getUserData();
            stage.setOnShown(evt -> {
                controller.inicializaPDV(stage.getScene());
            });
            stage.setMaximized(true);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(Projeto.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de pedidos");
        }
    }

    private void pedidoZorzanForm() {
        try {
            Stage stage = new MaximaDialogFX().createFrameVBox(stageManager,
                    "/fxml/estoque/vendaProduto/PedidoVendaForm.fxml", "PEDIDO - MÁXIMA SOFT", "Styles.css");
            // variavel recebe userData do fxml
            PedidoVendaFormController controller = (PedidoVendaFormController) stage.getUserData();
            controller.inicializaPedido();
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(Projeto.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de pedidos");
        }
    }

    private void pedidoForm() {
        try {
            Stage stage = new MaximaDialogFX().createFrameVBox(stageManager,
                    "/fxml/estoque/vendaProduto/PedidoVendaConstrucaoForm.fxml", "PEDIDO - MÁXIMA ERP");
            // variavel recebe userData do fxml
            PedidoVendaConstrucaoFormController controller = (PedidoVendaConstrucaoFormController) stage.getUserData();
            // Shortcuts are registered on the scene before the order is initialized.
            controller.atalhos(stage.getScene());
            controller.inicializaPedido();
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(Projeto.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de pedidos");
        }
    }

    private void sincronizacaoForm() {
        try {
            Stage stage = new MaximaDialogFX().createFrame(stageManager,
                    "/fxml/Sincronizacao.fxml", "PEDIDO - MÁXIMA ERP");

            // Check the SystemTray is supported
            if (!SystemTray.isSupported()) {
                // Without a tray, the window is shown plainly and implicit exit stays on, so
                // closing it ends the application.
                System.out.println("SystemTray is not supported");
                stage.setTitle("Máxima SOFT - Sincronização");
                stage.show();
                return;
            }

            // variavel para pegar o icone
            URL url = Projeto.class.getResource("/img/icone_16.png");
            Image image = Toolkit.getDefaultToolkit().getImage(url);
            final TrayIcon trayIcon = new TrayIcon(image, "Máxima ERP - Sincronização");
            final SystemTray tray = SystemTray.getSystemTray();
            // programar a ação de click no icone
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    if (evt.getButton() == MouseEvent.BUTTON1) {
                        // Tray mouse events arrive on the AWT event thread, and stage calls must
                        // be made on the FX thread.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the FX thread, so stateWindow is only read and written
                                // there. 1 means the window is showing, which matches the
                                // stage.show() below; any other value makes the click do nothing.
                                if (stateWindow == 1) {
                                    stage.hide();
                                    stateWindow = 0;
                                } else if (stateWindow == 0) {
                                    stage.show();
                                    stateWindow = 1;
                                }
                            }
                        });
                    }
                }
            });

            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                // The window is still shown even if the icon could not be added.
                System.out.println("TrayIcon could not be added.");
            }

            stage.setTitle("Máxima SOFT - Sincronização");
            // Without this, hiding the last window through the tray icon would end the JavaFX
            // runtime; with it, the app stays alive while hidden, and stop() runs only on an
            // explicit exit.
            Platform.setImplicitExit(false);
            // show() rather than showAndWait(), so displayInitialScene returns while the sync
            // window stays open.
            stage.show();
        } catch (IOException ex) {
            Logger.getLogger(Projeto.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de sincronização");
        }
    }

    public static String STEP() {
        // Post-increment, so calls return "1. ", "2. " and so on. The counter is static and
        // shared, and it is never reset.
        return stepCount++ + ". ";
    }

    public static void main(final String[] args) {
        // com preloader
        LauncherImpl.launchApplication(Projeto.class, MyPreloader.class, args);
    }

    @Override
    public void init() throws Exception {
        // init() runs before start() and off the FX thread, so the Spring context is ready before
        // any scene is created.
        springContext = springBootApplicationContext();
    }

    @Override
    public void start(Stage stage) throws Exception {
        javafx.scene.image.Image image = new javafx.scene.image.Image("/images/icone.png");
        stage.getIcons().add(image);
        // The stage is passed as a constructor argument. Spring uses such arguments only when it
        // creates a new instance. This must happen before displayInitialScene, since every form
        // uses stageManager.
        stageManager = springContext.getBean(StageManager.class, stage);
        displayInitialScene();
    }

    @Override
    public void stop() throws Exception {
        springContext.close();
    }

    private ConfigurableApplicationContext springBootApplicationContext() {
        SpringApplicationBuilder builder = new SpringApplicationBuilder(Main.class);
        // The raw JavaFX launch arguments are forwarded to Spring Boot.
        String[] args = getParameters().getRaw().stream().toArray(String[]::new);
        Properties properties = new Properties();
        System.out.println("==================== PROPERTIES =====================");
        // Only "s" (case-insensitive) turns on schema generation and update. Any other value,
        // including the default "n", sets hbm2ddl to "none".
        if (MaximaConfig.getInstance().getProperty("banco_atualizar", "n").equalsIgnoreCase("s")) {
            properties.put("spring.jpa.properties.hibernate.hbm2ddl.auto", "update");
            properties.put("spring.jpa.generate-ddl", "true");
            properties.put("spring.jpa.hibernate.ddl-auto", "true");
        } else {
            properties.put("spring.jpa.properties.hibernate.hbm2ddl.auto", "none");
        }
        
        builder.properties(properties);
        return builder.run(args);
    }

}
