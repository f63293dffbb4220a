/*
 * Backs the user form: it creates a new user or edits an existing one, copying the fields into a
 * Usuario, validating it and saving it through UsuarioService. FXML injection and initialize set
 * up the save icon, the money mask on the discount field, the save action and the profile list.
 * After that, a caller may pass an existing user to inicializa. The usuario field is shared by
 * inicializa and salva: null means a new record. A successful save closes the window.
 */
package br.com.jalrira.administrativo.controller;

import br.com.jalrira.administrativo.modelo.Usuario;
import br.com.jalrira.administrativo.modelo.UsuarioPerfil;
import br.com.jalrira.administrativo.service.UsuarioPerfilService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 *
 */
@Controller
public class UsuarioFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfLogin;
    @FXML
    private TextField tfDesconto;
    @FXML
    private PasswordField tfSenha;
    @FXML
    private ComboBox<UsuarioPerfil> cbbPerfil;
    @FXML
    private Button btnSalva;
    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private UsuarioService usuarioService;
    @Autowired
    private UsuarioPerfilService perfilService;

    /**
     * Record being edited, or null until salva creates a new one.
     */
    private Usuario usuario;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
    }

    // Panel Fixo
    private void salva() {
        // A null usuario means inicializa got null or was never called, so a new user is built and
        // starts active.
        if (usuario == null) {
            usuario = new Usuario();
            usuario.setAtivo(Boolean.TRUE);
        }

        // Fields are copied into usuario before validation, so an edited user object is already
        // changed even when validation then fails.
        usuario.setNome(tfNome.getText().trim().toUpperCase());
        usuario.setLogin(tfLogin.getText().trim());
        usuario.setSenha(tfSenha.getText().trim());
        // The timestamp is set on every save attempt, including ones rejected by validaForm.
        usuario.setUltimaAlteracao(LocalDateTime.now());
        usuario.setPerfil(cbbPerfil.getSelectionModel().getSelectedItem());
        // The discount text is in the format of the monetary mask applied in carregaIcones and is
        // turned into a BigDecimal here.
        usuario.setLimiteDesconto(MaximaNumber.moneyToBigDecimal(tfDesconto.getText()));
        // validaForm highlights the bad fields; the window stays open so they can be corrected.
        if (!validaForm()) {
            return;
        }
        try {
            // The window closes only when the save succeeds. On MaximaException the error is
            // logged and shown, and the form stays open with its data.
            usuarioService.save(usuario);
            MaximaAlert.informe(stageManager, "Usuário salvo com sucesso.");
            // Fecha a janela do formulário
            Stage stage = (Stage) tfNome.getScene().getWindow();
            stage.close();
        } catch (MaximaException ex) {
            Logger.getLogger(UsuarioFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: " + ex.getMessage());
        }        
    }

    /**
     * Called after FXML loading so the fields and the profile list exist. With null nothing is
     * filled and salva will create a new user.
     */
    public void inicializa(Usuario usuarioEditado) {
        usuario = usuarioEditado;
        if (usuario != null) {
            // seta dados Fixos
            tfNome.setText(usuario.getNome());
            tfLogin.setText(usuario.getLogin());
            tfSenha.setText(usuario.getSenha());
            cbbPerfil.getSelectionModel().select(usuario.getPerfil());
            // The discount limit is shown formatted by MaximaNumber so it matches the monetary
            // mask on this field.
            tfDesconto.setText(MaximaNumber.formataNumero(usuario.getLimiteDesconto()));
            // posiciona cursor no Nome
            tfNome.selectAll();
            tfNome.requestFocus();
        }
    }

    /**
     * Checks every rule rather than stopping at the first failure, adding or removing the "error"
     * style class on each control. Rules: name not empty, a profile chosen, login of at least 5
     * characters, password of at least 4. For example, login "joao" (4 characters) fails, while
     * "joaos" passes.
     */
    private boolean validaForm() {
        boolean valido = true;
        // Nome
        if (usuario.getNome() == null || usuario.getNome().isEmpty()) {
            tfNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfNome.getStyleClass().remove("error");
        }
        // Perfil
        if(usuario.getPerfil()== null){
            valido = false;
            cbbPerfil.getStyleClass().add("error");
        } else {
            cbbPerfil.getStyleClass().remove("error");
        }
        // Login
        if (usuario.getLogin() == null || usuario.getLogin().length() < 5) {
            valido = false;
            tfLogin.getStyleClass().add("error");
        } else {
            tfLogin.getStyleClass().remove("error");
        }
        // Senha
        if (usuario.getSenha() == null || usuario.getSenha().length() < 4) {
            valido = false;
            tfSenha.getStyleClass().add("error");
        } else {
            tfSenha.getStyleClass().remove("error");
        }
        return valido;
    }

    /**
     * Profiles are loaded once, when the form is initialized.
     */
    private void carregaCombos() {
        // carrega Combo de perfis
        cbbPerfil.setItems(FXCollections.observableArrayList(perfilService.list()));
    }

    // Inicializa Icones
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        MaximaMask.monetaryField(tfDesconto);
    }

    // Actions
    private void registraAcoes() {
        // The button only triggers salva; all checks happen there.
        btnSalva.setOnAction((event) -> {
            salva();
        });
    }
}
