/*
 * Edits a single Estado in a form with name and abbreviation fields. inicializa sets which record
 * the form works on: null for a new one, or a copy reloaded from EstadoService by id when editing.
 * On save the field values are copied into that record and checked, first for blank fields and
 * then against the entity's bean validation constraints. Only when both checks pass is the record
 * saved and the window closed.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.service.EstadoService;
import br.com.jalrira.utils.MaximaUtils;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class EstadoFormController extends MaximaController implements Initializable {

    @Autowired
    private EstadoService estadoService;
    /**
     * The record being edited; null until inicializa loads one or save creates a new one.
     */
    private Estado estado;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfSigla;
    @FXML
    private Button btnSalva;
    @FXML
    private AnchorPane frame;
    @Autowired
    @Lazy
    private StageManager stageManager;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.carregaIcones();
        this.loadCombos();
        this.setMascaras();
        this.registraAcoes();
    }

    public void inicializa(Estado estado) {
        // Clearing first keeps a previous record from carrying over when the form is started for a
        // new state.
        this.estado = null;
        if (estado != null) {
            // The stored copy comes from the service by id, while the fields are filled from the
            // object passed in.
            this.estado = estadoService.load(estado.getId());
            loadEstado(estado);
        }
    }

    private void loadEstado(Estado estado) {
        if (estado != null) {
            tfId.setText(estado.getId().toString());
            tfNome.setText(estado.getNome());
            tfSigla.setText(estado.getSigla());
        }
    }

    private void save() {
        // Copies the field values into estado before validating, creating a new Estado when none
        // was loaded; an edited record keeps the id it was loaded with.
        loadEstado();
        if (!validaForm()) {
            return;
        }
        if (!validaModelo()) {
            return;
        }
        try {
            // The returned object replaces estado; on a MaximaException the window stays open with
            // the entered values.
            this.estado = estadoService.save(estado);
            MaximaAlert.informe(stageManager, "Dados do estado salvos com sucesso.");
            close();
        } catch (MaximaException ex) {
            Logger.getLogger(EstadoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }

    }

    private void loadEstado() {
        if (estado == null) {
            estado = new Estado();
        }
        estado.setNome(MaximaUtils.getText(tfNome.getText()));
        estado.setSigla(MaximaUtils.getText(tfSigla.getText()));
    }

    private void close() {
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaIcones() {
        this.btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void loadCombos() {
    }

    private void setMascaras() {
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> {
            save();
        });
    }

    private boolean validaForm() {
        // Each field is checked separately so both can be marked with the "error" style class in
        // one pass; a valid field has the class removed.
        boolean valido = true;
        if (estado.getNome() != null && !estado.getNome().isEmpty()) {
            tfNome.getStyleClass().remove("error");
        } else {
            tfNome.getStyleClass().add("error");
            valido = false;
        }
        if (estado.getSigla() != null && !estado.getSigla().isEmpty()) {
            tfSigla.getStyleClass().remove("error");
        } else {
            valido = false;
            tfSigla.getStyleClass().add("error");
        }
        return valido;
    }

    private Boolean validaModelo() {
        // A new validator factory is built on each call.
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Estado>> violations = validator.validate(estado);
        String mensagemError = "";
        // Joins each violation message followed by a newline, so two violations "a" and "b" give
        // "a\nb\n"; with no violations the text stays empty and validation passes.
        mensagemError = violations.stream().map((obj) -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);
        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return false;
        }
        return true;
    }
}
