/*
 * JavaFX form for creating or editing a user profile and its list of profile items. The caller
 * loads the FXML and then calls inicializa with an existing profile or null. That either loads the
 * items from the service, filling in each item's actions, or starts an empty list, and then fills
 * the table. Add and double-click open a modal item dialog that receives the same controles list,
 * and the Delete key only flags an item as excluded, which loadTabela then hides. Saving
 * normalizes and validates the name, hands the profile and the whole item list to the service, and
 * closes the window on success.
 */
package br.com.jalrira.administrativo.controller;

import br.com.jalrira.administrativo.modelo.UsuarioPerfil;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItem;
import br.com.jalrira.administrativo.service.UsuarioPerfilService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 *
 */
@Controller
public class UsuarioPerfilFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfNome;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnAdd;
    // table
    @FXML
    private TableView<UsuarioPerfilItem> tabela;
    @FXML
    private TableColumn<UsuarioPerfilItem, String> colPerfil;
    @FXML
    private TableColumn<UsuarioPerfilItem, String> colAcoes;

    @Lazy
    @Autowired
    private StageManager stageManager;
    // Services
    @Autowired
    private UsuarioPerfilService usuarioPerfilService;

    // Model
    private UsuarioPerfil perfil;
    // items do perfil configurado
    private List<UsuarioPerfilItem> controles;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // iniciando Modelo
        perfil = null;
        // Only icons, handlers and column bindings are set up here; controles stays unset until
        // inicializa runs, so the table is first filled there.
        carregaIcones();
        registraAcoes();
        carregaCombos();
        setColumnProperties();
    }

    // Panel Fixo
    private void salva() {
        // A null perfil means a new profile, created as active.
        if (perfil == null) {
            perfil = new UsuarioPerfil();
            perfil.setAtivo(Boolean.TRUE);
        }

        // The name is trimmed and uppercased before validation, so "  admin " is stored as
        // "ADMIN", while a blank name becomes empty and fails validaForm.
        perfil.setNome(tfNome.getText().trim().toUpperCase());
        perfil.setUltimaAlteracao(LocalDateTime.now());
        if (!validaForm()) {
            return;
        }
        try {
            System.out.println("");
            // The full controles list is passed, including items flagged as excluded, not only the
            // rows visible in the table.
            usuarioPerfilService.save(perfil, controles);
            MaximaAlert.informe(stageManager, "Perfil salvo com sucesso.");
            // Fecha a janela do formulário
            Stage stage = (Stage) tfNome.getScene().getWindow();
            stage.close();
        } catch (MaximaException ex) {
            Logger.getLogger(UsuarioPerfilFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: " + ex.getMessage());
        }
    }

    /**
     * Pass null to start a new profile; for an existing one, its items are fetched from the
     * service.
     */
    public void inicializa(UsuarioPerfil perfilEditado) {
        perfil = perfilEditado;
        if (perfil != null) {
            // carrega controles
            controles = usuarioPerfilService.lista(perfil);
            if (controles != null) {
                for (UsuarioPerfilItem item : controles) {
                    // Each loaded item gets its actions from the service, one call per item.
                    item.setAcoes(usuarioPerfilService.permissaoControleAcaos(item));
                }
            }

            // seta dados Fixos
            tfNome.setText(perfil.getNome());
            // posiciona cursor no Nome
            tfNome.selectAll();
            tfNome.requestFocus();
        } else {
            // A new profile starts with an empty mutable list that the add dialog appends to.
            controles = new ArrayList<>();
        }
        loadTabela();
    }

    private boolean validaForm() {
        boolean valido = true;
        // Nome
        if (perfil.getNome() == null || perfil.getNome().isEmpty()) {
            // The "error" style class marks the field; the else branch clears it once the name is
            // valid.
            tfNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfNome.getStyleClass().remove("error");
        }

        return valido;
    }

    private void carregaCombos() {
    }

    // Inicializa Icones
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnAdd.setGraphic(new MaximaIcone().getIconeNovo());
    }

    /**
     * The table is rebuilt from scratch on every change, showing only items not flagged as
     * excluded.
     */
    private void loadTabela() {
        List<UsuarioPerfilItem> lista = new ArrayList<>();
        controles.forEach((obj) -> {
            if (!obj.getExcluida()) {
                lista.add(obj);
            }
        });
        tabela.setItems(FXCollections.observableArrayList(lista));
    }

    private void setColumnProperties() {
        // Cells read the item's controle and descricao properties by name through their getters.
        colPerfil.setCellValueFactory(new PropertyValueFactory("controle"));
        colAcoes.setCellValueFactory(new PropertyValueFactory("descricao"));
    }

    // Actions
    private void registraAcoes() {
        btnSalva.setOnAction((event) -> {
            salva();
        });
        btnAdd.setOnAction((evt) -> {
            addControle();
        });

        tabela.setOnMouseClicked((event) -> {
            if (event.getClickCount() == 2) {
                editaControle();
            }
        });

        tabela.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteControle();
            }
        });        
    }

    /**
     * Passing null tells the dialog to create a new item.
     */
    private void addControle() {

        formControle(null);
        loadTabela();
    }

    private void editaControle() {
        UsuarioPerfilItem selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            return;
        }
        formControle(selecionado);
        loadTabela();
    }

    private void deleteControle() {
        UsuarioPerfilItem selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            return;
        }
        for (UsuarioPerfilItem item : controles) {
            // The match is by controle value rather than by object identity. The first match is
            // flagged and stays in controles, so only its table row disappears.
            if (selecionado.getControle().equals(item.getControle())) {
                item.setExcluida(Boolean.TRUE);
                break;
            }
        }
        loadTabela();
    }

    private void formControle(UsuarioPerfilItem item) {
        try {
            // The dialog's controller is taken from the stage's user data.
            Stage form = new MaximaDialogFX().createWindowForm(
                    stageManager,
                    "/fxml/administrativo/usuarioPerfil/UsuarioPerfilItemForm.fxml",
                    "Cadastro Controle");
            UsuarioPerfilItemFormController controller
                    = (UsuarioPerfilItemFormController) form.getUserData();
            // The dialog gets the shared list, so it can see the items already configured.
            controller.inicializa(item, controles);
            // This call blocks until the dialog closes, so the result below is read afterwards.
            form.showAndWait();
            UsuarioPerfilItem retorno = controller.getPerfilItem();
            if (retorno != null) {
                // item novo, ainda não persistido
                if (retorno.getId() == null) {
                    // Validação do controle
                    boolean existe = false;
                    boolean editado = false;
                    // An identity match means the returned item is already in the list, as when an
                    // unsaved item is re-edited, so it is not added twice. A different item with
                    // the same controle is a duplicate. For example, if the list holds a new item
                    // with controle "X", adding another "X" triggers the warning and is not added.
                    for (UsuarioPerfilItem i : controles) {
                        if (i == retorno) {
                            editado = true;
                        } else if (retorno.getControle().equals(i.getControle())) {
                            existe = true;
                            break;
                        }
                    }
                    if (!existe) {
                        if (!editado) {
                            controles.add(retorno);
                        }
                    } else {
                        MaximaAlert.aviso(stageManager,
                                "AVISO: Não pode adicionar esse módulo.\nMenu já configurado.");
                    }

                }
            }
        } catch (IOException ex) {
            // IOException from opening the dialog form is logged, and the user gets a warning.
            Logger.getLogger(UsuarioPerfilFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager,
                    "AVISO: Não foi possível abrir o form.");
        }
    }

}
