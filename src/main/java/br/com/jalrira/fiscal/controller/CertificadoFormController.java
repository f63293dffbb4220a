/*
 * Lets the user pick one of the certificates installed on the machine and enter its password, then
 * writes both into the saved Configuracao. initialize wires the button and calls inicializa, which
 * refills the combo from OnCert and then shows the stored alias and password. salva refuses to run
 * until a configuration has been saved elsewhere. It then validates both fields and persists them
 * through ConfiguracaoService, reporting success or failure with MaximaAlert dialogs.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.certificado.OnCert;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class CertificadoFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfSenha;

    @FXML
    private ComboBox<String> cbbCertificado;

    @FXML
    private Button btnSalva;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        carregaIcones();
        registraAcoes();
        inicializa();
    }

    @Override
    public void inicializa() {

        // The items are reloaded on every call, so certificates installed since the last opening
        // appear.
        carregaCombos();

        Configuracao conf = configuracaoService.load();

        // No saved configuration yet: leave the form empty
        if (conf != null) {
            cbbCertificado.getSelectionModel().select(conf.getAliasCertificado());
            tfSenha.setText(conf.getSenhaCertificado());
        }
    }

    private void salva() {

        // Loads a fresh copy here; only the alias and password are changed on it before saving.
        Configuracao conf = configuracaoService.load();

        if (conf == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma configuracão salva. Salve a configuração antes de configurar o certificado digital.");
            return;
        }

        // Validation runs after the configuration check, so with no saved configuration the fields
        // are not flagged.
        if (!validaForm()) {
            return;
        }

        conf.setAliasCertificado(cbbCertificado.getSelectionModel().getSelectedItem());
        // The password is stored as returned by MaximaUtils.getText, while validaForm checked the
        // raw field text.
        conf.setSenhaCertificado(MaximaUtils.getText(tfSenha.getText()));

        try {
            configuracaoService.save(conf);

            MaximaAlert.informe(stageManager, "Certificado digital configurado com sucesso.");

        } catch (MaximaException ex) {
            // On a save failure the new alias and password exist only in this in-memory copy; the
            // error is logged and its message shown.
            Logger.getLogger(CertificadoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
        }

    }

    private boolean validaForm() {

        // Both checks always run, so an empty password and a missing selection are flagged with
        // the error style together rather than one at a time.
        boolean valido = true;
        String senha = tfSenha.getText();

        if (senha == null || senha.isEmpty()) {
            tfSenha.getStyleClass().add("error");
            valido = false;
        }
        else {
            tfSenha.getStyleClass().remove("error");
        }

        if (cbbCertificado.getSelectionModel().getSelectedItem() == null) {
            valido = false;
            cbbCertificado.getStyleClass().add("error");
        }
        else {
            cbbCertificado.getStyleClass().remove("error");
        }

        return valido;
    }

    private void carregaCombos() {
        try {

            String[] list = OnCert.funcListaCertificados(true);
            // The returned names replace the combo's items, and inicializa then selects the saved
            // alias from among them.
            cbbCertificado.setItems(FXCollections.observableArrayList(list));

        } catch (NoSuchProviderException | IOException | NoSuchAlgorithmException | CertificateException ex) {
            // On failure the combo keeps whatever items it already had, which are none on the
            // first load, and the user is warned.
            Logger.getLogger(CertificadoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível carregar os certificados instalados no computador.");
        }

    }

    private void carregaIcones() {
        this.btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {

        this.btnSalva.setOnAction(event -> {
            salva();
        });

    }

}
