/*
 * Edits one cost centre in a modal form. inicializa copies an existing CentroCusto into the
 * fields, or leaves them blank when given null. The save button copies the fields back, stamps the
 * modification time, validates the entity with Bean Validation and saves it through
 * CentroCustoService. On success the window closes, which ends the opener's showAndWait. On a
 * validation or save failure the window stays open and shows a message.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.service.CentroCustoService;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaUtils;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class CentroCustoFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfUltimaAlteracao;
    @FXML
    private TextField tfId;
    @FXML
    private Button btnSalva;
    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfDescricao;
    @FXML
    private CheckBox ccbAtivo;

    @Autowired
    @Lazy
    private StageManager stageManager;

    @Autowired
    private CentroCustoService centroCustoService;

    /**
     * This is the entity being edited. A null value means a new one is created on save.
     */
    private CentroCusto centroCusto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // initialize runs while the FXML loads, before the opener calls inicializa, so this reset
        // cannot erase the entity that inicializa later sets.
        this.centroCusto = null;

        carregaIcones();

        registraAcoes();

        this.loadCombos();

        this.loadMascaras();
    }

    private void salva() {
        if (this.centroCusto == null) {
            this.centroCusto = new CentroCusto();
        }

        // Fields are copied onto the entity before validation. When editing, the instance that was
        // passed in already holds the typed values even if validation then rejects them.
        this.centroCusto.setNome(MaximaUtils.getText(tfNome.getText()));
        this.centroCusto.setDescricao(MaximaUtils.getText(tfDescricao.getText()));

        this.centroCusto.setAtivo(ccbAtivo.isSelected());

        this.centroCusto.setUltimaAlteracao(LocalDateTime.now());

        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<CentroCusto>> violations = validator.validate(this.centroCusto);

        String mensagemError = "";
        // Each violation message gets a trailing newline, and the messages are joined in the set's
        // iteration order. For example, messages "a" and "b" give "a\nb\n". No violations leave
        // the empty string, which lets the save go ahead.
        mensagemError = violations.stream().map((obj) -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);

        if (!mensagemError.isEmpty()) {
            MaximaAlert.alerta(mensagemError);
            return;
        }

        try {
            centroCustoService.save(this.centroCusto);
            MaximaAlert.informe(stageManager, "Centro de custo salvo com sucesso.");
            // The window is reached through a field's scene. Closing it ends the opener's
            // showAndWait.
            Stage stage = (Stage) tfId.getScene().getWindow();
            stage.close();
        } catch (MaximaException ex) {
            Logger.getLogger(CentroCustoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível salvar o centro de custo.");
        }
    }

    public void inicializa(CentroCusto centroCusto) {
        this.centroCusto = centroCusto;

        if (this.centroCusto != null) {
            // An existing entity is expected to carry an id, because toString is called on it
            // directly.
            tfId.setText(this.centroCusto.getId().toString());
            tfUltimaAlteracao.setText(MaximaDate.getDataHora(this.centroCusto.getUltimaAlteracao()));

            ccbAtivo.setSelected(this.centroCusto.getAtivo());

            tfNome.setText(this.centroCusto.getNome());
            tfDescricao.setText(this.centroCusto.getDescricao());

            // Focusing and selecting the name lets the user retype it at once.
            tfNome.requestFocus();
            tfNome.selectAll();
        }

    }

    private void loadCombos() {

    }

    private void loadMascaras() {

    }

    private void carregaIcones() {
        this.btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
   }

    private void registraAcoes() {

        btnSalva.setOnAction(event -> salva());

    }
}
