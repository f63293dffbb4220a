/*
 * Shows one external sales order with its items and lets the user confirm, reject or delete it
 * through PedidoVendaExternaService. When the FXML loads, initialize creates the item list, sets
 * button icons, wires the buttons and binds the table columns. The opener must then call
 * inicializa with an order, because carregaDados and all three actions read pedidoVendaExterna.
 * Each action closes the window when the service call succeeds. On a MaximaException it logs the
 * error, shows the exception message and leaves the window open so the user can try again.
 */
package br.com.jalrira.vendasexternas.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.vendasexternas.modelo.PedidoItemVendaExterna;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExterna;
import br.com.jalrira.vendasexternas.service.PedidoVendaExternaService;

import java.math.BigDecimal;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 *
 */
@Controller
public class PedidoVendaExternaFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfVendedorDescricao;
    @FXML
    private TextField tfClienteDescricao;
    @FXML
    private TextField tfObservacao;
    @FXML
    private TextField tfDataPedido;
    @FXML
    private TextField tfCondicaoPagamento;
    @FXML
    private TableView<PedidoItemVendaExterna> tabela;
    @FXML
    private TableColumn<PedidoItemVendaExterna, String> colCodigo;
    @FXML
    private TableColumn<PedidoItemVendaExterna, String> colProduto;
    @FXML
    private TableColumn<PedidoItemVendaExterna, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<PedidoItemVendaExterna, BigDecimal> colPrecoUnitario;
    @FXML
    private TableColumn<PedidoItemVendaExterna, BigDecimal> colPrecoTotal;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnRejeitar;
    @FXML
    private Button btnExcluir;

    /**
     * Only used here to parent the yes/no prompts in rejeita and exclui.
     */
    @Autowired
    @Lazy
    private StageManager stageManager;
    @Autowired
    private PedidoVendaExternaService pedidoVendaExternaService;
    @Autowired
    private CondicaoRecebimentoService condicaoPagamentoService;

    /**
     * The order on screen, set by inicializa; it stays null until then, and every service call
     * passes it as is.
     */
    private PedidoVendaExterna pedidoVendaExterna;
    /**
     * A single list instance that loadTabela empties and refills, so the table keeps the same
     * backing list.
     */
    private ObservableList<PedidoItemVendaExterna> vendedorProdutoLancamentoItemList;

    /**
     * Initializes the controller class.
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Must exist before loadTabela runs, since loadTabela calls clear() on it without a null
        // check.
        this.vendedorProdutoLancamentoItemList = FXCollections.observableArrayList();

        carregaIcones();
        registraAcoes();
        carregaCombos();
        setColumnProperties();
    }

    /**
     * Confirma um pedido de venda
     */
    private void salva() {
        try {
            // Confirmation has no yes/no prompt, unlike rejeita and exclui; a failure skips both
            // the success message and close().
            this.pedidoVendaExternaService.confirma(pedidoVendaExterna);

            MaximaAlert.mensagemInformativa("Pedido confirmado com sucesso");
            this.close();
        } catch (MaximaException ex) {
            // The full stack trace goes to the log at SEVERE; the user sees only the exception
            // message after "Aviso: ".
            Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Aviso: " + ex.getMessage());
        }
    }

    /**
     * Rejeita um pedido de venda
     */
    private void rejeita() {
        // If the user answers no, the method returns before any service call and the window stays
        // open.
        if (!MaximaAlert.SIM_NAO(stageManager, "Tem certeza que deseja rejeitar o pedido?")) {
            return;
        }

        try {
            this.pedidoVendaExternaService.rejeita(pedidoVendaExterna);

            MaximaAlert.mensagemInformativa("Pedido rejeitado com sucesso");
            this.close();
        } catch (MaximaException ex) {
            Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Aviso: " + ex.getMessage());
        }
    }

    /**
     * Exclui um pedido de venda
     */
    private void exclui() {
        if (!MaximaAlert.SIM_NAO(stageManager, "Tem certeza que deseja excluir o pedido?")) {
            return;
        }

        try {
            // Same flow as rejeita: prompt first, then close only on success.
            this.pedidoVendaExternaService.exclui(pedidoVendaExterna);

            MaximaAlert.mensagemInformativa("Pedido excluído com sucesso");
            this.close();
        } catch (MaximaException ex) {
            Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Aviso: " + ex.getMessage());
        }
    }

    /**
     * Entry point for whoever opens this form: stores the order, then fills the fields and the
     * table from it.
     */
    public void inicializa(PedidoVendaExterna pedido) {
        this.pedidoVendaExterna = pedido;
        carregaDados();
    }

    /**
     * Carrega os dados do pedido
     */
    private void carregaDados() {
        // For a confirmed order only Excluir stays enabled; nothing here enables the buttons
        // again.
        if (this.pedidoVendaExterna.getConfirmado()) {
            btnSalva.setDisable(true);
            btnRejeitar.setDisable(true);
        }

        // Both people are shown as "id - name", for example "42 - NAME". The seller's name is
        // upper-cased and the client's is shown as stored.
        this.tfClienteDescricao.setText(this.pedidoVendaExterna.getCliente().getId() + " - " + this.pedidoVendaExterna.getCliente().getNome());
        this.tfVendedorDescricao.setText(this.pedidoVendaExterna.getVendedor().getId() + " - " + this.pedidoVendaExterna.getVendedor().getNome().toUpperCase());
        // Formatted as dd/MM/yyyy, with a two-digit day and month and a four-digit year.
        this.tfDataPedido.setText(this.pedidoVendaExterna.getDataPedido().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        this.tfObservacao.setText(this.pedidoVendaExterna.getObservacao());
        // The payment condition is not on the order itself; its name is loaded by pagamentoId
        // through CondicaoRecebimentoService on every call and upper-cased.
        this.tfCondicaoPagamento.setText(this.condicaoPagamentoService.load(this.pedidoVendaExterna.getPagamentoId()).getNome().toUpperCase());

        loadTabela();
    }

    private void close() {
        // Any control in the scene would give the same window; btnSalva is used for all three
        // actions.
        Stage stage = (Stage) this.btnSalva.getScene().getWindow();
        stage.close();
    }

    /**
     * Carrega os dados do combo
     */
    private void carregaCombos() {

    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnRejeitar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    /**
     * Carrega a tabela com os itens do pedido
     */
    private void loadTabela() {
        // Clearing before addAll makes a repeated load replace the rows instead of appending to
        // them.
        this.vendedorProdutoLancamentoItemList.clear();
        this.vendedorProdutoLancamentoItemList.addAll(this.pedidoVendaExternaService.itens(pedidoVendaExterna));
        this.tabela.setItems(vendedorProdutoLancamentoItemList);
    }

    /**
     * Define as propriedades da tabela
     */
    private void setColumnProperties() {
        // PropertyValueFactory looks the names up by reflection on PedidoItemVendaExterna, as a
        // xxxProperty() method or a getXxx() getter. A misspelled name gives empty cells, not a
        // compile error.
        this.colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        this.colProduto.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        this.colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        this.colPrecoUnitario.setCellValueFactory(new PropertyValueFactory<>("valorUnitario"));
        this.colPrecoTotal.setCellValueFactory(new PropertyValueFactory<>("valorTotal"));

        // Each numeric column gets its own ColumnNumberFormatter instance as its cell factory.
        this.colQuantidade.setCellFactory(new ColumnNumberFormatter());
        this.colPrecoUnitario.setCellFactory(new ColumnNumberFormatter());
        this.colPrecoTotal.setCellFactory(new ColumnNumberFormatter());
    }

    /**
     * Registra a ação dos botão, menus, etc.
     */
    private void registraAcoes() {
        // Each button calls its own action method; none of them passes the event on.
        btnSalva.setOnAction(event -> salva());
        btnRejeitar.setOnAction(event -> rejeita());
        btnExcluir.setOnAction(event -> exclui());
    }

}
