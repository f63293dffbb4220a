/*
 * Lists SPED file records in a table and opens a modal form to generate a new one. On JavaFX
 * initialization it sets the button icon, creates the backing observable list, binds three columns
 * to Sped properties by name, fills the table and wires the button. The list has to exist before
 * loadTabela runs, because loadTabela clears it. Pressing the button blocks on the form window and
 * reloads the table once that window closes.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.modelo.ConfiguracaoFiscalEntradaSaida;
import br.com.jalrira.fiscal.modelo.Sped;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class SpedController extends MaximaController implements Initializable {
    
    /**
     * Resolved lazily by Spring and used as the owner for the dialog window and the warning
     * alerts.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
       
    @FXML
    private Button btnNovo;

    @FXML
    private TableView<Sped> tabela;

    @FXML
    private TableColumn<Sped, String> colDataInicio;

    @FXML
    private TableColumn<Sped, String> colDataFinal;
    
    @FXML
    private TableColumn<Sped, String> colDataArquivo;

    /**
     * The table's item list, shared by loadTabela and the table. It is created once in initialize
     * and refilled in place.
     */
    private ObservableList<Sped> spedList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        
        // Created before setColumnProperties and loadTabela, since loadTabela calls clear on it.
        spedList = FXCollections.observableArrayList();

        setColumnProperties();

        loadTabela();

        registraAcoes();
    }

    /**
     * Builds the window from the SpedForm FXML and blocks in showAndWait until the user closes it.
     * An IOException while loading is logged and shown as a warning, so it never reaches the
     * button handler.
     */
    private void abreForm(ConfiguracaoFiscalEntradaSaida configuracaoFiscalEntradaSaida) {        
        try {                                    
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/fiscal/sped/SpedForm.fxml", "Gerar Arquivo SPED");
            stage.showAndWait();            
        } catch (IOException ex) {
            Logger.getLogger(SpedController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form tipo de SPED.\n" + ex.getMessage());
        }                
    }

    private void novoConfiguracaoFiscalEntradaSaida() {
        abreForm(null);
        // Runs only after abreForm returns, which is after the modal window closes, so the reload
        // comes after the form has finished.
        loadTabela();
    }
    
    private void loadTabela() {
        // Clearing first means each reload replaces the rows instead of appending to them.
        spedList.clear();

        spedList.addAll(new Sped[0]);

        tabela.setItems(spedList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());        
    }

    private void setColumnProperties() {
        // PropertyValueFactory finds the named property on Sped by reflection, through a
        // dataInicioProperty method or a getDataInicio getter. A misspelled name leaves the cells
        // blank without throwing.
        colDataInicio.setCellValueFactory(new PropertyValueFactory<>("dataInicio"));
        colDataFinal.setCellValueFactory(new PropertyValueFactory<>("dataFinal"));
        colDataArquivo.setCellValueFactory(new PropertyValueFactory<>("dataArquivo"));
    }       

    private void registraAcoes() {
        btnNovo.setOnAction(event -> {
            novoConfiguracaoFiscalEntradaSaida();
        });
    }

}
