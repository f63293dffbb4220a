/*
 * Drives a JavaFX form that creates or edits a Transportadora. inicializa resets the controller,
 * re-reads the given record by id through TransportadoraService and fills the controls. The save
 * button copies the controls back into that entity, checks the required fields and then the Bean
 * Validation constraints, persists the entity and closes the window. The chosen Municipio is kept
 * in its own field, separate from the code and description text fields. It is set by a code lookup
 * on Enter or by the city search dialog, and is copied onto the entity only on save.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Transportadora;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.geral.service.TransportadoraService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaUtils;
import br.com.jalrira.vendasexternas.controller.VendedorProdutoLancamentoFormController;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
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
public class TransportadoraFormController extends MaximaController implements Initializable {

    @Autowired
    private TransportadoraService transportadoraService;
    @Autowired
    private MunicipioService municipioService;
    /**
     * Entity being edited. When null, loadTransportadora() creates a new one on save. After a
     * successful save it holds the instance returned by the service.
     */
    private Transportadora transportadora;
    @FXML
    private CheckBox ccbAtivo;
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
    private TextField tfTelefone2;
    @FXML
    private TextField tfComplemento;
    @FXML
    private TextField tfEmail;
    @FXML
    private TextField tfMunicipioCodigo;
    @FXML
    private TextField tfMunicipioDescricao;
    @FXML
    private TextArea tfObservacao;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnMunicipio;
    @FXML
    private AnchorPane frame;
    @Autowired
    @Lazy
    private StageManager stageManager;
    /**
     * City that will be saved. Typing in tfMunicipioCodigo does not change it; only pressing Enter
     * there, the search dialog or loading a record does.
     */
    private Municipio municipio;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Called by the FXML loader after the @FXML controls are injected, so every step here may
        // use them.
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
    }

    /**
     * Call before showing the form. Both fields are cleared first, so a null argument makes the
     * next save create a new record instead of updating a previous one. With a record, the
     * reloaded entity becomes the one save updates, while the controls are filled from the
     * argument itself.
     */
    public void inicializa(Transportadora transportadora) {
        municipio = null;
        this.transportadora = null;
        if (transportadora != null) {
            this.transportadora = transportadoraService.getById(transportadora.getId());
            loadTransportadora(transportadora);
        }
    }

    /**
     * Copies entity values into the controls. The CNPJ field shows cpf, inscrição estadual shows
     * rg and the second phone shows celular1, the same pairing the no-argument overload writes
     * back. The entity is expected to carry a Municipio with an Estado, since both are
     * dereferenced at the end.
     */
    private void loadTransportadora(Transportadora transportadora) {
        if (transportadora != null) {
            tfId.setText(transportadora.getId().toString());
            ccbAtivo.setSelected(transportadora.getAtivo());
            tfRazaoSocial.setText(transportadora.getNome());
            tfNomeFantasia.setText(transportadora.getFantasia());

            tfTelefone.setText(transportadora.getTelefone());
            tfTelefone2.setText(transportadora.getCelular1());
            tfCnpj.setText(transportadora.getCpf());

            tfInscEstadual.setText(transportadora.getRg());
            tfEndereco.setText(transportadora.getEndereco());
            tfEnderecoNumero.setText(transportadora.getNumero());
            tfBairro.setText(transportadora.getBairro());
            tfComplemento.setText(transportadora.getComplemento());
            tfCep.setText(transportadora.getCep());

            // Keeps the loaded city in the field, so saving without touching the city preserves
            // it.
            municipio = transportadora.getMunicipio();
            tfEmail.setText(transportadora.getEmail());
            tfObservacao.setText(transportadora.getObservacao());
            tfMunicipioCodigo.setText(transportadora.getMunicipio().getId().toString());
            tfMunicipioDescricao.setText(transportadora.getMunicipio().getNome() + " - " + transportadora.getMunicipio().getEstado().getSigla());
        }
    }

    /**
     * The controls are copied into the entity before either check, so both validations see the
     * current input. If the form check fails, fields are highlighted and nothing else runs. On a
     * MaximaException the window stays open with its data, so the user can correct it and retry.
     */
    private void save() {
        loadTransportadora();
        if (!validaForm()) {
            return;
        }
        if (!validaModelo()) {
            return;
        }
        try {
            transportadora = transportadoraService.save(transportadora);
            MaximaAlert.informe(stageManager, "Dados do transportadora salvos com sucesso.");
            close();
        } catch (MaximaException ex) {
            Logger.getLogger(TransportadoraFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Reverse of loadTransportadora(Transportadora). Phone, CNPJ and CEP go through
     * MaximaUtils.removeCaracteres and inscrição estadual through removeAcentos. Observação is
     * stored exactly as typed.
     */
    private void loadTransportadora() {
        if (transportadora == null) {
            transportadora = new Transportadora();
        }
        transportadora.setAtivo(ccbAtivo.isSelected());
        transportadora.setNome(MaximaUtils.getText(tfRazaoSocial.getText()));
        transportadora.setFantasia(MaximaUtils.getText(tfNomeFantasia.getText()));
        transportadora.setTelefone(MaximaUtils.removeCaracteres(tfTelefone.getText()));
        transportadora.setCelular1(MaximaUtils.removeCaracteres(tfTelefone2.getText()));
        transportadora.setCpf(MaximaUtils.removeCaracteres(tfCnpj.getText()));
        transportadora.setRg(MaximaUtils.removeAcentos(tfInscEstadual.getText()));
        transportadora.setEndereco(MaximaUtils.getText(tfEndereco.getText()));
        transportadora.setNumero(MaximaUtils.getText(tfEnderecoNumero.getText()));
        transportadora.setBairro(MaximaUtils.getText(tfBairro.getText()));
        transportadora.setComplemento(MaximaUtils.getText(tfComplemento.getText()));
        transportadora.setCep(MaximaUtils.removeCaracteres(tfCep.getText()));
        // May be null here; validaForm flags that case instead of failing.
        transportadora.setMunicipio(municipio);
        transportadora.setEmail(MaximaUtils.getText(tfEmail.getText()));
        transportadora.setObservacao(tfObservacao.getText());
    }

    private void close() {
        // The form's own window is reached through the save button's scene.
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void loadCombos() {

    }

    private void setMascaras() {
        MaximaMask.cnpjField(tfCnpj);
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> {
            save();
        });
        btnMunicipio.setOnAction(event -> {
            pesquisaMunicipioForm();
        });
        // Only Enter triggers the lookup; leaving the field does not.
        tfMunicipioCodigo.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaMunicipio();
            }
        });
    }

    /**
     * A blank code does nothing. A numeric code that municipioService.load finds sets municipio
     * and fills the description. Non-numeric text, such as "abc", throws NumberFormatException and
     * falls through to open the search dialog pre-filled with "abc". A numeric code with no match
     * falls through the same way.
     */
    private void pesquisaMunicipio() {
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
        }
        // Codigo invalido ou nao encontrado: abre a tela de pesquisa
        pesquisaMunicipioForm();
    }

    /**
     * The search text is set before showAndWait so the dialog opens with results. showAndWait
     * blocks until the dialog closes, then the selection is read. Closing without choosing leaves
     * municipio and the fields unchanged. The dialog's controller is taken from the stage's user
     * data.
     */
    private void pesquisaMunicipioForm() {
        try {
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

    /**
     * Shows the code and the name in upper case with the state abbreviation, for example "CAMPINAS
     * - SP". Focus then moves on to the email field. When municipio is null, both fields are
     * cleared and focus returns to the code field.
     */
    private void loadDadosMunicipio() {
        if (municipio != null) {
            tfMunicipioCodigo.setText(municipio.getId().toString());
            tfMunicipioDescricao.setText(municipio.getNome().toUpperCase() + " - " + municipio.getEstado().getSigla());
            tfEmail.requestFocus();
        } else {
            tfMunicipioCodigo.setText("");
            tfMunicipioDescricao.setText("");
            tfMunicipioCodigo.requestFocus();
        }
    }

    /**
     * Tests the entity values already processed by loadTransportadora(), not the raw text. Every
     * check runs without an early return, so all missing fields are marked at once. A field that
     * is now filled has its "error" style class removed on the next save.
     */
    private boolean validaForm() {
        boolean valido = true;
        if (transportadora.getNome() == null || transportadora.getNome().isEmpty()) {
            tfRazaoSocial.getStyleClass().add("error");
            valido = false;
        } else {
            tfRazaoSocial.getStyleClass().remove("error");
        }
        if (transportadora.getCpf() == null || transportadora.getCpf().isEmpty()) {
            valido = false;
            tfCnpj.getStyleClass().add("error");
        } else {
            tfCnpj.getStyleClass().remove("error");
        }
        if (transportadora.getRg() == null || transportadora.getRg().isEmpty()) {
            valido = false;
            tfInscEstadual.getStyleClass().add("error");
        } else {
            tfInscEstadual.getStyleClass().remove("error");
        }
        if (transportadora.getEndereco() == null || transportadora.getEndereco().isEmpty()) {
            valido = false;
            tfEndereco.getStyleClass().add("error");
        } else {
            tfEndereco.getStyleClass().remove("error");
        }
        if (transportadora.getNumero() == null || transportadora.getNumero().isEmpty()) {
            valido = false;
            tfEnderecoNumero.getStyleClass().add("error");
        } else {
            tfEnderecoNumero.getStyleClass().remove("error");
        }
        if (transportadora.getBairro() == null || transportadora.getBairro().isEmpty()) {
            valido = false;
            tfBairro.getStyleClass().add("error");
        } else {
            tfBairro.getStyleClass().remove("error");
        }
        if (transportadora.getCep() == null || transportadora.getCep().isEmpty()) {
            valido = false;
            tfCep.getStyleClass().add("error");
        } else {
            tfCep.getStyleClass().remove("error");
        }
        // A missing city marks both the code and the description fields.
        if (transportadora.getMunicipio() == null) {
            valido = false;
            tfMunicipioCodigo.getStyleClass().add("error");
            tfMunicipioDescricao.getStyleClass().add("error");
        } else {
            tfMunicipioCodigo.getStyleClass().remove("error");
            tfMunicipioDescricao.getStyleClass().remove("error");
        }
        return valido;
    }

    /**
     * Builds a default Bean Validation factory on every call and validates the entity. It joins
     * each violation message followed by a newline, so two violations give "msgA\nmsgB\n". Any
     * message shows a warning and returns false. The order of the messages follows the Set's
     * iteration.
     */
    private Boolean validaModelo() {
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Transportadora>> violations = validator.validate(transportadora);
        String mensagemError = "";
        mensagemError = violations.stream().map((obj) -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);
        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return false;
        } else {
            return true;
        }
    }

}
