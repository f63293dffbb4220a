/*
 * Shows the sales of the currently open cash movement that are not yet invoiced in a JavaFX table,
 * and lets the user print the selected sale or its service order, or close the window. After FXML
 * injection, initialize sets button icons, creates the backing list, binds columns and a row
 * styler, loads the data and then wires the buttons. Both print actions read the table selection
 * and hand it to VendaProdutoService. A MaximaException from the service is logged and shown as a
 * warning.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.service.CaixaService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.nfce.service.NFCeService;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.sat.service.SatCFeService;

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
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class VendaProdutoOSController extends MaximaController implements Initializable {

    @FXML
    private Button btnImprimeVenda;
    @FXML
    private Button btnImprimeOS;
    @FXML
    private Button btnFechar;

    @FXML
    private TableView<VendaProduto> tabela;

    @FXML
    private TableColumn<VendaProduto, String> colCliente;

    @FXML
    private TableColumn<VendaProduto, String> colCodigo;

    @FXML
    private TableColumn<VendaProduto, String> colObservacao;

    @FXML
    private TableColumn<VendaProduto, String> colData;

    @FXML
    private TableColumn<VendaProduto, BigDecimal> colTotal;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private NcmService ncmService;
    @Autowired
    private SatCFeService satCFeService;
    @Autowired
    private CaixaService caixaService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private NFCeService nFCeService;
    @Autowired
    private MovimentoCaixaService movimentoCaixaService;

    /**
     * A single instance is created in initialize and refilled by loadTabela, so the table stays
     * bound to the same list.
     */
    private ObservableList<VendaProduto> vendaProdutoList;
    
    private ControleSAT controleSAT;
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();

        // Must be created before loadTabela runs, since loadTabela calls clear on this list.
        vendaProdutoList = FXCollections.observableArrayList();

        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
            }
        });

        setColumnProperties();

        loadTabela();

        registraAcoes();
    }

    /**
     * Stores the given SAT control and configuration, replacing any values set by an earlier call.
     */
    public void inicializa(ControleSAT controleSAT, Configuracao configuracao) {
        this.controleSAT = controleSAT;
        this.conf = configuracao;
    }

    /**
     * With no selected row the user gets a warning and the service is not called. Only
     * MaximaException is caught; any other exception leaves this handler uncaught.
     */
    private void imprimeVendaSelecionada() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();
        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada para impressão.");
            return;
        }
        
        try {
            vendaProdutoService.imprimeVenda(vendaProduto);
        }catch (MaximaException ex) {
            Logger.getLogger(VendaProdutoOSController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }

    }

    /**
     * Same selection check and error handling as imprimeVendaSelecionada, but asks the service for
     * the service-order printout.
     */
    private void imprimeOS() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();
        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada para impressão.");
            return;
        }
        
        try {
            vendaProdutoService.imprimeOS(vendaProduto);
        }catch (MaximaException ex) {
            Logger.getLogger(VendaProdutoOSController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }

    }

    private void setColumnProperties() {
        // The raw PropertyValueFactory looks up each value by property name, for example
        // "dataHora" resolves to a dataHoraProperty() or getDataHora() method on VendaProduto.
        colCodigo.setCellValueFactory(new PropertyValueFactory("id"));
        colData.setCellValueFactory(new PropertyValueFactory("dataHora"));
        colCliente.setCellValueFactory(new PropertyValueFactory("cliente"));
        colObservacao.setCellValueFactory(new PropertyValueFactory("observacao"));
        colTotal.setCellValueFactory(new PropertyValueFactory("total"));
        colTotal.setCellFactory(new ColumnNumberFormatter<>());

        // Rows of sales that already have a SAT or NFC-e coupon get a distinct id for styling
        tabela.setRowFactory(tv -> new TableRow<VendaProduto>() {
            @Override
            public void updateItem(VendaProduto item, boolean empty) {
                super.updateItem(item, empty);
                // A null item also covers empty filler rows below the data.
                if (item == null) {
                    setId(null);
                    setStyle("");
                } else if (item.getSatCFe() != null || item.getNfce()!=null) {
                    setId("tabela_linha_cupom");
                } else {
                    // TableView reuses row objects while scrolling, so both the id and the style
                    // are cleared here; otherwise a row that once held a couponed sale would keep
                    // the coupon id for an unrelated sale.
                    setId(null);
                    setStyle("");
                }
            }
        });

    }

    private void loadTabela() {
        vendaProdutoList.clear();
        // The cash register id comes from the caixa_id setting and defaults to "1"; a missing
        // setting therefore queries open movement 1. A non-numeric value makes Long.parseLong
        // throw NumberFormatException, which escapes initialize.
        MovimentoCaixa movimentoCaixa = movimentoCaixaService.getCaixaAberto(
                Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1"))
        );
        // With no open cash movement the list stays empty and the table shows no rows.
        if (movimentoCaixa != null) {
            List<VendaProduto> list = vendaProdutoService.listaPorMovimentoCaixaSemFaturar(movimentoCaixa);
            vendaProdutoList.addAll(list);
        }
        // Setting the items again is harmless when the list is already bound, since it is the same
        // instance.
        tabela.setItems(vendaProdutoList);
    }

    private void carregaIcones() {
        btnImprimeOS.setGraphic(new MaximaIcone().print());
        btnImprimeVenda.setGraphic(new MaximaIcone().print());
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    private void registraAcoes() {
        btnImprimeVenda.setOnAction((ActionEvent event) -> {
            imprimeVendaSelecionada();
        });
        btnImprimeOS.setOnAction((ActionEvent event) -> {
            imprimeOS();
        });
        btnFechar.setOnAction((ActionEvent event) -> {
            fecharForm();
        });
    }

    private void fecharForm() {
        // The stage is taken from the close button's own scene, so this relies on the button being
        // attached to a window shown as a Stage.
        Stage stage = (Stage) btnFechar.getScene().getWindow();
        stage.close();
    }

}
