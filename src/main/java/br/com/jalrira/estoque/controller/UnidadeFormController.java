/*
 * Backs a JavaFX form for creating or editing a Unidade with a name and a sigla. The FXML load
 * calls initialize, which clears the current unit and wires the save button. A caller may then
 * pass an existing unit to inicializa to fill the fields. The save button copies the fields into
 * the unit, validates them, persists through UnidadeService and closes the window on success.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.utils.MaximaDate;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class UnidadeFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfSigla;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfUltimaAlteracao;
    @FXML
    private Button btnSalva;
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private UnidadeService unidadeService;
    /**
     * Unit being edited; null means the next save creates a new one.
     */
    private Unidade unidade;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs at FXML load, so a unit passed to inicializa afterwards is not overwritten.
        unidade = null;

        carregaIcones();
        registraAcoes();
        carregaCombos();
    }

    /**
     * A null argument leaves the fields empty and keeps the form in create mode.
     */
    public void inicializa(Unidade unidade) {
        this.unidade = unidade;
        if (this.unidade != null) {
            tfId.setText(unidade.getId().toString());
            tfUltimaAlteracao.setText(MaximaDate.getDataHora(unidade.getUltimaAlteracao()));
            tfNome.setText(unidade.getNome());
            tfSigla.setText(unidade.getSigla());
            // Selecting the name lets the user type over it at once.
            tfNome.selectAll();
            tfNome.requestFocus();
        }
    }

    private void salva() {
        // Only a newly created unit is marked active; an edited unit keeps its flag.
        if (this.unidade == null) {
            this.unidade = new Unidade();
            this.unidade.setAtivo(Boolean.TRUE);
        }

        // Values reach the entity before validation, so after a failed save the same object, even
        // a new one, is reused on the next click.
        this.unidade.setNome(tfNome.getText().trim().toUpperCase());
        this.unidade.setSigla(tfSigla.getText().trim());
        this.unidade.setUltimaAlteracao(LocalDateTime.now());

        if (!validaForm()) {
            return;
        }

        try {
            unidadeService.save(this.unidade);
            MaximaAlert.informe(stageManager,"Tipo de unidade salvo com sucesso.");
            Stage stage = (Stage) tfNome.getScene().getWindow();
            stage.close();  //fecha tela apos salvar
        } catch (MaximaException ex) {
            Logger.getLogger(UnidadeFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager,"Erro: " + ex.getMessage());
        }

    }

    private boolean validaForm() {
        boolean valido = true;
        // Nome
        if (unidade.getNome() != null && !unidade.getNome().isEmpty()) {
            // removeAll drops every "error" entry, including duplicates added by repeated failed
            // saves.
            tfNome.getStyleClass().removeAll("error");
        } else {
            tfNome.getStyleClass().add("error");
            valido = false;
        }

        // Sigla
        if (unidade.getSigla() != null && unidade.getSigla().length() >= 2) {
            tfSigla.getStyleClass().removeAll("error");
        } else {
            valido = false;
            tfSigla.getStyleClass().add("error");
        }
        return valido;
    }

    private void carregaCombos() {
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        // Every click goes through salva, which may close the window.
        btnSalva.setOnAction((ActionEvent event) -> {
            salva();
        });
    }

}
