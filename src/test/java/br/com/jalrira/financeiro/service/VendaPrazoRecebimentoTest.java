/*
 * Runs a credit sale through the real Spring context and database. vendeNoCrediario saves a
 * two-installment promissory condition, a customer with a given limit and a product, then closes a
 * one-item sale of 100.01 in the PDV. The tests read the resulting installments through
 * VendaProdutoService and pay them in one of two ways: by building a MovimentacaoEntrada by hand
 * for MovimentacaoEntradaService.recebeParcela, or by driving the multiple-receipt JavaFX form
 * through recebeNaTela. The fields cliente and pedido are set inside vendeNoCrediario, so a test
 * can still reach them after that method returns or throws.
 */
package br.com.jalrira.financeiro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.TelaTeste;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.controller.ConfirmaSimNaoCancelaWindowController;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.controller.RecebimentoMultiploFormController;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimentoTipo;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.repository.MovimentacaoEntradaRepository;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.ClienteService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/** Venda no PDV em crediário (promissória 2x30 dias) e o recebimento de uma parcela, como o RecebimentoFormController faz. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class VendaPrazoRecebimentoTest {

    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private CondicaoRecebimentoService condicaoRecebimentoService;
    @Autowired private ClienteService clienteService;
    @Autowired private ProdutoService produtoService;
    @Autowired private PedidoService pedidoService;
    @Autowired private VendaProdutoService vendaProdutoService;
    @Autowired private ContaReceberParcelaService contaReceberParcelaService;
    @Autowired private MovimentacaoEntradaService movimentacaoEntradaService;
    @Autowired private MovimentacaoEntradaRepository movimentacaoEntradaRepository;
    @Autowired private EntityManager entityManager;
    @Autowired private ApplicationContext contexto;
    /**
     * Customer saved by the latest vendeNoCrediario call; the first test checks that the
     * installments belong to it.
     */
    private Cliente cliente;
    /**
     * Assigned before fechamentoPDV runs, so when closing fails on the credit limit the test still
     * has the order id to check whether a sale was invoiced.
     */
    private Pedido pedido;

    /** Crediário 2x (30/60 dias, exige cliente), cliente com o limite dado e uma venda de 100,01 fechada no PDV. */
    private VendaProduto vendeNoCrediario(String limite) throws Exception {
        CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        // The nanosecond clock modulo one billion gives up to nine digits that change per call.
        // They are appended to names and to the product code so repeated runs against the same
        // persisted database are unlikely to clash.
        String sufixo = String.valueOf(System.nanoTime() % 1000000000L);

        CondicaoRecebimento crediario = new CondicaoRecebimento();
        crediario.setNome("CREDIARIO 2X " + sufixo);
        crediario.setTipo(CondicaoRecebimentoTipo.A_PRAZO);
        crediario.setFormaPagamento(FormaPagamento.PROMISSORIA);
        // Two installments: the first falls due 30 days after the entry date and the next 30 days
        // later, which the first test checks as today plus 30 and plus 60.
        crediario.setParcelas(2);
        crediario.setDiasParaEntrada(30);
        crediario.setIntervaloEntreParcelas(30);
        crediario.setExigirCliente(true);
        crediario.setTaxaRecebimento(BigDecimal.ZERO);
        crediario = condicaoRecebimentoService.save(crediario);

        cliente = new Cliente();
        cliente.setNome("MARIA CREDIARIO " + sufixo);
        cliente.setMunicipio(entityManager.find(Municipio.class, 1L));
        // The limit string decides the outcome: 500.00 covers the 100.01 sale, while 50.00 does
        // not and fechamentoPDV throws.
        cliente.setLimite(new BigDecimal(limite));
        cliente = clienteService.save(cliente);

        Produto produto = new Produto();
        produto.setNome("PANELA INOX");
        produto.setCodigo("788" + sufixo);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        // One unit at 100.01 gives a total that does not split evenly in two, so the test can see
        // which installment takes the extra cent.
        produto.setPrecoVenda(new BigDecimal("100.01"));
        produto.setUltimoCusto(new BigDecimal("60.00"));
        produto.setEstoqueAtual(new BigDecimal("5"));
        produto = produtoService.save(produto);

        pedido = pedidoService.inicia(null, cliente, LocalDate.now(), null, null);
        pedido = pedidoService.addItem(pedido, null, produto, BigDecimal.ONE, produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);

        VendaProdutoFaturamento fat = new VendaProdutoFaturamento();
        fat.setCondicaoRecebimento(crediario);
        fat.setDataEmissao(LocalDateTime.now());
        fat.setDataEntrada(pedido.getDataEmissao());
        fat.setHistorico("");
        fat.setValorTroco(BigDecimal.ZERO);
        // The single faturamento carries the whole order total, so all of it goes on credit.
        fat.setValor(pedido.getTotal());
        return vendaProdutoService.fechamentoPDV(pedido, cliente, List.of(fat), BigDecimal.ZERO);
    }

    @Test
    void vendaNoCrediarioGeraParcelasEUmaERecebida() throws Exception {
        VendaProduto venda = vendeNoCrediario("500.00");

        assertEquals(0, new BigDecimal("100.01").compareTo(venda.getTotal()));
        List<ContaReceberParcela> parcelas = vendaProdutoService.listParcelas(venda);
        assertEquals(2, parcelas.size());
        // 100.01 divided into two installments leaves one cent over; the assertions expect it on
        // the first installment (50.01), with 50.00 on the second.
        assertEquals(0, new BigDecimal("50.01").compareTo(parcelas.get(0).getValor()));
        assertEquals(0, new BigDecimal("50.00").compareTo(parcelas.get(1).getValor()));
        assertEquals(LocalDate.now().plusDays(30), parcelas.get(0).getDataVencimento());
        assertEquals(LocalDate.now().plusDays(60), parcelas.get(1).getDataVencimento());
        assertEquals(cliente.getId(), parcelas.get(0).getCliente().getId());
        assertFalse(parcelas.get(0).isQuitado());
        // Before any payment the sale's receivable has no entry movements, so the single one found
        // later must come from this receipt.
        assertTrue(movimentacaoEntradaRepository.listContaReceber(venda.getContaReceber().getId()).isEmpty());

        // RecebimentoFormController.inicializa + createRecebimento + salva (lança no caixa, sem conta)
        ContaReceberParcela parcela = contaReceberParcelaService.load(parcelas.get(0).getId());
        MovimentacaoEntrada rec = new MovimentacaoEntrada();
        rec.setCliente(parcela.getContaReceber().getCliente());
        rec.setFormaPagamento(FormaPagamento.DINHEIRO);
        rec.setContaReceberParcela(parcela);
        rec.setDataEmissao(LocalDateTime.now());
        rec.setDataMovimento(LocalDate.now());
        rec.setDesconto(BigDecimal.ZERO);
        rec.setEstornada(Boolean.FALSE);
        rec.setHistorico(parcela.getHistorico());
        rec.setJuros(BigDecimal.ZERO);
        // Pays the full pending amount, 50.01. With zero discount and zero interest, valor = 50.01
        // + 0 - 0 = 50.01, and the net value equals the total.
        rec.setTotal(parcela.getValorPendente());
        rec.setValor(rec.getTotal().add(rec.getDesconto()).subtract(rec.getJuros()));
        rec.setValorLiquido(rec.getTotal());
        rec = movimentacaoEntradaService.recebeParcela(parcela, rec, true, null);

        assertNotNull(rec.getId());
        ContaReceberParcela paga = contaReceberParcelaService.load(parcela.getId());
        assertTrue(paga.isQuitado());
        assertEquals(0, BigDecimal.ZERO.compareTo(paga.getValorPendente()));
        assertEquals(LocalDate.now(), paga.getDataPagamento());
        // Only the paid installment changes; the second stays open.
        assertFalse(contaReceberParcelaService.load(parcelas.get(1).getId()).isQuitado());
        List<MovimentacaoEntrada> recebimentos = movimentacaoEntradaRepository.listContaReceber(venda.getContaReceber().getId());
        assertEquals(1, recebimentos.size());
        assertEquals(0, new BigDecimal("50.01").compareTo(recebimentos.get(0).getTotal()));
        // The receipt must be attached to the cash session currently open for the configured cash
        // id, the one CaixaTeste.abreCaixa prepared.
        assertEquals(movimentoCaixaService.getCaixaAberto(MaximaConfig.getCaixaId()).getId(), recebimentos.get(0).getMovimentoCaixa().getId());
    }

    @Test
    void recebimentoDeVariasParcelasLancaOsJurosUmaVezEOValorRecebidoNaOrdem() throws Exception {
        // juros de 10,00 sobre as duas parcelas (100,01): as duas quitadas, 110,01 recebidos
        List<ContaReceberParcela> parcelas = vendaProdutoService.listParcelas(vendeNoCrediario("500.00"));
        // The interest text uses a comma as decimal separator, as typed in the form. recebido is
        // null, so the received-value field is left untouched.
        recebeNaTela(parcelas, "10,00", null);
        assertTrue(contaReceberParcelaService.load(parcelas.get(0).getId()).isQuitado());
        assertTrue(contaReceberParcelaService.load(parcelas.get(1).getId()).isQuitado());
        List<MovimentacaoEntrada> recebimentos = movimentacaoEntradaRepository.listContaReceber(parcelas.get(0).getContaReceber().getId());
        assertEquals(0, new BigDecimal("110.01").compareTo(recebimentos.stream().map(MovimentacaoEntrada::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add)));
        // Across all entry movements the interest adds up to exactly 10, so it was booked once and
        // not once per installment.
        assertEquals(0, BigDecimal.TEN.compareTo(recebimentos.stream().map(MovimentacaoEntrada::getJuros).reduce(BigDecimal.ZERO, BigDecimal::add)));

        // 60,00 recebidos das duas parcelas, sem juros: a primeira quitada, 9,99 abatidos da segunda
        parcelas = vendaProdutoService.listParcelas(vendeNoCrediario("500.00"));
        recebeNaTela(parcelas, "0,00", "60,00");
        assertTrue(contaReceberParcelaService.load(parcelas.get(0).getId()).isQuitado());
        ContaReceberParcela segunda = contaReceberParcelaService.load(parcelas.get(1).getId());
        assertFalse(segunda.isQuitado());
        // 60.00 pays the first installment of 50.01 in full; the remaining 9.99 is taken from the
        // second installment of 50.00, leaving 40.01.
        assertEquals(0, new BigDecimal("40.01").compareTo(segunda.getValorPendente()));
    }

    /** ContaReceberController.efetuaRecebimento com várias parcelas: juros e valor recebido digitados, dinheiro, Salvar, "Não" ao caixa. */
    @SuppressWarnings("unchecked")
    private void recebeNaTela(List<ContaReceberParcela> parcelas, String juros, String recebido) throws Exception {
        StageManager stageManager = TelaTeste.stageManager(contexto);
        // The form is created and initialised with the installments inside TelaTeste.naTela, whose
        // return value is the controller used below.
        RecebimentoMultiploFormController controller = TelaTeste.naTela(() -> {
            Stage form = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/contaReceber/RecebimentoMultiploForm.fxml", "Recebimento");
            RecebimentoMultiploFormController c = (RecebimentoMultiploFormController) form.getUserData();
            c.inicializa(parcelas);
            return c;
        });
        // The field edits and the Save click run as one task on the JavaFX application thread
        // through Platform::runLater. The future is not awaited here, because the confirmation
        // dialog that the save opens is answered by the loop below.
        CompletableFuture<Void> salva = CompletableFuture.runAsync(() -> {
            TextField tfJuros = (TextField) ReflectionTestUtils.getField(controller, "tfJuros");
            tfJuros.setText(juros);
            // setText alone fires no key event, so a synthetic key release follows it to let
            // handlers bound to key events react to the new interest.
            tfJuros.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT0, false, false, false, false));
            if (recebido != null) {
                ((TextField) ReflectionTestUtils.getField(controller, "tfValorRecebido")).setText(recebido);
            }
            ((ComboBox<FormaPagamento>) ReflectionTestUtils.getField(controller, "cbbFormaRecebimento")).getSelectionModel().select(FormaPagamento.DINHEIRO);
            ((Button) ReflectionTestUtils.getField(controller, "btnSalva")).fire();
        }, Platform::runLater);
        // Polls every 200 ms, at most 100 times (about 20 s), for a window whose user data is the
        // yes/no/cancel controller, and presses its No button. If no such window appears, the loop
        // just ends and the method goes on.
        boolean respondida = false;
        for (int i = 0; i < 100 && !respondida; i++) {
            Thread.sleep(200);
            respondida = TelaTeste.naTela(() -> Window.getWindows().stream().filter(j -> j.getUserData() instanceof ConfirmaSimNaoCancelaWindowController)
                    .findFirst().map(j -> {
                        ((Button) ReflectionTestUtils.getField(j.getUserData(), "btnNao")).fire();
                        return true;
                    }).orElse(false));
        }
        TelaTeste.fechaInforme(salva); // "Recebimento efetuado com sucesso."
    }

    @Test
    void crediarioAlemDoLimiteDoClienteNaoFatura() {
        // A 50.00 limit is below the 100.01 total, so closing the sale must fail with this
        // exception.
        MaximaException erro = assertThrows(MaximaException.class, () -> vendeNoCrediario("50.00"));
        assertTrue(erro.getMessage().startsWith("Cliente não possui limite suficiente"));
        // The order was created before the failure. The sale may not exist at all, and if it does
        // it must not be marked invoiced.
        VendaProduto venda = vendaProdutoService.getByPedido(pedido.getId());
        assertTrue(venda == null || !venda.isFaturado());
    }
}
