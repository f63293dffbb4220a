/*
 * Backs the modal form for a single DepartamentoImpressora. The list screen calls
 * setDepartamentoImpressora after loading; when given a record, it fills the nome, impressora and
 * imprime-entrega fields. On save, the trimmed text and the checkbox state are copied back into
 * that record, or into a new one. A record without an id is saved and one with an id is updated. A
 * notice is then shown and the window closes, which releases the caller's showAndWait.
 */
package br.com.jalrira.food.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.food.modelo.DepartamentoImpressora;
import br.com.jalrira.food.service.DepartamentoImpressoraService;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class DepartamentoImpressoraFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfNome;

    @FXML
    private TextField tfImpressora;

    @FXML
    private CheckBox cbbImprimeEntrega;

    @FXML
    private Button btnSalva;

    /**
     * Holds the record under edit. It is null for a new entry until getDepartamentoImpressora
     * creates one.
     */
    private DepartamentoImpressora departamentoImpressora;

    @Autowired
    private DepartamentoImpressoraService departamentoImpressoraService;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
    }

    @FXML
    private void onSalva(ActionEvent event) {
        departamentoImpressora = getDepartamentoImpressora();
        String mensagem;
        // A null id marks a record not yet stored, such as the fresh object built for a new entry.
        if (departamentoImpressora.getId() == null) {
            departamentoImpressoraService.save(departamentoImpressora);
            mensagem = "Departamento adicionado com sucesso.";
        } else {
            departamentoImpressoraService.update(departamentoImpressora);
            mensagem = "Departamento alterado com sucesso.";
        }
        MaximaAlert.informe(stageManager, mensagem);
        // The window is reached through the field's scene. Closing it returns control to the list
        // screen, which then reloads.
        Stage stage = (Stage) tfNome.getScene().getWindow();
        stage.close();
    }

    private DepartamentoImpressora getDepartamentoImpressora() {
        if (departamentoImpressora == null) {
            departamentoImpressora = new DepartamentoImpressora();
        }
        // Surrounding spaces are dropped, so "  Bar " is stored as "Bar".
        departamentoImpressora.setNome(tfNome.getText().trim());
        departamentoImpressora.setImpressora(tfImpressora.getText().trim());
        departamentoImpressora.setImprimeEntrega(cbbImprimeEntrega.isSelected());
        return departamentoImpressora;
    }

    public void setDepartamentoImpressora(DepartamentoImpressora departamentoImpressora) {
        this.departamentoImpressora = departamentoImpressora;
        // For null the fields are left as loaded, giving an empty form for a new record.
        if (departamentoImpressora != null) {
            tfNome.setText(departamentoImpressora.getNome());
            tfImpressora.setText(departamentoImpressora.getImpressora());
            cbbImprimeEntrega.setSelected(departamentoImpressora.getImprimeEntrega());
        }
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

}
