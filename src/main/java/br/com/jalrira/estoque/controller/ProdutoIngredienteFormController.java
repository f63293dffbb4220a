/*
 * Runs a JavaFX form, managed by Spring, that edits one product ingredient: the user picks a raw
 * material by code or through a search dialog, enters a quantity and a unit, and sees the total
 * cost as unit cost times quantity. After initialize wires the controls, the caller passes an
 * existing ingredient or null to inicializa, and reads getIngrediente once the window closes. Each
 * way of picking a raw material sets materiaPrima and then calls loadDadosMateriaPrima, which
 * refills the fields and recomputes the cost.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.estoque.modelo.ProdutoIngrediente;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.MateriaPrimaService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ProdutoIngredienteFormController extends MaximaController implements Initializable {

	/**
	 * Object handed back to the caller; get() replaces it with a new instance when it is null or
	 * has no id.
	 */
	private ProdutoIngrediente ingrediente;
	/**
	 * Raw material now selected; null makes loadDadosMateriaPrima clear the form.
	 */
	private MateriaPrima materiaPrima;

	@Lazy
	@Autowired
	private StageManager stageManager;

	@Autowired
	private ProdutoService produtoService;

	@Autowired
	private UnidadeService unidadeService;

	@Autowired
	private MateriaPrimaService materiaPrimaService;

	@FXML
	private TextField tfId;
	@FXML
	private Button btnSalva;
	@FXML
	private Button btnProdutoPesquisa;

	@FXML
	private ComboBox<Unidade> cbUnidade;

	@FXML
	private TextField tfQuantidade;

	@FXML
	private TextField tfCustoUnitario;
	@FXML
	private TextField tfCustoTotal;

	@FXML
	private TextField tfMateriaPrimaPesquisa;
	@FXML
	private TextField tfMateriaPrimaNome;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		carregaIcones();
		loadCombos();
		setMascaras();
		registraAcoes();
	}

	/**
	 * Resets materiaPrima first so that a selection from an earlier use of this controller does
	 * not carry over. loadDadosMateriaPrima runs before the stored quantity and unit are applied,
	 * so the ingredient's own unit overrides the raw material's default unit.
	 */
	public void inicializa(ProdutoIngrediente produtoIngrediente) {
		materiaPrima = null;

		ingrediente = produtoIngrediente;
		if (ingrediente != null) {
			materiaPrima = ingrediente.getMateriaPrima();
		}

		loadDadosMateriaPrima();

		if (ingrediente != null) {
			BigDecimal quantidade = ingrediente.getQuantidade();
			if (quantidade != null) {
				// Passes the stored scale, so a quantity of 1.500 is shown with three decimals
				// rather than being rounded.
				tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, quantidade.scale()));
			}
			if (ingrediente.getUnidade() != null) {
				cbUnidade.getSelectionModel().select(ingrediente.getUnidade());
			}
			calculaPrecoCusto();
		}
	}

	public ProdutoIngrediente getIngrediente() {
		return ingrediente;
	}

	/**
	 * get() must run before validation because validaForm checks the ingredient object, not the
	 * text fields.
	 */
	private void salva() {
		get();

		if (!validaForm()) {
			return;
		}

		fechaForm();
	}

	private void get() {
		// An ingredient without an id is rebuilt on each save, so the caller must take the result
		// from getIngrediente rather than from the object it passed in.
		if ((ingrediente == null) || (ingrediente.getId() == null)) {
			ingrediente = new ProdutoIngrediente();
		}

		// The cost comes from the displayed total, so it reflects the last calculaPrecoCusto run.
		ingrediente.setCusto(MaximaNumber.moneyToBigDecimal(tfCustoTotal.getText()));
		ingrediente.setQuantidade(MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText()));
		ingrediente.setMateriaPrima(materiaPrima);
		ingrediente.setUnidade(cbUnidade.getSelectionModel().getSelectedItem());
	}

	/**
	 * Shows 0,00 when the quantity or unit cost is missing, zero or negative. For example, a unit
	 * cost of 2,50 and a quantity of 3 give 7.50, and 1,25 × 0,5 = 0.625 rounds half-even to 0.62.
	 */
	private void calculaPrecoCusto() {
		BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());

		if ((quantidade == null) || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
			tfCustoTotal.setText("0,00");
			return;
		}

		BigDecimal custoUnitario = MaximaNumber.moneyToBigDecimal(tfCustoUnitario.getText());
		if ((custoUnitario == null) || custoUnitario.compareTo(BigDecimal.ZERO) <= 0) {
			tfCustoTotal.setText("0,00");
			return;
		}

		BigDecimal custoTotal = custoUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
		tfCustoTotal.setText(MaximaNumber.bigDecimalToString(custoTotal, 2));
	}

	/**
	 * Runs both checks even after one fails, so every invalid field is marked at once; removing
	 * the error class clears earlier marks.
	 */
	private boolean validaForm() {
		boolean valido = true;

		if ((ingrediente.getQuantidade() == null) || ingrediente.getQuantidade().compareTo(BigDecimal.ZERO) <= 0) {
			tfQuantidade.getStyleClass().add("error");
			valido = false;

		} else {
			tfQuantidade.getStyleClass().remove("error");

		}

		if (ingrediente.getMateriaPrima() == null) {
			tfMateriaPrimaPesquisa.getStyleClass().add("error");
			valido = false;

		} else {
			tfMateriaPrimaPesquisa.getStyleClass().remove("error");

		}

		return valido;
	}

	private void setMascaras() {
		MaximaMask.monetaryField(tfCustoUnitario);
		MaximaMask.monetaryField(tfCustoTotal);
	}

	private void loadCombos() {
		cbUnidade.setItems(FXCollections.observableArrayList(unidadeService.list()));
	}

	private void carregaIcones() {
		btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
		btnProdutoPesquisa.setGraphic(new MaximaIcone().getPesquisa());
	}

	private void registraAcoes() {
		btnSalva.setOnAction(event -> salva());

		// The total is recomputed on each key release in the quantity field.
		tfQuantidade.setOnKeyReleased(evt -> calculaPrecoCusto());

		tfMateriaPrimaPesquisa.setOnKeyPressed(evt -> {
			if (evt.getCode() == KeyCode.ENTER) {
				pesquisaMateriaPrima();
			}
		});
		btnProdutoPesquisa.setOnAction(event -> pesquisaMateriaPrimaForm());
	}

	/**
	 * Blank input is ignored; an unknown code opens the search dialog, prefilled with the typed
	 * text.
	 */
	private void pesquisaMateriaPrima() {
		String materiaPrimaCodigo = tfMateriaPrimaPesquisa.getText().trim();

		if (materiaPrimaCodigo.isEmpty()) {
			return;
		}

		materiaPrima = materiaPrimaService.getByCodigo(materiaPrimaCodigo);

		if (materiaPrima != null) {
			loadDadosMateriaPrima();

		} else {
			pesquisaMateriaPrimaForm();
		}
	}

	/**
	 * showAndWait blocks until the dialog closes; whatever the dialog returns, including null,
	 * replaces materiaPrima, and null clears the form.
	 */
	private void pesquisaMateriaPrimaForm() {
		try {
			Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/materiaPrima/MateriaPrimaPesquisa.fxml", "Pesquisa de materiaPrima");

			MateriaPrimaPesquisaController controller = (MateriaPrimaPesquisaController) stage.getUserData();
			controller.setValorPesquisa(tfMateriaPrimaPesquisa.getText().trim());

			stage.showAndWait();

			materiaPrima = controller.getMateriaPrimaSelecionado();
			loadDadosMateriaPrima();

		} catch (IOException ex) {
			Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
			MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'MateriaPrimaPesquisa.fxml'");
		}

	}

	private void loadDadosMateriaPrima() {

		// Unit cost is taken from the material's last cost at two decimals, and the quantity text
		// is selected so that typing replaces it.
		if (materiaPrima != null) {
			tfMateriaPrimaPesquisa.setText(materiaPrima.getCodigo());
			tfMateriaPrimaNome.setText(materiaPrima.getNome().toUpperCase());

			tfCustoUnitario.setText(MaximaNumber.bigDecimalToString(materiaPrima.getUltimoCusto(), 2));
			cbUnidade.getSelectionModel().select(materiaPrima.getUnidade());

			tfQuantidade.requestFocus();
			tfQuantidade.selectAll();

		} else {
			// Clears every input and returns focus to the code field for a new search.
			tfMateriaPrimaNome.setText("");
			tfMateriaPrimaPesquisa.setText("");

			tfQuantidade.setText("");
			tfCustoUnitario.setText("");
			cbUnidade.getSelectionModel().select(null);

			tfMateriaPrimaPesquisa.requestFocus();
		}

		// Runs in both branches, so the total always matches the fields just loaded or cleared.
		calculaPrecoCusto();
	}

	private void fechaForm() {
		// The window is reached through tfId's scene; closing it ends the caller's wait.
		Stage stage = (Stage) tfId.getScene().getWindow();
		stage.close();
	}
}
