/*
 * A dialog that asks how a return is settled: one button records GERAR_CREDITO, another
 * DEVOLVER_DINHEIRO, and each then closes the window, while btnFechar closes it without a choice.
 * The caller runs inicializa to clear any earlier choice, shows the window, and afterwards reads
 * getDevolucaoTipo, where null means the dialog was dismissed.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.DevolucaoTipo;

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
public class DevolucaoFechamentoFormController extends MaximaController implements Initializable {

    @FXML
    private AnchorPane anchorPane;
    @FXML
    private Button btnFechar;
    @FXML
    private Button btnGerarCredito;
    @FXML
    private Button btnDevolverDinheiro;
    @Lazy
    @Autowired
    private StageManager stageManager;
    /**
     * Holds the user's choice between openings of the dialog until inicializa clears it.
     */
    private DevolucaoTipo devolucaoTipo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // Needed before each showing, otherwise a choice from a previous return would still be
        // returned.
        this.devolucaoTipo = null;
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnFechar.setGraphic(maximaIcone.getIconeDelete());
    }

    public DevolucaoTipo getDevolucaoTipo() {
        return devolucaoTipo;
    }

    private void registraAcoes() {
        btnFechar.setOnAction(evt -> fechaForm());
        btnGerarCredito.setOnAction(evt -> gerarCredito());
        btnDevolverDinheiro.setOnAction(evt -> devolverDinheiro());
    }

    private void gerarCredito() {
        this.devolucaoTipo = DevolucaoTipo.GERAR_CREDITO;
        fechaForm();
    }

    private void devolverDinheiro() {
        this.devolucaoTipo = DevolucaoTipo.DEVOLVER_DINHEIRO;
        fechaForm();
    }

    //FECHA O FORM
    private void fechaForm() {
        // The window is found through the pane's scene, so this works for whichever button
        // triggered the close.
        Stage form = (Stage) anchorPane.getScene().getWindow();
        form.close();
    }

}
