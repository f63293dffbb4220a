/*
 * Runs the payment step of a point-of-sale order: the cashier picks receipt conditions by code or
 * from a list, enters amounts, and the form gathers them into a list of payment entries until they
 * cover the order total. inicializa must run once with the scene attached, since it wires
 * handlers, masks and the F4 shortcut. inicializaFechamento then resets per-order state before
 * each use. finalizaFaturamento records each payment and, once the total is covered, asks
 * VendaProdutoService to close the order. The caller reads getSucesso, getVendaProduto and
 * isEmitirCupom after the window closes. calculaTroco keeps the change-or-remaining field current,
 * and desconto lets the discount be changed mid-payment through a separate dialog.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDescontoException;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PDVFechamentoFormController extends MaximaController implements Initializable {

    @Autowired
    @Lazy
    private StageManager stageManager;

    @Autowired
    private ClienteService clienteService;

    @Autowired
    private PedidoService pedidoService;

    @Autowired
    private VendaProdutoService vendaProdutoService;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private CondicaoRecebimentoService condicaoRecebimentoService;

    /**
     * Loaded from ConfiguracaoService each time inicializa runs.
     */
    private Configuracao conf;

    /**
     * The order being closed; desconto replaces it with the instance returned by PedidoService, so
     * other methods must read it through this field.
     */
    private Pedido pedido;
    /**
     * Payment entries for the current closing, including an automatic exchange-credit entry;
     * inicializaFechamento replaces it per order and finalizaFaturamento sends it to the sale
     * service.
     */
    private List<VendaProdutoFaturamento> recebimentos = new ArrayList<>();

    @FXML
    private TextField tfValorTotal;

    @FXML
    private TextField tfValorRecebimento;

    @FXML
    private TextField tfValorTroco;

    @FXML
    private TextField tfCodigoRecebimento;

    @FXML
    private TextField tfValorDesconto;

    @FXML
    private TextField tfValorReceber;

    @FXML
    private TextField tfCliente;

    @FXML
    private TextField tfValorRecebido;

    @FXML
    private ComboBox<CondicaoRecebimento> cbbCondicaoRecebimento;

    @FXML
    private Button btnSalva;

    @FXML
    private Button btnFechar;

    @FXML
    private Button btnCliente;

    @FXML
    private Label label;
    @FXML
    private Label labelDesconto;

    /**
     * Set only when a sale is obtained, either from fechamentoPDV or from an already invoiced sale
     * found after a failure; the close button forces it back to false.
     */
    private boolean sucesso;
    private boolean emitirCupom;
    private VendaProduto vendaProduto;
    private Cliente cliente;
    private Boolean atalho;

    /**
     * True when at least one recorded payment's condition asks for a fiscal receipt; only set just
     * before the sale is closed.
     */
    public boolean isEmitirCupom() {
        return emitirCupom;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    @Override
    public void inicializa() {
        conf = configuracaoService.load();

        // Stores this controller as the stage's user data, so code that opened the stage can
        // retrieve the controller from it.
        stageManager.getStage().setUserData(this);

        carregaCombos();
        carregaIcones();
        registraAcoes();
        carregaMascaras();
        carregaAtalhos();

        // The selection is deferred with runLater so it runs after focus handling finishes;
        // selecting inside the listener directly could be undone by the focus change.
        tfValorRecebimento.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue ov, Boolean t, Boolean t1) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (tfValorRecebimento.isFocused()) {
                            if (!tfValorRecebimento.getText().isEmpty()) {
                                tfValorRecebimento.selectAll();
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * Requires btnSalva to already belong to a scene, otherwise getScene returns null; F4 opens
     * the discount dialog, the same as clicking labelDesconto.
     */
    public void carregaAtalhos() {
        Scene scene = this.btnSalva.getScene();
        KeyCodeCombination combination;
        Runnable rnF4;

        combination = new KeyCodeCombination(KeyCode.F4);
        rnF4 = () -> {
            desconto();
        };

        scene.getAccelerators().put(combination, rnF4);
    }

    /**
     * Negates the order's exchange value, so a stored value of -15 becomes 15 and is added as a
     * "TROCA" payment; zero or positive stored values add nothing.
     */
    private void valorTroca() {
        BigDecimal valorTroca;
        VendaProdutoFaturamento recebimentoTroca;

        valorTroca = pedido.getValorTroca().multiply(new BigDecimal(-1));

        if (valorTroca.compareTo(BigDecimal.ZERO) > 0) {
            recebimentoTroca = new VendaProdutoFaturamento();
            // Takes its receipt condition from CondicaoRecebimentoService.load with id 5.
            recebimentoTroca.setCondicaoRecebimento(condicaoRecebimentoService.load(5L));
            recebimentoTroca.setDataEmissao(LocalDateTime.now());
            recebimentoTroca.setDataEntrada(LocalDate.now());
            recebimentoTroca.setHistorico("TROCA");
            recebimentoTroca.setNumItem(1);
            recebimentoTroca.setValor(valorTroca);
            recebimentoTroca.setValorTroco(BigDecimal.ZERO);
            recebimentos.add(recebimentoTroca);
        }

        calculaTotal();
    }

    /**
     * Writes the getValorRecebimento of the last entry in the list into the received field, or
     * zero when the list is empty.
     */
    private void calculaTotal() {
        BigDecimal recebido = BigDecimal.ZERO;
        for (VendaProdutoFaturamento fat : recebimentos) {
            recebido = fat.getValorRecebimento();
        }

        this.tfValorRecebido.setText(MaximaNumber.formataNumero(recebido));
    }

    public VendaProduto getVendaProduto() {
        return vendaProduto;
    }

    public boolean getSucesso() {
        return sucesso;
    }

    /**
     * Attached as the window's close-request handler; it only prints to the console and does not
     * consume the event, so the window still closes with sucesso left false.
     */
    private void closeWindowEvent(WindowEvent event) {
        System.out.println("***** verificaro o que fazer quando fechar sem confirmar.");
    }

    /**
     * Must be called for each order after inicializa and once the stage exists, because it reads
     * the window from btnSalva's scene. It resets the results, the payment list and the client so
     * nothing from a previous order carries over.
     */
    public void inicializaFechamento(Pedido pedido) {
        atalho = false;
        vendaProduto = null;
        sucesso = false;
        emitirCupom = false;
        recebimentos = new ArrayList<>();
        cliente = pedido.getCliente();
        this.pedido = pedido;

        // The exchange credit is added before atualizaValores so that calculaTroco already counts
        // it as received.
        valorTroca();
        atualizaValores();

        // When MaximaConfig.getDino() is true the amount field starts at zero; otherwise it is
        // prefilled with the order's amount to receive, so a single Enter pays it all.
        if (MaximaConfig.getDino()) {
            tfValorRecebimento.setText(MaximaNumber.formataNumero(BigDecimal.ZERO));
        } else {
            tfValorRecebimento.setText(MaximaNumber.formataNumero(pedido.getValorReceber()));
        }

        tfCodigoRecebimento.requestFocus();
        loadCliente();

        Stage stage = (Stage) btnSalva.getScene().getWindow();

        stage.setOnCloseRequest(event -> {
            closeWindowEvent(event);
        });
    }

    private void atualizaValores() {
        this.tfValorTotal.setText(MaximaNumber.formataNumero(pedido.getValorProdutos()));
        this.tfValorDesconto.setText(MaximaNumber.formataNumero(pedido.getDesconto()));
        this.tfValorReceber.setText(MaximaNumber.formataNumero(pedido.getTotal()));
        calculaTroco();
    }

    /**
     * With no client the field shows "CONSUMIDOR". Otherwise it shows the upper-cased name,
     * prefixed with the client's vale balance when that is above zero. For a client named "ana"
     * with vale 10 it shows "( VALE: " plus the formatted 10, then " ) ANA".
     */
    private void loadCliente() {
        if (cliente == null) {
            tfCliente.setText("CONSUMIDOR");
        } else {
            String descricaoCliente = cliente.getNome().toUpperCase();
            if (cliente.getVale().compareTo(BigDecimal.ZERO) > 0) {
                descricaoCliente = "( VALE: " + MaximaNumber.formataNumero(cliente.getVale()) + " ) " + descricaoCliente;
            }
            tfCliente.setText(descricaoCliente);
        }
        tfCodigoRecebimento.requestFocus();
        tfCodigoRecebimento.selectAll();
    }

    /**
     * Reached from the save button or Enter in the amount field. Each call validates the selected
     * condition and typed amount, then appends one payment. The sale is closed only when the sum
     * of all payments reaches the order total; otherwise the inputs are cleared for the next
     * payment.
     */
    private void finalizaFaturamento() {
        CondicaoRecebimento condicaoRecebimento = cbbCondicaoRecebimento.getSelectionModel().getSelectedItem();
        if (condicaoRecebimento == null) {
            cbbCondicaoRecebimento.requestFocus();
            return;
        }

        // A condition that requires a client opens the client search; if none is chosen, no
        // payment is recorded.
        if (condicaoRecebimento.getExigirCliente()) {
            if (cliente == null) {
                selecionaCliente();
                if (cliente == null) {
                    MaximaAlert.aviso(stageManager, "Selecione um cliente para essa condição de recebimento.");
                    return;
                }
                //atualiza pedido
                pedido.setCliente(cliente);
            }
        }

        BigDecimal valorRecebimento = MaximaNumber.moneyToBigDecimal(this.tfValorRecebimento.getText());

        if (valorRecebimento == null || valorRecebimento.compareTo(BigDecimal.ZERO) == 0) {
            tfValorRecebimento.requestFocus();
            tfValorRecebimento.selectAll();
            return;
        }

        // Change is what the earlier payments plus this amount exceed the total by. With a total
        // of 50, 20 already received and 40 typed, change is 10. This payment is refused if its
        // condition does not allow change; a negative result is stored as zero.
        BigDecimal valorTroco = this.getValorRecebido().add(valorRecebimento).subtract(pedido.getTotal());
        System.out.println("=== valor troco: " + valorTroco);
        if (valorTroco != null && valorTroco.compareTo(BigDecimal.ZERO) > 0 && !condicaoRecebimento.getPermiteTroco()) {
            MaximaAlert.aviso(stageManager, "AVISO: Condição de recebimento não permite troco.");
            return;
        } else if (valorTroco == null || valorTroco.compareTo(BigDecimal.ZERO) < 0) {
            valorTroco = BigDecimal.ZERO;
        }

        VendaProdutoFaturamento fat = new VendaProdutoFaturamento();
        fat.setCondicaoRecebimento(condicaoRecebimento);
        fat.setDataEmissao(LocalDateTime.now());
        fat.setDataEntrada(pedido.getDataEmissao());
        fat.setHistorico("");
        fat.setValorTroco(valorTroco);
        fat.setValor(valorRecebimento);
        if (recebimentos == null) {
            recebimentos = new ArrayList<>();
        }
        recebimentos.add(fat);

        // Sums getValor over all entries, so the exchange credit counts toward the total as well.
        BigDecimal valorRecebido = BigDecimal.ZERO;
        for (VendaProdutoFaturamento f : recebimentos) {
            valorRecebido = valorRecebido.add(f.getValor());
        }

        this.tfValorRecebido.setText(MaximaNumber.bigDecimalToString(valorRecebido, 2));

        // Partial payment: with a total of 100 and a first payment of 60, the sum 60 is below 100.
        // The condition, code and amount fields are then cleared and focus returns to the code
        // field for the next payment.
        if (valorRecebido.compareTo(pedido.getTotal()) < 0) {
            cbbCondicaoRecebimento.getSelectionModel().select(null);
            tfCodigoRecebimento.setText("");
            tfValorRecebimento.setText(null);
            tfCodigoRecebimento.requestFocus();
            return;
        }
        
        for (VendaProdutoFaturamento faturamento : recebimentos) {
            if (faturamento.getCondicaoRecebimento().getEmitirCupomFiscal()) {
                emitirCupom = true;
                break;
            }
        }
        
        // finaliza pédido
        try {
            // Only the change from the final payment is passed here; earlier payments were stored
            // with their own change values.
            vendaProduto = vendaProdutoService.fechamentoPDV(pedido, cliente, recebimentos, valorTroco);
            sucesso = true;
        } catch (MaximaException ex) {
            // On failure, checks whether the order was invoiced anyway. A sale that is invoiced
            // and not excluded is accepted as the result, as if the call had succeeded; in every
            // other case the error is logged, shown, and the form closes with sucesso false.
            VendaProduto vendafaturada = vendaProdutoService.getByPedido(pedido.getId());
            if (vendafaturada != null && vendafaturada.isFaturado()){
                if (!vendafaturada.isExcluida()){
                    vendaProduto = vendafaturada;
                    sucesso = true;
                } else {
                    Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
                    MaximaAlert.aviso(stageManager, "AVISO: Pedido nã finalizado.\n" + ex.getMessage());
                    fecharForm();
                    return;
                }
            } else{
                Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Pedido nã finalizado.\n" + ex.getMessage());
                fecharForm();
                return;
            }
        }

        this.fecharForm();

    }

    /**
     * The search dialog is owned by btnCliente's scene; cancelling it leaves the current client
     * unchanged.
     */
    private void selecionaCliente() {
        Cliente clientePesquisa = new ClientePesquisaForm().getCliente(stageManager, btnCliente.getScene(), "");
        if (clientePesquisa != null) {
            this.cliente = clientePesquisa;
            loadCliente();
        }
    }

    private void fecharForm() {
        Stage form = (Stage) btnSalva.getScene().getWindow();
        form.close();

    }

    private void registraAcoes() {

        btnSalva.setOnAction(evt -> {
            finalizaFaturamento();
        });

        btnCliente.setOnAction(evt -> {
            selecionaCliente();
        });

        // Closing by button always reports failure to the caller, whatever payments were already
        // entered.
        btnFechar.setOnAction(evt -> {
            sucesso = false;
            this.fecharForm();
        });

        cbbCondicaoRecebimento.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                tfValorRecebimento.requestFocus();
                tfValorRecebimento.selectAll();
            }
        });

        // Enter in the code field looks the condition up by number; on success, the combo's value
        // listener fills the code and moves focus to the amount field.
        tfCodigoRecebimento.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                selecionaCondicaoRecebimento();
            }
        });

        tfValorRecebimento.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                finalizaFaturamento();
            }
        });

        //cria evento para calcular o troco
        tfValorRecebimento.setOnKeyReleased(evt -> {
            calculaTroco();
        });

        labelDesconto.setOnMouseClicked(mouseEvent -> {
            desconto();
        });

    }

    /**
     * A code that is not a whole number or matches no condition clears the field and keeps focus
     * there, leaving the combo selection unchanged.
     */
    private void selecionaCondicaoRecebimento() {
        Long codigoRecebimentoId;
        try {
            codigoRecebimentoId = Long.parseLong(this.tfCodigoRecebimento.getText());
        } catch (NumberFormatException numberFormatException) {
            tfCodigoRecebimento.setText("");
            tfCodigoRecebimento.requestFocus();
            return;
        }

        CondicaoRecebimento condicaoRecebimento = condicaoRecebimentoService.load(codigoRecebimentoId);
        if (condicaoRecebimento == null) {
            tfCodigoRecebimento.setText("");
            tfCodigoRecebimento.requestFocus();
            return;
        }

        cbbCondicaoRecebimento.getSelectionModel().select(condicaoRecebimento);
        tfValorRecebimento.requestFocus();
    }

    /**
     * Sums getValor over the recorded payments only, not the amount still being typed; an empty or
     * null list gives zero.
     */
    private BigDecimal getValorRecebido() {
        BigDecimal valor = BigDecimal.ZERO;

        if (recebimentos == null || recebimentos.isEmpty()) {
            return valor;
        }

        for (VendaProdutoFaturamento fat : recebimentos) {
            valor = valor.add(fat.getValor());
        }

        return valor;
    }

    /**
     * The difference is written to a single field whose label flips between "Troco" and
     * "Restante". With a total of 100, 30 recorded and 50 typed, the received 80 gives "Restante"
     * and -20. With 90 typed instead, the received 120 gives "Troco" and 20. An amount that cannot
     * be parsed is ignored.
     */
    private void calculaTroco() {
        Platform.runLater(() -> {
            BigDecimal valorTroco;
            BigDecimal valorTotal = pedido.getTotal();
            BigDecimal valorRecebido = this.getValorRecebido();

            BigDecimal valorRecebimento = MaximaNumber.moneyToBigDecimal(this.tfValorRecebimento.getText());
            if (valorRecebimento != null) {
                valorRecebido = valorRecebido.add(valorRecebimento);
            }

            if (valorRecebido.compareTo(valorTotal) >= 0) {
                label.setText("Troco");
                valorTroco = valorRecebido.subtract(valorTotal);
            } else {
                label.setText("Restante");
                valorTroco = valorTotal.subtract(valorRecebido).multiply(new BigDecimal("-1"));
            }

            tfValorTroco.setText(MaximaNumber.bigDecimalToString(valorTroco, 2));
        });
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();

        btnSalva.setGraphic(maximaIcone.getIconeConfirma());
        btnFechar.setGraphic(maximaIcone.getIconeDelete());
        btnCliente.setGraphic(maximaIcone.getPesquisa());

    }

    /**
     * Loads every condition from the service into the combo, each shown as "id - nome" in a
     * 20-point font.
     */
    private void carregaCombos() {

        List<CondicaoRecebimento> condicaoRecebimentos;
        condicaoRecebimentos = condicaoRecebimentoService.list();

        cbbCondicaoRecebimento.setItems(FXCollections.observableArrayList(condicaoRecebimentos));

        cbbCondicaoRecebimento.setCellFactory(new Callback<ListView<CondicaoRecebimento>, ListCell<CondicaoRecebimento>>() {
            @Override
            public ListCell<CondicaoRecebimento> call(ListView<CondicaoRecebimento> p) {

                ListCell<CondicaoRecebimento> cell = new ListCell<CondicaoRecebimento>() {
                    @Override
                    protected void updateItem(CondicaoRecebimento item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null) {
                            setText(item.getId() + " - " + item.getNome());
                            setFont(Font.font(20));
                        }
                    }
                };

                return cell;
            }
        });

        // Keeps the code field in step with the combo: a cleared selection empties it, and a
        // chosen condition writes its id and moves focus to the amount field.
        cbbCondicaoRecebimento.valueProperty().addListener((obs, oldItem, newItem) -> {
            if (newItem == null) {
                tfCodigoRecebimento.setText("");
            } else {
                tfCodigoRecebimento.setText(newItem.getId().toString());
                tfValorRecebimento.requestFocus();
                tfValorRecebimento.selectAll();
            }
        });
    }

    private void carregaMascaras() {
        MaximaMask.monetaryField(this.tfValorRecebimento);
    }

    /**
     * Opens the discount dialog seeded with the product total, the current discount and its
     * percentage. After the dialog closes, the returned discount is applied through PedidoService,
     * and the order and displayed values are refreshed. Errors from opening the dialog or applying
     * the discount are logged and shown, leaving the order unchanged.
     */
    private void desconto() {
        try {
            Stage formDesconto;
            formDesconto = new MaximaDialogFX().createWindowUndecaredForm_(
                    this.stageManager,
                    (Stage) labelDesconto.getScene().getWindow(),
                    "/fxml/estoque/vendaProduto/DescontoForm.fxml",
                    "");

            DescontoFormController controller = (DescontoFormController) formDesconto.getUserData();
            // The percentage is discount times 100 over the product total, rounded to two decimals
            // half-even; a discount of 5 on 40 gives 12.50.
            BigDecimal percentual = pedido.getDesconto()
                    .multiply(new BigDecimal(100))
                    .divide(pedido.getValorProdutos(), 2, RoundingMode.HALF_EVEN);

            controller.inicializa(pedido.getValorProdutos(), percentual, pedido.getDesconto());

            formDesconto.showAndWait();
            BigDecimal valorDesconto = controller.getDesconto();

            // Always passes false as the permission flag to atualizaDesconto.
            boolean permissao = false;

            pedido = pedidoService.atualizaDesconto(pedido, valorDesconto, permissao);
            this.atualizaValores();
            this.tfCodigoRecebimento.requestFocus();
            this.tfCodigoRecebimento.selectAll();

        } catch (IOException ex) {
            Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager,
                    "AVISO: Erro ao abrir desconto.");
        } catch (MaximaException ex) {
            Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());

        } catch (MaximaDescontoException ex) {
            Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());

        }

    }

}
