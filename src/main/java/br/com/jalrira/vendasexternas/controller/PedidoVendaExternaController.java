/*
 * Lists external-sale orders for a date range, filtered by two status checkboxes and free text,
 * shows their total value, and opens a confirmation form for the selected order. initialize sets
 * both dates to today before the first load, so the screen opens with today's orders. loadTabela
 * is the single refresh path: the search button, Enter in the filter field and the closing of the
 * confirmation dialog all call it. The rows and the total come from two separate service calls
 * with the same arguments.
 */
package br.com.jalrira.vendasexternas.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExterna;
import br.com.jalrira.vendasexternas.service.PedidoVendaExternaService;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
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
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 * <p>
 * Classe responsavel por apresentar tela de lista de pedidos
 *
 */
@Controller
public class PedidoVendaExternaController extends MaximaController implements Initializable {

    /**
     * Injected lazily. It is used to open the confirmation dialog and as the owner of the date
     * warnings in loadTabela.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @FXML
    private Button btnConfirma;
    @FXML
    private TableView<PedidoVendaExterna> tabela;
    @FXML
    private TableColumn<PedidoVendaExterna, String> colId;
    @FXML
    private TableColumn<PedidoVendaExterna, String> colData;
    @FXML
    private TableColumn<PedidoVendaExterna, String> colVendedor;
    @FXML
    private TableColumn<PedidoVendaExterna, String> colCliente;
    @FXML
    private TableColumn<PedidoVendaExterna, String> colValorTotal;
    @FXML
    private TableColumn<PedidoVendaExterna, String> colStatus;
    @FXML
    private DatePicker tfInicio;
    @FXML
    private DatePicker tfFim;
    @FXML
    private TextField tfFiltro;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Label lblTotal;
    /**
     * Its state and ccbExcluido's are passed to both service calls as the confirmed and excluded
     * flags.
     */
    @FXML
    private CheckBox ccbConfirmado;
    @FXML
    private CheckBox ccbExcluido;

    @Autowired
    private PedidoVendaExternaService pedidoVendaExternaService;

    /**
     * One instance is kept and refilled; the table stays bound to it.
     */
    private ObservableList<PedidoVendaExterna> pedidoVendaExternaList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Both dates must be set before loadTabela below, otherwise the first load would only show
        // the missing-date warning.
        tfInicio.setValue(LocalDate.now());
        tfFim.setValue(LocalDate.now());
        carregaIcones();
        // Created before loadTabela, which clears it.
        pedidoVendaExternaList = FXCollections.observableArrayList();
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    /**
     * Método responsável por confirmar pedido.
     */
    private void confirmaPedido() {
        // Null when no row is selected, which ends the method with an alert.
        PedidoVendaExterna pedidoVendaExterna = tabela.getSelectionModel().getSelectedItem();
        if (pedidoVendaExterna == null) {
            MaximaAlert.alerta("Selecione um pedido para validar.");
            return;
        }
        try {
            Stage stage = new MaximaDialogFX()
                    .createWindowForm(stageManager,
                            "/fxml/vendasExternas/pedido/PedidoVendaExternaForm.fxml",
                            "Confirmação de pedido de venda");
            // The cast relies on PedidoVendaExternaForm.fxml declaring
            // PedidoVendaExternaFormController. inicializa must run before showAndWait blocks.
            PedidoVendaExternaFormController controller = (PedidoVendaExternaFormController) stage.getUserData();
            controller.inicializa(pedidoVendaExterna);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Erro: Módulo de confirmaçã de pedido de venda não carregado.");
        }
        // Reloads after the dialog closes or fails to open, so status changes made in the form
        // appear.
        loadTabela();
    }

    /**
     * Método responsável por carregar a lista de pedidos.
     *
     */
    private void loadTabela() {
        // Cleared before the date checks. An invalid range therefore empties the bound table and
        // returns before lblTotal is updated.
        pedidoVendaExternaList.clear();
        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();
        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }
        // isAfter is strict, so a range starting and ending on the same day, such as today to
        // today, is accepted.
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }
        // A null filter becomes an empty string, and surrounding spaces are trimmed, so "  ana "
        // is sent as "ana".
        String filtro = "";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }
        this.pedidoVendaExternaList.addAll(pedidoVendaExternaService.lista(inicio, fim,
                ccbConfirmado.isSelected(), ccbExcluido.isSelected(), filtro));
        // The total is formatted with 2 decimal places and prefixed with "R$ ".
        this.lblTotal.setText("R$ " + MaximaNumber.bigDecimalToString(pedidoVendaExternaService.totalLista(inicio, fim,
                ccbConfirmado.isSelected(), ccbExcluido.isSelected(), filtro), 2));
        this.tabela.setItems(pedidoVendaExternaList);
    }

    /**
     * Método responsável por carregar icones iniciais.
     */
    private void carregaIcones() {
        btnConfirma.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * Property names are resolved to getters by reflection, for example "dataPedido" maps to
     * getDataPedido. Date and total cells are then rendered by the formatter classes.
     */
    private void setColumnProperties() {
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colData.setCellValueFactory(new PropertyValueFactory<>("dataPedido"));
        colVendedor.setCellValueFactory(new PropertyValueFactory<>("vendedor"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colValorTotal.setCellValueFactory(new PropertyValueFactory<>("total"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        // The raw Callback cast skips the generic check between the formatter and the String-typed
        // column.
        colData.setCellFactory((Callback) new ColumnDateFormatter());
        colValorTotal.setCellFactory((Callback) new ColumnNumberFormatter());
    }

    /**
     * The button and the double-click share confirmaPedido, and the search button and Enter share
     * loadTabela, so each pair behaves the same.
     */
    private void registraAcoes() {
        btnConfirma.setOnAction(event -> {
            confirmaPedido();
        });
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                confirmaPedido();
            }
        });
        btnPesquisa.setOnAction(event -> {
            loadTabela();
        });
        // Only Enter triggers a search; other keys only edit the filter text.
        tfFiltro.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });

    }

}
