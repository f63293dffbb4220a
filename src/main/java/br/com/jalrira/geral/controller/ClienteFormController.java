/*
 * A JavaFX form, managed by Spring, that creates or edits one client record. When FXML loads it,
 * initialize sets the icon, fills the salesperson combo, applies the input masks and registers the
 * handlers. The caller then calls inicializa, which reloads an existing client by id and copies it
 * into the fields, or leaves the form for a new one. Saving copies the fields back into the
 * entity, runs the form checks and then Bean Validation, and persists through ClienteService
 * before closing the window. The main and delivery municipalities are held in their own fields,
 * set by a code lookup or a search dialog, and written into the entity only at save.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;
import br.com.jalrira.vendasexternas.controller.VendedorProdutoLancamentoFormController;

import java.io.IOException;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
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
public class ClienteFormController extends MaximaController implements Initializable {

    @Autowired
    private ClienteService clienteService;
    @Autowired
    private MunicipioService municipioService;
    @Autowired
    private VendedorService vendedorService;
    
    /**
     * Entity being edited. It is null until a client is loaded or save runs; after a successful
     * save it holds the instance the service returned.
     */
    private Cliente cliente;
    
    @FXML
    private CheckBox ccbAtivo;
    @FXML
    private CheckBox ccbNegativado;
    @FXML
    private CheckBox ccbTabela2;
    @FXML
    private CheckBox ccbContribuinte;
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
    private TextField tfLimiteCompras;
    @FXML
    private TextField tfVale;
    @FXML
    private TextField tfBonus;
    @FXML
    private TextField tfEnderecoEntrega;
    @FXML
    private TextField tfEnderecoNumeroEntrega;
    @FXML
    private TextField tfBairroEntrega;
    @FXML
    private TextField tfCepEntrega;
    @FXML
    private TextField tfMunicipioCodigoEntrega;
    @FXML
    private TextField tfMunicipioDescricaoEntrega;
    @FXML
    private TextField tfComplementoEntrega;
    @FXML
    private TextArea tfObservacao;
    @FXML
    private ComboBox<Vendedor> cbbVendedor;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnMunicipio;
    @FXML
    private Button btnMunicipioEntrega;
    @FXML
    private AnchorPane frame;
    
    @Autowired @Lazy
    private StageManager stageManager;

    /**
     * Selected main municipality. At save this object goes into the entity, not the typed code, so
     * a code typed without pressing Enter or using the search leaves the earlier selection in
     * place.
     */
    private Municipio municipio;
    /**
     * Delivery municipality, held the same way as the main one. It may stay null, because
     * validaForm does not require it.
     */
    private Municipio municipioEntrega;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
    }

    /**
     * Call after the view is loaded and before it is shown; a null argument means a new client.
     * Only the held entity and the two municipalities are reset here. When editing, the Deluxe
     * pre-tick of table 2 is overwritten by the stored value.
     */
    public void inicializa(Cliente cliente) {
        this.municipio = null;
        this.municipioEntrega = null;
        this.cliente = null;
        if (MaximaConfig.getDeluxe()) {
            ccbTabela2.setSelected(true);
        }
        if (cliente != null) {
            // Re-read by id so that a later save updates the stored entity rather than the
            // instance the caller passed in.
            this.cliente = clienteService.getById(cliente.getId());
            loadCliente(cliente);
        }
    }
    
    /**
     * Copies the entity into the controls. The birth date is shown as dd/MM/yyyy, so 2 March 1990
     * becomes "02/03/1990". Limit, vale and bonus are shown with two decimals. The main
     * municipality is read without a null check, while the delivery one is only shown when
     * present.
     */
    private void loadCliente(Cliente cliente) {
        if (cliente != null) {
            tfId.setText(cliente.getId().toString());
            ccbAtivo.setSelected(cliente.getAtivo());
            ccbNegativado.setSelected(cliente.isNegativado());
            tfRazaoSocial.setText(cliente.getNome());
            tfNomeFantasia.setText(cliente.getFantasia());
            tfTelefone.setText(cliente.getTelefone());
            tfTelefone2.setText(cliente.getCelular1());
            tfCnpj.setText(cliente.getCpf());
            tfInscEstadual.setText(cliente.getRg());
            tfDataNascimento.setText(cliente.getDataNascimento() == null
                    ? ""
                    : cliente.getDataNascimento().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            tfEndereco.setText(cliente.getEndereco());
            tfEnderecoNumero.setText(cliente.getNumero());
            tfBairro.setText(cliente.getBairro());
            tfComplemento.setText(cliente.getComplemento());
            tfCep.setText(cliente.getCep());
            municipio = cliente.getMunicipio();
            tfEmail.setText(cliente.getEmail());
            tfObservacao.setText(cliente.getObservacao());
            // ComboBox selection matches against the items from vendedorService.list(), so whether
            // a salesperson is shown depends on how Vendedor compares for equality.
            cbbVendedor.getSelectionModel().select(cliente.getVendedor());
            tfMunicipioCodigo.setText(cliente.getMunicipio().getId().toString());
            tfMunicipioDescricao.setText(cliente.getMunicipio().getNome() + " - " + cliente.getMunicipio().getEstado().getSigla());
            tfLimiteCompras.setText(MaximaNumber.bigDecimalToString(cliente.getLimite(), 2));
            tfVale.setText(MaximaNumber.bigDecimalToString(cliente.getVale(), 2));
            tfBonus.setText(MaximaNumber.bigDecimalToString(cliente.getBonus(), 2));
            tfEnderecoEntrega.setText(cliente.getEntregaEndereco());
            tfEnderecoNumeroEntrega.setText(cliente.getEntregaEnderecoNumero());
            tfBairroEntrega.setText(cliente.getEntregaEnderecoBairro());
            tfComplementoEntrega.setText(cliente.getEntregaEnderecoComplemento());
            tfCepEntrega.setText(cliente.getEntregaEnderecoCep());
            municipioEntrega = cliente.getEntregaMunicipio();
            if (municipioEntrega != null) {
                tfMunicipioCodigoEntrega.setText(cliente.getEntregaMunicipio().getId().toString());
                tfMunicipioDescricaoEntrega.setText(cliente.getEntregaMunicipio().getNome() + " - " + cliente.getEntregaMunicipio().getEstado().getSigla());
            }
            ccbTabela2.setSelected(cliente.getTabela2());
            ccbContribuinte.setSelected(cliente.getContribuinteIcms());
        }
    }
    
    /**
     * Read by the caller after the window closes. It is the persisted entity after a successful
     * save. If validation failed it is the unsaved instance with the form values, and it is null
     * if a new client was never saved.
     */
    public Cliente getCliente() {
        return this.cliente;
    }
    
    /**
     * The order matters here, because both checks read the entity and not the controls, so it is
     * filled first. A failed form check only marks fields in red and shows no dialog. On a
     * MaximaException the window stays open with its values, so the user can correct them and
     * retry.
     */
    private void save() {
        loadCliente();
        if (!validaForm()) 
            return;
        if (!validaModelo()) 
            return;

        try {
            // Every save, edits included, marks the record as not synchronized.
            cliente.setSincronizado(false);
            cliente = clienteService.save(cliente);
            MaximaAlert.informe(stageManager, "Dados do cliente salvos com sucesso.");
            close();
        } catch (MaximaException ex) {
            Logger.getLogger(ClienteFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }
    
    /**
     * Copies the controls into the held entity, creating a new Cliente when none is held. The id
     * is never read from tfId: an existing record keeps the id of the entity loaded in inicializa.
     * Text goes through the MaximaUtils helpers; phone, CPF and CEP use removeCaracteres and the
     * RG uses removeAcentos.
     */
    private void loadCliente() {
        if (this.cliente == null) {
            cliente = new Cliente();
        }
        cliente.setAtivo(ccbAtivo.isSelected());
        cliente.setNegativado(ccbNegativado.isSelected());
        cliente.setNome(MaximaUtils.getText(tfRazaoSocial.getText()));
        cliente.setFantasia(MaximaUtils.getText(tfNomeFantasia.getText()));
        cliente.setTelefone(MaximaUtils.removeCaracteres(tfTelefone.getText()));
        cliente.setCelular1(MaximaUtils.removeCaracteres((tfTelefone2.getText())));
        cliente.setCpf(MaximaUtils.removeCaracteres(tfCnpj.getText()));
        cliente.setRg(MaximaUtils.removeAcentos(tfInscEstadual.getText()));
        // Parses the text produced by the date mask that setMascaras puts on this field.
        cliente.setDataNascimento(MaximaDate.convertToLocalDate(tfDataNascimento.getText()));
        cliente.setEndereco(MaximaUtils.getText(tfEndereco.getText()));
        cliente.setNumero(MaximaUtils.getText(tfEnderecoNumero.getText()));
        cliente.setBairro(MaximaUtils.getText(tfBairro.getText()));
        cliente.setComplemento(MaximaUtils.getText(tfComplemento.getText()));
        cliente.setCep(MaximaUtils.removeCaracteres(tfCep.getText()));
        cliente.setMunicipio(municipio);
        cliente.setEmail(MaximaUtils.getText(tfEmail.getText()));
        cliente.setObservacao(tfObservacao.getText());
        cliente.setVendedor(cbbVendedor.getSelectionModel().getSelectedItem());
        cliente.setLimite(MaximaNumber.moneyToBigDecimal(tfLimiteCompras.getText()));
        cliente.setEntregaEndereco(MaximaUtils.getText(tfEnderecoEntrega.getText()));
        cliente.setEntregaEnderecoNumero(MaximaUtils.getText(tfEnderecoNumeroEntrega.getText()));
        cliente.setEntregaEnderecoBairro(MaximaUtils.getText(tfBairroEntrega.getText()));
        cliente.setEntregaEnderecoComplemento(MaximaUtils.getText(tfComplementoEntrega.getText()));
        cliente.setEntregaEnderecoCep(MaximaUtils.removeCaracteres(tfCepEntrega.getText()));
        cliente.setEntregaMunicipio(municipioEntrega);
        cliente.setTabela2(ccbTabela2.isSelected());
        cliente.setContribuinteIcms(ccbContribuinte.isSelected());
    }

    /**
     * Finds the window through the save button's scene, so it closes whatever stage hosts this
     * form.
     */
    private void close(){
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaIcones(){
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * The list is read from the service once per initialize, so salespeople added while the form
     * is open do not appear.
     */
    private void loadCombos() {
        cbbVendedor.setItems(FXCollections.observableArrayList(vendedorService.list()));
    }
    
    /**
     * Only the birth date and the purchase limit get masks; the phone, CPF and CEP fields are
     * cleaned only when save runs.
     */
    private void setMascaras() {
        MaximaMask.dateField(tfDataNascimento);
        MaximaMask.monetaryField(tfLimiteCompras);
    }
    
    /**
     * The search buttons always open the dialog. Enter in a code field first tries a direct load
     * and falls back to the dialog only when that fails.
     */
    private void registraAcoes() {
        btnSalva.setOnAction((event) -> {
            save();
        });
        btnMunicipio.setOnAction((event) -> {
            pesquisaMunicipioForm();
        });
        tfMunicipioCodigo.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaMunicipio();
            }
        });

        btnMunicipioEntrega.setOnAction((event) -> {
            pesquisaMunicipioFormEntrega();
        });
        tfMunicipioCodigoEntrega.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaMunicipioEntrega();
            }
        });
    }
    
    /**
     * For an input of "123", Long.valueOf gives 123 and municipioService.load(123) is tried; a hit
     * sets municipio and refreshes the fields. Input with no match, or non-numeric input such as
     * "abc" (NumberFormatException), opens the search dialog pre-filled with that text. Blank
     * input returns with nothing changed.
     */
    private void pesquisaMunicipio()  {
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
            // non-numeric code: fall through to the search form
        }
        pesquisaMunicipioForm();
    }
    
    /**
     * createWindowForm returns a stage whose user data is the dialog's controller, which is seeded
     * with the current text. showAndWait blocks until the dialog closes. A null selection, as on
     * cancel, keeps the previous municipality. If the FXML cannot be loaded, the IOException is
     * logged and shown in an alert.
     */
    private void pesquisaMunicipioForm() {
        try {
            final Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/municipio/MunicipioPesquisa.fxml", "Pesquisa de cidades");
            final MunicipioPesquisaController controller = (MunicipioPesquisaController) stage.getUserData();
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
     * Shows the code and the upper-cased name with the state abbreviation: name "Campinas" with
     * sigla "SP" gives "CAMPINAS - SP". Focus then moves to the e-mail field. The null branch
     * clears both fields and puts the cursor back in the code field.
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
     * Same flow as pesquisaMunicipio, but it reads the delivery code field and stores the result
     * in municipioEntrega.
     */
    private void pesquisaMunicipioEntrega()  {
        String municipioCodigo = tfMunicipioCodigoEntrega.getText().trim();
        if (municipioCodigo.isEmpty()) {
            return;
        }
        try {
            Long municipioCodigoNumero = Long.valueOf(municipioCodigo);
            Municipio municipioPesquisa = municipioService.load(municipioCodigoNumero);
            if (municipioPesquisa != null) {
                municipioEntrega = municipioPesquisa;
                loadDadosMunicipioEntrega();
                return;
            }
        } catch (NumberFormatException ex) {
            // non-numeric code: fall through to the search form
        }
        pesquisaMunicipioFormEntrega();
    }
    
    /**
     * Same dialog as pesquisaMunicipioForm, seeded from the delivery code field, with a non-null
     * selection stored in municipioEntrega.
     */
    private void pesquisaMunicipioFormEntrega() {
        try {
            final Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/municipio/MunicipioPesquisa.fxml", "Pesquisa de cidades");
            final MunicipioPesquisaController controller = (MunicipioPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfMunicipioCodigoEntrega.getText().trim());
            stage.showAndWait();
            Municipio municipioPesquisa = controller.getMunicipioSelecionado();
            if (municipioPesquisa != null) {
                municipioEntrega = municipioPesquisa;
                loadDadosMunicipioEntrega();
            }
        } catch (IOException ex) {
            Logger.getLogger(VendedorProdutoLancamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir janela de pesquisa de vendedores.\n" + ex.getMessage());
        }
    }
    
    /**
     * Unlike loadDadosMunicipio, a found municipality leaves focus where it is; only the cleared
     * case moves the cursor back to the code field.
     */
    private void loadDadosMunicipioEntrega() {
        if (municipioEntrega != null) {
            tfMunicipioCodigoEntrega.setText(municipioEntrega.getId().toString());
            tfMunicipioDescricaoEntrega.setText(municipioEntrega.getNome().toUpperCase() + " - " + municipioEntrega.getEstado().getSigla());
        } else {
            tfMunicipioCodigoEntrega.setText("");
            tfMunicipioDescricaoEntrega.setText("");
            tfMunicipioCodigoEntrega.requestFocus();
        }
    }
    
    /**
     * Checks the cleaned values already copied into the entity, not the raw text, so a value that
     * cleaning turns empty counts as missing. Every rule is evaluated rather than stopping at the
     * first, so all missing fields are marked at once. Valid fields have the "error" style class
     * removed, which clears marks from an earlier attempt.
     */
    private boolean validaForm() {
        boolean valido = true;
        if ((cliente.getNome() == null) || (cliente.getNome().isEmpty())) {
            tfRazaoSocial.getStyleClass().add("error");
            valido = false;
        } else {
            tfRazaoSocial.getStyleClass().remove("error");
        }
        if ((cliente.getTelefone() == null) || (cliente.getTelefone().isEmpty())) {
            valido = false;
            tfTelefone.getStyleClass().add("error");
        } else {
            tfTelefone.getStyleClass().remove("error");
        }
        if (cliente.getMunicipio() == null) {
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
     * Builds a default ValidatorFactory and validates the entity's Bean Validation constraints.
     * Each violation message gets a trailing newline, so two violations "A" and "B" give "A\nB\n",
     * in the unspecified iteration order of the Set. Any message shows a warning dialog and stops
     * the save.
     */
    private Boolean validaModelo(){
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Cliente>> violations = validator.validate(cliente);
        String mensagemError = "";
        mensagemError = violations.stream().map(obj -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);
        if (!mensagemError.isEmpty()){
            MaximaAlert.aviso(stageManager, mensagemError);
            return false;
        }
        return true;
    }    
}
