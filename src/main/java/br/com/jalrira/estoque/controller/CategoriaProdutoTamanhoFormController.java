/*
 * Runs the modal form that edits a single category size for the category form. The caller passes
 * an existing size or null to `inicializa`, shows the window and reads `getTamanho` after it
 * closes. `salva` writes the fields into that object, creating a new active one when none was
 * given, and closes the window. Nothing is persisted here; the category form stores the sizes when
 * the category is saved.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.estoque.modelo.CategoriaProdutoTamanho;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.utils.MaximaDate;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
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
public class CategoriaProdutoTamanhoFormController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    private ObservableList<CategoriaProdutoTamanho> categoriaProdutoTamanhoList;
    /**
     * The size being edited, which is also the value returned to the caller; it stays null for a
     * new size until `salva` creates one.
     */
    private CategoriaProdutoTamanho categoriaProdutoTamanho;
    @FXML
    private TextField tfDescricao;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfUltimaAlteracao;
    @FXML
    private TextField tfSigla;
    @FXML
    private CheckBox ccbPadrao;
    @FXML
    private Button btnSalva;

    /**
     * Fills the fields from an existing size; the id is shown only when present, because sizes
     * added in memory have none yet.
     */
    public void inicializa(CategoriaProdutoTamanho tamanho) {
        categoriaProdutoTamanho = tamanho;
        if (categoriaProdutoTamanho != null) {
            if (categoriaProdutoTamanho.getId() != null) {
                tfId.setText(categoriaProdutoTamanho.getId().toString());
            }
            tfUltimaAlteracao.setText(MaximaDate.getDataHora(categoriaProdutoTamanho.getUltimaAlteracao()));
            tfDescricao.setText(categoriaProdutoTamanho.getDescricao());
            tfDescricao.selectAll();
            tfDescricao.requestFocus();
            tfSigla.setText(categoriaProdutoTamanho.getSigla());
            ccbPadrao.setSelected(categoriaProdutoTamanho.getPadrao());
        }
    }

    private void carregaIcones() {
    }

    /**
     * Returns the object as it stands after the window closes: null for a new size that was never
     * saved, or the passed instance for an edit.
     */
    public CategoriaProdutoTamanho getTamanho() {
        return categoriaProdutoTamanho;
    }

    /**
     * Writes the form into the size object and closes the window when the description is valid.
     * The id is taken back from `tfId`, which `inicializa` filled only for sizes that already had
     * one.
     */
    private void salva() {
        if (categoriaProdutoTamanho == null) {
            categoriaProdutoTamanho = new CategoriaProdutoTamanho();
            categoriaProdutoTamanho.setAtivo(Boolean.TRUE);
        }
        if (tfId.getText() != null && !tfId.getText().isEmpty()) {
            categoriaProdutoTamanho.setId(Long.parseLong(tfId.getText()));
        }
        // The description is trimmed and upper-cased, so a blank entry becomes empty and fails
        // validation.
        categoriaProdutoTamanho.setDescricao(tfDescricao.getText().trim().toUpperCase());
        categoriaProdutoTamanho.setUltimaAlteracao(LocalDateTime.now());
        // A null abbreviation stays null; otherwise it is trimmed and upper-cased like the
        // description.
        categoriaProdutoTamanho.setSigla(tfSigla.getText() == null ? null : tfSigla.getText().trim().toUpperCase());
        categoriaProdutoTamanho.setPadrao(ccbPadrao.isSelected());

        // With an empty description the window stays open and the field gets the "error" style
        // class.
        if (!validaForm()) {
            return;
        }

        // Closing the window ends the caller's `showAndWait`, which then reads the result through
        // `getTamanho`.
        MaximaAlert.informe(stageManager, "Categoria de produto salvo com sucesso.");
        Stage stage = (Stage) tfDescricao.getScene().getWindow();
        stage.close();
    }

    private boolean validaForm() {
        boolean valido = true;
        if (categoriaProdutoTamanho.getDescricao() == null || categoriaProdutoTamanho.getDescricao().isEmpty()) {
            tfDescricao.getStyleClass().add("error");
            valido = false;
        } else {
            tfDescricao.getStyleClass().remove("error");
        }
        return valido;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Starts with no size, so a form that is never given one creates a new size on save.
        categoriaProdutoTamanho = null;
        carregaIcones();
        registraAcoes();
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> {
            // salva form
            salva();
        });
    }

}
