/*
 * Dialog controller that collects an optional CPF and a customer name, closes its window on
 * confirmation and keeps the captured values for the caller. The caller can prefill the fields
 * with setCpf and setCliente. After the window closes, the caller checks isFinalizado and then
 * reads getCpf and getNome, which return only what confirma copied from the fields, never the live
 * field text.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.utils.MaximaUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.stereotype.Controller;

@Controller
public class CPFFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfCpf;

    @FXML
    private TextField tfNome;

    @FXML
    private Button btnSalva;

    /**
     * True only after confirma has run; closing the window any other way leaves it false.
     */
    private boolean finalizado;

    private String nome;
    private String cpf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        carregaIcones();
        registraAcoes();
        this.finalizado = false;

    }

    @Override
    public void inicializa() {
        // Clears the flag and the fields for reuse; nome and cpf keep the last confirmed values
        // until the next confirma.
        this.finalizado = false;
        this.tfCpf.setText("");
        this.tfNome.setText("");
    }

    public void setCpf(String cpf) {
        this.tfCpf.setText(cpf);
    }

    public void setCliente(String cliente) {
        this.tfNome.setText(cliente);
    }

    public boolean isFinalizado() {
        return finalizado;
    }

    public String getNome() {
        // Before any confirmation both getters return an empty string instead of null.
        if (this.nome == null) {
            return "";
        }
        return nome;
    }

    public String getCpf() {
        if (this.cpf == null) {
            return "";
        }
        return cpf;
    }

    private void confirma() {

        this.finalizado = true;
        this.nome = MaximaUtils.getText(tfNome.getText());
        // The CPF is stored after MaximaUtils.removeCaracteres, while the name keeps the text as
        // returned by getText.
        this.cpf = MaximaUtils.removeCaracteres(MaximaUtils.getText(tfCpf.getText()));

        Stage stage = (Stage) this.btnSalva.getScene().getWindow();
        stage.close();
    }

    private void registraAcoes() {
        this.btnSalva.setOnAction(event -> {
            confirma();
        });

        this.tfCpf.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                String cpf = MaximaUtils.getText(tfCpf.getText());

                // Enter on an empty CPF field confirms at once, so the user can skip both fields;
                // with a CPF typed, focus moves on to the name instead.
                if (cpf == null || cpf.isEmpty()) {
                    confirma();
                }
                else {
                    tfNome.requestFocus();
                }
            }
        });

        this.tfNome.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {

                confirma();
            }
        });

    }

    private void carregaIcones() {

        this.btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

}
