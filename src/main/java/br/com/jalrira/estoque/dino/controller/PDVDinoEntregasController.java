/*
 * Shows the sales awaiting delivery in a table and lets the user settle, print or pick one of
 * them, closing its own window afterwards. The caller loads the rows through
 * inicializa(Configuracao), which fills the table from vendaProdutoService.listaEmEntrega;
 * initialize only wires the icons, columns, row styling and button handlers. A double click runs
 * selecionaVenda. A zero-total sale is closed without billing, and any other sale opens the
 * payment form and waits for it. Either path may print and then marks the order delivered through
 * finaliza. The Edit button instead stores the selected sale for the caller to read with
 * getVendaSelecionada after the window closes.
 */
package br.com.jalrira.estoque.dino.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.controller.PDVFechamentoFormController;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PDVDinoEntregasController extends MaximaController implements Initializable {

    @FXML
    private Button btnImprimeVenda;
    @FXML
    private Button btnFechar;
    @FXML
    private Button btnEdita;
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
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private PedidoService pedidoService;

    private Configuracao conf;
    /**
     * Null unless Edit was pressed with a row selected; inicializa() resets it so a choice from an
     * earlier opening is not returned again.
     */
    private VendaProduto vendaSelecionada;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // Only a double click acts; single clicks just move the selection that selecionaVenda
        // reads.
        tabela.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2) {
                    selecionaVenda();
                }
            }
        );
        setColumnProperties();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        vendaSelecionada = null;
    }

    public VendaProduto getVendaSelecionada() {
        return vendaSelecionada;
    }
    
    /**
     * Marks the sale's order as delivered, then closes the window even when that call fails, so
     * the user sees the warning and is still returned to the caller.
     */
    private void finaliza(VendaProduto vendaProduto) {
        System.out.println("");
        try {
            pedidoService.finalizaEntrega(vendaProduto.getPedido());
        }
        catch (MaximaException ex) {
            Logger.getLogger(PDVDinoEntregasController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Falha ao marcar pedido como entregue.");
        }
        
        fecharForm();
    }

    private void selecionaVenda() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();
        if (vendaProduto == null) {
            return;
        }
            
        // vendas sem faturamento
        if (vendaProduto.getTotal().compareTo(BigDecimal.ZERO) == 0) {
            // A zero total means nothing is charged, so the order is closed through
            // fechamentoSemFaturamento without the payment form. The sale it returns replaces the
            // row object, so printing and finaliza work on the record the service produced.
            try {
                vendaProduto = vendaProdutoService.fechamentoSemFaturamento(vendaProduto.getPedido(), vendaProduto.getCliente());
                
                if (MaximaAlert.SIM_NAO(stageManager, "Troca efetuada com sucesso. Deseja imprimir o comprovante?")) {
                    imprimeVenda(vendaProduto);
                }
                
                finaliza(vendaProduto);
            }
            catch (MaximaException ex) {
                Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Falha ao finalizar troca.");
            }
            
            // Returning here keeps a zero-total sale from also reaching the payment form below,
            // whether the closing succeeded or failed.
            return;
        }

        // abre form para a escolha de pagamento
        try {
            // Opens the payment form as a child of this window. Its controller is taken from the
            // stage's user data and must be given the order before showAndWait blocks until the
            // form closes.
            Stage formFechamento = new MaximaDialogFX().createWindowUndecaredForm_(stageManager,
                (Stage) btnFechar.getScene().getWindow(),
                "/fxml/estoque/vendaProduto/PDVFechamentoForm.fxml",
                "FINALIZAR PEDIDO"
            );

            PDVFechamentoFormController controller = (PDVFechamentoFormController) formFechamento.getUserData();
            controller.inicializaFechamento(vendaProduto.getPedido());
            formFechamento.showAndWait();

            // When getSucesso is false, nothing is printed and this window stays open with the
            // same rows.
            if (controller.getSucesso()) {
                // The sale produced by the payment form replaces the table row, so the receipt and
                // the delivery mark use the settled record.
                vendaProduto = controller.getVendaProduto();

                // With pdvImprimeDireto on, the receipt prints without asking; otherwise the user
                // is asked first.
                if (!MaximaConfig.pdvImprimeDireto()) {
                    if (MaximaAlert.SIM_NAO(stageManager, "Venda emitida com sucesso. Deseja imprimir o comprovante de venda?") ) {
                        imprimeVenda(vendaProduto);
                    }
                }
                else {
                    imprimeVenda(vendaProduto);
                }

                finaliza(vendaProduto);
            }
        } catch (IOException ex) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o form de fechamento de pedido.\n" + ex.getMessage());
        }
    }

    /**
     * Print failures are reported but not rethrown, so both callers go on to finaliza whether or
     * not the receipt came out.
     */
    private void imprimeVenda(VendaProduto vendaProduto) {
        try {
            vendaProdutoService.imprimeVenda(vendaProduto);
        } catch (MaximaException ex) {
            Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Pedido não impressora. \nFalha na comunicação com a impressão.");
        }
    }

    public void inicializa(Configuracao configuracao) {
        conf = configuracao;
        loadTabela();
    }

    /**
     * Unlike imprimeVenda, this prints the row exactly as listed and shows the service's own error
     * message instead of a fixed text.
     */
    private void imprimeVendaSelecionada() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();
        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada para impressão.");
            return;
        }
        try {
            vendaProdutoService.imprimeVenda(vendaProduto);
        }
        catch (MaximaException ex) {
            Logger.getLogger(PDVDinoEntregasController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("id"));
        colData.setCellValueFactory(new PropertyValueFactory<>("dataEmissao"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        // The column named for observations is filled from the entregador property.
        colObservacao .setCellValueFactory(new PropertyValueFactory<>("entregador"));
        colTotal.setCellValueFactory(new PropertyValueFactory<>("total"));
        colData.setCellFactory(new ColumnDateFormatter<>());
        colTotal.setCellFactory(new ColumnNumberFormatter<>());
        
        // Rows whose sale has getSatCFe or getNfce set get the tabela_linha_cupom id so a
        // stylesheet can mark them. setId(null) first clears any id a reused row kept from its
        // previous item, and empty rows and rows without either document keep no id.
        tabela.setRowFactory(tv -> new TableRow<VendaProduto>() {
            @Override
            public void updateItem(VendaProduto item, boolean empty) {
                super.updateItem(item, empty);
                setId(null);
                if (item == null) {
                    setStyle("");
                }
                else if (item.getSatCFe() == null && item.getNfce() == null) {
                    setStyle("");
                }
                else {
                    setId("tabela_linha_cupom");
                }
            }
        });
    }
    
    private void loadTabela() {
        // The list is loaded only when inicializa(Configuracao) runs, with an empty string passed
        // to listaEmEntrega. It is not reloaded after a sale is settled, because the window closes
        // instead.
        tabela.setItems(FXCollections.observableArrayList(vendaProdutoService.listaEmEntrega("")));
    }

    private void carregaIcones() {
        btnImprimeVenda.setGraphic(new MaximaIcone().print());
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    private void registraAcoes() {
        btnImprimeVenda.setOnAction(event -> {
                imprimeVendaSelecionada();
            }
        );

        btnFechar.setOnAction(evt -> fecharForm());
        // Edit leaves the order untouched and only records the choice in vendaSelecionada before
        // closing.
        btnEdita.setOnAction(event -> {
            VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();
            if (vendaProduto == null) {
                MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada para impressão.");
                return;
            }
            vendaSelecionada = vendaProduto;
            fecharForm();
        });
    }

    private void fecharForm() {
        Stage stage = (Stage) btnFechar.getScene().getWindow();
        stage.close();
    }
}
