/*
 * Shows one touch button per product of a chosen category and records the product the operator
 * taps. A caller runs inicializa with the category, which clears any earlier choice and rebuilds
 * the grid from ProdutoService. Tapping a button stores that product and closes the window, so
 * getProduto then returns it, or null when the window was closed with btnFechar.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.ProdutoService;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PDVTouchProdutosController extends MaximaController implements Initializable {

	@Lazy
	@Autowired
	private StageManager stageManager;

	@Autowired
	private ProdutoService produtoService;

	@FXML
	private Pane paneProdutos;
	@FXML
	private AnchorPane mainPane;

	@FXML
	private Button btnFechar;

	private CategoriaProduto categoriaProduto;
	private Produto produto;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		registraAcoes();
		icones();
	}
	
	/**
	 * Must run before each display: resetting produto here is what makes getProduto return null
	 * after a close without a choice.
	 */
	public void inicializa(CategoriaProduto categoriaProduto) {
		this.categoriaProduto = categoriaProduto;
		this.produto = null;
		listaProdutos();
	}
	
	public Produto getProduto() {
		return this.produto;
	}

	private void confirma(Produto prod) {
		this.produto = prod;
		fechaForm();
	}
	
	private void listaProdutos() {
		List<Produto> produtos = produtoService.lista(this.categoriaProduto, null);

		// Both indexes start at 1, so row 0 and column 0 of the grid stay empty.
		int linha = 1;
		int coluna = 1;
		
		int largura = 278;
		int altura = 80;
		
		GridPane gridPane = new GridPane();
		gridPane.setHgap(10);
		gridPane.setVgap(10);

		for (Produto prod : produtos) {
			Button btn = new Button(prod.getNome().toUpperCase());
			btn.wrapTextProperty().setValue(true);
			btn.setPrefWidth(largura);
			btn.setPrefHeight(altura);
			btn.setFont(Font.font(18.0f));
			
			//corFundo 
			if (prod.getEstoqueAtual().compareTo(prod.getEstoqueMinimo()) <= 0) {
                btn.getStyleClass().add("btn-rich-red");
            } else {
            	btn.getStyleClass().add("btn-rich-blue");
            }
            
            btn.setOnAction(evt -> confirma(prod));
			gridPane.add(btn, coluna, linha);

			// Three buttons per row: 7 products land in columns 1, 2 and 3 of row 1, columns 1, 2
			// and 3 of row 2, and column 1 of row 3.
			coluna++;
            if (coluna > 3) {
                coluna = 1;
                linha++;
            }
		}

		// Clearing first keeps a repeated inicializa from stacking a second grid on top of the old
		// one.
		paneProdutos.getChildren().clear();
		paneProdutos.getChildren().add(gridPane);
	}
	
	private void registraAcoes() {
		btnFechar.setOnAction(evt -> fechaForm());
    }

	private void cancela() {
		this.produto = null;
		fechaForm();
	}
	
    private void fechaForm() {
        // Assumes mainPane is shown inside a Stage.
        Stage form = (Stage) mainPane.getScene().getWindow();
        form.close();
    }
    
    private void icones() {
        btnFechar.getStyleClass().add("btn-rich-red");
    }
}
