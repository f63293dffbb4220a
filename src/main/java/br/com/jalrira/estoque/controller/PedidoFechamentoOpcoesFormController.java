/*
 * Presents a small dialog where the user picks how to close an order (finalize or invoice) or
 * dismisses it. Each button handler records the choice in a field and then closes the window, so
 * the caller reads getPedidoFechamentoTipo only after the dialog has closed. initialize wires
 * icons and handlers once when the FXML loads, while inicializa resets the choice and applies the
 * invoicing setting each time the dialog is prepared.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.PedidoFechamentoTipo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PedidoFechamentoOpcoesFormController extends MaximaController implements Initializable {

   @FXML
   private AnchorPane anchorPane;

   @FXML
   private Button btnFechar;

   @FXML
   private Button btnFinalizar;

   @FXML
   private Button btnFaturar;

   @Lazy
   @Autowired
   private StageManager stageManager;

   private PedidoFechamentoTipo fechamentoTipo;

   @Override
   public void initialize(URL url, ResourceBundle rb) {
      carregaIcones();
      registraAcoes();
   }

   @Override
   public void inicializa() {
      // A @Controller bean is a singleton by default, so the previous choice must be cleared
      // before each new use.
      fechamentoTipo = null;
      // The property defaults to "s" and is compared case-insensitively, so invoicing stays
      // enabled unless the config sets some other value.
      boolean faturar = MaximaConfig.getInstance().getProperty("pedido_venda_faturamento", "s").equalsIgnoreCase("s");
      if (!faturar) {
         btnFaturar.setDisable(true);
      }
   }

   private void carregaIcones() {
      MaximaIcone maximaIcone = new MaximaIcone();
      btnFechar.setGraphic(maximaIcone.getIconeDelete());
   }

   /**
    * A null result means the user closed the dialog with btnFechar or made no choice after
    * inicializa.
    */
   public PedidoFechamentoTipo getPedidoFechamentoTipo() {
      return this.fechamentoTipo;
   }

   private void registraAcoes() {
      btnFechar.setOnAction((evt) -> {
         this.fechamentoTipo = null;
         fechaForm();
      });
      btnFinalizar.setOnAction((evt) -> {
         this.fechamentoTipo = PedidoFechamentoTipo.FINALIZAR;
         fechaForm();
      });
      btnFaturar.setOnAction((evt) -> {
         this.fechamentoTipo = PedidoFechamentoTipo.FATURAR;
         fechaForm();
      });
   }

   private void fechaForm() {
      // The stage comes from the root pane's scene, so this works only while the form is attached
      // to a shown window.
      Stage form = (Stage) anchorPane.getScene().getWindow();
      form.close();
   }
}
