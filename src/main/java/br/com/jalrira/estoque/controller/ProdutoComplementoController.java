/*
 * Shows every ProdutoComplemento in a table and opens a modal form to create or edit one, or
 * deletes the selected row after the user confirms. initialize sets the button icons, creates the
 * single backing list, wires double-click to editing, binds the columns and loads the rows from
 * the service. novo and editaProduto both build the window through createWindowForm. It stores the
 * form controller in the stage's user data, so the caller can pass it a record, or null for a new
 * one, before showAndWait. The table is reloaded after the window closes, so saved changes appear.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.ProdutoComplemento;
import br.com.jalrira.estoque.service.ProdutoComplementoService;

import java.io.IOException;
import java.math.BigDecimal;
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
public class ProdutoComplementoController extends MaximaController implements Initializable {

    @FXML
    private Button btNovo;
    @FXML
    private Button btEdita;
    @FXML
    private Button btDelete;
    @FXML
    private Button btAtualiza;

    @FXML
    private TableView<ProdutoComplemento> tabela;
    @FXML
    private TableColumn<ProdutoComplemento, String> colNome;
    @FXML
    private TableColumn<ProdutoComplemento, String> colCategoria;
    @FXML
    private TableColumn<ProdutoComplemento, String> colUnidade;
    @FXML
    private TableColumn<ProdutoComplemento, BigDecimal> colPrecoVenda;
    
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ProdutoComplementoService produtoComplementoService;
    
    /**
     * One list instance is reused across reloads. It is created in initialize, before the first
     * loadTabela clears it.
     */
    private ObservableList<ProdutoComplemento> produtoComplementoList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        carregaIcones();

        // This must come before loadTabela at the end of initialize, because loadTabela calls
        // clear on this list.
        produtoComplementoList = FXCollections.observableArrayList();

        // duplo clique abre a edicao do item selecionado
        tabela.setOnMouseClicked(event -> {
            // Only a double-click opens editing; a single click just selects a row. A double-click
            // with no row selected does nothing, because editaProduto checks for null.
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
        // This is null when no row is selected. In that case nothing is removed, but the table is
        // still reloaded below.
        ProdutoComplemento produto = tabela.getSelectionModel().getSelectedItem();
        if (produto != null){
            String msg = "Deseja remover o produto: '"+produto.getNome()+"'?";
            // The delete and its success message run only when confirmacao returns true.
            if (MaximaAlert.confirmacao(msg)){
                produtoComplementoService.delete(produto);
                MaximaAlert.informe(stageManager, "Produto removido com sucesso.");
            }
        }
        // The reload runs on every path, including a declined confirmation or no selection.
        loadTabela();        
    }

    @FXML
    private void atualiza(ActionEvent event) {
        loadTabela();        
    }

    @FXML
    private void novo(ActionEvent event) throws IOException {
        
        Stage stage = createWindowForm();
        // The cast works because createWindowForm put the form controller into the stage's user
        // data.
        ProdutoComplementoFormController controller = (ProdutoComplementoFormController) stage.getUserData();
        // Null tells the form to start empty, so its save builds a new record and calls save
        // instead of update.
        controller.setProdutoComplemento(null);
        stage.setTitle("Cadastro de Produto Complemento");
        // showAndWait blocks until the modal window closes, so the reload on the next line sees
        // what the form saved.
        stage.showAndWait();        
        loadTabela();
        
    }

    private void editaProduto() {
       
        ProdutoComplemento complemento = tabela.getSelectionModel().getSelectedItem();
        if (complemento != null){
            try {
                
                Stage stage = createWindowForm();
                ProdutoComplementoFormController controller = (ProdutoComplementoFormController) stage.getUserData();
                controller.setProdutoComplemento(complemento);
                stage.setTitle("Edição de Produto Complemento");
                stage.showAndWait();
                loadTabela();
                
            } catch (IOException ex) {
                // If the FXML fails to load, the error is only logged: no window opens and the
                // table is not reloaded.
                Logger.getLogger(ProdutoComplementoController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
      
    private Stage createWindowForm() throws IOException {

        final FXMLLoader loader = stageManager.loader("/fxml/estoque/produtoComplemento/ProdutoComplementoForm.fxml");
        AnchorPane content = (AnchorPane) loader.load();
        Scene scene = new Scene(content);
        ProdutoComplementoFormController controller = (ProdutoComplementoFormController) loader.getController();        

        // cria a janela
        Stage stage = new Stage();
        // APPLICATION_MODAL blocks input to the other application windows until this one closes.
        // initOwner ties the window to the main stage.
        stage.initModality(Modality.APPLICATION_MODAL);
        // Only the Stage is returned, so the user data is how callers reach the form controller.
        stage.setUserData(controller);
        stage.initStyle(StageStyle.DECORATED);
        stage.initOwner(stageManager.getStage());
        stage.setScene(scene);
        
        return stage;
        
    }


    private void setColumnProperties() {
        // PropertyValueFactory looks up a property by name, so "precoVenda" reads getPrecoVenda().
        // A name with no matching property gives empty cells rather than an error.
        colCategoria.setCellValueFactory(new PropertyValueFactory("categoriaProduto"));
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
        colUnidade.setCellValueFactory(new PropertyValueFactory("unidade"));
        colPrecoVenda.setCellValueFactory(new PropertyValueFactory("precoVenda"));                
    }

    private void loadTabela() {

        // Clearing and refilling the same list replaces its contents. setItems then sets that same
        // instance again.
        produtoComplementoList.clear();
        produtoComplementoList.addAll(produtoComplementoService.findAll());
        tabela.setItems(produtoComplementoList);

    }

    private void carregaIcones() {
        btNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btEdita.setGraphic(new MaximaIcone().edita());
        btDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }


}
