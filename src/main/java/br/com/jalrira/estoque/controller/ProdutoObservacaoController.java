/*
 * Shows every product observation in a table and lets the user create, edit, delete or refresh
 * them. Create and edit both open a modal form from createWindowForm, hand its controller either
 * null or the selected row, and block on showAndWait. After the form closes, or after a delete,
 * loadTabela refills the one shared observable list from the service's findAll.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.ProdutoObservacao;
import br.com.jalrira.estoque.service.ProdutoObservacaoService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ProdutoObservacaoController extends MaximaController implements Initializable {

	@FXML
	private Button btNovo;
	@FXML
	private Button btEdita;
	@FXML
	private Button btDelete;
	@FXML
	private Button btAtualiza;

	@FXML
	private TableView<ProdutoObservacao> tabela;
	@FXML
	private TableColumn<ProdutoObservacao, String> colNome;
	@FXML
	private TableColumn<ProdutoObservacao, String> colCategoria;
	@FXML
	private TableColumn<ProdutoObservacao, String> colUnidade;

	@Lazy
	@Autowired
	private StageManager stageManager;

	@Autowired
	private ProdutoObservacaoService produtoObservacaoService;

	private ObservableList<ProdutoObservacao> produtoObservacaoList;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// The icons and the empty list are set up before loadTabela runs, because loadTabela calls
		// clear on the list.
		carregaIcones();
		produtoObservacaoList = FXCollections.observableArrayList();
		tabela.setOnMouseClicked(event -> {
			// A double click opens the edit form for the selected row; with no row selected,
			// editaProduto does nothing.
			if (event.getClickCount() == 2) {
				editaProduto();
			}
		});

		setColumnProperties();
		loadTabela();
	}

	@FXML
	private void edita(ActionEvent event) {
		editaProduto();
	}

	@FXML
	private void delete(ActionEvent event) {
		ProdutoObservacao produto = tabela.getSelectionModel().getSelectedItem();

		// The && short-circuits, so the confirmation only appears when a row is selected, and the
		// service delete runs only when the user confirms.
		if ((produto != null) && MaximaAlert.confirmacao("Deseja remover o produto: '" + produto.getNome() + "'?")) {
			produtoObservacaoService.delete(produto);
			MaximaAlert.informe(stageManager, "Produto removido com sucesso.");
		}

		// The reload runs even when nothing was removed, so the table is refreshed either way.
		loadTabela();
	}

	@FXML
	private void atualiza(ActionEvent event) {
		loadTabela();
	}

	@FXML
	private void novo(ActionEvent event) throws IOException {
		Stage stage = createWindowForm();

		ProdutoObservacaoFormController controller = (ProdutoObservacaoFormController) stage.getUserData();
		// Passing null puts the form in create mode: its getProdutoObservacao then builds a new
		// entity on save instead of reusing one set earlier.
		controller.setProdutoObservacao(null);

		stage.setTitle("Cadastro de Produto Observacao");
		// showAndWait blocks until the modal form closes, so the reload below sees any save made
		// there.
		stage.showAndWait();

		loadTabela();
	}

	private void editaProduto() {
		ProdutoObservacao complemento = tabela.getSelectionModel().getSelectedItem();

		if (complemento != null) {

			try {
				Stage stage = createWindowForm();

				ProdutoObservacaoFormController controller = (ProdutoObservacaoFormController) stage.getUserData();
				controller.setProdutoObservacao(complemento);

				stage.setTitle("Edição de Produto Observacao");
				stage.showAndWait();

				loadTabela();

			} catch (IOException ex) {
				// A failure to load the form FXML is only logged; no window opens and the table is
				// not reloaded.
				Logger.getLogger(ProdutoObservacaoController.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Each call builds a new stage and stores the loaded controller in setUserData, so callers
	 * reach it by casting getUserData. APPLICATION_MODAL, with the main stage as owner, blocks
	 * input to other windows until the form closes.
	 */
	private Stage createWindowForm() throws IOException {
		FXMLLoader loader = stageManager.loader("/fxml/estoque/produtoObservacao/ProdutoObservacaoForm.fxml");
		AnchorPane content = (AnchorPane) loader.load();
		Scene scene = new Scene(content);

		ProdutoObservacaoFormController controller = loader.getController();

		Stage stage = new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setUserData(controller);
		stage.initStyle(StageStyle.DECORATED);
		stage.initOwner(stageManager.getStage());

		stage.setScene(scene);
		return stage;
	}

	private void setColumnProperties() {
		// PropertyValueFactory reads each cell by calling the getter named after the property; for
		// example, nome maps to getNome.
		colCategoria.setCellValueFactory(new PropertyValueFactory("categoriaProduto"));
		colNome.setCellValueFactory(new PropertyValueFactory("nome"));
		colUnidade.setCellValueFactory(new PropertyValueFactory("unidade"));
	}

	private void loadTabela() {
		produtoObservacaoList.clear();
		produtoObservacaoList.addAll(produtoObservacaoService.findAll());

		tabela.setItems(produtoObservacaoList);
	}

	private void carregaIcones() {
		btNovo.setGraphic(new MaximaIcone().getIconeNovo());
		btEdita.setGraphic(new MaximaIcone().edita());
		btDelete.setGraphic(new MaximaIcone().getIconeDelete());
		btAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
	}
}
