/*
 * A small choice dialog that records how an orçamento should be closed. Each of its three buttons
 * stores a PedidoFechamentoTipo, or null for the close button, and then closes the window. The
 * caller reads the choice through getPedidoFechamentoTipo once the window is gone. inicializa
 * clears the stored choice, so an answer from an earlier use is not returned again.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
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
public class OrcamentoFechamentoOpcoesFormController extends MaximaController implements Initializable {

    @FXML
    private AnchorPane anchorPane;
    @FXML
    private Button btnFechar, btnFinalizar, btnConverterVenda;
    @Lazy
    @Autowired
    private StageManager stageManager;

    private PedidoFechamentoTipo fechamentoTipo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
    }

    /**
     * Clears the last answer; call it before showing the form again, otherwise the getter can
     * return the previous choice.
     */
    @Override
    public void inicializa() {
        fechamentoTipo = null;
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnFechar.setGraphic(maximaIcone.getIconeDelete());
    }

    /**
     * Retorna a opção de fechamento escolhida.
     *
     * @return o tipo de fechamento, ou null se o formulário foi apenas fechado
     */
    public PedidoFechamentoTipo getPedidoFechamentoTipo() {
        return fechamentoTipo;
    }

    private void registraAcoes() {
        // Closing counts as no choice: the field is set back to null before the window closes,
        // which matches the getter's null contract.
        btnFechar.setOnAction(evt -> {
            fechamentoTipo = null;
            fechaForm();
        });
        btnFinalizar.setOnAction(evt -> {
            fechamentoTipo = PedidoFechamentoTipo.FINALIZAR;
            fechaForm();
        });
        btnConverterVenda.setOnAction(evt -> {
            fechamentoTipo = PedidoFechamentoTipo.ORCAMENTO_PARA_VENDA;
            fechaForm();
        });
    }

    /**
     * Closes whichever window holds anchorPane; the pane must be in a shown scene, since
     * getScene() is null otherwise.
     */
    private void fechaForm() {
        Stage form = (Stage) anchorPane.getScene().getWindow();
        form.close();
    }

}
