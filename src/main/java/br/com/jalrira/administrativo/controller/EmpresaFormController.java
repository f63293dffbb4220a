/*
 * Edits the single company record in a JavaFX form. initialize fills the tax-regime combo, applies
 * masks and wires the events, then loadEmpresa copies the stored Empresa, or a fresh one, into the
 * fields. Save copies the fields back into the shared empresa, runs the form checks and then Bean
 * Validation, and only then persists through EmpresaService. The municipio field holds the city
 * chosen either by typing a code and pressing Enter or through the search dialog, and save writes
 * that city into empresa.
 */
package br.com.jalrira.administrativo.controller;

import br.com.jalrira.administrativo.service.EmpresaService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.controller.MunicipioPesquisaController;
import br.com.jalrira.geral.modelo.Empresa;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaUtils;
import br.com.jalrira.vendasexternas.controller.VendedorProdutoLancamentoFormController;

import com.fincatto.documentofiscal.nfe400.classes.NFRegimeTributario;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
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
public class EmpresaFormController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private EmpresaService empresaService;
    @Autowired
    private MunicipioService municipioService;
    /**
     * Working copy bound to the form. After a successful save it is replaced by the service's
     * return value, so later saves update that instance.
     */
    private Empresa empresa;
    /**
     * City picked by code lookup or by the search dialog. It is kept apart from empresa until save
     * copies it over, so choosing a city alone stores nothing.
     */
    private Municipio municipio;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfRazaoSocial;
    @FXML
    private TextField tfNomeFantasia;
    @FXML
    private TextField tfCnpj;
    @FXML
    private TextField tfInscEstadual;
    @FXML
    private TextField tfInscMunicipal;
    @FXML
    private TextField tfEndereco;
    @FXML
    private TextField tfEnderecoNumero;
    @FXML
    private TextField tfBairro;
    @FXML
    private TextField tfCep;
    @FXML
    private TextField tfTelefone;
    @FXML
    private TextField tfMunicipioCodigo;
    @FXML
    private TextField tfMunicipioDescricao;
    @FXML
    private TextField tfEmail;
    @FXML
    private ComboBox<NFRegimeTributario> cbbRegimeTributario;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnMunicipio;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // Combos are loaded before loadEmpresa because selecting the stored regime only takes
        // effect when that value is already among the combo's items.
        loadCombos();
        setMascaras();
        registraAcoes();
        loadEmpresa();
    }

    private void loadEmpresa() {
        empresa = empresaService.load();
        // A null result means no company is stored yet; the else branch starts a new Empresa so
        // that save can create one.
        if (empresa != null) {
            tfId.setText(empresa.getId().toString());
            cbbRegimeTributario.getSelectionModel().select(empresa.getRegime());
            tfRazaoSocial.setText(empresa.getNome());
            tfNomeFantasia.setText(empresa.getFantasia());
            tfTelefone.setText(empresa.getTelefone());
            tfCnpj.setText(empresa.getCpf());
            tfInscEstadual.setText(empresa.getRg());
            tfInscMunicipal.setText(empresa.getInscMunicipal());
            tfEndereco.setText(empresa.getEndereco());
            tfEnderecoNumero.setText(empresa.getNumero());
            tfBairro.setText(empresa.getBairro());
            tfCep.setText(empresa.getCep());
            if (empresa.getMunicipio() != null) {
                tfMunicipioCodigo.setText(empresa.getMunicipio().getId().toString());
                // The name keeps its stored case here, while loadDadosMunicipio upper-cases it, so
                // the same city can read differently after a new pick.
                tfMunicipioDescricao.setText(empresa.getMunicipio().getNome() + " - " + empresa.getMunicipio().getEstado().getSigla());
            }
            tfEmail.setText(empresa.getEmail());
            municipio = empresa.getMunicipio();
        } else {
            empresa = new Empresa();
            municipio = null;
        }
    }

    private void save() {
        // Fields are copied into empresa before any check, so validaForm and validaModelo inspect
        // the model values (for example the phone after removeCaracteres), not the raw text. A
        // failed check still leaves empresa holding the edited values until the next save copies
        // them again.
        empresa.setNome(tfRazaoSocial.getText());
        empresa.setFantasia(tfNomeFantasia.getText());
        empresa.setTelefone(MaximaUtils.removeCaracteres(tfTelefone.getText()));
        empresa.setCpf(MaximaUtils.removeCaracteres(tfCnpj.getText()));
        empresa.setRg(MaximaUtils.removeAcentos(tfInscEstadual.getText()));
        empresa.setInscMunicipal(MaximaUtils.removeCaracteres(tfInscMunicipal.getText()));
        empresa.setEndereco(tfEndereco.getText());
        empresa.setNumero(tfEnderecoNumero.getText());
        empresa.setBairro(tfBairro.getText());
        empresa.setCep(MaximaUtils.removeCaracteres(tfCep.getText()));
        // With nothing selected, getSelectedItem yields null, and null is what gets stored.
        empresa.setRegime(cbbRegimeTributario.getSelectionModel().getSelectedItem());
        empresa.setMunicipio(municipio);
        empresa.setEmail(MaximaUtils.getText(tfEmail.getText()));
        // The form check runs first, so the required fields get highlighted; the Bean Validation
        // alert only appears once those fields are filled.
        if (!validaForm()) {
            return;
        }
        if (!validaModelo()) {
            return;
        }
        try {
            // The service result replaces empresa, so an id assigned on the first save is kept for
            // later saves.
            empresa = empresaService.save(empresa);
            MaximaAlert.informe(stageManager, "Dados da empresa salvos com sucesso.");
        } catch (MaximaException ex) {
            Logger.getLogger(EmpresaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: não foi possível salvar dados da empresa.\n" + ex.getMessage());
        }
    }

    private boolean validaForm() {
        // Name, phone and city are required, and each check adds or clears the "error" style class
        // on its field. removeAll clears every copy of the class, since each failed save adds it
        // once more.
        boolean valido = true;
        if ((empresa.getNome() != null) && (!empresa.getNome().isEmpty())) {
            tfRazaoSocial.getStyleClass().removeAll("error");
        } else {
            tfRazaoSocial.getStyleClass().add("error");
            valido = false;
        }
        if ((empresa.getTelefone() != null) && (!empresa.getTelefone().isEmpty())) {
            tfTelefone.getStyleClass().removeAll("error");
        } else {
            valido = false;
            tfTelefone.getStyleClass().add("error");
        }
        if (empresa.getMunicipio() == null) {
            valido = false;
            tfMunicipioCodigo.getStyleClass().add("error");
            tfMunicipioDescricao.getStyleClass().add("error");
        } else {
            tfMunicipioCodigo.getStyleClass().removeAll("error");
            tfMunicipioDescricao.getStyleClass().removeAll("error");
        }
        return valido;
    }

    private Boolean validaModelo() {
        // A new factory is built on every call, and the violations come from the constraints
        // declared on Empresa.
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Empresa>> violations = validator.validate(empresa);
        String mensagemError = "";
        // Starting from the empty string, each message is appended with a trailing newline. Two
        // violations "A" and "B" give A and B on separate lines, in the set's iteration order. No
        // violations leave the string empty, which counts as valid.
        mensagemError = violations.stream().map((obj) -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);
        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return false;
        }
        return true;
    }

    private void loadDadosMunicipio() {
        // With no city, both fields are cleared and focus returns to the code field for a new
        // entry.
        if (municipio != null) {
            tfMunicipioCodigo.setText(municipio.getId().toString());
            tfMunicipioDescricao.setText(municipio.getNome().toUpperCase() + " - " + municipio.getEstado().getSigla());
        } else {
            tfMunicipioCodigo.setText("");
            tfMunicipioDescricao.setText("");
            tfMunicipioCodigo.requestFocus();
        }
    }

    private void pesquisaMunicipio() {
        // Handles Enter in the code field. Blank text does nothing, and a numeric code that the
        // service finds is shown directly. A code that is not numeric or not found falls through
        // to the search dialog, prefilled with the typed text: typing "porto" opens the dialog
        // searching for "porto".
        String municipioCodigo = tfMunicipioCodigo.getText().trim();
        if (municipioCodigo.isEmpty()) {
            return;
        }
        try {
            Long municipioCodigoNumero = Long.valueOf(municipioCodigo);
            Municipio municipioPesquisa = municipioService.load(municipioCodigoNumero);
            if (municipioPesquisa != null) {
                municipio = municipioPesquisa;
                loadDadosMunicipio();
                return;
            }
        } catch (NumberFormatException ex) {
            // código não numérico: segue para a pesquisa no formulário
        }
        pesquisaMunicipioForm();
    }

    private void pesquisaMunicipioForm() {
        try {
            // The dialog's controller comes from the stage's user data. showAndWait blocks until
            // the dialog closes, and a null selection (closed without choosing) keeps the current
            // city.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/municipio/MunicipioPesquisa.fxml", "Pesquisa de cidades");
            MunicipioPesquisaController controller = (MunicipioPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfMunicipioCodigo.getText().trim());
            stage.showAndWait();
            Municipio municipioPesquisa = controller.getMunicipioSelecionado();
            if (municipioPesquisa != null) {
                municipio = municipioPesquisa;
                loadDadosMunicipio();
            }
        } catch (IOException ex) {
            Logger.getLogger(VendedorProdutoLancamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir janela de pesquisa de vendedores.\n" + ex.getMessage());
        }
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnMunicipio.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void loadCombos() {
        cbbRegimeTributario.setItems(FXCollections.observableArrayList(NFRegimeTributario.values()));
    }

    private void setMascaras() {
        MaximaMask.cnpjField(tfCnpj);
        MaximaMask.cepField(tfCep);
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> save());
        // The search button always opens the dialog, unlike Enter, which first tries a direct code
        // lookup.
        btnMunicipio.setOnAction(event -> pesquisaMunicipioForm());
        tfMunicipioCodigo.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaMunicipio();
            }
        });
    }
}
