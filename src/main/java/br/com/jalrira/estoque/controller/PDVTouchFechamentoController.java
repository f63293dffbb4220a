/*
 * Runs the touch-screen payment window that closes out a Pedido, possibly split across several
 * payment conditions. inicializa must be called with the order before any button is used: it
 * resets the state and builds one button per payment condition. Picking a condition prefills the
 * pending amount. The keypad edits that amount, and every edit recomputes the change. recebimento
 * stores a partial payment in recebimentos, and finalizaPedido adds the last one and hands the
 * whole list to VendaProdutoService.fechamentoPDV. After that it prints or offers to print, and
 * closes the stage.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PDVTouchFechamentoController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private CondicaoRecebimentoService condicaoRecebimentoService;

    @Autowired
    private VendaProdutoService vendaProdutoService;

    private Configuracao conf;

    /**
     * Order being paid; it is set only by inicializa, so the total-based calculations fail with a
     * null order if a button fires before that call.
     */
    private Pedido pedido;

    @FXML
    private Button btnFechar;

    @FXML
    private Button btn10;

    @FXML
    private Button btn20;

    @FXML
    private Button btn50;

    @FXML
    private Button btn100;

    @FXML
    private Button btnLimpa;

    @FXML
    private Button btnFinalizar;

    @FXML
    private Button btn1;

    @FXML
    private Button btn2;

    @FXML
    private Button btn3;

    @FXML
    private Button btn4;

    @FXML
    private Button btn5;

    @FXML
    private Button btn6;

    @FXML
    private Button btn7;

    @FXML
    private Button btn8;

    @FXML
    private Button btn9;

    @FXML
    private Button btn0;

    @FXML
    private Button btnPonto;

    @FXML
    private Button btnReceber;

    @FXML
    private Pane paneCondicaoRecebimento;

    @FXML
    private Pane paneOpcoes;

    @FXML
    private TextField tfValorRecebido;

    @FXML
    private TextField tfValorTroco;

    @FXML
    private TextField tfTotal;

    @FXML
    private TextField tfValorDigitado;

    /**
     * Read through isFinalizado; it becomes true only after fechamentoPDV returns without an
     * exception.
     */
    private Boolean finalizado;
    private BigDecimal valorRecebido;
    /**
     * Change amount last computed by calculaTroco; recebimento and finalizaPedido read this field
     * instead of recomputing, so calculaTroco must run after every change to tfValorDigitado.
     */
    private BigDecimal valorTroco;
    private CondicaoRecebimento condicaoRecebimentoDinheiro;
    /**
     * Buttons built by listaCondicaoRecebimento, kept so their highlight can be reset to blue as a
     * group.
     */
    private List<Button> botoesCondicaoRecebimento;
    /**
     * Condition currently selected; it must be non-null when a payment is recorded because its
     * getDiasParaEntrada sets the entry date.
     */
    private CondicaoRecebimento condicaoRecebimento;

    /**
     * Partial payments gathered in this session, in order; numItem is their 1-based position.
     */
    private List<VendaProdutoFaturamento> recebimentos;

    /**
     * Runs once after FXML injection, so it only wires handlers and styles; per-order state is set
     * in inicializa.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        btnFinalizar.getStyleClass().add("btn-green");

        registraAcoes();
        carregaIcones();
    }

    /**
     * Returns false, not null, if the window is queried before inicializa or finalizaPedido has
     * set the flag.
     */
    public Boolean isFinalizado() {
        if (finalizado == null) {
            finalizado = false;
        }
        return finalizado;
    }

    /**
     * Resets every per-order field, so the same controller can be reused for a new order without
     * carrying over earlier payments.
     */
    public void inicializa(Pedido pedido) {
        recebimentos = new ArrayList<>();
        condicaoRecebimento = null;
        botoesCondicaoRecebimento = new ArrayList<>();

        // Keypad stays disabled until a payment condition is picked, so no amount can be typed
        // without one.
        paneOpcoes.setDisable(true);

        condicaoRecebimentoDinheiro = null;
        finalizado = false;
        valorRecebido = BigDecimal.ZERO;
        valorTroco = BigDecimal.ZERO;
        this.pedido = pedido;
        tfTotal.setText(MaximaNumber.bigDecimalToString(pedido.getTotal(), 2));
        tfValorRecebido.setText(MaximaNumber.formataNumero(BigDecimal.ZERO));

        listaCondicaoRecebimento();
    }

    /**
     * Lays the buttons out in a single column (coluna fixed at 1, linha growing from 1), each 220
     * by 80 with 18 pt wrapped text.
     */
    private void listaCondicaoRecebimento() {
        List<CondicaoRecebimento> condicaoRecebimentos = condicaoRecebimentoService.pesquisa("");

        int linha = 1;
        int coluna = 1;
        int largura = 220;
        int altura = 80;

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        
        for (CondicaoRecebimento cat : condicaoRecebimentos) {
            Button btn = new Button(cat.getNome().toUpperCase());
            btn.wrapTextProperty().setValue(true);
            btn.setPrefWidth(largura);
            btn.setPrefHeight(altura);
            btn.setFont(Font.font(18));
            btn.getStyleClass().add("btn-rich-blue-fechamento");

            // The lambda captures both the condition and its own button, so the handler knows
            // which button to turn green.
            btn.setOnAction(evt -> selecionaCondicaoRecebimento(cat, btn));

            gridPane.add(btn, coluna, linha);
            linha++;

            botoesCondicaoRecebimento.add(btn);
        }
        // Clearing first keeps repeated calls to inicializa from stacking grids in the pane.
        paneCondicaoRecebimento.getChildren().clear();
        paneCondicaoRecebimento.getChildren().add(gridPane);
    }

    /**
     * Enables the keypad, highlights only the chosen button, and prefills the remaining balance as
     * the amount to receive.
     */
    private void selecionaCondicaoRecebimento(CondicaoRecebimento condicaoRecebimento, Button btn) {
        paneOpcoes.setDisable(false);
        this.condicaoRecebimento = condicaoRecebimento;

        for (Button botao : botoesCondicaoRecebimento) {
            // Muda todos para azul
            botao.getStyleClass().removeAll("btn-rich-blue-fechamento", "btn-green");
            botao.getStyleClass().add("btn-rich-blue-fechamento");
        }
        btn.getStyleClass().removeAll("btn-rich-blue-fechamento");
        btn.getStyleClass().add("btn-green");

        // An empty or unparsable received field counts as zero.
        BigDecimal valorRecebido = MaximaNumber.moneyToBigDecimal(tfValorRecebido.getText());
        if (valorRecebido == null) {
            valorRecebido = BigDecimal.ZERO;
        }

        // Example: total 80,00 with 30,00 already received prefills 50,00.
        BigDecimal valorPendente = pedido.getTotal().subtract(valorRecebido);
        tfValorDigitado.setText(MaximaNumber.bigDecimalToString(valorPendente, 2));
        calculaTroco();
    }

    /**
     * Closes the sale once already received plus the typed amount covers the total. Otherwise it
     * warns and returns without changing anything.
     */
    private void finalizaPedido() {
        // Obtem o valor ja recebido
        BigDecimal valorRecebido = MaximaNumber.moneyToBigDecimal(tfValorRecebido.getText());
        BigDecimal valorDigitado = MaximaNumber.moneyToBigDecimal(tfValorDigitado.getText());

        if (valorRecebido == null) {
            valorRecebido = BigDecimal.ZERO;
        }

        if (valorDigitado == null) {
            valorDigitado = BigDecimal.ZERO;
        }
        
        // Soma os valores para verificar se o pedido foi quitado
        valorRecebido = valorRecebido.add(valorDigitado);
        // Example: total 50,00, received 20,00 and typed 40,00 sums to 60,00, so the sale
        // proceeds, and calculaTroco has set valorTroco to 10,00.
        if (valorRecebido.compareTo(pedido.getTotal()) < 0) {
            MaximaAlert.aviso(stageManager, "O valor recebido não é suficiente para finalizar o pedido");
            return;
        }
        
        // Remembers the list size so the entry appended below can be removed if the service fails,
        // letting the user retry without a duplicate payment.
        int qtdRecebimentos = recebimentos.size();
        // With nothing typed, the earlier partial payments are expected to already cover the
        // total, so no new entry is added.
        if (valorDigitado.compareTo(BigDecimal.ZERO) > 0) {
            VendaProdutoFaturamento fat = new VendaProdutoFaturamento();
            fat.setCondicaoRecebimento(condicaoRecebimento);
            fat.setDataEmissao(LocalDateTime.now());

            LocalDate hoje = LocalDate.now();
            // Entry date is today plus the condition's days to entry, e.g. 30 days for a condition
            // set to 30.
            LocalDate dataEntrada = hoje.plusDays(condicaoRecebimento.getDiasParaEntrada().intValue());

            fat.setDataEntrada(dataEntrada);
            fat.setHistorico("");

            fat.setNumItem(recebimentos.size() + 1);

            System.out.println("== Valor Digitado: " + valorDigitado);
            System.out.println("== Valor Troco: " + valorTroco);

            if (valorTroco.compareTo(BigDecimal.ZERO) >= 0) {
                fat.setValor(valorDigitado);
            } else {
                fat.setValor(valorDigitado);
            }

            // The change is stored on the final payment only, and the same value is also passed to
            // fechamentoPDV.
            fat.setValorTroco(valorTroco);

            recebimentos.add(fat);
        }
        
        VendaProduto venda;
        try {
            // The null second argument is passed as is; the order, the payment list and the change
            // are what the service receives here.
            venda = vendaProdutoService.fechamentoPDV(pedido, null, recebimentos, valorTroco);
            finalizado = true;
        } catch (MaximaException ex) {
            Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Falha ao finalizar pedido.\n" + ex.getMessage());
            // Removes only entries added by this call; partial payments from recebimento are kept.
            if (recebimentos.size() > qtdRecebimentos) {
                recebimentos.subList(qtdRecebimentos, recebimentos.size()).clear();
            }
            return;
        }
        
        // Configuration key touch_imprime_venda defaults to "s", which prints without asking; any
        // other value asks the operator first.
        if (MaximaConfig.getInstance().getProperty("touch_imprime_venda", "s").equalsIgnoreCase("s")) {
            imprimeVenda(venda);
        } else {
            if (MaximaAlert.SIM_NAO(stageManager, "Pedido emitido com sucesso. Deseja imprimir o comprovante?")) {
                // Imprime
                 imprimeVenda(venda);
            }
        }
        
        fechaForm();
    }
    
    /**
     * A print failure is reported but does not undo the sale, which is already closed by this
     * point.
     */
    private void imprimeVenda(VendaProduto venda) {
        try {
            vendaProdutoService.imprimeVenda(venda);
        } catch (MaximaException ex) {
            Logger.getLogger(PDVTouchFechamentoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Falha ao imprimir o pedido.\n" + ex.getMessage());
        }
    }

    /**
     * Leaves finalizado false so the window's outcome reads as not closed.
     */
    private void cancela() {
        finalizado = false;
        fechaForm();
    }

    /**
     * Appends a keypad value to the typed amount and recomputes change. A second comma is ignored
     * so the amount keeps at most one decimal separator.
     */
    private void addNumero(String valor) {
        String texto = tfValorDigitado.getText();
        if (texto == null) {
            texto = "";
        }

        if (valor.equals(",") && texto.contains(",")) {
            return;
        }

        tfValorDigitado.setText(texto + valor);
        calculaTroco();
    }

    /**
     * Records a partial payment with the selected condition. If the typed amount reaches the
     * pending balance, it hands off to finalizaPedido instead.
     */
    private void recebimento() {
        // Verifica se foi informado um valor
        BigDecimal valorDigitado = MaximaNumber.moneyToBigDecimal(tfValorDigitado.getText());
        if (valorDigitado == null || valorDigitado.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // Obtem o valor ja recebido
        BigDecimal valorRecebido = MaximaNumber.moneyToBigDecimal(tfValorRecebido.getText());
        if (valorRecebido == null) {
            valorRecebido = BigDecimal.ZERO;
        }

        BigDecimal valorPendente = pedido.getTotal().subtract(valorRecebido);
        // Example: total 50,00, received 20,00, typed 30,00 equals the 30,00 pending, so the sale
        // is closed instead of stored as partial.
        if (valorDigitado.compareTo(valorPendente) >= 0) {
            // Finaliza o pedido
            finalizaPedido();
            return;
        }

        // Adiciona recebimento
        VendaProdutoFaturamento fat = new VendaProdutoFaturamento();
        fat.setCondicaoRecebimento(condicaoRecebimento);
        fat.setDataEmissao(LocalDateTime.now());

        LocalDate hoje = LocalDate.now();
        LocalDate dataEntrada = hoje.plusDays(condicaoRecebimento.getDiasParaEntrada().intValue());

        fat.setDataEntrada(dataEntrada);
        fat.setHistorico("");

        fat.setNumItem(recebimentos.size() + 1);

        // Below the pending balance calculaTroco gives a negative change, so this branch stores
        // the typed value; zero or positive change would be subtracted.
        if (valorTroco.compareTo(BigDecimal.ZERO) >= 0) {
            fat.setValor(valorDigitado.subtract(valorTroco));
        } else {
            fat.setValor(valorDigitado);
        }

        recebimentos.add(fat);

        // Faz o recebimento
        valorRecebido = BigDecimal.ZERO;
        // Received is rebuilt from the stored payments rather than added to the displayed text, so
        // the field always matches the list.
        for (VendaProdutoFaturamento rec : recebimentos) {
            valorRecebido = valorRecebido.add(rec.getValor());
        }
        tfValorRecebido.setText(MaximaNumber.bigDecimalToString(valorRecebido, 2));
        
        for (Button botao : botoesCondicaoRecebimento) {
            // Muda todos para azul
            botao.getStyleClass().removeAll("btn-rich-blue-fechamento", "btn-green");
            botao.getStyleClass().add("btn-rich-blue-fechamento");
        }
        // Resetting highlights and disabling the keypad forces a condition to be chosen again for
        // the next payment.
        paneOpcoes.setDisable(true);
        zeraValorDigitado();
    }

    private void zeraValorDigitado() {
        tfValorDigitado.setText("");
        calculaTroco();
    }

    /**
     * Change equals received plus typed minus the total, e.g. 0 + 50,00 - 35,00 = 15,00. It is
     * forced to zero when received plus typed is zero or less, so an empty entry shows 0,00
     * instead of -35,00.
     */
    private void calculaTroco() {
        BigDecimal valorRecebido = MaximaNumber.moneyToBigDecimal(tfValorRecebido.getText());
        if (valorRecebido == null) {
            valorRecebido = BigDecimal.ZERO;
        }

        BigDecimal valorDigitado = MaximaNumber.moneyToBigDecimal(tfValorDigitado.getText());
        if (valorDigitado == null) {
            valorDigitado = BigDecimal.ZERO;
        }

        valorRecebido = valorRecebido.add(valorDigitado);

        valorTroco = valorRecebido.subtract(pedido.getTotal());
        if (valorRecebido.compareTo(BigDecimal.ZERO) <= 0) {
            valorTroco = BigDecimal.ZERO;
        }

        tfValorTroco.setText(MaximaNumber.bigDecimalToString(valorTroco, 2));
    }

    /**
     * Binds every button to its action; the quick-value buttons replace the typed amount rather
     * than append to it.
     */
    private void registraAcoes() {
        btnFinalizar.setOnAction(evt -> finalizaPedido());
        btnReceber.setOnAction(evt -> recebimento());
        btnFechar.setOnAction(evt -> cancela());

        btnLimpa.setOnAction(evt -> zeraValorDigitado());

        btn1.setOnAction(evt -> addNumero("1"));
        btn2.setOnAction(evt -> addNumero("2"));
        btn3.setOnAction(evt -> addNumero("3"));
        btn4.setOnAction(evt -> addNumero("4"));
        btn5.setOnAction(evt -> addNumero("5"));
        btn6.setOnAction(evt -> addNumero("6"));
        btn7.setOnAction(evt -> addNumero("7"));
        btn8.setOnAction(evt -> addNumero("8"));
        btn9.setOnAction(evt -> addNumero("9"));
        btn0.setOnAction(evt -> addNumero("0"));

        // Clearing first makes 10 replace the amount; appending alone would turn 5 into 510.
        btn10.setOnAction(evt -> {
            zeraValorDigitado();
            addNumero("10");
        });
        btn20.setOnAction(evt -> {
            zeraValorDigitado();
            addNumero("20");
        });
        btn50.setOnAction(evt -> {
            zeraValorDigitado();
            addNumero("50");
        });
        btn100.setOnAction(evt -> {
            zeraValorDigitado();
            addNumero("100");
        });

        // The decimal key inserts a comma, the separator the money parser is given here.
        btnPonto.setOnAction(evt -> addNumero(","));

        btnLimpa.setOnAction(evt -> zeraValorDigitado());
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnFechar.setGraphic(maximaIcone.getIconeDelete());
    }

    /**
     * The stage is reached through btnFechar's scene, so this needs the form to be showing.
     */
    private void fechaForm() {
        Stage form = (Stage) btnFechar.getScene().getWindow();
        form.close();
    }

}
