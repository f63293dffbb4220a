/*
 * Drives a JavaFX form that creates or edits a Vendedor. FXML loading calls initialize, and then
 * inicializa receives the record to edit, or null for a new one, and copies its fields into the
 * controls. Saving copies the controls back into the same Vendedor object through getVendedor,
 * checks it with validaForm, resets its synchronized flag and passes it to VendedorService, then
 * closes the window. The chosen Municipio is kept in a field shared by the load, lookup and save
 * paths. It is set either by typing a code and pressing Enter or through a modal search window.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaUtils;
import br.com.jalrira.vendasexternas.controller.VendedorProdutoLancamentoFormController;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class VendedorFormController extends MaximaController implements Initializable {

    @Autowired
    @Lazy
    private StageManager stageManager;

    @Autowired
    private VendedorService vendedorService;

    @Autowired
    private MunicipioService municipioService;
    /**
     * Record being edited. It is null until inicializa supplies one or getVendedor creates one on
     * the first save attempt, and that same object is reused on later attempts.
     */
    private Vendedor vendedor;
    /**
     * Selected city, written by loadVendendor and by both lookups, and copied into the Vendedor on
     * save. It is never parsed back from the code text field, so typing a code without pressing
     * Enter leaves it unchanged.
     */
    private Municipio municipio;
    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfCPF;
    @FXML
    private TextField tfRg;
    @FXML
    private TextField tfTelefone;
    @FXML
    private TextField tfLogin;
    @FXML
    private TextField tfSenha;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfEndereco;
    @FXML
    private TextField tfEnderecoNumero;
    @FXML
    private TextField tfBairro;
    @FXML
    private TextField tfCep;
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
    private CheckBox ccbAtivo;
    @FXML
    private CheckBox ccbEstoqueEmpresa;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnMunicipio;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Starts with no record, so a form opened without a call to inicializa behaves as a new
        // Vendedor.
        vendedor = null;
        this.carregaIcones();
        this.registraAcoes();
        this.carregaCombos();
        this.carregaMascaras();
    }

    /**
     * Validation runs on the object filled by getVendedor, so a rejected attempt still leaves the
     * typed values in the shared vendedor. The window closes only after a successful save; a
     * MaximaException keeps it open and shows the message.
     */
    private void salva() {
        this.getVendedor();
        if (!this.validaForm()) {
            return;
        }
        try {
            this.vendedor.setSincronizado(false);
            this.vendedorService.save(vendedor);
            MaximaAlert.informe(stageManager, "Vendedor salvo com sucesso.");
            this.fechaForm();
        } catch (MaximaException ex) {
            Logger.getLogger(VendedorFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: não foi possível salvar o vendedor.\n" + ex.getMessage());
        }
    }

    /**
     * Copies every control into the shared vendedor and creates one only when none exists, so an
     * edited record keeps its id. Phone, CPF and CEP are stored through removeCaracteres, RG
     * through removeAcentos and the other text fields through MaximaUtils.getText. The observation
     * text is stored as typed.
     */
    private Vendedor getVendedor() {
        if (vendedor == null) {
            vendedor = new Vendedor();
        }

        vendedor.setAtivo(ccbAtivo.isSelected());
        vendedor.setNome(MaximaUtils.getText(tfNome.getText()));
        vendedor.setTelefone(MaximaUtils.removeCaracteres(tfTelefone.getText()));
        vendedor.setCpf(MaximaUtils.removeCaracteres(tfCPF.getText()));
        vendedor.setRg(MaximaUtils.removeAcentos(tfRg.getText()));

        vendedor.setEndereco(MaximaUtils.getText(tfEndereco.getText()));
        vendedor.setNumero(MaximaUtils.getText(tfEnderecoNumero.getText()));
        vendedor.setBairro(MaximaUtils.getText(tfBairro.getText()));
        vendedor.setComplemento(MaximaUtils.getText(tfComplemento.getText()));
        vendedor.setCep(MaximaUtils.removeCaracteres(tfCep.getText()));
        vendedor.setMunicipio(municipio);
        vendedor.setEmail(MaximaUtils.getText(tfEmail.getText()));
        vendedor.setObservacao(tfObservacao.getText());

        // Login and password are overwritten only when a login is typed. An empty login field
        // leaves the login and password the record already had.
        String login = tfLogin.getText();
        if (login != null && !login.isEmpty()) {
            vendedor.setLogin(login);
            vendedor.setSenha(tfSenha.getText());
        }

        vendedor.setEstoqueEmpresa(ccbEstoqueEmpresa.isSelected());

        return vendedor;
    }

    /**
     * Must be called after FXML loading, because it writes into the injected controls. Passing
     * null keeps the form empty for a new record and still clears any city from an earlier use.
     */
    public void inicializa(Vendedor novoVendedor) {
        municipio = null;
        vendedor = novoVendedor;
        if (vendedor != null) {
            this.loadVendendor();
        }
    }

    /**
     * The record must already have an id, because it is converted with toString without a null
     * check.
     */
    private void loadVendendor() {
        municipio = vendedor.getMunicipio();
        System.out.println("Vendedor: " + vendedor + " | " + vendedor.getId());
        tfId.setText(vendedor.getId().toString());
        ccbAtivo.setSelected(vendedor.getAtivo());
        tfNome.setText(vendedor.getNome());

        tfCPF.setText(vendedor.getCpf());
        tfRg.setText(vendedor.getRg());
        tfTelefone.setText(vendedor.getTelefone());

        tfEndereco.setText(vendedor.getEndereco());
        tfEnderecoNumero.setText(vendedor.getNumero());
        tfBairro.setText(vendedor.getBairro());
        tfComplemento.setText(vendedor.getComplemento());
        tfCep.setText(vendedor.getCep());
        tfEmail.setText(vendedor.getEmail());

        tfObservacao.setText(vendedor.getObservacao());

        if (vendedor.getMunicipio() != null) {
            tfMunicipioCodigo.setText(vendedor.getMunicipio().getId().toString());
            tfMunicipioDescricao.setText(vendedor.getMunicipio().getNome() + " - " + vendedor.getMunicipio().getEstado().getSigla());
        }

        // A saved record that already has a login gets the login field disabled, so that login
        // stays fixed while the password remains editable.
        if (vendedor.getId() != null && vendedor.getLogin() != null && !vendedor.getLogin().isEmpty()) {
            tfLogin.setDisable(true);
        }
        tfLogin.setText(vendedor.getLogin());
        tfSenha.setText(vendedor.getSenha());
        ccbEstoqueEmpresa.setSelected(vendedor.getEstoqueEmpresa());
        // Selecting all the text in the name field and focusing it lets the user overwrite the
        // name right away.
        this.tfNome.selectAll();
        this.tfNome.requestFocus();
    }

    private void carregaCombos() {
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * Enter in the city code field tries a direct lookup by id, while the city button always opens
     * the search window.
     */
    private void registraAcoes() {
        btnSalva.setOnAction(event -> {
            this.salva();
        });

        btnMunicipio.setOnAction(event -> {
            this.pesquisaMunicipioForm();
        });

        tfMunicipioCodigo.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.pesquisaMunicipio();
            }
        });
    }

    private void carregaMascaras() {
        MaximaMask.cpfField(tfCPF);
    }

    /**
     * Collects every problem into one message instead of stopping at the first. For example, a
     * nine-character name and a seven-digit phone are both reported in a single warning. The name
     * needs at least 10 characters and the phone at least 8 after removeCaracteres. The login
     * checks run only when a login is present.
     */
    private boolean validaForm() {
        if (vendedor == null) {
            MaximaAlert.alerta("Preencha corretamento os dados do vendedor.");
            return false;
        }

        String msgErro = "";
        if (vendedor.getNome() == null || vendedor.getNome().length() < 10) {
            msgErro += "Informe o nome completo do vendedor.\n";
        }

        if (vendedor.getCpf() != null && !MaximaUtils.removeCaracteres(vendedor.getCpf()).isEmpty()) {
        }
        
        if (vendedor.getTelefone()==null || MaximaUtils.removeCaracteres(vendedor.getTelefone()).length() < 8) {
            msgErro += "Informe um telefone válido para o vendedor.\n";
        }

        if (vendedor.getLogin() != null && !vendedor.getLogin().isEmpty()) {
            if (vendedor.getLogin().contains(" ")) {
                msgErro += "O login de usuário não pode contem caracter em branco (espaço).\n";
            }

            // A 5-character password passes; 4 or fewer characters, or no password, is rejected.
            if (vendedor.getSenha() == null || vendedor.getSenha().length() < 5) {
                msgErro += "A senha deve conter ao mentos 5 caracteres.\n";
            }
        }

        if (!msgErro.isEmpty()) {
            MaximaAlert.aviso(stageManager, msgErro);
            return false;
        }
        return true;
    }

    /**
     * An empty code does nothing. A numeric code found by municipioService.load is applied
     * directly. Anything else, such as text like "porto" or a number with no match, falls through
     * to the search window, which uses the typed text as its starting query.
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
                this.loadDadosMunicipio();
                return;
            }

        } catch (NumberFormatException e) {
        }
        // Código não numérico ou não encontrado: abre a pesquisa
        this.pesquisaMunicipioForm();
    }

    /**
     * showAndWait blocks until the search window closes, and then the selection is read from that
     * window's controller, taken from the stage's user data. Closing without a selection leaves
     * the current city unchanged.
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
                this.loadDadosMunicipio();
            }

        } catch (IOException ex) {
            Logger.getLogger(VendedorProdutoLancamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir janela de pesquisa de vendedores.\n" + ex.getMessage());
        }
    }

    /**
     * Shows the code and the upper-cased name with the state abbreviation, as in "CURITIBA - PR",
     * then moves focus to the e-mail field. With no city, both fields are cleared and focus
     * returns to the code field.
     */
    private void loadDadosMunicipio() {
        if (municipio != null) {
            tfMunicipioCodigo.setText(this.municipio.getId().toString());
            tfMunicipioDescricao.setText(this.municipio.getNome().toUpperCase() + " - " + this.municipio.getEstado().getSigla());
            tfEmail.requestFocus();
        } else {
            tfMunicipioCodigo.setText("");
            tfMunicipioDescricao.setText("");
            tfMunicipioCodigo.requestFocus();
        }
    }

    /**
     * Closes the window that holds this form, found through the name field's scene.
     */
    private void fechaForm() {
        Stage stage = (Stage) tfNome.getScene().getWindow();
        stage.close();
    }
}
