/*
 * Drives the raw-material (MateriaPrima) edit form, which is used both to create a record and to
 * edit one. initialize loads the unit combos, installs masks and wires the key and button
 * handlers. A caller may then pass an existing record to inicializa, which copies it into the
 * fields. The save button runs salva, which copies the fields into the shared materiaPrima field,
 * checks required fields and Bean Validation constraints, and persists through MateriaPrimaService
 * before closing the window. If inicializa got null or was never called, the field stays null
 * until save, and a new entity is created then.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.MateriaPrimaService;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class MateriaPrimaFormController extends MaximaController implements Initializable {

    /**
     * Entity being edited, shared by inicializa, getMateriaPrima, salva and validaForm. It is
     * overwritten in place on every save attempt, including failed ones, so a rejected attempt
     * still leaves the typed values on the caller's instance.
     */
    private MateriaPrima materiaPrima;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private MateriaPrimaService materiaPrimaService;

    @Autowired
    private UnidadeService unidadeService;

    @FXML
    private TabPane tabPane;

    @FXML
    private TextField tfId;

    @FXML
    private CheckBox cbAtivo;

    @FXML
    private Button btnSalva;

    @FXML
    private ComboBox<Unidade> cbbUnidade;

    @FXML
    private ComboBox<Unidade> cbbUnidadeEntrada;

    @FXML
    private TextField tfNome;

    @FXML
    private TextField tfCodigoBarras;

    @FXML
    private TextField tfPrecoCusto;

    @FXML
    private TextField tfEstoqueInicial;

    @FXML
    private TextField tfEstoqueAtual;

    @FXML
    private TextField tfEstoqueMinimo;

    @FXML
    private TextField tfCodigoNcm;

    @FXML
    private TextField tfCodigoCest;

    @FXML
    private TextField tfAliquotaICMS;

    @FXML
    private TextField tfUltimaAlteracao;

    @FXML
    private TextField tfFatorConversaoEntrada;

    /**
     * Combos are filled here so that a later inicializa call can select the record's units among
     * their items.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
    }

    /**
     * Any node on the form would do; tfNome is only used to reach the owning Stage.
     */
    private void fechaForm() {
        Stage stage = (Stage) tfNome.getScene().getWindow();
        stage.close();
    }

    /**
     * Field values are copied into the entity first, because both the validator and validaForm
     * inspect the entity, not the controls. Required-field highlighting takes priority: if
     * validaForm fails, the constraint messages computed just above are discarded. On
     * MaximaException the error is logged and shown, and the window stays open for correction.
     */
    private void salva() {
        materiaPrima = getMateriaPrima();
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<MateriaPrima>> violations = validator.validate(materiaPrima);
        if (!validaForm()) {
            return;
        }
        String mensagemError = "";
        // Each message gets a trailing newline and they are concatenated from the empty seed, so
        // violations "a" and "b" give "a\nb\n". With no violations the result stays empty and
        // saving proceeds.
        mensagemError = violations.stream().map((obj) -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);
        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return;
        }
        try {
            materiaPrimaService.salva(materiaPrima);
            MaximaAlert.informe(stageManager, "Materia Prima salvo com sucesso.");
            fechaForm();
        } catch (MaximaException ex) {
            Logger.getLogger(MateriaPrimaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Reuses the existing instance, so its id and any properties not shown on the form keep their
     * values; only the properties set here change. The conversion factor is parsed as a quantity
     * and the other numeric fields as money, matching the 3 versus 2 decimals used when inicializa
     * formats them.
     */
    private MateriaPrima getMateriaPrima() {
        if (materiaPrima == null) {
            materiaPrima = new MateriaPrima();
        }
        materiaPrima.setNome(MaximaUtils.getText(tfNome.getText()));
        materiaPrima.setAtivo(cbAtivo.isSelected());
        materiaPrima.setUnidade(cbbUnidade.getSelectionModel().getSelectedItem());
        materiaPrima.setUnidadeEntrada(cbbUnidadeEntrada.getSelectionModel().getSelectedItem());
        materiaPrima.setFatorConversaoEntrada(MaximaNumber.quantidadeToBigDecimal(tfFatorConversaoEntrada.getText()));
        materiaPrima.setCodigo(MaximaUtils.getText(tfCodigoBarras.getText()));
        materiaPrima.setUltimoCusto(MaximaNumber.moneyToBigDecimal(tfPrecoCusto.getText()));
        materiaPrima.setEstoqueInicial(MaximaNumber.moneyToBigDecimal(tfEstoqueInicial.getText()));
        materiaPrima.setEstoqueAtual(MaximaNumber.moneyToBigDecimal(tfEstoqueAtual.getText()));
        materiaPrima.setEstoqueMinimo(MaximaNumber.moneyToBigDecimal(tfEstoqueMinimo.getText()));
        materiaPrima.setNcm(MaximaUtils.getText(tfCodigoNcm.getText()));
        materiaPrima.setCest(MaximaUtils.getText(tfCodigoCest.getText()));
        materiaPrima.setAliquotaIcms(MaximaNumber.moneyToBigDecimal(tfAliquotaICMS.getText()));
        return materiaPrima;
    }

    /**
     * A null argument leaves the form blank, so the next save creates a new record.
     */
    public void inicializa(MateriaPrima materiaPrima) {
        this.materiaPrima = materiaPrima;
        if (this.materiaPrima != null) {
            // Only saved records have an id. For them the initial stock is locked, because the id
            // field and the disabled initial stock both mark an existing record.
            if (this.materiaPrima.getId() != null) {
                tfId.setText(this.materiaPrima.getId().toString());
                tfEstoqueInicial.setDisable(true);
            }
            cbAtivo.setSelected(this.materiaPrima.getAtivo());
            tfUltimaAlteracao.setText(MaximaDate.getDataHora(this.materiaPrima.getUltimaAlteracao()));
            tfNome.setText(this.materiaPrima.getNome());
            cbbUnidade.getSelectionModel().select(this.materiaPrima.getUnidade());
            cbbUnidadeEntrada.getSelectionModel().select(this.materiaPrima.getUnidadeEntrada());
            tfFatorConversaoEntrada.setText(MaximaNumber.bigDecimalToString(materiaPrima.getFatorConversaoEntrada(), 3));
            tfCodigoBarras.setText(this.materiaPrima.getCodigo());
            tfPrecoCusto.setText(MaximaNumber.bigDecimalToString(this.materiaPrima.getUltimoCusto(), 2));
            tfEstoqueInicial.setText(MaximaNumber.bigDecimalToString(this.materiaPrima.getEstoqueInicial(), 2));
            tfEstoqueAtual.setText(MaximaNumber.bigDecimalToString(this.materiaPrima.getEstoqueAtual(), 2));
            tfEstoqueMinimo.setText(MaximaNumber.bigDecimalToString(this.materiaPrima.getEstoqueMinimo(), 2));
            tfCodigoNcm.setText(this.materiaPrima.getNcm());
            tfCodigoCest.setText(this.materiaPrima.getCest());
            tfAliquotaICMS.setText(MaximaNumber.bigDecimalToString(this.materiaPrima.getAliquotaIcms(), 2));
            // Focus moves to the name only when a record was loaded; a blank form keeps the
            // default focus.
            tfNome.requestFocus();
        }
    }

    /**
     * Only the five two-decimal fields get the monetary mask; the conversion factor has none and
     * is read with the quantity parser.
     */
    private void setMascaras() {
        MaximaMask.monetaryField(tfPrecoCusto);
        MaximaMask.monetaryField(tfEstoqueInicial);
        MaximaMask.monetaryField(tfEstoqueAtual);
        MaximaMask.monetaryField(tfEstoqueMinimo);
        MaximaMask.monetaryField(tfAliquotaICMS);
    }

    private void loadCombos() {
        cbbUnidade.setItems(FXCollections.observableArrayList(unidadeService.list()));
        cbbUnidadeEntrada.setItems(FXCollections.observableArrayList(unidadeService.list()));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        // Estoque atual acompanha o estoque inicial digitado
        tfEstoqueInicial.setOnKeyReleased((KeyEvent event) -> {
            // tfEstoqueInicial is disabled when a saved record is loaded, so in practice this copy
            // only runs on records that have no id yet.
            tfEstoqueAtual.setText(tfEstoqueInicial.getText());
        });
        btnSalva.setOnAction((ActionEvent event1) -> {
            salva();
        });
    }

    /**
     * Reads the entity rather than the controls, so getMateriaPrima must run first. Name, unit and
     * code are required, while the entry unit and the numbers are not. Each check adds or removes
     * the "error" style class, so a field is un-highlighted as soon as it passes.
     */
    private boolean validaForm() {
        boolean valido = true;
        if (materiaPrima.getNome() != null && !materiaPrima.getNome().isEmpty()) {
            tfNome.getStyleClass().remove("error");
        } else {
            tfNome.getStyleClass().add("error");
            valido = false;
        }
        if (materiaPrima.getUnidade() == null) {
            cbbUnidade.getStyleClass().add("error");
            valido = false;
        } else {
            cbbUnidade.getStyleClass().remove("error");
        }

        if (materiaPrima.getCodigo() != null && !materiaPrima.getCodigo().isEmpty()) {
            tfCodigoBarras.getStyleClass().remove("error");
        } else {
            tfCodigoBarras.getStyleClass().add("error");
            valido = false;
        }
        return valido;
    }
}
