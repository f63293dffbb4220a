/*
 * Form for picking one permission control for a user profile item and ticking the actions allowed
 * on it. FXML injects the widgets, and initialize wires the save button and the combo listener
 * before any data arrives. The caller then passes inicializa the item being edited, or null, plus
 * the items already on the profile. Choosing a control rebuilds one checkbox per action in
 * paneAcoes. Saving validates, writes the control, ticked actions and a joined description into
 * perfilItem, closes the window, and the caller reads the result back through getPerfilItem.
 */
package br.com.jalrira.administrativo.controller;

import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItem;
import br.com.jalrira.administrativo.service.UsuarioPerfilService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class UsuarioPerfilItemFormController extends MaximaController implements Initializable {
    
    @Lazy
    @Autowired
    private StageManager stageManager;
    
    @Autowired
    private UsuarioPerfilService perfilService;
    
    @FXML private ComboBox<PermissaoControle> cbbControle;
    @FXML private Button btnSalva;
    @FXML private Pane paneAcoes;
    
    /**
     * Rebuilt by every loadAcoes call that has a control; salva reads it to learn which actions
     * are ticked.
     */
    private List<CheckBox> cbAcoes;
    /**
     * Null until inicializa gets an existing item or salva creates one, so a null result after
     * closing means nothing was saved.
     */
    private UsuarioPerfilItem perfilItem;
    private List<PermissaoControleAcao> acoesSelecionadas;
    private List<UsuarioPerfilItem> controles;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
    }
    
    /**
     * An existing item locks the combo to its own control, while a new item is offered only the
     * controls not yet on the profile; if the profile already holds items for two controls, those
     * two are left out.
     */
    public void inicializa(UsuarioPerfilItem perfilItem, List<UsuarioPerfilItem> controles) {
        cbAcoes = new ArrayList<>();
        acoesSelecionadas = new ArrayList<>();
        this.perfilItem = perfilItem;
        List<PermissaoControle> comboControle = new ArrayList<>();
        
        if(this.perfilItem != null)
        {
            // Selecting fires the combo listener, which loads the actions with none ticked.
            cbbControle.getSelectionModel().select(this.perfilItem.getControle());
            acoesSelecionadas = perfilService.permissaoControleAcaos(perfilItem);
            // Runs after the selection so the stored actions replace the listener's unticked
            // boxes.
            loadAcoes(this.perfilItem.getControle(), acoesSelecionadas);
            comboControle.add(this.perfilItem.getControle());
        }
        else 
        {
            for(PermissaoControle cont : PermissaoControle.values()) 
            {
                // A null or empty list means every control is still free.
                if(controles == null || controles.isEmpty())
                {
                    comboControle.add(cont);
                }
                else
                {
                    boolean existe = false;
                    for(UsuarioPerfilItem item : controles)
                    {
                        if(item.getControle().equals(cont))
                        {
                            existe = true;
                            break;
                        }
                    }
                    if(!existe) 
                    {
                        comboControle.add(cont);
                    }
                }
            }
        }
        carregaCombos(comboControle);
    }
    
    public UsuarioPerfilItem getPerfilItem() {
        return this.perfilItem;
    }
    
    /**
     * A failed validation leaves perfilItem untouched and the window open.
     */
    private void salva() {
        if(!validaForm()) 
        {
            return;
        }
        if(this.perfilItem == null)
        {
            this.perfilItem = new UsuarioPerfilItem();
        }
        this.perfilItem.setControle(cbbControle.getSelectionModel().getSelectedItem());
        // Rebuilt from the ticked boxes only, so actions unticked in this session are dropped from
        // the item.
        this.acoesSelecionadas = new ArrayList<>();
        String descricao = "";
        for(CheckBox cb : cbAcoes)
        {
            if(cb.isSelected())
            {
                // The id was set from the action's toString in loadAcoes, so this lookup needs
                // toString to return the constant's name.
                PermissaoControleAcao acao = PermissaoControleAcao.valueOf(cb.getId());
                acoesSelecionadas.add(acao);
                // The separator goes only between entries: ticking two actions gives "A | B", and
                // ticking none gives an empty description.
                if(!descricao.isEmpty())
                {
                    descricao += " | ";
                }
                descricao += acao.toString();
            }
        }
        this.perfilItem.setDescricao(descricao);
        this.perfilItem.setAcoes(acoesSelecionadas);
        fechar();
    }
    
    private boolean validaForm() {
        boolean valido = true;
        PermissaoControle controle = cbbControle.getSelectionModel().getSelectedItem();
        if(controle == null)
        {
            // Marks the combo with the "error" style class; the else branch removes it so a
            // corrected form loses the mark.
            cbbControle.getStyleClass().add("error");
            valido = false;
        }
        else {
            cbbControle.getStyleClass().remove("error");
        }
        return valido;
    }
    
    private void carregaCombos(List<PermissaoControle> controles) {
        cbbControle.setItems(FXCollections.observableArrayList(controles));
    }
    
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }
    
    private void registraAcoes() {
        btnSalva.setOnAction(event -> salva());
        cbbControle.valueProperty().addListener(new ChangeListener<PermissaoControle>() {
            @Override
            public void changed(ObservableValue ov, PermissaoControle t, PermissaoControle t1) {
                // A control chosen by the user starts with every action unticked, discarding ticks
                // made for the previous control.
                loadAcoes(t1, null);
            }    
        });
    }
    
    private void loadAcoes(PermissaoControle controle, List<PermissaoControleAcao> selecionadas) {
        // Cleared before the null check so an emptied combo also empties the pane.
        paneAcoes.getChildren().clear();
        if(controle == null)
        {
            return;
        }
        
        int margemEsquerda = 20;
        int margemTop = 20;
        
        // A fresh list keeps boxes of a previous control out of salva.
        cbAcoes = new ArrayList<>();
        for(PermissaoControleAcao ac : controle.getAcoes()) 
        {
            boolean selecionada = false;
            if(selecionadas != null)
            {
                for(PermissaoControleAcao a : selecionadas)
                { 
                    if(ac.equals(a))
                    {
                        selecionada = true;
                        break;
                    }
                }
            }
            CheckBox cb = new CheckBox();
            cb.setText(ac.toString());
            // Boxes stack 30 pixels apart from (20, 20), so the third action sits at y 80.
            cb.setLayoutX(margemEsquerda);
            cb.setLayoutY(margemTop);
            cb.setId(ac.toString());
            cb.setSelected(selecionada);
            paneAcoes.getChildren().add(cb);
            cbAcoes.add(cb);
            margemTop += 30;
        }
    }
    
    private void fechar() {
        // Closes whichever window holds the save button, so the form must be shown in its own
        // stage.
        Stage form = (Stage) btnSalva.getScene().getWindow();
        form.close();
    }
}
