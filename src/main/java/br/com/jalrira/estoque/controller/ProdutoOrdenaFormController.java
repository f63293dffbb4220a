/*
 * Lets the user reorder products and save the new order. Setup happens in inicializa, since
 * initialize is empty: it fetches the ordered list, wires the three buttons and shows the list.
 * Moving up or down swaps the selected product with its neighbour in produtos and then rebuilds
 * the ListView from a copy. Saving sends the displayed items to the service and closes the window
 * only on success.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.ProdutoService;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ProdutoOrdenaFormController extends MaximaController implements Initializable {

    @FXML
    private ListView<Produto> listView;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnSubir;
    @FXML
    private Button btnDescer;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ProdutoService produtoService;

    /**
     * Working order of the products; the ListView shows a copy of it made by carregaCombos.
     */
    private List<Produto> produtos;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @Override
    public void inicializa() {
        produtos = produtoService.getListaOrdenada();
        carregaIcones();
        registraAcoes();
        carregaCombos();
    }

    private void salva() {
        try {
            produtoService.salvaListaOrdenada(listView.getItems());
            MaximaAlert.informe(stageManager, "Ordenação salva com sucesso.");

            // Reached only when the service did not throw; on MaximaException the warning is shown
            // and the form stays open.
            fecharForm();

        } catch (MaximaException ex) {
            Logger.getLogger(ProdutoOrdenaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível salvar lista ordenada.");
        }
    }

    private void subir() {
        Produto produto = listView.getSelectionModel().getSelectedItem();
        if (produto == null) {
            return;
        }

        // The selected index is also the index in produtos, because the items are a copy in the
        // same order. At index 0 there is nothing above, so nothing moves.
        int posicao = listView.getSelectionModel().getSelectedIndex();
        if (posicao == 0) {
            return;
        }

        // For a selection at index 3, the products at 2 and 3 trade places and the list scrolls to
        // index 2.
        Produto produtoTroca = produtos.get(posicao - 1);
        produtos.set(posicao, produtoTroca);
        produtos.set(posicao - 1, produto);
        listView.scrollTo(posicao - 1);
        carregaCombos();
    }

    private void descer() {
        Produto produto = listView.getSelectionModel().getSelectedItem();
        if (produto == null) {
            return;
        }

        int posicao = listView.getSelectionModel().getSelectedIndex();
        // With five products the last index is 4, so a product selected there stays where it is.
        if (posicao == produtos.size() - 1) {
            return;
        }

        Produto produtoTroca = produtos.get(posicao + 1);
        produtos.set(posicao, produtoTroca);
        produtos.set(posicao + 1, produto);
        listView.scrollTo(posicao + 1);
        carregaCombos();
    }

    private void carregaCombos() {
        // A fresh observable copy is set each time, so changes to produtos show only after this
        // call.
        listView.setItems(FXCollections.observableArrayList(produtos));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> salva());
        btnSubir.setOnAction(event -> subir());
        btnDescer.setOnAction(event -> descer());
    }

    private void fecharForm() {
        Stage form = (Stage) btnSalva.getScene().getWindow();
        form.close();
    }

}
