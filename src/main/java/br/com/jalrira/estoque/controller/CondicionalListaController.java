/*
 * Lists "condicional" sales from the sale service, filtered by the search text, and lets the user
 * pick one to open. Opening stores the selected sale and closes the window so the caller can read
 * it through `getCondicional`; closing with the close button leaves the stored value unchanged.
 * The selected sale can also be printed through the service. Rows for sales that already have a
 * SAT CF-e or an NFC-e get a dedicated id for styling.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class CondicionalListaController extends MaximaController implements Initializable {

    @FXML
    private Button btnImprime;
    @FXML
    private Button btnFechar;
    @FXML
    private Button btnAbrir;
    @FXML
    private Button btnPesquisa;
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
    @FXML
    private TextField tfPesquisa;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    private ObservableList<VendaProduto> vendaProdutoList;
    /**
     * The sale chosen for opening, returned to the caller; `inicializa` clears it.
     */
    private VendaProduto vendaProduto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        vendaProdutoList = FXCollections.observableArrayList();
        tabela.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    abrirCondicional();
                }
            }
        });
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    public VendaProduto getCondicional() {
        return vendaProduto;
    }

    /**
     * Ignores both arguments and only clears the previous choice, so a window closed without
     * picking a sale returns null.
     */
    public void inicializa(ControleSAT controleSAT, Configuracao configuracao) {
        vendaProduto = null;
    }

    /**
     * Without a selected row it warns and keeps the window open; with one it stores the row and
     * closes the window.
     */
    private void abrirCondicional() {
        vendaProduto = tabela.getSelectionModel().getSelectedItem();
        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma condicional para abrir.");
            return;
        }
        fecharForm();
    }

    /**
     * The local variable hides the field, so printing a sale does not change what `getCondicional`
     * returns.
     */
    private void imprimeVendaSelecionada() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();
        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada para impressão.");
            return;
        }
        try {
            vendaProdutoService.imprimeVenda(vendaProduto);
        } catch (MaximaException ex) {
            Logger.getLogger(CondicionalListaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("id"));
        colData.setCellValueFactory(new PropertyValueFactory<>("dataEmissao"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colObservacao.setCellValueFactory(new PropertyValueFactory<>("observacao"));
        colTotal.setCellValueFactory(new PropertyValueFactory<>("total"));

        // formata coluna
        colData.setCellFactory((Callback) new ColumnDateFormatter());
        colTotal.setCellFactory((Callback) new ColumnNumberFormatter());

        // Rows are reused as the table scrolls, so each update clears the id first; otherwise a
        // recycled row would keep the receipt id of an earlier sale. A sale gets
        // "tabela_linha_cupom" when either its SAT CF-e or its NFC-e is non-null.
        tabela.setRowFactory((tv) -> {
            TableRow<VendaProduto> row = new TableRow<VendaProduto>() {
                @Override
                public void updateItem(VendaProduto item, boolean empty) {
                    super.updateItem(item, empty);
                    this.setId(null);
                    if (item == null) {
                        setStyle("");
                    } else if (item.getSatCFe() == null && item.getNfce() == null) {
                        setStyle("");
                    } else { // venda foi emitida o cupom(sat ou nfc-e)
                        this.setId("tabela_linha_cupom");
                    }
                }
            };
            return row;
        });
    }

    /**
     * Rebuilds the rows from the service query for the current search text, refilling the same
     * observable list.
     */
    private void loadTabela() {
        vendaProdutoList.clear();
        List<VendaProduto> list = vendaProdutoService.listaCondicional(MaximaUtils.getText(tfPesquisa.getText()));

        vendaProdutoList.addAll(list);
        tabela.setItems(vendaProdutoList);
    }

    private void carregaIcones() {
        btnImprime.setGraphic(new MaximaIcone().print());
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    private void registraAcoes() {
        btnPesquisa.setOnAction(evt -> {
            loadTabela();
        });
        btnImprime.setOnAction(event -> {
            imprimeVendaSelecionada();
        });
        btnFechar.setOnAction(evt -> {
            fecharForm();
        });
        btnAbrir.setOnAction(evt -> {
            abrirCondicional();
        });
        // `setOnMouseClicked` replaces the handler set in `initialize`, so this double-click
        // handler is the one in effect.
        tabela.setOnMouseClicked(evt -> {
            if (evt.getClickCount() == 2) {
                abrirCondicional();
            }
        });
        // Pressing Enter in the search field reruns the query, the same as the search button.
        tfPesquisa.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }

    /**
     * Both closing and opening end here, through the window that holds the close button.
     */
    private void fecharForm() {
        Stage stage = (Stage) btnFechar.getScene().getWindow();
        stage.close();
    }
}
