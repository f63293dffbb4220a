/*
 * Edits one Veiculo in a dialog. The opener calls inicializa with null for a new vehicle or with
 * an id to load an existing one. initialize fills the state combo from EstadoService and attaches
 * the save handler, and it has already run by the time inicializa is called. save copies the
 * controls into the veiculo field, creating one if none is held, and runs the field check, then
 * Bean Validation, then VeiculoService.save; it closes the window on success. The veiculo field is
 * the state that inicializa and save share.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.modelo.Veiculo;
import br.com.jalrira.geral.service.EstadoService;
import br.com.jalrira.geral.service.VeiculoService;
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
public class VeiculoFormController extends MaximaController implements Initializable {

    @Autowired
    private VeiculoService veiculoService;
    @Autowired
    private EstadoService estadoService;
    
    /**
     * Null means the next save creates a new vehicle; otherwise it holds the loaded entity and,
     * after a save, the instance the service returned.
     */
    private Veiculo veiculo;
    
    @FXML
    private TextField tfId;
    
    @FXML
    private TextField tfDescricao;
    
    @FXML
    private TextField tfPlaca;
    
    @FXML
    private ComboBox<Estado> cbbEstado;
    
    @FXML
    private Button btnSalva;
    
    @FXML
    private AnchorPane frame;

    @Autowired @Lazy
    private StageManager stageManager;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
    }
    
    public void inicializa(Long veiculoId){
        // Drops any vehicle held from an earlier call, so a null id starts a new record.
        veiculo = null;
        if(veiculoId != null){
            veiculo = veiculoService.load(veiculoId);
            loadVeiculo(veiculo);
        }
    }
    
    private void loadVeiculo(Veiculo veiculo) {
        if (veiculo != null) {
            // getId() must be non-null here, since toString is called on it.
            tfId.setText(veiculo.getId().toString());
            tfDescricao.setText(veiculo.getNome());
            tfPlaca.setText(veiculo.getPlaca());
            cbbEstado.getSelectionModel().select(veiculo.getEstado());
        }
    }
    
    private void save() {

        // Both checks below read the veiculo field rather than the controls, so the form must be
        // copied into it first.
        loadVeiculo();

        // Empty required fields stop the save with only the error marks; model validation and its
        // alert run only once these checks pass.
        if (!validaForm()) {
            return;
        }

        if (!validaModelo()) {
            return;
        }

        try {
            // Keeps the instance the service returns. On MaximaException the window stays open
            // with the input intact, so the user can correct it and try again.
            veiculo = veiculoService.save(veiculo);
            MaximaAlert.informe(stageManager,"Dados do veiculo salvos com sucesso.");
            close();
        } catch (MaximaException ex) {
            Logger.getLogger(VeiculoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager,ex.getMessage());
        }
    }
    
    private void loadVeiculo(){
        if (veiculo == null) {
            veiculo = new Veiculo();
        }
        // Values are stored as MaximaUtils returns them, and validaForm judges those results, not
        // the raw text.
        veiculo.setNome(MaximaUtils.getText(tfDescricao.getText()));
        veiculo.setPlaca(MaximaUtils.removeCaracteres(tfPlaca.getText()));
        veiculo.setEstado(cbbEstado.getSelectionModel().getSelectedItem());
    }
    
    private void close() {
        // The window is found through the save button's scene, so this closes whichever window
        // hosts this form.
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }
    
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }
    
    private void loadCombos() {
        // The combo items are loaded once, during initialize.
        cbbEstado.setItems(FXCollections.observableArrayList(estadoService.list()));
    }

    private void setMascaras() {
    }

    private void registraAcoes() {
        btnSalva.setOnAction((ActionEvent event) -> {
            save();
        });
    }
    
    private boolean validaForm(){
        boolean valido = true;
        // Each field is checked on its own, so every invalid one is marked in a single pass.
        // Repeated failures can stack several "error" classes, and removeAll clears all of them
        // once the field is valid.
        if(veiculo.getNome() == null || veiculo.getNome().isEmpty()){
            tfDescricao.getStyleClass().add("error");
            valido = false;
        }else{
            tfDescricao.getStyleClass().removeAll("error"); 
        }  
        if(veiculo.getPlaca() == null || veiculo.getPlaca().isEmpty()){
            valido = false;
            tfPlaca.getStyleClass().add("error");
        }else{
            tfPlaca.getStyleClass().removeAll("error");
        }
        if(veiculo.getEstado() == null ){
            valido = false;
            cbbEstado.getStyleClass().add("error");
        }else{
            cbbEstado.getStyleClass().removeAll("error");
        }
        return valido;
    }
    
    private Boolean validaModelo() {
        // A validator is built from the default factory on each call and checks the constraints
        // declared on Veiculo.
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Veiculo>> violations = validator.validate(veiculo);
        String mensagemError = "";
        // Each message gets a trailing newline and the messages are joined: violations A and B
        // give A, newline, B, newline. With no violations the string stays empty and the method
        // returns true.
        mensagemError = violations.stream()
                                  .map((cv) -> cv.getMessage() + "\n")
                                  .reduce(mensagemError, String::concat);
        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager,mensagemError);
            return false;
        }
        return true;
    }

}
