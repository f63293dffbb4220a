/*
 * JavaFX form that creates or edits one BancoBoleto. initialize clears the current record, sets
 * the save icon, wires the save button and fills the bank combo with every BancoTipo value. The
 * list screen then calls inicializa with a record to edit, which copies it into the fields, or
 * with null for a new one. salva copies the fields back, stamps the time, runs Bean Validation,
 * and either shows the messages or saves and closes the window, which returns control to the list
 * screen.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.financeiro.modelo.BancoBoleto;
import br.com.jalrira.financeiro.modelo.BancoTipo;
import br.com.jalrira.financeiro.service.BancoBoletoService;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaUtils;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class BancoBoletoFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfUltimaAlteracao;
    @FXML
    private TextField tfId;
    @FXML
    private Button btnSalva;
    @FXML
    private ComboBox<BancoTipo> cbbBanco;
    @FXML
    private TextField tfAgencia;
    @FXML
    private TextField tfAgenciaDigito;
    @FXML
    private TextField tfConta;
    @FXML
    private TextField tfContaDigito;
    @FXML
    private TextField tfConvenio;
    @FXML
    private TextField tfCarteira;
    @FXML
    private TextField tfNossoNumero;
    @FXML
    private CheckBox ccbAtivo;
    @Autowired
    private BancoBoletoService bancoBoletoService;
    /**
     * The record being edited; null until inicializa passes one, in which case salva creates a new
     * entity.
     */
    private BancoBoleto bancoBoleto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Reset before inicializa is called, so a form opened without a record saves a new entity.
        bancoBoleto = null;
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
    }

    private void salva() {
        // When editing, the object passed in from the list is changed in place before validation
        // runs.
        if (bancoBoleto == null) {
            bancoBoleto = new BancoBoleto();
        }
        bancoBoleto.setAgencia(MaximaUtils.getText(tfAgencia.getText()));
        bancoBoleto.setAgenciaDigito(MaximaUtils.getText(tfAgenciaDigito.getText()));
        bancoBoleto.setAtivo(ccbAtivo.isSelected());
        bancoBoleto.setBancoTipo(cbbBanco.getSelectionModel().getSelectedItem());
        bancoBoleto.setCarteira(MaximaUtils.getText(tfCarteira.getText()));
        bancoBoleto.setConta(MaximaUtils.getText(tfConta.getText()));
        bancoBoleto.setContaDigito(MaximaUtils.getText(tfContaDigito.getText()));
        bancoBoleto.setNossoNumero(MaximaUtils.getText(tfNossoNumero.getText()));
        bancoBoleto.setNumeroConvenio(MaximaUtils.getText(tfConvenio.getText()));
        // The timestamp is taken at each save attempt, including attempts that fail validation.
        bancoBoleto.setUltimaAlteracao(LocalDateTime.now());

        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<BancoBoleto>> violations = validator.validate(bancoBoleto);
        String mensagemError = "";
        // Joins every violation message with a trailing newline; with none, the empty seed stays
        // and the check below lets the save go on. With two violations "A" and "B" the text is
        // "A\nB\n", in whatever order the Set yields them.
        mensagemError = violations.stream().map((obj) -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);
        if(!mensagemError.isEmpty()){
            MaximaAlert.alerta(mensagemError);
            return;
        }
        // Reached only when validation produced no messages.
        bancoBoletoService.save(bancoBoleto);
        MaximaAlert.mensagemInformativa("Banco boleto salvo com sucesso.");
        // Takes the window from any field's scene; closing it ends showAndWait in the list screen,
        // which then reloads its table.
        Stage stage = (Stage) tfId.getScene().getWindow();
        stage.close();
    }

    public void inicializa(BancoBoleto bancoBoleto) {
        this.bancoBoleto = bancoBoleto;
        if (bancoBoleto != null) {
            // An existing record is expected to have an id; getId() is converted with toString
            // without a null check.
            tfId.setText(bancoBoleto.getId().toString());
            tfUltimaAlteracao.setText(MaximaDate.getDataHora(bancoBoleto.getUltimaAlteracao()));
            ccbAtivo.setSelected(bancoBoleto.getAtivo());
            // Selects the matching enum constant from the list filled in loadCombos.
            cbbBanco.getSelectionModel().select(bancoBoleto.getBancoTipo());
            tfAgencia.setText(bancoBoleto.getAgencia());
            tfAgenciaDigito.setText(bancoBoleto.getAgenciaDigito());
            tfConta.setText(bancoBoleto.getConta());
            tfContaDigito.setText(bancoBoleto.getContaDigito());
            tfConvenio.setText(bancoBoleto.getNumeroConvenio());
            tfCarteira.setText(bancoBoleto.getCarteira());
            tfNossoNumero.setText(bancoBoleto.getNossoNumero());
            cbbBanco.requestFocus();
        }
    }

    private void loadCombos() {
        // Offers every BancoTipo constant, in declaration order.
        cbbBanco.setItems(FXCollections.observableArrayList(BancoTipo.values()));
    }

    private void loadMascaras() {
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        btnSalva.setOnAction((ActionEvent event) -> salva());
    }
}
