/*
 * Backs a JavaFX form that edits a Comanda's name and its ativo and mesa flags. When the FXML
 * loads, initialize sets the save button's icon and action. A caller then passes a Comanda to
 * inicializa, which fills the fields. On save, the fields are copied back into that Comanda, or
 * into a new one when none was given. The result is stored through MesaService, an alert confirms
 * it, and the window closes.
 */
package br.com.jalrira.food.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.food.modelo.Comanda;
import br.com.jalrira.food.service.MesaService;
import br.com.jalrira.utils.MaximaUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ComandaFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfNumeroComanda;
    @FXML
    private CheckBox ccbMesa;
    @FXML
    private CheckBox ccbAtivo;
    @FXML
    private Button btnSalva;

    @Autowired
    private MesaService mesaService;
    @Lazy
    @Autowired
    private StageManager stageManager;

    /**
     * Null until inicializa receives a record. When it stays null, getForm creates a fresh Comanda
     * at save time.
     */
    private Comanda comanda;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
    }

    public void inicializa(Comanda comanda) {
        this.comanda = comanda;
        setForm();
    }

    private void fecha() {
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void setForm() {
        // With no record the fields keep their FXML defaults, giving an empty form.
        if (comanda == null) {
            return;
        }
        tfNumeroComanda.setText(comanda.getNome());
        ccbAtivo.setSelected(comanda.getAtivo());
        ccbMesa.setSelected(comanda.getMesa());
    }

    /**
     * Fills the existing object in place, so the instance passed to inicializa is the one that
     * gets modified.
     */
    private void getForm() {
        if (comanda == null) {
            comanda = new Comanda();
        }
        comanda.setAtivo(ccbAtivo.isSelected());
        comanda.setNome(MaximaUtils.getText(tfNumeroComanda.getText()));
        comanda.setMesa(ccbMesa.isSelected());
    }

    private void salva() {
        // The fields must be copied into the object before it is handed to the service.
        getForm();
        mesaService.save(comanda);
        MaximaAlert.informe(stageManager, "Comanda alterada com sucesso.");
        // Closes the window only after the alert, so the notice appears while the form is still
        // open.
        fecha();
    }

    private void registraAcoes() {
        btnSalva.setOnAction(evt -> salva());
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

}
