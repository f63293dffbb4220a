/*
 * Shows vehicles in a table filtered by the search field, and lets the user create or edit one in
 * a modal form, or delete the selected one after confirming. initialize sets the button icons,
 * binds the columns, fills the table and attaches the handlers. Every action ends in loadTabela,
 * which queries VeiculoService again with the trimmed search text and refills veiculoList, the
 * list the table shows. Create and edit open VeiculoFormController through MaximaDialogFX and hand
 * it null or the selected id. They then block in showAndWait until the form closes, so the reload
 * that follows sees any saved change.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Veiculo;
import br.com.jalrira.geral.service.VeiculoService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class VeiculoController extends MaximaController implements Initializable{

    @Lazy @Autowired
    private StageManager stageManager;
    
    @FXML
    private Button btnNovo;
    
    @FXML
    private Button btnEdita;
    
    @FXML
    private Button btnDelete;
    
    @FXML
    private Button btnPesquisa;
    
    @FXML
    private TextField tfPesquisa;
    
    @FXML
    private TableView<Veiculo> tabela;

    @FXML
    private TableColumn<Veiculo, String> colNome;

    @FXML
    private TableColumn<Veiculo, String> colCodigo;
    
    @FXML
    private TableColumn<Veiculo, String> colEstado;
    
    @Autowired
    private VeiculoService veiculoService;
    
    /**
     * Single backing list for the table; loadTabela clears and refills this same instance instead
     * of replacing it.
     */
    private ObservableList<Veiculo> veiculoList;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // Must exist before loadTabela runs at the end of this method, because loadTabela clears
        // it first.
        veiculoList  = FXCollections.observableArrayList();
        
        tabela.setOnMouseClicked((MouseEvent event) -> {
            // Only a double click opens the editor; a single click just changes the selection,
            // which edit and delete read.
            if(event.getClickCount() == 2){
                editaVeiculo();
            }
        });
        
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }
    
    private void novoVeiculo(){
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/veiculo/VeiculoForm.fxml", "Novo Veiculo");
            // The form controller is read back from the stage's user data; if that value is of
            // another type, this cast throws ClassCastException.
            VeiculoFormController controller = (VeiculoFormController) stage.getUserData();
            // Null tells the form to start a new vehicle. This call has to come before
            // showAndWait, which blocks until the window closes.
            controller.inicializa(null);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(VeiculoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir form veiculo.\n"+ex.getMessage());
        }
        // Runs whether the form saved, was closed without saving or failed to open, so the table
        // always shows the service's current data afterwards.
        loadTabela();
    }
    
    private void editaVeiculo(){
        Veiculo veiculo = tabela.getSelectionModel().getSelectedItem();
        // With no row selected the user is warned and no form opens.
        if (veiculo == null) {
            MaximaAlert.aviso(stageManager,"Selecione um veiculo para editar.");
            return;
        }
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/veiculo/VeiculoForm.fxml", "Edita Veiculo");
            VeiculoFormController controller = (VeiculoFormController) stage.getUserData();
            // Only the id is passed; the form loads its own copy of the vehicle through
            // VeiculoService.
            controller.inicializa(veiculo.getId());
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(VeiculoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager,"Ocorreu um erro ao abrir form veiculo.\n"+ex.getMessage());
        }
        loadTabela();
    } 
    
    private void deleteVeiculo(){
        Veiculo veiculo = tabela.getSelectionModel().getSelectedItem();
        if (veiculo == null) {
            MaximaAlert.aviso(stageManager,"Selecione um veiculo para remover.");
            return;
        }
        // SIM_NAO asks a yes/no question; answering no leaves the data and the table untouched.
        if(MaximaAlert.SIM_NAO(stageManager,"Deseja remover o veiculo: '" + veiculo.getNome() + "'?")){
            try {
                veiculoService.deleteById(veiculo.getId());
                MaximaAlert.informe(stageManager,"Veiculo deletado com sucesso.");
                // The table reloads only after a successful delete; on MaximaException the message
                // is shown and the list stays as it was.
                loadTabela();
            } catch (MaximaException ex) {
                Logger.getLogger(VeiculoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager,ex.getMessage());
            }
        }
    }
          
    
    private void loadTabela(){
        veiculoList.clear();
        // The search text is trimmed before it reaches the service, so '  ABC ' and 'ABC' give the
        // same query, and an empty field passes an empty string.
        veiculoList.addAll(veiculoService.lista(tfPesquisa.getText().trim()));
        tabela.setItems(veiculoList);
    }
    
    private void carregaIcones(){
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }
    
    private void setColumnProperties() {
        // Values are found by property name, e.g. "placa" reads getPlaca(), so renaming a Veiculo
        // property means changing these strings too; the code column shows the plate.
        colCodigo.setCellValueFactory(new PropertyValueFactory("placa"));
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
        colEstado.setCellValueFactory(new PropertyValueFactory("estado"));
       
    }
    
    private void registraAcoes(){
        btnNovo.setOnAction((ActionEvent event) -> {
            novoVeiculo();
        });
        btnEdita.setOnAction((ActionEvent event) -> {
            editaVeiculo();
        });
        btnDelete.setOnAction((ActionEvent event) -> {
            deleteVeiculo();
        });
        btnPesquisa.setOnAction((ActionEvent event) -> {
            loadTabela();
        });
        tfPesquisa.setOnKeyPressed((KeyEvent event) -> {
            // Pressing Enter in the search field runs the same reload as the search button.
            if(event.getCode() == KeyCode.ENTER){
               loadTabela();
            }
        });
    }
     
}
