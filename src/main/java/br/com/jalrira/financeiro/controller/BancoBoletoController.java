/*
 * JavaFX list screen for BancoBoleto records, managed as a Spring controller. initialize sets
 * button icons, binds the bank column, loads the table and wires the buttons and double-click.
 * inicializa fills the inherited acoes with the current user's permitted actions, and every add,
 * edit and delete checks acoes before doing anything. Add and edit open the form as a blocking
 * dialog and reload the table after it closes, so changes saved in the form show up immediately.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.financeiro.modelo.BancoBoleto;
import br.com.jalrira.financeiro.service.BancoBoletoService;

import java.io.IOException;
import java.net.URL;
import java.util.List;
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
public class BancoBoletoController extends MaximaController implements Initializable {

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
    private TableView<BancoBoleto> tabela;
    @FXML
    private TableColumn<BancoBoleto, String> colBanco;
    @FXML
    private TableColumn<BancoBoleto, String> colConta;
    @Autowired
    private BancoBoletoService bancoBoletoService;
    @Autowired
    private UsuarioService usuarioService;
    /**
     * Kept across reloads: loadTabela clears and refills this same list rather than creating a new
     * one.
     */
    private ObservableList<BancoBoleto> bancoBoletoList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        bancoBoletoList = FXCollections.observableArrayList();
        // A double-click on any row runs the same permission check and selection check as the Edit
        // button.
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                editaBancoBoleto();
            }
        });
        setColumnProperties();
        // Fills the table during initialize, before inicializa runs, so the list is shown even
        // before permissions are loaded.
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // acoes is set only here; the permission checks in the add, edit and delete handlers read
        // it.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.BancoBoleto);
    }

    private void novoBancoBoleto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        // Null tells the form to create a new record on save instead of editing one.
        formBancoBoleto(null);
        loadTabela();
    }

    private void editaBancoBoleto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        BancoBoleto bancoBoleto = tabela.getSelectionModel().getSelectedItem();
        if (bancoBoleto == null) {
            MaximaAlert.alerta("Selecione um banco boleto para editar.");
            return;
        }
        formBancoBoleto(bancoBoleto);
        loadTabela();
    }

    private void formBancoBoleto(BancoBoleto bancoBoleto) {
        try {
            Stage stage = new MaximaDialogFX()
                    .createWindowForm(stageManager, "/fxml/financeiro/bancoBoleto/BancoBoletoForm.fxml", "Edita Banco Boleto");
            // The form's controller is read from the stage's user data and cast, then given the
            // record before the window is shown.
            BancoBoletoFormController controller = (BancoBoletoFormController) stage.getUserData();
            controller.inicializa(bancoBoleto);
            // Blocks until the form window closes, so the reload that follows the call sees
            // anything the form saved.
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(BancoBoletoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir form banco boleto.\n" + ex.getMessage());
        }
    }

    private void deleteBancoBoleto() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        BancoBoleto bancoBoleto = tabela.getSelectionModel().getSelectedItem();
        if (bancoBoleto == null) {
            MaximaAlert.alerta("Selecione um banco boleto para remover.");
            return;
        }
        // The record is removed only if the user confirms; cancelling skips the delete and the
        // message.
        if (MaximaAlert.confirmacao("Deseja remover o banco boleto: '" + bancoBoleto.getBancoTipo() + "'?")) {
            bancoBoletoService.deleteById(bancoBoleto.getId());
            MaximaAlert.confirmacao("Banco boleto deletado com sucesso.");
        }
        // Runs whether or not the user confirmed, so the table is refreshed in both cases.
        loadTabela();
    }

    private void loadTabela() {
        // Clearing first keeps rows from piling up; each call replaces the contents with the
        // current result of the service.
        bancoBoletoList.clear();
        List<BancoBoleto> list = bancoBoletoService.list();
        bancoBoletoList.addAll(list);
        tabela.setItems(bancoBoletoList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    private void setColumnProperties() {
        // PropertyValueFactory finds the value through a getBancoTipo getter by reflection.
        colBanco.setCellValueFactory(new PropertyValueFactory("bancoTipo"));
    }

    private void registraAcoes() {
        btnNovo.setOnAction((ActionEvent event) -> novoBancoBoleto());
        btnEdita.setOnAction((ActionEvent event) -> editaBancoBoleto());
        btnDelete.setOnAction((ActionEvent event) -> deleteBancoBoleto());
        btnAtualiza.setOnAction((ActionEvent event) -> loadTabela());
    }
}
