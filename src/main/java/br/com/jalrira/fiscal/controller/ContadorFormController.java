/*
 * Edits a single accountant in a modal window: the caller invokes inicializa with an id to fill
 * the fields from the stored record, or with null to start a new one, and then shows the window.
 * Saving copies every field into the entity, creating it if needed, marks missing required fields
 * with an "error" style class, runs the Bean Validation constraints and only then saves through
 * the service and closes the window. The municipality is held in its own field, set from the
 * loaded record, from a code typed and confirmed with Enter, or from a modal search window. It is
 * copied into the entity only at save time.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.modelo.Contador;
import br.com.jalrira.fiscal.service.ContadorService;
import br.com.jalrira.geral.controller.MunicipioPesquisaController;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.MunicipioService;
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
public class ContadorFormController extends MaximaController implements Initializable {

    @Autowired
    private ContadorService contadorService;
    @Autowired
    private MunicipioService municipioService;
    /**
     * Entity being edited: null for a new accountant until save creates it, and after a successful
     * save the instance returned by the service.
     */
    private Contador contador;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfRazaoSocial;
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
    private TextField tfComplemento;
    @FXML
    private TextField tfEmail;
    @FXML
    private TextField tfMunicipioCodigo;
    @FXML
    private TextField tfMunicipioDescricao;
    @FXML
    private TextField tfCRC;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnMunicipio;
    @FXML
    private AnchorPane frame;
    // controle de janela
    @Autowired
    @Lazy
    private StageManager stageManager;
    /**
     * Municipality currently shown in the code and description fields; the no-argument
     * loadContador copies it into the entity.
     */
    private Municipio municipio;

    public ContadorFormController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
    }

    public Contador getContador() {
        return contador;
    }

    /**
     * Both the entity and the municipality are reset first so nothing from an earlier call carries
     * over. With a null id the entity stays null until save creates one.
     */
    public void inicializa(Long contadorId) {
        municipio = null;
        contador = null;
        if (contadorId != null) {
            contador = contadorService.getById(contadorId);
            loadContador(contador);
        }
    }

    private void loadContador(Contador contador) {
        if (contador != null) {
            tfId.setText(contador.getId().toString());
            tfRazaoSocial.setText(contador.getNome());
            tfTelefone.setText(contador.getTelefone());
            // The CNPJ field is stored in the entity's cpf property and the state registration
            // field in rg; the no-argument loadContador uses the same pairing in reverse.
            tfCnpj.setText(contador.getCpf());
            tfInscEstadual.setText(contador.getRg());
            tfCRC.setText(contador.getCrc());
            tfEndereco.setText(contador.getEndereco());
            tfEnderecoNumero.setText(contador.getNumero());
            tfBairro.setText(contador.getBairro());
            tfComplemento.setText(contador.getComplemento());
            tfCep.setText(contador.getCep());
            municipio = contador.getMunicipio();
            tfEmail.setText(contador.getEmail());
            // A stored record is expected to have a municipality with a state, since both are
            // dereferenced here.
            tfMunicipioCodigo.setText(contador.getMunicipio().getId().toString());
            tfMunicipioDescricao.setText(contador.getMunicipio().getNome() + " - " + contador.getMunicipio().getEstado().getSigla());
        }
    }

    /**
     * The order is copy, required-field check, constraint check, persist. An early return leaves
     * the window open so the user can correct the input, although the entity already holds the
     * typed values.
     */
    private void save() {
        loadContador();
        if (!validaForm()) {
            return;
        }

        if (!validaModelo()) {
            return;
        }

        try {
            // The entity is replaced by the instance the service returns. The window closes only
            // on success; on MaximaException it stays open and shows the message.
            contador = contadorService.save(contador);
            MaximaAlert.informe(stageManager, "Dados do contador salvos com sucesso.");
            close();

        } catch (MaximaException ex) {
            Logger.getLogger(ContadorFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }

    }

    /**
     * Creates the entity when there is none, always marks it active and copies every field. Phone,
     * CNPJ and CEP pass through removeCaracteres, the state registration through removeAcentos and
     * the rest through getText.
     */
    private void loadContador() {
        if (contador == null) {
            contador = new Contador();
        }
        contador.setAtivo(Boolean.TRUE);
        contador.setNome(MaximaUtils.getText(tfRazaoSocial.getText()));
        contador.setTelefone(MaximaUtils.removeCaracteres(tfTelefone.getText()));
        contador.setCpf(MaximaUtils.removeCaracteres(tfCnpj.getText()));
        contador.setRg(MaximaUtils.removeAcentos(tfInscEstadual.getText()));
        contador.setCrc(MaximaUtils.getText(tfCRC.getText()));
        contador.setEndereco(MaximaUtils.getText(tfEndereco.getText()));
        contador.setNumero(MaximaUtils.getText(tfEnderecoNumero.getText()));
        contador.setBairro(MaximaUtils.getText(tfBairro.getText()));
        contador.setComplemento(MaximaUtils.getText(tfComplemento.getText()));
        contador.setCep(MaximaUtils.removeCaracteres(tfCep.getText()));
        // Null when no municipality was chosen, which validaForm then flags on both municipality
        // fields.
        contador.setMunicipio(municipio);
        contador.setEmail(MaximaUtils.getText(tfEmail.getText()));
    }

    /**
     * Closing the window that owns the save button ends the caller's showAndWait, after which the
     * list screen reloads its table.
     */
    private void close() {
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void loadCombos() {

    }

    private void setMascaras() {
        // Only the CNPJ field gets an input mask.
        MaximaMask.cnpjField(tfCnpj);
    }

    private void registraAcoes() {
        btnSalva.setOnAction(e -> save());
        btnMunicipio.setOnAction(e -> pesquisaMunicipioForm());
        // Enter in the code field looks the municipality up directly instead of opening the search
        // window.
        tfMunicipioCodigo.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaMunicipio();
            }
        });
    }

    /**
     * A numeric code such as "123" is loaded from the service and, if found, fills the fields. A
     * code that is not found, or text such as "abc" that makes Long.valueOf throw, falls through
     * to the search window, which starts with that same text.
     */
    private void pesquisaMunicipio() {
        String municipioCodigo = tfMunicipioCodigo.getText().trim();
        // se o campo codigo do municipio estiver vazio, nada fazemos
        if (municipioCodigo.isEmpty()) {
            return;
        }

        // se o codigo nao for numerico ou nao for encontrado, abrimos o form de pesquisa de cidades
        try {
            Long municipioCodigoNumero = Long.valueOf(municipioCodigo);
            Municipio municipioPesquisa = municipioService.load(municipioCodigoNumero);
            if (municipioPesquisa != null) {
                this.municipio = municipioPesquisa;

                loadDadosMunicipio();
                return;
            }
        } catch (NumberFormatException ex) {
        }
        pesquisaMunicipioForm();
    }

    /**
     * The search window starts with the trimmed code field text. After it closes, the current
     * municipality is replaced only if a row was selected, so closing without a choice keeps the
     * previous one.
     */
    private void pesquisaMunicipioForm() {
        try {

            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/municipio/MunicipioPesquisa.fxml", "Pesquisa de cidades");
            // recuperamos o controller do form
            MunicipioPesquisaController controller = (MunicipioPesquisaController) stage.getUserData();
            // informamos ao controller o valor para pesquisa inicial, se houver
            controller.setValorPesquisa(tfMunicipioCodigo.getText().trim());
            // abrimos o stage , nada acontecera aqui, java estara parado na proxima linha
            // enquanto o stange for aberto em modo modal, o fluxo estara parado aqui
            stage.showAndWait();
            // ao fechar o stage a proxima linha de codigo sera executada
            //recupera o municipio selecionado 
            Municipio municipioPesquisa = controller.getMunicipioSelecionado();

            // se nao for nulo, recuperamos os dados do municipio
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
     * With a municipality the description reads as the uppercased name, " - " and the state
     * abbreviation, and focus moves on to email. Without one both fields are cleared and focus
     * returns to the code.
     */
    private void loadDadosMunicipio() {
        if (this.municipio != null) {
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
     * Checks the entity, which has already been filled from the fields, not the text fields. All
     * three checks run without stopping early, so every missing field is marked at once, and a
     * corrected field loses its "error" class on the next save.
     */
    private boolean validaForm() {
        // variavel de controle para saber se o form esta valido ou nao
        boolean valido = true;

        // validacao do nome
        if (contador.getNome() == null || contador.getNome().isEmpty()) {
            // marcamos o campo com erro
            tfRazaoSocial.getStyleClass().add("error");
            valido = false;
        } else {
            tfRazaoSocial.getStyleClass().remove("error");
        }
        
        // validacao do telefone
        if (contador.getTelefone() == null || contador.getTelefone().isEmpty()) {
            // marcamos o campo com erro
            valido = false;
            tfTelefone.getStyleClass().add("error");
        } else {
            tfTelefone.getStyleClass().remove("error");
        }

        if (contador.getMunicipio() == null) {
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
     * Each violation message is followed by a newline and all are joined in the set's iteration
     * order, so two violations give "msgA\nmsgB\n". Any message at all shows a warning and returns
     * false; an empty set returns true.
     */
    private Boolean validaModelo() {
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();

        // validando a classe Contador contra violacao dos contraintes da classe
        Set<ConstraintViolation<Contador>> violations = validator.validate(contador);
        String mensagemError = "";

        mensagemError = violations.stream().map(obj -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);
        //se a mensagem nao for vazia, estao foi violada pelo menos uma regra
        // retornamos falso para nao prosseguir
        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return false;
        }
        return true;
    }
}
