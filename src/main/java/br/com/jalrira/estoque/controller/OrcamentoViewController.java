/*
 * A read-only detail screen for one orçamento. inicializa takes an orçamento, uses its id to
 * reload it and its items from the service, then fills the header fields, the item table and the
 * totals. Profit is total minus cost, and margin is profit over total as a percentage. initialize,
 * run when the FXML loads, sets the column factories before any data arrives. A null orçamento
 * leaves every field as it was.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.modelo.OrcamentoItem;
import br.com.jalrira.estoque.service.OrcamentoService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 */
@Controller
public class OrcamentoViewController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private OrcamentoService orcamentoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    private Configuracao conf;
    /**
     * After carregaDadosOrcamento this holds the reloaded entity, so from the caller's object only
     * the id is used.
     */
    private Orcamento orcamento;

    @FXML
    private AnchorPane anchorPane;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfVendedor;
    @FXML
    private TextField tfClienteNome;
    @FXML
    private TextField tfDataEmissao;
    @FXML
    private TextField tfClienteCnpj;
    @FXML
    private TextField tfClienteInscricaoEstadual;
    @FXML
    private TextField tfClienteEndereco;
    @FXML
    private TextField tfClienteTelefone;
    @FXML
    private TextField tfValorProdutos;
    @FXML
    private TextField tfValorServicos;
    @FXML
    private TextField tfValorDesconto;
    @FXML
    private TextField tfValorTotal;
    @FXML
    private TextField tfValorBruto;
    @FXML
    private TextField tfObservacao;
    @FXML
    private TextField tfValorCusto;
    @FXML
    private TextField tfValorMargem;
    @FXML
    private TextField tfValorLucro;
    @FXML
    private Button btnFechar;
    @FXML
    private TableView<OrcamentoItem> tabela;
    @FXML
    private TableColumn<OrcamentoItem, String> colProduto;
    @FXML
    private TableColumn<OrcamentoItem, String> colCodigo;
    @FXML
    private TableColumn<OrcamentoItem, String> colItem, colFuncionario;
    @FXML
    private TableColumn<OrcamentoItem, BigDecimal> colUnitario;
    @FXML
    private TableColumn<OrcamentoItem, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<OrcamentoItem, BigDecimal> colDesconto;
    @FXML
    private TableColumn<OrcamentoItem, BigDecimal> colTotalItem;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        conf = configuracaoService.load();
        carregaIcones();
        setColumnProperties();
        registraAcoes();
    }

    public void inicializa(Orcamento orcamento) {
        this.orcamento = orcamento;
        carregaDadosOrcamento();
    }

    private void carregaDadosOrcamento() {
        // Null input returns at once and leaves the previous contents on screen.
        if (orcamento == null) {
            return;
        }
        // Reloads by id, so the shown values come from the service and not from the instance the
        // caller passed in.
        orcamento = orcamentoService.getById(orcamento.getId());
        List<OrcamentoItem> itens = orcamentoService.itens(orcamento);
        // Sorts the returned list in place by servico, so it must be modifiable;
        // Comparator.comparing throws NullPointerException if an item's servico is null.
        Collections.sort(itens, Comparator.comparing(OrcamentoItem::getServico));
        tfId.setText(orcamento.getId().toString());
        tfDataEmissao.setText(MaximaDate.getData(orcamento.getDataEmissao()));

        // Vendedor and cliente are read without null checks, so both must be set on the stored
        // orçamento.
        tfVendedor.setText(orcamento.getVendedor().getNome().toUpperCase());

        tfClienteNome.setText(orcamento.getCliente().getNome().toUpperCase());
        // The CNPJ field shows the cliente's cpf, and the state-registration field shows its rg.
        tfClienteCnpj.setText(orcamento.getCliente().getCpf());
        tfClienteInscricaoEstadual.setText(orcamento.getCliente().getRg());
        tfClienteEndereco.setText(orcamento.getCliente().getEnderecoCompleto());
        tfClienteTelefone.setText(orcamento.getCliente().getTelefone());

        tfObservacao.setText(orcamento.getObservacao());

        loadTabela(itens);

        // Field names and getters differ: the produtos field shows valorPecas and the bruto field
        // shows valorProdutos; every value is formatted with two decimals.
        tfValorProdutos.setText(MaximaNumber.bigDecimalToString(orcamento.getValorPecas(), 2));
        tfValorServicos.setText(MaximaNumber.bigDecimalToString(orcamento.getValorServicos(), 2));
        tfValorDesconto.setText(MaximaNumber.bigDecimalToString(orcamento.getDesconto(), 2));
        tfValorTotal.setText(MaximaNumber.bigDecimalToString(orcamento.getTotal(), 2));
        tfValorBruto.setText(MaximaNumber.bigDecimalToString(orcamento.getValorProdutos(), 2));
        tfValorCusto.setText(MaximaNumber.bigDecimalToString(orcamento.getCustoTotal(), 2));

        // Example: a total of 200.00 and a cost of 150.00 give a profit of 50.00.
        BigDecimal valorLucro = orcamento.getTotal().subtract(orcamento.getCustoTotal());
        tfValorLucro.setText(MaximaNumber.bigDecimalToString(valorLucro, 2));

        // Sem total não há margem a calcular (evita divisão por zero)
        BigDecimal margemLucro = orcamento.getTotal().signum() == 0 ? BigDecimal.ZERO
                : valorLucro.multiply(new BigDecimal(100)).divide(orcamento.getTotal(), 2, RoundingMode.HALF_EVEN);
        // Continuing the example, 50.00 × 100 / 200.00 = 25.00 percent, kept at two places with
        // half-even rounding.
        tfValorMargem.setText(MaximaNumber.bigDecimalToString(margemLucro, 2));
    }

    /**
     * Each name is looked up as a getter or property on OrcamentoItem; if a name does not match,
     * that column shows empty cells instead of throwing.
     */
    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigoProduto"));
        colFuncionario.setCellValueFactory(new PropertyValueFactory<>("funcionario"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("descricaoCompleta"));
        colItem.setCellValueFactory(new PropertyValueFactory<>("numItem"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colUnitario.setCellValueFactory(new PropertyValueFactory<>("precoUnitario"));
        colDesconto.setCellValueFactory(new PropertyValueFactory<>("desconto"));
        colTotalItem.setCellValueFactory(new PropertyValueFactory<>("precoTotal"));

        // Only the numeric columns get the number formatter; the text columns show their values
        // unchanged.
        colQuantidade.setCellFactory(new ColumnNumberFormatter());
        colUnitario.setCellFactory(new ColumnNumberFormatter());
        colDesconto.setCellFactory(new ColumnNumberFormatter());
        colTotalItem.setCellFactory(new ColumnNumberFormatter());
        tabela.setContextMenu(getTableMenu());
    }

    /**
     * The table gets a new observable copy of the items, so later changes to the list passed in do
     * not reach it.
     */
    private void loadTabela(List<OrcamentoItem> itens) {
        ObservableList<OrcamentoItem> pedidoItemList = FXCollections.observableArrayList();
        pedidoItemList.clear();
        pedidoItemList.addAll(itens);
        tabela.setItems(FXCollections.observableArrayList(pedidoItemList));
    }

    private void carregaIcones() {
        btnFechar.setGraphic( new MaximaIcone().getIconeDelete());
    }

    private void fechar() {
        // Closes the window that holds anchorPane, which also ends this view.
        Stage stage = (Stage) anchorPane.getScene().getWindow();
        stage.close();
    }

    private void registraAcoes() {
        btnFechar.setOnAction(evt -> {
            fechar();
        });
    }

    private ContextMenu getTableMenu() {
        ContextMenu cm = new ContextMenu();
        return cm;
    }
}
