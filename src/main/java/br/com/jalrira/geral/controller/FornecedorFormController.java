/*
 * Edits a single supplier in a form window that the listing opens and fills through
 * `inicializa(Fornecedor)`. When the supplier has an id, a fresh copy is read from the service and
 * copied into the fields. On save, the field values are copied into that entity, or into a new one
 * when there is none. Two checks follow: required fields that are empty get the "error" style,
 * then the entity's Bean Validation messages are shown. The service then saves it and the window
 * closes. The municipality is chosen by code plus Enter or through a search window, held in
 * `municipio` and copied into the supplier only on save.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.FornecedorService;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaUtils;
import br.com.jalrira.vendasexternas.controller.VendedorProdutoLancamentoFormController;

import java.io.IOException;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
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
public class FornecedorFormController extends MaximaController implements Initializable {

    @Autowired
    private FornecedorService fornecedorService;
    @Autowired
    private MunicipioService municipioService;
    
    /**
     * Entity being edited: null until a stored supplier is loaded or a save creates one, then
     * replaced by what the service returns.
     */
    private Fornecedor fornecedor;
    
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
    private TextField tfDataNascimento;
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
     * Current municipality choice, copied into the supplier on save; while it is null,
     * `validaForm` fails.
     */
    private Municipio municipio;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
    }

    public Fornecedor getFornecedor() {
        return fornecedor;
    }
    
    /**
     * Clearing both fields makes the next save build a new supplier with no municipality.
     */
    @Override
    public void inicializa() {
        municipio = null;
        fornecedor = null;
    }
    
    /**
     * A null or id-less supplier changes nothing, so a new record starts from whatever state the
     * form holds. Reading by id means the save edits the stored copy, not the table's row object.
     */
    public void inicializa(Fornecedor fornecedor) {
        if(fornecedor != null && fornecedor.getId() != null) {
            this.fornecedor = fornecedorService.getById(fornecedor.getId());
            loadFornecedor(fornecedor);
        }
    }

    /**
     * Dereferences the id, the municipality and its state without checks, so all must be present.
     */
    private void loadFornecedor(Fornecedor fornecedor) {
        if(fornecedor != null) {
            tfId.setText(fornecedor.getId().toString());
            tfRazaoSocial.setText(fornecedor.getNome());
            tfNomeFantasia.setText(fornecedor.getFantasia());
            tfTelefone.setText(fornecedor.getTelefone());
            tfTelefone2.setText(fornecedor.getCelular1());
            tfCnpj.setText(fornecedor.getCpf());
            tfInscEstadual.setText(fornecedor.getRg());
            // A missing date gives an empty field; otherwise it is written as day/month/four-digit
            // year, the shape the date mask expects.
            tfDataNascimento.setText(
                    fornecedor.getDataNascimento() == null ? "" : fornecedor.getDataNascimento()
                            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            tfEndereco.setText(fornecedor.getEndereco());
            tfEnderecoNumero.setText(fornecedor.getNumero());
            tfBairro.setText(fornecedor.getBairro());
            tfComplemento.setText(fornecedor.getComplemento());
            tfCep.setText(fornecedor.getCep());
            // Keeping the loaded municipality means saving without a new search preserves it.
            this.municipio = fornecedor.getMunicipio();
            tfEmail.setText(fornecedor.getEmail());
            tfObservacao.setText(fornecedor.getObservacao());
            tfMunicipioCodigo.setText(fornecedor.getMunicipio().getId().toString());
            tfMunicipioDescricao.setText(fornecedor.getMunicipio().getNome()+" - "+fornecedor.getMunicipio().getEstado().getSigla());
        }
    }

    /**
     * Fields are copied first so both checks see the current input. The window closes only after a
     * successful save; on a service error it stays open with the data intact.
     */
    private void save() {
        loadFornecedor();
        if(!validaForm()) {
            return;
        }
        if(!validaModelo()) {
            return;
        }
        try {
            fornecedor = fornecedorService.save(fornecedor);
            MaximaAlert.informe(stageManager, "Dados do fornecedor salvos com sucesso.");
            this.close();
        } catch (MaximaException ex) {
            Logger.getLogger(FornecedorFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * A new entity is created only when none was loaded, so edits keep the existing id. Every save
     * marks the supplier active, and the notes text is stored as typed.
     */
    private void loadFornecedor() {
        if (fornecedor == null) {
            fornecedor = new Fornecedor();
        }
        fornecedor.setAtivo(Boolean.TRUE);
        fornecedor.setNome(MaximaUtils.getText(tfRazaoSocial.getText()));
        fornecedor.setFantasia(MaximaUtils.getText(tfNomeFantasia.getText()));
        // Phone, second phone, CNPJ and CEP pass through `removeCaracteres`, while the state
        // registration passes through `removeAcentos`.
        fornecedor.setTelefone(MaximaUtils.removeCaracteres(tfTelefone.getText()));
        fornecedor.setCelular1(MaximaUtils.removeCaracteres(tfTelefone2.getText()));
        fornecedor.setCpf(MaximaUtils.removeCaracteres(tfCnpj.getText()));
        fornecedor.setRg(MaximaUtils.removeAcentos(tfInscEstadual.getText()));
        // The masked date text is turned into a `LocalDate` by `MaximaDate`.
        fornecedor.setDataNascimento(MaximaDate.convertToLocalDate(tfDataNascimento.getText()));
        fornecedor.setEndereco(MaximaUtils.getText(tfEndereco.getText()));
        fornecedor.setNumero(MaximaUtils.getText(tfEnderecoNumero.getText()));
        fornecedor.setBairro(MaximaUtils.getText(tfBairro.getText()));
        fornecedor.setComplemento(MaximaUtils.getText(tfComplemento.getText()));
        fornecedor.setCep(MaximaUtils.removeCaracteres(tfCep.getText()));
        fornecedor.setMunicipio(municipio);
        fornecedor.setEmail(MaximaUtils.getText(tfEmail.getText()));
        fornecedor.setObservacao(tfObservacao.getText());
    }

    private void close() {
        // Closing the window this button sits in lets the listing's `showAndWait` return and
        // reload.
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void loadCombos() {
    }

    private void setMascaras() {
        // The CNPJ and date masks shape what the user types before `loadFornecedor` cleans it.
        MaximaMask.cnpjField(tfCnpj);
        MaximaMask.dateField(tfDataNascimento);
    }

    private void registraAcoes() {
        btnSalva.setOnAction((ActionEvent event) -> {
            save();
        });
        btnMunicipio.setOnAction((ActionEvent event) -> {
            pesquisaMunicipioForm();
        });
        // Enter on the code field tries a direct lookup first, while the button always opens the
        // search window.
        tfMunicipioCodigo.setOnKeyPressed((KeyEvent event) -> {
            if(event.getCode() == KeyCode.ENTER) {
                pesquisaMunicipio();
            }
        });
    }

    /**
     * A blank code does nothing. For a numeric code, "123" is parsed and loaded; when a
     * municipality comes back it is used with no window. Text that is not a number, such as "abc",
     * or a code with no match, opens the search window prefilled with that text.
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
                this.municipio = municipioPesquisa;
                loadDadosMunicipio();
                return;
            }
        } catch (NumberFormatException e) {
            // non-numeric text falls through to the search window
        }

        pesquisaMunicipioForm();
    }

    /**
     * If the user closes the search without choosing, the previous municipality and field text are
     * kept.
     */
    private void pesquisaMunicipioForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/municipio/MunicipioPesquisa.fxml", "Pesquisa de cidades");
            MunicipioPesquisaController controller = (MunicipioPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfMunicipioCodigo.getText().trim());
            stage.showAndWait();
            Municipio municipioPesquisa = controller.getMunicipioSelecionado();
            if (municipioPesquisa != null) {
                this.municipio = municipioPesquisa;
                loadDadosMunicipio();
            }
        } catch (IOException ex) {
            Logger.getLogger(VendedorProdutoLancamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir janela de pesquisa de vendedores.\n" + ex.getMessage());
        }

    }

    private void loadDadosMunicipio() {
        if (municipio != null) {
            tfMunicipioCodigo.setText(municipio.getId().toString());
            // Shows "NAME - state code", with the name upper-cased.
            tfMunicipioDescricao.setText(municipio.getNome().toUpperCase() + " - " + municipio.getEstado().getSigla());
            // Focus moves to e-mail once a municipality is set; otherwise the code field is
            // cleared and focused again.
            tfEmail.requestFocus();
        } else {
            tfMunicipioCodigo.setText("");
            tfMunicipioDescricao.setText("");
            tfMunicipioCodigo.requestFocus();
        }
    }

    /**
     * Tests the entity after the copy step, so the values checked are the cleaned ones. All three
     * checks run even after one fails, so every missing field is marked at once. A valid field has
     * every "error" class removed.
     */
    private boolean validaForm() {
        boolean valido = true;
        if (fornecedor.getNome() != null && !fornecedor.getNome().isEmpty()) {
            tfRazaoSocial.getStyleClass().removeAll("error");
        } else {
            tfRazaoSocial.getStyleClass().add("error");
            valido = false;
        }
        if (fornecedor.getTelefone() != null && !fornecedor.getTelefone().isEmpty()) {
            tfTelefone.getStyleClass().removeAll("error");
        } else {
            valido = false;
            tfTelefone.getStyleClass().add("error");
        }

        if (fornecedor.getMunicipio() == null) {
            valido = false;
            tfMunicipioCodigo.getStyleClass().add("error");
            tfMunicipioDescricao.getStyleClass().add("error");
        } else {
            tfMunicipioCodigo.getStyleClass().removeAll("error");
            tfMunicipioDescricao.getStyleClass().removeAll("error");
        }

        return valido;
    }

    /**
     * Any constraint violation blocks the save. A new validator factory is built on each call.
     */
    private Boolean validaModelo() {
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Fornecedor>> violations = validator.validate(fornecedor);
        String mensagemError = "";
        // The reduce starts from the empty string and appends each message plus a line break, so
        // two violations give "a\nb\n" in the set's iteration order.
        mensagemError = violations.stream().map((ConstraintViolation<Fornecedor> obj) -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);
        if(!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return false;
        }
        return true;
    }
}
