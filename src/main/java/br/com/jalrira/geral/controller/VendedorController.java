/*
 * Lists all sellers in a table and gates add, edit and delete on the actions the current user is
 * allowed. inicializa loads those actions from UsuarioService for the user held by stageManager
 * and the Vendedor control. Each action checks acaoPermitida first and returns at once if it is
 * refused. Create and edit share formVendedor, which opens the VendedorFormController dialog,
 * passes it null or the selected Vendedor, and blocks until the dialog is closed. The table is
 * then reloaded. There is no search filter, and btnAtualiza simply reloads.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.VendedorService;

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
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class VendedorController extends MaximaController implements Initializable{

    @Lazy
    @Autowired
    private StageManager stageManager;
    
    @FXML
    private Button btnNovo;
    
    @FXML
    private Button btnEdita;
    
    @FXML
    private Button btnDelete;
    
    @FXML
    private Button btnAtualiza;
    
    @FXML
    private TableView<Vendedor> tabela;

    @FXML
    private TableColumn<Vendedor, String> colNome;

    @FXML
    private TableColumn<Vendedor, String> colCPF;
    
    @FXML
    private TableColumn<Vendedor, String> colLogin;
    
    @FXML
    private TableColumn<Vendedor, String> colId;
    
    @Autowired
    private VendedorService vendedorService;
    
    @Autowired
    private UsuarioService usuarioService;
    
    /**
     * Backing list for the table, cleared and refilled in place by loadTabela.
     */
    private ObservableList<Vendedor> vendedorList;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        vendedorList  = FXCollections.observableArrayList();
        
        tabela.setOnMouseClicked((MouseEvent event) -> {
            // A double click goes through editaVendedor, so it passes the same EDIT permission
            // check as the button.
            if(event.getClickCount() == 2){
                editaVendedor();
            }
        });
        
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }  
    
    @Override
    public void inicializa() {
        // acoes is inherited from MaximaController and holds this user's permitted actions for
        // sellers. It must be loaded before any add, edit or delete handler runs, since each check
        // reads it.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Vendedor);
    }
   
    private void novoVendedor(){
        // Permission is checked first, so a refused user never reaches the form.
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)){
            return;
        }
        formVendedor(null);
        // The table reloads after the dialog closes, whether or not anything was saved.
        loadTabela();
    } 
    
    private void editaVendedor(){
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)){
            return;
        }
         
        // The selection is read only after the permission check passes; with none selected, the
        // user is alerted and nothing opens.
        Vendedor vendedor = tabela.getSelectionModel().getSelectedItem();
        if (vendedor == null) {
            MaximaAlert.alerta("Selecione um vendedor para editar.");
            return;
        }
       
        // The selected row object itself is handed to the form, not its id.
        formVendedor(vendedor);
        loadTabela();
    } 
    
    private void formVendedor(Vendedor vendedor){
        try {
            // One FXML and one title serve both creating and editing; vendedor is null for a new
            // seller.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/vendedor/VendedorForm.fxml", "Edita Vendedor");
            VendedorFormController controller = (VendedorFormController) stage.getUserData();
            // Must run before showAndWait, which blocks until the dialog is closed.
            controller.inicializa(vendedor);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(VendedorController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir form vendedor.\n"+ex.getMessage());
        }
    } 
    
    private void deleteVendedor(){
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)){
            return;
        }
        Vendedor vendedor = tabela.getSelectionModel().getSelectedItem();
        if (vendedor == null) {
            MaximaAlert.alerta("Selecione um vendedor para remover.");
            return;
        }
        // Answering no skips the delete, but the table is reloaded either way.
        if(MaximaAlert.SIM_NAO(stageManager,"Deseja remover o vendedor: '" + vendedor.getNome() + "'?")){
            // Any exception from deleteById leaves the method here, skipping both the success
            // message and the reload.
            vendedorService.deleteById(vendedor.getId());
            MaximaAlert.informe(stageManager,"Vendedor deletado com sucesso.");
        }
        loadTabela();
    }

    private void loadTabela(){
        vendedorList.clear();
        // Every seller the service returns is shown; btnAtualiza repeats exactly this query.
        vendedorList.addAll(vendedorService.list());
        tabela.setItems(vendedorList);
    }
    
    private void carregaIcones(){
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }
    
    private void setColumnProperties() {
        // Each string is a Vendedor property name, e.g. "cpf" reads getCpf(), so renaming a
        // property means changing these strings too.
        colId.setCellValueFactory(new PropertyValueFactory("id"));
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
        colCPF.setCellValueFactory(new PropertyValueFactory("cpf"));
        colLogin.setCellValueFactory(new PropertyValueFactory("login"));
    }
    
    private void registraAcoes(){
        btnNovo.setOnAction((ActionEvent event) -> {
            novoVendedor();
        });
        btnEdita.setOnAction((ActionEvent event) -> {
            editaVendedor();
        });
        btnDelete.setOnAction((ActionEvent event) -> {
            deleteVendedor();
        });
        btnAtualiza.setOnAction((ActionEvent event) -> {
            loadTabela();
        });
    }
     
}
