/*
 * A JavaFX start screen with two buttons: one opens a login window and the other opens the sales
 * order form. Each handler builds its window through MaximaDialogFX with the lazily injected
 * StageManager and takes the controller stored as the stage's user data. It then blocks in
 * showAndWait until that window closes. If loading the FXML throws IOException, the error is
 * logged and a warning alert is shown instead.
 */
package br.com.jalrira.controller;

import br.com.jalrira.Projeto;
import br.com.jalrira.administrativo.controller.LoginController;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.ValidacaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.estoque.controller.PedidoVendaFormController;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ModuloController implements Initializable {
        
    @FXML private Button btnRetaguarda;
    @FXML private Button btnVenda;
    
    @Lazy @Autowired private StageManager stageManager;
    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private ValidacaoService validacaoService;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // FXMLLoader calls this after the @FXML buttons are injected, which is why the handlers
        // can be attached here.
        registraAcoes();
        
    }
    
    private void registraAcoes(){
        btnRetaguarda.setOnAction(evt -> retaguardaForm());
        btnVenda.setOnAction(evt -> pedidoForm());
    }
    
    private void retaguardaForm(){
        try {
            
            final Stage stage = new MaximaDialogFX().createFrame(stageManager, "/fxml/Login.fxml", "Nexo ERP - Acesso Restrito");
            final LoginController controller = (LoginController) stage.getUserData();
            stage.showAndWait();
            
        } catch (final IOException ex) {
            // Logged under the Projeto class's logger rather than this controller's own.
            Logger.getLogger(Projeto.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de retaguarda");
        }
    }
    
    private void pedidoForm() {
        try {
            final Stage stage = new MaximaDialogFX().createWindowVBox(stageManager, "/fxml/estoque/vendaProduto/PedidoVendaForm.fxml", "PEDIDO - NEXO ERP");
            final PedidoVendaFormController controller = (PedidoVendaFormController) stage.getUserData();
            // Must run before showAndWait, because showAndWait does not return until the window
            // closes, so setup placed after it would come too late.
            controller.inicializaPedido();
            stage.showAndWait();
        } catch (final IOException ex) {
            Logger.getLogger(Projeto.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de pedidos");
        }
    }

}
