/*
 * A form that creates or edits one ProdutoComplemento. initialize fills the category and unit
 * combos from their services and puts monetary masks on both price fields. The caller then calls
 * setProdutoComplemento with a record to copy into the fields, or with null for a new entry. On
 * save, the field values are copied into the held object, which is created if missing, and checked
 * with Bean Validation. The object is then saved when its id is null or updated otherwise, and the
 * window closes. The produtoComplemento field is the state shared by setProdutoComplemento,
 * getProdutoComplemento and onSalva.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.ProdutoComplemento;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoComplementoService;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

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
public class ProdutoComplementoFormController extends MaximaController implements Initializable {

    /**
     * This is null until setProdutoComplemento passes a record or the first save attempt creates
     * one.
     */
    private ProdutoComplemento produtoComplemento;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ProdutoComplementoService produtoComplementoService;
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
    @FXML
    private TextField tfPrecoCusto;
    @FXML
    private TextField tfPrecoVenda;

    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // The combos are filled here, before the caller's later setProdutoComplemento selects the
        // record's category and unit in them.
        loadCombos();
        setMascaras();
        registraAcoes();
    }

    @FXML
    private void onSalva(ActionEvent event) {
        /**
         * getProdutoComplemento carrega o objeto com os dados da 
         * tela, mas nao salva; a validacao dos campos e feita
         * com Bean Validation sobre o objeto
         */
        produtoComplemento = getProdutoComplemento();
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        // An empty set means the object passed every constraint declared on ProdutoComplemento.
        Set<ConstraintViolation<ProdutoComplemento>> violations = validator.validate(produtoComplemento);
        String mensagemError = "";
        // Each message gets a trailing newline and is concatenated, starting from "". For example,
        // messages A and B give "A\nB\n". A Set has no fixed order, so the messages may appear in
        // any order.
        mensagemError = violations.stream().map((obj) -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);
        // Any violation stops the save and keeps the window open. The held object already carries
        // the field values, so the next attempt reuses the same instance.
        if (!mensagemError.isEmpty()){
            MaximaAlert.aviso(stageManager, mensagemError);
            return;
        }
        String mensagem;
        // A null id marks a record not yet persisted, so it is saved; a record with an id is
        // updated.
        if (produtoComplemento.getId() == null){
            produtoComplementoService.save(produtoComplemento);
            mensagem = "Complemento adicionado com sucesso.";
        } else {
            produtoComplementoService.update(produtoComplemento);
            mensagem = "Complemento alterado com sucesso.";            
        }
        MaximaAlert.informe(stageManager, mensagem);
        // The window is found through a field's scene. Closing it returns control to the caller's
        // showAndWait.
        Stage stage = (Stage) tfNome.getScene().getWindow();
        stage.close();
    }

    private ProdutoComplemento getProdutoComplemento() {
        
        // A new object is created only the first time a new entry is saved. A failed validation
        // keeps it, so later attempts do not create another.
        if (produtoComplemento == null){
            produtoComplemento = new ProdutoComplemento();
        }
        // Surrounding spaces are trimmed, so a name of only spaces becomes empty before
        // validation.
        produtoComplemento.setNome(tfNome.getText().trim());
        produtoComplemento.setAtivo(cbAtivo.isSelected());
        produtoComplemento.setCategoriaProduto(cbCategoria.getSelectionModel().getSelectedItem());
        produtoComplemento.setUnidade(cbUnidade.getSelectionModel().getSelectedItem());
        // The masked currency text is converted to BigDecimal by MaximaNumber.moneyToBigDecimal.
        produtoComplemento.setUltimoCusto(MaximaNumber.moneyToBigDecimal(tfPrecoCusto.getText()));
        produtoComplemento.setPrecoVenda(MaximaNumber.moneyToBigDecimal(tfPrecoVenda.getText()));

        return produtoComplemento;
        
    }

    public void setProdutoComplemento(ProdutoComplemento pc) {
        produtoComplemento = pc;
        // With null, the fields keep their FXML defaults for a new entry.
        if (produtoComplemento != null) {
            tfId.setText(produtoComplemento.getId().toString());
            cbAtivo.setSelected(produtoComplemento.getAtivo());
            tfNome.setText(produtoComplemento.getNome());
            cbCategoria.getSelectionModel().select(produtoComplemento.getCategoriaProduto());
            cbUnidade.getSelectionModel().select(produtoComplemento.getUnidade());
            // Prices are written with 2 decimal places, in the same form the monetary mask on
            // these fields edits.
            tfPrecoCusto.setText(MaximaNumber.bigDecimalToString(produtoComplemento.getUltimoCusto(), 2));
            tfPrecoVenda.setText(MaximaNumber.bigDecimalToString(produtoComplemento.getPrecoVenda(), 2));
            tfNome.requestFocus(); 
        }
    }

    private void setMascaras() {
        MaximaMask.monetaryField(tfPrecoCusto);
        MaximaMask.monetaryField(tfPrecoVenda);
    }

    private void loadCombos() {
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
