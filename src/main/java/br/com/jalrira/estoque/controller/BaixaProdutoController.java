/*
 * JavaFX screen, built as a Spring controller, that lists stock write-offs for a date range, text
 * filter and checkbox, and shows summed cost and sale totals in two labels. initialize sets the
 * current month as the range, binds the columns, loads the table and wires the buttons. inicializa
 * fills the inherited acoes permissions, which the add and delete actions check. Adding opens a
 * modal form, and printing and deleting act on the selected row. loadTabela refreshes the list
 * after the form closes and after a successful delete.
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
import br.com.jalrira.estoque.modelo.BaixaProduto;
import br.com.jalrira.estoque.service.BaixaProdutoService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;

import java.io.IOException;
import java.math.BigDecimal;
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
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class BaixaProdutoController extends MaximaController implements Initializable {

    @FXML
    private Button btnBaixaManual;
    @FXML
    private Button btnImprime;
    @FXML
    private Button btnDelete;
    @FXML
    private TableView<BaixaProduto> tabela;
    @FXML
    private TableColumn<BaixaProduto, String> colData;
    @FXML
    private TableColumn<BaixaProduto, String> colMotivo;
    @FXML
    private TableColumn<BaixaProduto, String> colObs;
    @FXML
    private TableColumn<BaixaProduto, BigDecimal> colTotalCusto;
    @FXML
    private TableColumn<BaixaProduto, BigDecimal> colTotalVenda;
    @FXML
    private DatePicker tfInicio;
    @FXML
    private DatePicker tfFim;
    @FXML
    private TextField tfFiltro;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Label lblTotalCusto;
    @FXML
    private Label lblTotalVenda;
    @FXML
    private CheckBox ccbExcluida;

    /**
     * Injected as a lazy proxy, so the StageManager bean is resolved on first use rather than when
     * this controller is created.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private BaixaProdutoService baixaProdutoService;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private UsuarioService usuarioService;

    /**
     * Single list instance that loadTabela clears, refills and sets as the table's items on every
     * reload.
     */
    private ObservableList<BaixaProduto> baixaProdutoList;
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        conf = configuracaoService.load();
        carregaIcones();
        // Default range is the first to the last day of the current month, so the first loadTabela
        // call has valid dates.
        tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());
        // Must exist before loadTabela runs, because loadTabela starts by calling clear on it.
        baixaProdutoList = FXCollections.observableArrayList();
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {

            }
        });
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // Must run before baixaManual or delete, since both check acoes for the current user's
        // rights on this screen.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.BaixaProduto);
    }

    /**
     * Shows a warning that the operation is not allowed and does nothing else.
     */
    private void edita() {
        MaximaAlert.aviso(stageManager, "Aviso: Operação não permitida.");
    }

    private void baixaManual() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        // Passing null tells the form to start a new write-off.
        abreForm(null);
    }

    /**
     * Builds the dialog from FXML and takes its controller from the stage's user data. It hands
     * over the write-off, blocks until the window closes, then reloads. On IOException it logs,
     * warns, and leaves the table as it was.
     */
    private void abreForm(BaixaProduto baixaProduto) {
        Stage form;
        try {
            form = new MaximaDialogFX().createWindowVBox(
                    stageManager,
                    "/fxml/estoque/baixaProduto/BaixaProdutoForm.fxml",
                    "Cadastro de Baixa de Produto");
            // The cast assumes the dialog's user data is a BaixaProdutoFormController, and a
            // ClassCastException would not be caught here.
            BaixaProdutoFormController controller = (BaixaProdutoFormController) form.getUserData();
            controller.inicializaBaixa(baixaProduto);
            // showAndWait blocks until the form closes, so the reload below sees whatever the form
            // saved.
            form.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(BaixaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir form de baixa de produto.");
        }
    }

    /**
     * Needs a selected row, and a MaximaException's message is appended to the warning shown.
     */
    private void imprimeExtrato() {
        BaixaProduto baixaProduto = tabela.getSelectionModel().getSelectedItem();
        if (baixaProduto == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma baixa de produto para imprimir.");
            return;
        }
        try {
            baixaProdutoService.imprime(baixaProduto);
        } catch (MaximaException ex) {
            Logger.getLogger(BaixaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível imprimir a baixa de estoque.\n" + ex.getMessage());
        }
    }

    /**
     * Checks the DELETE permission, then the selection, then a yes/no confirmation, and only then
     * asks the service to delete. The table is reloaded only when the delete succeeds.
     */
    private void delete() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        BaixaProduto baixaProduto = tabela.getSelectionModel().getSelectedItem();
        if (baixaProduto == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma baixa de produto para remover.");
            return;
        }
        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja remover a baixa de produto?")) {
            return;
        }
        try {
            baixaProdutoService.delete(baixaProduto);
            MaximaAlert.informe(stageManager, "Baixa de produto removida com sucesso.");
            loadTabela();
        } catch (MaximaException ex) {
            Logger.getLogger(BaixaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível remover a baixa de produto.\nCausa:" + ex.getMessage());
        }
    }

    /**
     * PropertyValueFactory finds values through BaixaProduto's getters by these names, so renaming
     * a getter leaves its column blank instead of failing.
     */
    private void setColumnProperties() {
        colData.setCellValueFactory(new PropertyValueFactory<>("dataEmissao"));
        colMotivo.setCellValueFactory(new PropertyValueFactory<>("motivo"));
        colObs.setCellValueFactory(new PropertyValueFactory<>("observacao"));
        colTotalCusto.setCellValueFactory(new PropertyValueFactory<>("totalCusto"));
        colTotalVenda.setCellValueFactory(new PropertyValueFactory<>("totalVenda"));
        // Cell factories format the date column and both money columns.
        colData.setCellFactory(new ColumnDateFormatter());
        colTotalCusto.setCellFactory(new ColumnNumberFormatter());
        colTotalVenda.setCellFactory(new ColumnNumberFormatter());
        lblTotalCusto.setAlignment(Pos.CENTER_RIGHT);
        lblTotalVenda.setAlignment(Pos.CENTER_RIGHT);
    }

    /**
     * Clears the list before validating, so a missing or inverted range leaves the table empty
     * while both total labels keep their previous values.
     */
    private void loadTabela() {
        baixaProdutoList.clear();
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
        // Trimmed filter text is wrapped in % wildcards, so " cimento " becomes "%cimento%" and an
        // empty field gives "%%", which matches everything.
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";
        // The excluded checkbox state is passed through as the third argument on every reload.
        List<BaixaProduto> list = baixaProdutoService.lista(inicio, fim, ccbExcluida.isSelected(), filtro);
        baixaProdutoList.addAll(list);
        tabela.setItems(baixaProdutoList);

        // Calcula total
        BigDecimal totalCusto = BigDecimal.ZERO;
        BigDecimal totalVenda = BigDecimal.ZERO;
        for (BaixaProduto bp : list) {
            totalCusto = totalCusto.add(bp.getTotalCusto());
            totalVenda = totalVenda.add(bp.getTotalVenda());
        }
        // Both totals are formatted by MaximaNumber and prefixed with the currency symbol.
        lblTotalCusto.setText("Total Custo: R$ " + MaximaNumber.formataNumero(totalCusto));
        lblTotalVenda.setText("Total Venda: R$ " + MaximaNumber.formataNumero(totalVenda));

    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnBaixaManual.setGraphic(maximaIcone.getIconeNovo());
        btnDelete.setGraphic(maximaIcone.getIconeDelete());
        btnPesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    /**
     * Pressing Enter in the filter field reloads just like the search button, while the date
     * pickers have no handler, so a changed range shows only after one of these.
     */
    private void registraAcoes() {
        btnImprime.setOnAction(event -> imprimeExtrato());
        btnBaixaManual.setOnAction(event -> baixaManual());
        btnDelete.setOnAction(event -> delete());
        btnPesquisa.setOnAction(event -> loadTabela());
        tfFiltro.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }

}
