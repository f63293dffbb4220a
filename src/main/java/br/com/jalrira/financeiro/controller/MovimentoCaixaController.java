/*
 * Runs a Spring-managed JavaFX screen that lists cash-register sessions (MovimentoCaixa) for a
 * chosen register and date range, and offers opening, closing, supply, withdrawal, printing,
 * viewing and deletion of them. inicializa is the entry point: it loads the user's permitted
 * actions into acoes, sets the range to the current month, wires handlers, configures columns,
 * fills the register combo and loads the table. Most actions check acoes through
 * PermissaoControleValida, then open a modal form or call the service, and end with loadTabela.
 * loadTabela in turn calls carregaBotoes, which asks the service whether the selected register has
 * an open session and toggles the buttons to match.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.repository.VendaProdutoItemRepository;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.EntradaProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.bean.MovimentoCaixaRecebimentoBean;
import br.com.jalrira.financeiro.modelo.Caixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.relatorio.controller.RelatorioMovimentoCaixaExtratoController;
import br.com.jalrira.financeiro.service.CaixaService;
import br.com.jalrira.financeiro.service.MovimentacaoEntradaService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.javafx.formatter.ColumnDateTimeFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class MovimentoCaixaController extends MaximaController implements Initializable {

    @FXML
    private Button btnAbrirCaixa;

    @FXML
    private Button btnDelete;

    @FXML
    private Button btnFecha;

    @FXML
    private Button btnImprime;

    @FXML
    private Button btnPesquisa;

    @FXML
    private Button btnSangria;

    @FXML
    private Button btnSuprimento;

    @FXML
    private Button btnVisualiza;

    /**
     * Rows come from movimentoCaixaList; a double click is caught by a handler set in inicializa
     * that currently does nothing.
     */
    @FXML
    private TableView<MovimentoCaixa> tabela;

    @FXML
    private TableColumn<MovimentoCaixa, String> colDataAbertura;

    @FXML
    private TableColumn<MovimentoCaixa, String> colSaldoAbertura;

    @FXML
    private TableColumn<MovimentoCaixa, String> colTotalEmCaixa;

    @FXML
    private TableColumn<MovimentoCaixa, String> colTotalVendido;

    @FXML
    private TableColumn<MovimentoCaixa, String> colRecebimentos;

    @FXML
    private TableColumn<MovimentoCaixa, String> colPagamentos;

    @FXML
    private TableColumn<MovimentoCaixa, String> colSangria;

    @FXML
    private TableColumn<MovimentoCaixa, String> colSuprimento;

    @FXML
    private DatePicker tfInicio;

    @FXML
    private DatePicker tfFim;

    /**
     * The selected register drives the table query, the button states and which register the open,
     * supply and withdrawal forms act on; it may hold null when several registers exist.
     */
    @FXML
    private ComboBox<Caixa> cbbCaixa;

    /**
     * Injected lazily; it serves both as the window owner for alerts and forms and as the source
     * of the logged-in user.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private MovimentoCaixaService movimentoCaixaService;

    @Autowired
    private CaixaService caixaService;

    @Autowired
    private UsuarioService usuarioService;

    @Autowired
    private EntradaProdutoService entradaProdutoService;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private CategoriaProdutoService categoriaProdutoService;

    @Autowired
    private VendaProdutoService vendaProdutoService;

    @Autowired
    private MovimentacaoEntradaService movimentacaoEntradaService;

    @Autowired
    private VendaProdutoItemRepository vendaProdutoItemRepository;

    /**
     * One list reused across reloads: loadTabela clears and refills it rather than creating a new
     * one.
     */
    private ObservableList<MovimentoCaixa> movimentoCaixaList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Sets up the whole screen; initialize is left empty, so nothing here runs until this method
     * is called.
     */
    @Override
    public void inicializa() {

        // recupera lista de acoes do usuario
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.MovimentoCaixa);

        // The property defaults to "1" when absent, so the warning only appears when it is present
        // but empty; the early return then leaves the screen unwired, with no handlers, columns or
        // combo items.
        String caixaId = MaximaConfig.getInstance().getProperty("caixa_id", "1");
        if (caixaId == null || caixaId.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Nenhum caixa configurado.");
            return;
        }

        // Default range is the current month, e.g. from the 1st through the 31st of a 31-day
        // month.
        tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());

        // At this point the combo has no selection yet, so this first call disables every action
        // button except delete and search.
        carregaBotoes();
        registraAcoes();
        carregaIcones();

        // Must exist before carregaCombos: selecting a register fires the combo listener
        // registered just above, which calls loadTabela and clears this list.
        movimentoCaixaList = FXCollections.observableArrayList();

        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
            }
        });

        setColumnProperties();
        // With exactly one register this selection already triggers loadTabela through the
        // listener, and the next line loads the table again.
        carregaCombos();
        loadTabela();
    }

    /**
     * Opens the opening-balance form for the selected register, then reloads so the new session
     * shows and carregaBotoes swaps the open and close buttons.
     */
    private void abrirCaixa() {
        // valida permissao para abrir caixa
        System.out.println("== Abertura caixa valida permissão.");
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.CAIXA_ABRIR)) {
            return;
        }
        System.out.println("== Permissao validada com sucesso.");

        // valida se foi selecionado algum caixa
        if (cbbCaixa.getSelectionModel().getSelectedItem() == null) {
            MaximaAlert.aviso(stageManager, "Selecione um caixa abrir o movimento diário.");
            return;
        }

        try {
            // The form's controller is taken from the stage's user data, so the cast relies on
            // that FXML being bound to MovimentoCaixaIniciaFormController.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/movimentoCaixa/AbrirCaixaForm.fxml", "Abrtura de Caixa");
            MovimentoCaixaIniciaFormController controller = (MovimentoCaixaIniciaFormController) stage.getUserData();

            // abre module para registrar o valor de abertura do caixa
            controller.inicializa(cbbCaixa.getSelectionModel().getSelectedItem());
            stage.showAndWait();

            // carrega a lista novamente
            loadTabela();
        } catch (Exception ex) {
            // Catches any Exception, so a failed cast of the user data also ends in this warning
            // instead of propagating.
            Logger.getLogger(MovimentoCaixaController.class.getSimpleName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de abertura de caixa.");
        }
    }

    /**
     * Same flow as sangria but with the supply permission and form; only IOException from loading
     * the form is caught here.
     */
    private void suprimento() {

        // valida permissao para suprimento do caixa
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.CAIXA_SUPRIMENTO)) {
            return;
        }

        // valida se foi selecionado algum caixa
        if (cbbCaixa.getSelectionModel().getSelectedItem() == null) {
            MaximaAlert.aviso(stageManager, "Selecione um caixa para efetuar o suprimento.");
            return;
        }

        try {
            // abre o form para suprimento
            Stage form = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/movimentoCaixa/SuprimentoForm.fxml", "Suprimento");
            MovimentoCaixaSuprimentoFormController controller = (MovimentoCaixaSuprimentoFormController) form.getUserData();
            controller.inicializa(cbbCaixa.getSelectionModel().getSelectedItem());
            form.showAndWait();

            // carrega a tabela novamente
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(MovimentoCaixaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo: 'SangriaForm.fxml'.");
        }

    }

    /**
     * Checks permission, then the selected register, then opens the withdrawal form modally;
     * showAndWait blocks until it closes, so the reload sees whatever the form saved.
     */
    private void sangria() {

        // valida permissao para sangria do caixa
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.CAIXA_SANGRIA)) {
            return;
        }

        // valida se foi selecionado algum caixa
        if (cbbCaixa.getSelectionModel().getSelectedItem() == null) {
            MaximaAlert.aviso(stageManager, "Selecione um caixa para efetuar a sangria.");
            return;
        }

        try {
            // abre o form para sangria
            Stage form = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/movimentoCaixa/SangriaForm.fxml", "Sangria");
            MovimentoCaixaSangriaFormController controller = (MovimentoCaixaSangriaFormController) form.getUserData();
            controller.inicializa(cbbCaixa.getSelectionModel().getSelectedItem());
            form.showAndWait();

            // carrega a tabela novamente
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(MovimentoCaixaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo: 'SangriaForm.fxml'.");
        }

    }

    /**
     * Prints the session selected in the table, not the one tied to the combo; service validation
     * failures are shown with their message appended.
     */
    private void imprimeMovimentoCaixa() {

        // valida permissao para impressao de movimento de caixa
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.CAIXA_IMPRIMIR)) {
            return;
        }

        // pega a linha selecionada
        MovimentoCaixa movimentoCaixa = (MovimentoCaixa) tabela.getSelectionModel().getSelectedItem();
        if (movimentoCaixa == null) {
            MaximaAlert.aviso(stageManager, "Selecione um movimento de caixa para imprimir.");
            return;
        }

        try {
            movimentoCaixaService.imprime(movimentoCaixa.getId());
        } catch (MaximaValidacaoException maximaValidacaoException) {
            Logger.getLogger(MovimentoCaixaController.class.getSimpleName()).log(Level.SEVERE, null, maximaValidacaoException);
            MaximaAlert.aviso(stageManager, "Ops, falha ao imprimir fechamento de caixa.\n" + maximaValidacaoException.getMessage());
        }

    }

    /**
     * Builds an extract report for the selected row; no permission check is made here.
     */
    private void visualizaMovimentoCaixa() {

        // pega a linha selecionada
        MovimentoCaixa movimentoCaixa = (MovimentoCaixa) tabela.getSelectionModel().getSelectedItem();
        if (movimentoCaixa == null) {
            MaximaAlert.aviso(stageManager, "Selecione um movimento de caixa para visualizar.");
            return;
        }

        // pega o movimento de caixa selecionado
        movimentoCaixa = movimentoCaixaService.find(movimentoCaixa.getId());

        // The entity is re-read by id first so the report uses current data rather than the
        // possibly stale table row, then its receipts are listed and passed with the loaded
        // configuration to the report controller.
        try {
            List<MovimentoCaixaRecebimentoBean> recebimentos = movimentoCaixaService.lista(movimentoCaixa);
            recebimentos.forEach(rec -> System.out.println("=== rec: " + rec.getValor()));
            new RelatorioMovimentoCaixaExtratoController().geraRelatorio(movimentoCaixa, recebimentos, configuracaoService.load());
        } catch (MaximaException ex) {
            Logger.getLogger(MovimentoCaixaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível gerar o relatório.\n" + ex.getMessage());
        }

    }

    /**
     * Removes the selected session only after the DELETE permission check and a yes/no
     * confirmation; declining leaves everything unchanged.
     */
    private void delete() {
        // valida permissao para delete
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }

        MovimentoCaixa movimentoCaixa = (MovimentoCaixa) tabela.getSelectionModel().getSelectedItem();

        if (movimentoCaixa == null) {
            MaximaAlert.aviso(stageManager, "Selecione um caixa para remover.");
            return;
        }

        // efetua a uma confirmacao
        boolean confirma = MaximaAlert.confirmacao("Deseja remover o caixa selecionado?");

        // se confirma, efetua a remocao
        if (confirma) {
            // The success notice and reload follow directly, so any exception from the service
            // skips both.
            movimentoCaixaService.delete(movimentoCaixa);
            MaximaAlert.informe(stageManager, "Caixa removido com sucesso.");
            loadTabela();
        }
    }

    /**
     * PropertyValueFactory resolves each name to a getter or property method on MovimentoCaixa,
     * e.g. "valorEmCaixa" maps to getValorEmCaixa().
     */
    private void setColumnProperties() {
        colDataAbertura.setCellValueFactory(new PropertyValueFactory("dataAbertura"));
        colSaldoAbertura.setCellValueFactory(new PropertyValueFactory("saldoAbertura"));
        colTotalEmCaixa.setCellValueFactory(new PropertyValueFactory("valorEmCaixa"));
        colTotalVendido.setCellValueFactory(new PropertyValueFactory("totalVendas"));
        colRecebimentos.setCellValueFactory(new PropertyValueFactory("recebimentos"));
        colPagamentos.setCellValueFactory(new PropertyValueFactory("pagamentos"));
        colSangria.setCellValueFactory(new PropertyValueFactory("sangria"));
        colSuprimento.setCellValueFactory(new PropertyValueFactory("suprimento"));

        // One plain formatter instance is shared by six money columns; only the cash-on-hand
        // column gets the bold variant.
        ColumnNumberFormatter numberFormatter = new ColumnNumberFormatter();
        ColumnNumberFormatter numberBoldFormatter = new ColumnNumberFormatter();
        numberBoldFormatter.setNegrito(Boolean.TRUE);

        colDataAbertura.setCellFactory(new ColumnDateTimeFormatter());
        colSaldoAbertura.setCellFactory(numberFormatter);
        colTotalEmCaixa.setCellFactory(numberBoldFormatter);
        colTotalVendido.setCellFactory(numberFormatter);
        colRecebimentos.setCellFactory(numberFormatter);
        colPagamentos.setCellFactory(numberFormatter);
        colSangria.setCellFactory(numberFormatter);
        colSuprimento.setCellFactory(numberFormatter);
    }

    /**
     * Validates the date range, queries the service for the selected register and repaints the
     * table; it is reached from the search button, the combo listener, inicializa and after every
     * form or delete.
     */
    private void loadTabela() {

        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();

        // se não informar data inicio ou data fim
        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }

        // se data inicial for depois da data final
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }

        // Cleared only after validation, so an invalid range leaves the previous rows visible.
        movimentoCaixaList.clear();

        // Widens the dates to whole days: a range of the 1st to the 30th becomes the 1st at
        // 00:00:00 up to the 30th at 23:59:59 plus 59 nanoseconds, since the last argument is
        // nanoseconds.
        LocalDateTime dataInicio = inicio.atTime(00, 00, 00, 00);
        LocalDateTime dataFim = fim.atTime(23, 59, 59, 59);

        // The register may be null when none is selected; how that is filtered is left to the
        // service.
        List<MovimentoCaixa> list = movimentoCaixaService.lista(dataInicio, dataFim, cbbCaixa.getSelectionModel().getSelectedItem());
        movimentoCaixaList.addAll(list);
        tabela.setItems(movimentoCaixaList);

        // Runs on every successful reload so the button states follow any session just opened,
        // closed or deleted.
        carregaBotoes();
    }

    /**
     * Only five buttons get icons; the supply, withdrawal and view buttons keep whatever graphic
     * the FXML gives them.
     */
    private void carregaIcones() {
        btnAbrirCaixa.setGraphic(new MaximaIcone().getIconeNovo());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
        btnImprime.setGraphic(new MaximaIcone().print());
        btnFecha.setGraphic(new MaximaIcone().fechamentoCaixa());
    }

    /**
     * Binds every button and the combo to their actions; it runs once from inicializa before the
     * combo is filled.
     */
    private void registraAcoes() {

        // Any change of register, including the programmatic selection in carregaCombos, triggers
        // a full reload.
        cbbCaixa.valueProperty().addListener((observable, oldValue, newValue) -> loadTabela());

        btnAbrirCaixa.setOnAction(event -> this.abrirCaixa());
        btnSangria.setOnAction(event -> this.sangria());
        btnSuprimento.setOnAction(event -> this.suprimento());
        btnDelete.setOnAction(event -> this.delete());
        btnPesquisa.setOnAction(event -> this.loadTabela());
        btnImprime.setOnAction(event -> this.imprimeMovimentoCaixa());
        btnVisualiza.setOnAction(event -> this.visualizaMovimentoCaixa());

        // Closing needs an open session for the selected register; without one a warning is shown
        // and no form opens.
        btnFecha.setOnAction((ActionEvent event) -> {

            Caixa caixa = cbbCaixa.getSelectionModel().getSelectedItem();
            if (caixa == null) {
                MaximaAlert.aviso(stageManager, "Selecione um caixa para fechar.");
                return;
            }

            try {
                // The same open-session lookup used by carregaBotoes, repeated here so the check
                // reflects the state at click time.
                MovimentoCaixa movimentoCaixa = movimentoCaixaService.getCaixaAberto(caixa.getId());
                if (movimentoCaixa == null) {
                    MaximaAlert.aviso(stageManager, "Nenhum movimento de caixa aberto.");
                    return;
                }

                // abre tela de fechamento de caixa
                Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/movimentoCaixa/FecharCaixaForm.fxml", "Fechamento de Caixa");
                MovimentoCaixaFechaFormController controller = (MovimentoCaixaFechaFormController) stage.getUserData();
                controller.inicializa(caixa);
                stage.showAndWait();
                loadTabela();
            } catch (IOException ex) {
                Logger.getLogger(MovimentoCaixaController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form de fechamento de caixa.");
            }

        });

    }

    /**
     * Delete and search are never toggled here; the rest depend on whether a register is selected
     * and whether it has an open session.
     */
    private void carregaBotoes() {

        Caixa caixa = cbbCaixa.getSelectionModel().getSelectedItem();
        if (caixa == null) {
            btnAbrirCaixa.setDisable(true);
            btnFecha.setDisable(true);
            btnSangria.setDisable(true);
            btnSuprimento.setDisable(true);
            btnImprime.setDisable(true);
            btnVisualiza.setDisable(true);
        } else {
            // An open session enables closing and disables opening, otherwise the reverse; supply,
            // withdrawal, print and view stay enabled either way.
            MovimentoCaixa caixaAberto = movimentoCaixaService.getCaixaAberto(caixa.getId());
            btnSangria.setDisable(false);
            btnSuprimento.setDisable(false);
            btnImprime.setDisable(false);
            btnVisualiza.setDisable(false);
            if (caixaAberto != null) {
                btnAbrirCaixa.setDisable(true);
                btnFecha.setDisable(false);
            } else {
                btnAbrirCaixa.setDisable(false);
                btnFecha.setDisable(true);
            }
        }

    }

    /**
     * Fills the register combo and picks a default: none when there are zero or several registers,
     * the only one when there is exactly one.
     */
    private void carregaCombos() {
        List<Caixa> caixas = caixaService.lista();
        List<Caixa> listaCombo = new ArrayList<>();

        Caixa selecionado = null;

        // se houver mais de 1 caixa, entao acrescenta linha vazia para que o usuário selecione um caixa para movimentação
        if (caixas.size() > 1) {
            // A leading null entry gives a blank choice, so with several registers the user has to
            // pick one before acting.
            listaCombo.add(null);
        }

        // se houver apenas 1 caixa, entao seta como caixa padrao
        if (caixas.size() == 1) {
            selecionado = caixas.get(0);
        }

        listaCombo.addAll(caixas);
        // A new observable copy is set each time, so later changes to listaCombo do not reach the
        // combo.
        cbbCaixa.setItems(FXCollections.observableArrayList(listaCombo));

        // seta o valor padrao do comboBox
        cbbCaixa.getSelectionModel().select(selecionado);
    }

}
