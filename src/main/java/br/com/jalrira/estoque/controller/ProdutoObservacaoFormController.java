/*
 * Form that creates or edits one product observation. The category and unit combos are filled when
 * the FXML loads. The caller then calls setProdutoObservacao with null for a new record or with an
 * existing entity, whose values are copied into the fields. On save, the held entity is
 * overwritten with the field values and checked with Bean Validation. It is then saved or updated
 * depending on whether it has an id, and the window closes, which returns control to the caller's
 * showAndWait.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.ProdutoObservacao;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoObservacaoService;
import br.com.jalrira.estoque.service.UnidadeService;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ProdutoObservacaoFormController extends MaximaController implements Initializable {

    private ProdutoObservacao produtoObservacao;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ProdutoObservacaoService produtoObservacaoService;

    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    @Autowired
    private UnidadeService unidadeService;

    @FXML
    private TextField tfId;
    @FXML
    private CheckBox cbAtivo;
    @FXML
    private ComboBox<CategoriaProduto> cbCategoria;
    @FXML
    private Button btnCategoriaProdutoAdd;
    @FXML
    private Button btnSalva;
    @FXML
    private ComboBox<Unidade> cbUnidade;
    @FXML
    private TextField tfNome;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
    }

    @FXML
    private void onSalva(ActionEvent event) {
        // The held entity is changed in place before validation, so if validation fails it already
        // carries the typed values; in edit mode this is the instance passed to
        // setProdutoObservacao.
        produtoObservacao = getProdutoObservacao();

        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<ProdutoObservacao>> violations = validator.validate(this.produtoObservacao);

        String mensagemError = "";
        // Each violation message gets a trailing newline and is appended to the empty start value,
        // so two violations A and B give A, newline, B, newline, in the set's iteration order. No
        // violations leave an empty string, which is the only case that passes.
        mensagemError = violations.stream().map((obj) -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);

        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);

            // Returning here leaves the form open so the user can correct the fields.
            return;
        }

        String mensagem;

        // A null id marks a record not yet stored; an entity loaded for editing carries its id and
        // goes to update.
        if (produtoObservacao.getId() == null) {
            produtoObservacaoService.save(produtoObservacao);
            mensagem = "Observação adicionada com sucesso.";

        } else {
            produtoObservacaoService.update(produtoObservacao);
            mensagem = "Observação alterada com sucesso.";
        }

        MaximaAlert.informe(stageManager, mensagem);

        // The window is reached through a control's scene; closing it ends the caller's
        // showAndWait.
        Stage stage = (Stage) tfNome.getScene().getWindow();
        stage.close();
    }

    private ProdutoObservacao getProdutoObservacao() {
        if (produtoObservacao == null) {
            produtoObservacao = new ProdutoObservacao();
        }

        // The name is trimmed, so a name of only spaces reaches validation as an empty string.
        produtoObservacao.setNome(tfNome.getText().trim());
        produtoObservacao.setAtivo(cbAtivo.isSelected());
        // Either combo may have no selection; null is then stored and validation decides whether
        // it is allowed.
        produtoObservacao.setCategoriaProduto(cbCategoria.getSelectionModel().getSelectedItem());
        produtoObservacao.setUnidade(cbUnidade.getSelectionModel().getSelectedItem());

        return produtoObservacao;
    }

    /**
     * Null leaves the fields as they are. A non-null entity needs a non-null id and a non-null
     * ativo value, since both are dereferenced here.
     */
    public void setProdutoObservacao(ProdutoObservacao pc) {
        produtoObservacao = pc;

        if (produtoObservacao != null) {
            tfId.setText(produtoObservacao.getId().toString());
            cbAtivo.setSelected(produtoObservacao.getAtivo());
            tfNome.setText(produtoObservacao.getNome());
            // select looks for an equal item among those loaded by loadCombos, so initialize must
            // already have run.
            cbCategoria.getSelectionModel().select(produtoObservacao.getCategoriaProduto());

            cbUnidade.getSelectionModel().select(produtoObservacao.getUnidade());

            tfNome.requestFocus();
        }
    }

    private void setMascaras() {

    }

    private void loadCombos() {
        // The full category and unit lists are fetched once per form load and are not refreshed
        // while the form is open.
        cbCategoria.setItems(FXCollections.observableArrayList(categoriaProdutoService.list()));
        cbUnidade.setItems(FXCollections.observableArrayList(unidadeService.list()));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnCategoriaProdutoAdd.setGraphic(new MaximaIcone().getIconeNovo());
    }

    private void registraAcoes() {

    }

}
