/*
 * Edits one stock write-off reason in a modal form. The caller passes an existing record, or null
 * for a new one, to inicializa. The save button copies the name and active flag onto that record,
 * validates it and hands it to BaixaProdutoMotivoService. A successful save closes the window,
 * which ends the caller's showAndWait and lets the list reload; a MaximaException keeps the window
 * open and shows an alert.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.BaixaProdutoMotivo;
import br.com.jalrira.estoque.service.BaixaProdutoMotivoService;
import br.com.jalrira.food.service.DepartamentoImpressoraService;
import br.com.jalrira.utils.MaximaDate;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class BaixaProdutoMotivoFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfUltimaAlteracao;
    @FXML
    private CheckBox ccbAtivo;
    @FXML
    private Button btnSalva;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired private BaixaProdutoMotivoService baixaProdutoMotivoService;
    @Autowired private DepartamentoImpressoraService departamentoImpressoraService;

    /**
     * This is the record being edited, and null means a new one is built on save; initialize
     * clears it and inicializa replaces it, so inicializa must be called after the FXML has
     * loaded.
     */
    private BaixaProdutoMotivo baixaProdutoMotivo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        baixaProdutoMotivo = null;
        carregaIcones();
        registraAcoes();
        carregaCombos();
    }

    public void inicializa(BaixaProdutoMotivo motivo) {
        baixaProdutoMotivo = motivo;
        // With null nothing is filled in, so every field keeps the state defined in the FXML.
        if (baixaProdutoMotivo != null) {
            tfId.setText(baixaProdutoMotivo.getId().toString());
            tfUltimaAlteracao.setText(MaximaDate.getDataHora(baixaProdutoMotivo.getUltimaAlteracao()));
            tfNome.setText(baixaProdutoMotivo.getNome());
            ccbAtivo.setSelected(baixaProdutoMotivo.getAtivo());
            // Selecting the whole name and focusing the field lets the user type over the old name
            // right away.
            tfNome.selectAll();
            tfNome.requestFocus();
        }
    }

    private void salva() {
        if (baixaProdutoMotivo == null) {
            // A new record gets active set to TRUE here, but the checkbox value written a few
            // lines below decides the stored flag.
            baixaProdutoMotivo = new BaixaProdutoMotivo();
            baixaProdutoMotivo.setAtivo(Boolean.TRUE);
        }
        // The name is trimmed and upper-cased before validation, so "  troca " is stored as
        // "TROCA" and input made only of spaces becomes "" and fails validaForm.
        baixaProdutoMotivo.setNome(tfNome.getText().trim().toUpperCase());
        // The timestamp is refreshed on every save attempt, including ones that fail validation or
        // the service call.
        baixaProdutoMotivo.setUltimaAlteracao(LocalDateTime.now());
        baixaProdutoMotivo.setAtivo(ccbAtivo.isSelected());

        // After a failed check the window stays open; the next click copies the fields onto the
        // record again, so nothing from this attempt carries over.
        if (!validaForm()) return;

        try {
            baixaProdutoMotivoService.save(baixaProdutoMotivo);
            MaximaAlert.informe(stageManager, "Motivo salvo com sucesso.");
            // The form finds its own window through the name field's scene; closing it releases
            // the caller's showAndWait.
            Stage stage = (Stage) tfNome.getScene().getWindow();
            stage.close();
        } catch (MaximaException ex) {
            Logger.getLogger(BaixaProdutoMotivoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: " + ex.getMessage());
        }
    }

    /**
     * Checks only the name: a null or empty name adds the "error" style class to tfNome and
     * returns false, while any other name removes that class and returns true.
     */
    private boolean validaForm() {
        boolean valido = true;

        if (baixaProdutoMotivo.getNome() == null || baixaProdutoMotivo.getNome().isEmpty()) {
            tfNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfNome.getStyleClass().remove("error");
        }

        return valido;
    }

    private void carregaCombos() {
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        // Save is the only action this form wires up; closing the window any other way skips the
        // service call.
        btnSalva.setOnAction(event -> {
            salva();
        });
    }

}
