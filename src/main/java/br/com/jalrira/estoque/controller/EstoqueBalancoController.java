/*
 * Drives a JavaFX screen that lists stock balance records for a date range, a text filter and a
 * checkbox flag, and offers create, delete, zero-all-stock and view actions. initialize sets the
 * current month as the default range, binds the columns, loads the table once and then wires the
 * buttons. Permission-gated actions read acoes, which inicializa fills for the logged-in user.
 * Each dialog is modal, and the table is reloaded after it closes or after a successful service
 * call, so the list reflects the change.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.EstoqueBalanco;
import br.com.jalrira.estoque.service.EstoqueBalancoService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.utils.MaximaDate;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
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
 * Spring-managed controller, so its services and the lazily injected StageManager are injected
 * rather than created here.
 */
@Controller
public class EstoqueBalancoController extends MaximaController implements Initializable {

    @FXML
    private Button btnNovo;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnZeraEstoque;
    
    @FXML
    private TableView<EstoqueBalanco> tabela;
    @FXML
    private TableColumn<EstoqueBalanco, String> colData;
    @FXML
    private TableColumn<EstoqueBalanco, String> colHistorico;
    @FXML
    private TableColumn<EstoqueBalanco, String> colUsuario;
    
    @FXML
    private DatePicker tfInicio;
    @FXML
    private DatePicker tfFim;
    @FXML
    private TextField tfFiltro;
    @FXML
    private Button btnPesquisa;
    @FXML
    private CheckBox ccbExcluida;
    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private EstoqueBalancoService estoqueBalancoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private UsuarioService usuarioService;

    /**
     * The one backing list for the table; every load clears and refills it instead of creating a
     * new list.
     */
    private ObservableList<EstoqueBalanco> estoqueBalancoList;
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The configuration is read once per screen load.
        conf = configuracaoService.load();
        carregaIcones();
        // The default range runs from the first to the last day of the current month, so the first
        // loadTabela call passes its date checks.
        tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());
        estoqueBalancoList = FXCollections.observableArrayList();
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
            }
        });

        // Column factories are bound before the first load so rows render as soon as they arrive.
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.EstoqueBalanco);
    }

    /**
     * Triggered by a double-click on a row, with no permission check. It does nothing when no row
     * is selected, and otherwise passes the selected record to the view dialog.
     */
    private void edita() {
        EstoqueBalanco selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            return;
        }
        try {
            Stage form = new MaximaDialogFX().createWindowVBox(stageManager,
                    "/fxml/estoque/estoqueBalanco/EstoqueBalancoView.fxml",
                    "Balanço de estoque");
            // The cast relies on the new stage's user data being the dialog's controller.
            EstoqueBalancoViewController controller = (EstoqueBalancoViewController) form.getUserData();
            controller.inicializaBalanco(selecionado);
            // showAndWait blocks until the dialog closes, so the reload that follows sees any
            // change it made.
            form.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(EstoqueBalancoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir form de cadastro de balanço.");
        }
    }

    /**
     * Creating a record requires the ADD permission.
     */
    private void entradaManual() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        abreForm(null);
    }

    private void abreForm(EstoqueBalanco estoqueBalanco) {
        try {
            Stage form = new MaximaDialogFX().createWindowVBox(stageManager,
                    "/fxml/estoque/estoqueBalanco/EstoqueBalancoForm.fxml",
                    "Balanço de estoque");
            EstoqueBalancoFormController controller = (EstoqueBalancoFormController) form.getUserData();
            // The form controller is prepared for a new balance before the window is shown.
            controller.inicializaBalanco();
            form.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(EstoqueBalancoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir form de cadastro de balanço.");
        }
    }

    /**
     * Needs the ADD permission and a yes/no confirmation before the service zeroes stock for every
     * product. On a MaximaException the exception's message is shown and the table is not
     * reloaded.
     */
    private void zerarEstoque() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja zerar o estoque de TODOS os produtos?")) {
            return;
        }
        try {
            estoqueBalancoService.zerarEstoque();
            MaximaAlert.informe(stageManager, "Estoque zerado com sucesso.");
            loadTabela();            
        } catch (MaximaException ex) {
            Logger.getLogger(EstoqueBalancoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }
    
    private void delete() {
        // Permission is checked before the selection, so a user without DELETE rights is never
        // asked to pick a row.
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        EstoqueBalanco estoqueBalanco = tabela.getSelectionModel().getSelectedItem();
        if (estoqueBalanco == null) {
            MaximaAlert.aviso(stageManager, "Selecione um balanço para remover.");
            return;
        }
        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja remover o balanço?")) {
            return;
        }
        try {
            estoqueBalancoService.delete(estoqueBalanco);
            MaximaAlert.informe(stageManager, "Balanço removido com sucesso.");
            loadTabela();
        } catch (MaximaException ex) {
            Logger.getLogger(EstoqueBalancoController.class.getName()).log(Level.SEVERE, null, ex);
            // The error text adds the exception message after "Causa:" so the user sees why the
            // delete failed.
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível remover o balanço.\nCausa:" + ex.getMessage());
        }
    }

    private void setColumnProperties() {
        // PropertyValueFactory looks up the properties by these names on EstoqueBalanco, so each
        // string must match an accessor there.
        colData.setCellValueFactory(new PropertyValueFactory<>("dataOperacao"));
        colHistorico.setCellValueFactory(new PropertyValueFactory<>("historico"));
        colUsuario.setCellValueFactory(new PropertyValueFactory<>("usuario"));
        // The date column also gets a custom cell factory so dataOperacao is shown formatted.
        colData.setCellFactory(new ColumnDateFormatter());
    }

    private void loadTabela() {
        // The list is cleared before validation, so an invalid range leaves the table empty rather
        // than showing stale rows. For example, a start on the 10th and an end on the 5th gives
        // the warning and an empty table.
        estoqueBalancoList.clear();
        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();
        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }
       
        // The trimmed filter text is wrapped in % wildcards: "  caixa " becomes "%caixa%", and
        // empty text gives "%%".
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";
        // The checkbox state is passed as the flag argument, together with the inclusive date
        // range and the pattern.
        List<EstoqueBalanco> list = estoqueBalancoService.lista(inicio, fim, ccbExcluida.isSelected(), filtro);
        estoqueBalancoList.addAll(list);
        tabela.setItems(estoqueBalancoList);
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnNovo.setGraphic(maximaIcone.getIconeNovo());
        btnDelete.setGraphic(maximaIcone.getIconeDelete());
        btnPesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    private void registraAcoes() {
        // The new button and the zero-stock button both go through the ADD permission check.
        btnNovo.setOnAction(event -> entradaManual());
        btnZeraEstoque.setOnAction(event -> zerarEstoque());
        btnDelete.setOnAction(event -> delete());
        btnPesquisa.setOnAction(event -> loadTabela());
        // Pressing Enter in the filter field runs the same search as the search button.
        tfFiltro.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
        // A double-click opens the selected record in the view dialog.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                edita();
            }
        });
    }
}
