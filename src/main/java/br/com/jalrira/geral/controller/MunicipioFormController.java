/*
 * Edits or creates a municipality. initialize fills the state combo from EstadoService and wires
 * the save button. The caller then passes either null, for a new record, or an existing Municipio
 * to inicializa, which reloads it by id and fills the fields. Saving copies the fields into the
 * entity, creating one if needed, and runs two checks in turn. The first marks each empty required
 * control with the "error" style class. The second runs Bean Validation on the entity and shows
 * all the messages at once. Only after both pass does the service save the entity and the window
 * close.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.EstadoService;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.utils.MaximaUtils;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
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
public class MunicipioFormController extends MaximaController implements Initializable {

    @Autowired
    private MunicipioService municipioService;
    @Autowired
    private EstadoService estadoService;

    /**
     * Holds the entity being edited. null means a new record until save creates one.
     */
    private Municipio municipio;

    @FXML
    private TextField tfId;
    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfCodigoIbge;
    @FXML
    private ComboBox<Estado> cbbEstado;

    @FXML
    private Button btnSalva;

    @FXML
    private AnchorPane frame;

    @Autowired
    @Lazy
    private StageManager stageManager;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
    }

    public void inicializa(Municipio municipio) {
        // Assigned before the null check, so a null argument leaves the field null and save builds
        // a new Municipio.
        this.municipio = municipio;

        if (municipio != null) {
            // Edits apply to a freshly loaded entity rather than the table's row object.
            this.municipio = municipioService.load(municipio.getId());
            loadMunicipio(municipio);
        }
    }

    private void loadMunicipio(Municipio municipio) {
        if (municipio != null) {
            // Assumes an existing municipality always has a non-null id.
            tfId.setText(municipio.getId().toString());
            tfNome.setText(municipio.getNome());
            tfCodigoIbge.setText(municipio.getCodigoIBGE());
            // Matched against the combo items, which initialize has already loaded through
            // loadCombos.
            cbbEstado.getSelectionModel().select(municipio.getEstado());
        }
    }

    private void save() {
        // The no-argument overload copies the controls into the entity, so both checks below
        // inspect the entity and not the controls.
        loadMunicipio();

        if (!validaForm()) {
            return;
        }

        if (!validaModelo()) {
            return;
        }

        try {
            // The returned instance replaces the field, so it reflects what the service saved.
            municipio = municipioService.save(municipio);
            
            MaximaAlert.informe(stageManager, "Dados do municipio salvos com sucesso.");

            // Closes only on success. On MaximaException the form stays open with its input for
            // correction.
            close();
        } catch (MaximaException ex) {
            Logger.getLogger(MunicipioFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private void loadMunicipio() {
        if (municipio == null) {
            municipio = new Municipio();
        }

        municipio.setNome(MaximaUtils.getText(tfNome.getText()));
        municipio.setCodigoIBGE(MaximaUtils.getText(tfCodigoIbge.getText()));
        // null when no state is chosen, which validaForm then rejects.
        municipio.setEstado(cbbEstado.getSelectionModel().getSelectedItem());
    }

    private void close() {
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void loadCombos() {
        cbbEstado.setItems(FXCollections.observableArrayList(
                estadoService.list()
        ));
    }

    private void setMascaras() {
    }

    private void registraAcoes() {
        btnSalva.setOnAction((ActionEvent event)
                -> save()
        );
    }

    /**
     * All three fields are checked without stopping at the first failure, so every invalid control
     * is marked at once. Fields that are now valid lose the "error" class.
     */
    private boolean validaForm() {

        boolean valido = true;

        //  NOME  
        if (municipio.getNome() != null && !municipio.getNome().isEmpty()) {
            tfNome.getStyleClass().remove("error");
        } else {
            tfNome.getStyleClass().add("error");
            valido = false;
        }

        //  CODIGO IBGE  
        if (municipio.getCodigoIBGE() != null && !municipio.getCodigoIBGE().isEmpty()) {
            tfCodigoIbge.getStyleClass().remove("error");
        } else {
            valido = false;
            tfCodigoIbge.getStyleClass().add("error");
        }

        //  ESTADO  
        if (municipio.getEstado() == null) {
            valido = false;
            cbbEstado.getStyleClass().add("error");
        } else {
            cbbEstado.getStyleClass().remove("error");
        }

        return valido;
    }

    private Boolean validaModelo() {
        // A new ValidatorFactory is built on every save.
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Municipio>> violations = validator.validate(municipio);
        String mensagemError = "";

        // Each message gets a trailing newline and they are joined. For example, violations "a"
        // and "b" give "a\nb\n" in whatever order the Set yields. No violations give "", which
        // passes.
        mensagemError = violations.stream()
                .map((obj) -> obj.getMessage() + "\n")
                .reduce(mensagemError, String::concat);

        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return false;
        }

        return true;
    }
    
}
