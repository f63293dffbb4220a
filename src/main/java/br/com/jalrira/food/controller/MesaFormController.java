/*
 * Spring-managed JavaFX form that collects three numbers and a checkbox and asks MesaService to
 * create the comandas in one call. initialize masks the fields and wires the save button once, and
 * inicializa resets the fields to defaults. salva validates, calls the service, reports the
 * outcome through MaximaAlert and closes the window only on success.
 */
package br.com.jalrira.food.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.food.service.MesaService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * Cadastro de mesas/comandas em lote: quantidade, número inicial e número de dígitos do nome.
 */
@Controller
public class MesaFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfQuantidade;
    @FXML
    private TextField tfNumeroInicial;
    @FXML
    private TextField tfDigitos;
    @FXML
    private CheckBox ccbMesa;
    @FXML
    private Button btnSalva;

    @Autowired
    private MesaService mesaService;
    @Lazy
    @Autowired
    private StageManager stageManager;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        MaximaMask.numericField(tfQuantidade);
        MaximaMask.numericField(tfNumeroInicial);
        MaximaMask.numericField(tfDigitos);
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnSalva.setOnAction(evt -> salva());
    }

    @Override
    public void inicializa() {
        // Defaults are an empty quantity, a starting number of 1 and 3 digits; focus goes to
        // quantity because it is the field left blank.
        tfQuantidade.setText("");
        tfNumeroInicial.setText("1");
        tfDigitos.setText("3");
        ccbMesa.setSelected(false);
        tfQuantidade.requestFocus();
    }

    private void salva() {
        // The call comes before && valido, so all three fields are checked and marked even after
        // an earlier failure; valido && valida(...) would short-circuit and skip marking the later
        // fields.
        boolean valido = valida(tfQuantidade, 1);
        // The starting number may be 0, while quantity and digits need at least 1.
        valido = valida(tfNumeroInicial, 0) && valido;
        valido = valida(tfDigitos, 1) && valido;
        if (!valido) {
            return;
        }
        // Parsing runs only after validation, so each value is non-empty and at or above its
        // minimum.
        int quantidade = MaximaNumber.toInt(tfQuantidade.getText());
        int numeroInicial = MaximaNumber.toInt(tfNumeroInicial.getText());
        int digitos = MaximaNumber.toInt(tfDigitos.getText());
        try {
            mesaService.geraComandas(quantidade, numeroInicial, digitos, ccbMesa.isSelected());
            // The message shows the requested quantity, not a count returned by the service.
            MaximaAlert.informe(stageManager, quantidade + " comanda(s) cadastrada(s) com sucesso.");
            fecha();
        } catch (MaximaException ex) {
            Logger.getLogger(MesaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Returns true when the trimmed text is non-empty and parses to at least minimo; for example,
     * '0' with minimo 1 fails. It adds the 'error' style class only when it is absent, so repeated
     * failures do not stack duplicates, and it removes the class on success.
     */
    private boolean valida(TextField campo, int minimo) {
        boolean valido = !campo.getText().trim().isEmpty() && MaximaNumber.toInt(campo.getText()) >= minimo;
        if (valido) {
            campo.getStyleClass().remove("error");
        } else if (!campo.getStyleClass().contains("error")) {
            campo.getStyleClass().add("error");
        }
        return valido;
    }

    /**
     * Closes whichever Stage hosts the save button, so the form closes itself only when shown in
     * its own window.
     */
    private void fecha() {
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }
}
