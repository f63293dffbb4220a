/*
 * Lists monthly fees (Mensalidade) in a table, filtered by a range of due days and a text filter,
 * and opens the fee form to create or edit one. Every reload goes through loadTabela, which
 * rebuilds the shared observable list and the count and total label from two service queries that
 * take the same arguments. Add, edit and delete first check the inherited acoes, which inicializa
 * loads for the logged-in user. After the modal form closes, the table reloads, so saved changes
 * appear without a manual search.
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
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.financeiro.modelo.Mensalidade;
import br.com.jalrira.financeiro.service.MensalidadeService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.io.IOException;
import java.math.BigDecimal;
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
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class MensalidadeController extends MaximaController implements Initializable {

    @FXML
    private Button btnNovo;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnEdita;
    @FXML
    private Button btnGerar;
    @FXML
    private TableView<Mensalidade> tabela;
    @FXML
    private TableColumn<Mensalidade, String> colCliente;
    @FXML
    private TableColumn<Mensalidade, String> colData;
    @FXML
    private TableColumn<Mensalidade, String> colCondicaoRecebimento;
    @FXML
    private TableColumn<Mensalidade, BigDecimal> colTotal;
    @FXML
    private TextField tfInicio;
    @FXML
    private TextField tfFim;
    @FXML
    private TextField tfFiltro;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Label lblTotal;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private MensalidadeService mensalidadeService;
    @Autowired
    private UsuarioService usuarioService;
    /**
     * Backing list for the table; loadTabela clears and refills this same instance on every
     * search.
     */
    private ObservableList<Mensalidade> mensalidadeList;

    /**
     * The day fields get their defaults before loadTabela runs, because loadTabela parses them and
     * would stop with a warning on empty text.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tfInicio.setText("01");
        tfFim.setText("30");

        mensalidadeList = FXCollections.observableArrayList();

        // setOnMouseClicked holds a single handler, so registraAcoes later replaces this one with
        // the handler that opens the editor on double-click.
        tabela.setOnMouseClicked((event) -> {
            if (event.getClickCount() == 2) {
            }
        });

        carregaIcones();
        setColumnProperties();
        loadTabela();
        registraAcoes();
        MaximaMask.numericField(tfInicio);
        MaximaMask.numericField(tfFim);
    }

    /**
     * Fills acoes, which novo, edita and delete check through PermissaoControleValida; until this
     * runs, no permissions are loaded for this screen.
     */
    @Override
    public void inicializa() {
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Mensalidade);
    }

    private void novo() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        // A null fee tells the form to start empty and create a new record on save.
        carregaForm(null, "Cadastro de Mensalidade");
    }

    private void edita() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        Mensalidade mensalidade = tabela.getSelectionModel().getSelectedItem();
        if (mensalidade == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma mensalidade para editar.");
            return;
        }
        carregaForm(mensalidade, "Edição de mensalidade");
    }

    /**
     * Loads the form FXML, passes it the fee, or null for a new one, and blocks in showAndWait
     * until the dialog closes. Only then does it reload the table. The form's controller is read
     * from the stage's user data, so the dialog helper must store it there.
     */
    private void carregaForm(Mensalidade mensalidade, String titulo) {
        try {
            Stage formMensalidade = new MaximaDialogFX()
                    .createWindowForm(stageManager, "/fxml/financeiro/mensalidade/MensalidadeForm.fxml", titulo);
            MensalidadeFormController controller = (MensalidadeFormController) formMensalidade.getUserData();
            controller.inicializa(mensalidade);
            formMensalidade.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarController.class.getSimpleName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'MensalidadeForm'.\n");
        }
    }

    private void delete() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        Mensalidade mensalidade = tabela.getSelectionModel().getSelectedItem();
        if (mensalidade == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma mensalidade para remover.");
            return;
        }

        // The record is removed only when the user confirms; cancelling leaves the table
        // untouched.
        if (!MaximaAlert.confirmacao("Deseja remover a mensalidade selecionada?")) {
            return;
        }

        try {
            mensalidadeService.deleteById(mensalidade.getId());
            MaximaAlert.informe(stageManager, "Mensalidade removida com sucesso.");
            loadTabela();
        } catch (MaximaException ex) {
            // The service's message is shown as is, so the service decides what the user reads
            // when a delete is refused.
            Logger.getLogger(MensalidadeController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private void setColumnProperties() {
        // PropertyValueFactory resolves each name to a Mensalidade getter, so renaming a property
        // requires changing these strings too. The "data" column shows the due day, not a date.
        colData.setCellValueFactory(new PropertyValueFactory<>("diaVencimento"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colTotal.setCellValueFactory(new PropertyValueFactory<>("valorAtual"));
        colCondicaoRecebimento.setCellValueFactory(new PropertyValueFactory<>("condicaoRecebimento"));
        colTotal.setCellFactory(new ColumnNumberFormatter<>());

        lblTotal.setAlignment(Pos.CENTER_RIGHT);
    }

    /**
     * Clears the list before validating, so a rejected range leaves the table empty rather than
     * showing stale rows. For example, start "05" and end "03" gives 5 > 3, which shows the
     * warning and returns.
     */
    private void loadTabela() {
        mensalidadeList.clear();
        Integer inicio, fim;
        try {
            inicio = Integer.parseInt(tfInicio.getText());
            fim = Integer.parseInt(tfFim.getText());
            if (inicio > fim) {
                MaximaAlert.aviso(stageManager, "O dia de início deve ser igual ou anterior a data final.");
                return;
            }
        } catch (NumberFormatException e) {
            MaximaAlert.aviso(stageManager, "Informe o dia de início e fim para pesquisa.");
            return;
        }

        // Wraps the trimmed text in % wildcards, so " ana " becomes "%ana%" and an empty filter
        // becomes "%%".
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";

        List<Mensalidade> list = mensalidadeService.pesquisa(inicio, fim, filtro);
        mensalidadeList.addAll(list);

        tabela.setItems(mensalidadeList);

        // The total comes from a second service call with the same range and filter, so it matches
        // the listed rows only while both queries select the same records.
        lblTotal.setText("QTDE: " + list.size()
                + "                        VALOR TOTAL: R$ "
                + MaximaNumber.bigDecimalToString(mensalidadeService.total(inicio, fim, filtro), 2));
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnNovo.setGraphic(maximaIcone.getIconeNovo());
        btnDelete.setGraphic(maximaIcone.getIconeDelete());
        btnPesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    /**
     * Runs generation for all fees through the service and does not reload the table; errors are
     * shown with the service's message added.
     */
    private void gerarContasReceber() {
        try {
            mensalidadeService.gerarContasReceber();
            MaximaAlert.informe(stageManager, "Contas a receber geradas com sucesso.");
        } catch (MaximaException ex) {
            Logger.getLogger(MensalidadeController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Falha ao gerar mensalidades.\n" + ex.getMessage());
        }
    }

    private void registraAcoes() {
        btnGerar.setOnAction((ActionEvent event) -> {
            gerarContasReceber();
        });

        btnNovo.setOnAction((ActionEvent event) -> {
            novo();
        });

        btnEdita.setOnAction((ActionEvent event) -> {
            edita();
        });

        btnDelete.setOnAction((ActionEvent event) -> {
            delete();
        });

        btnPesquisa.setOnAction((ActionEvent event) -> {
            loadTabela();
        });

        // Pressing Enter in the filter field searches the same way as the search button.
        tfFiltro.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });

        tabela.setOnMouseClicked((event) -> {
            if (event.getClickCount() == 2) {
                edita();
            }
        });
    }
}
