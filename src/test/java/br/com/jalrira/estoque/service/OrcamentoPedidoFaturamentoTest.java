/*
 * Drives order (Pedido) flows through the services against the real database. Each test first
 * opens a cashier through CaixaTeste and builds its own product with a timer-based code. Items are
 * added with pedidoService.addItem and read back with itens(). They are then edited, discounted,
 * cancelled, saved as a sale, turned into a quotation, billed through fechamentoPDV or returned
 * through DevolucaoService, and each step is checked against the expected totals and stock. One
 * test edits an item through the JavaFX form via TelaTeste; another switches off negative stock in
 * the configuration and restores it in a finally block.
 */
package br.com.jalrira.estoque.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.TelaTeste;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.estoque.controller.PedidoItemEditaFormController;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.DevolucaoTipo;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.modelo.OrcamentoItem;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.TipoMovimentacao;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.geral.service.VendedorService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/** Orçamento do pedido de venda (construção): salvo, reaberto, faturado e uma devolução de um item. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class OrcamentoPedidoFaturamentoTest {

    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private CondicaoRecebimentoRepository condicaoRecebimentoRepository;
    @Autowired private ProdutoService produtoService;
    @Autowired private ClienteService clienteService;
    @Autowired private VendedorService vendedorService;
    @Autowired private PedidoService pedidoService;
    @Autowired private OrcamentoService orcamentoService;
    @Autowired private VendaProdutoService vendaProdutoService;
    @Autowired private DevolucaoService devolucaoService;
    @Autowired private EntityManager entityManager;
    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private ApplicationContext contexto;

    @Test
    void descontoMantemOFreteEOCancelamentoLevaOsItens() throws Exception {
        CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        Produto produto = produtoService.save(produto("AREIA M3", "12.50", "10"));
        // Started with no seller, client or movement type; in this test the type stays null.
        Pedido pedido = pedidoService.inicia(null, null, LocalDate.now(), null, null);
        pedido = pedidoService.addItem(pedido, null, produto, new BigDecimal("2"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        PedidoItem item = pedidoService.itens(pedido).get(0);
        // Edited without changing price or quantity. The argument after the zero is the freight,
        // 5.00, which the next test reads back through getFrete.
        pedidoService.editaItem(item, null, item.getPrecoUnitario(), item.getQuantidade(), BigDecimal.ZERO, new BigDecimal("5.00"), "");

        // Discount of 3.00: 2 × 12.50 + 5.00 freight − 3.00 = 27.00. The single item's total must
        // show the same 27.00, so the discount comes off the item while its freight stays.
        pedido = pedidoService.atualizaDesconto(pedido, new BigDecimal("3.00"), true);
        assertEquals(0, new BigDecimal("27.00").compareTo(pedido.getTotal()));
        assertEquals(0, new BigDecimal("27.00").compareTo(pedidoService.itens(pedido).get(0).getPrecoTotal()));

        // o pedido cancelado leva os itens
        pedidoService.cancela(pedido);
        // After cancelling, itens() must come back empty for the same order.
        assertTrue(pedidoService.itens(pedido).isEmpty());
    }

    @Test
    void itemEditadoNaTelaMantemOFrete() throws Exception {
        CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        Produto produto = produtoService.save(produto("TIJOLO MILHEIRO", "12.50", "10"));
        Pedido pedido = pedidoService.inicia(null, null, LocalDate.now(), null, null);
        pedido = pedidoService.addItem(pedido, null, produto, new BigDecimal("2"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        PedidoItem item = pedidoService.itens(pedido).get(0);
        pedidoService.editaItem(item, null, item.getPrecoUnitario(), item.getQuantidade(), BigDecimal.ZERO, new BigDecimal("5.00"), "");

        // PedidoVendaFormController.editaItem: o item com frete reaberto na edição, quantidade 3, Salvar
        PedidoItem comFrete = pedidoService.itens(pedido).get(0);
        StageManager stageManager = TelaTeste.stageManager(contexto);
        // The edit form is created and initialized on the JavaFX thread. Its controller is
        // returned to the test thread for the next step.
        PedidoItemEditaFormController controller = TelaTeste.naTela(() -> {
            Stage form = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/vendaProduto/PedidoItemEditaForm.fxml", "Edição de produto");
            PedidoItemEditaFormController c = (PedidoItemEditaFormController) form.getUserData();
            c.inicializa(comFrete);
            return c;
        });
        // Typing 3 and firing save also run on the JavaFX thread. fechaInforme closes the "Item
        // editado com sucesso." message that the save shows.
        TelaTeste.fechaInforme(CompletableFuture.runAsync(() -> {
            ((TextField) ReflectionTestUtils.getField(controller, "tfQuantidade")).setText("3");
            ((Button) ReflectionTestUtils.getField(controller, "btnSalva")).fire();
        }, Platform::runLater)); // "Item editado com sucesso."

        // Re-read from the service after the save: 3 × 12.50 + 5.00 = 42.50, with the freight kept
        // at 5.00 by the form's save.
        PedidoItem editado = pedidoService.itens(pedido).get(0);
        assertEquals(0, new BigDecimal("5.00").compareTo(editado.getFrete()));
        assertEquals(0, new BigDecimal("42.50").compareTo(editado.getPrecoTotal()));
    }

    @Test
    void itemExcluidoDoPedidoDeVendaVoltaAoEstoqueSemEstoqueNegativo() throws Exception {
        CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        Configuracao conf = configuracaoService.load();
        // The old value is kept so the finally block can put it back, because the configuration
        // row is shared with every other test.
        Boolean permiteEstoqueNegativo = conf.getPermiteEstoqueNegativo();
        conf.setPermiteEstoqueNegativo(false);
        configuracaoService.save(conf);
        try {
            // A stock of 2 exactly covers the 2 units sold. Stock reaches zero and not below, even
            // though the product allows negative stock while the global setting does not.
            Produto produto = produto("CAL 20KG", "15.00", "2");
            produto.setEstoqueNegativo(true);
            produto = produtoService.save(produto);
            // PedidoVendaFormController.finalizaPedido: pedido de venda com todo o estoque
            Pedido pedido = pedidoService.inicia(null, null, LocalDate.now(), TipoMovimentacao.PEDIDO_VENDA, null);
            pedido = pedidoService.addItem(pedido, null, produto, new BigDecimal("2"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
            // Saving as PEDIDO_VENDA takes the units out of stock: 2 − 2 = 0.
            vendaProdutoService.salva(pedido, pedido.getCliente(), TipoMovimentacao.PEDIDO_VENDA);
            assertEquals(0, BigDecimal.ZERO.compareTo(produtoService.getById(produto.getId()).getEstoqueAtual()));

            // reaberto, o item excluído e o pedido salvo de novo: o estoque volta
            pedidoService.deleteItem(pedidoService.itens(pedido).get(0));
            // The order is reloaded after deleteItem, and only the reloaded order is saved again.
            pedido = pedidoService.getById(pedido.getId());
            vendaProdutoService.salva(pedido, pedido.getCliente(), TipoMovimentacao.PEDIDO_VENDA);
            // Saving the order without its item gives the units back: 0 + 2 = 2.
            assertEquals(0, new BigDecimal("2").compareTo(produtoService.getById(produto.getId()).getEstoqueAtual()));
        } finally {
            // Loads the configuration again instead of reusing conf, and puts the old value back
            // whether the test passed or not.
            conf = configuracaoService.load();
            conf.setPermiteEstoqueNegativo(permiteEstoqueNegativo);
            configuracaoService.save(conf);
        }
    }

    @Test
    void orcamentoReabertoEFaturadoBaixaOEstoqueEDevolucaoRepoe() throws Exception {
        CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        // Nine timer digits keep the seller, the client and the product code unique across runs.
        long sufixo = System.nanoTime() % 1000000000L;
        Vendedor vendedor = new Vendedor();
        vendedor.setNome("JOAO BALCAO " + sufixo);
        vendedor = vendedorService.save(vendedor);
        Cliente cliente = new Cliente();
        cliente.setNome("CONSTRUTORA " + sufixo);
        // The client uses the municipality with id 1, and the product below uses the unit and
        // category with id 1, all from the seed data.
        cliente.setMunicipio(entityManager.find(Municipio.class, 1L));
        cliente = clienteService.save(cliente);
        Produto produto = new Produto();
        produto.setNome("CIMENTO 50KG");
        produto.setCodigo("787" + sufixo);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("12.50"));
        produto.setUltimoCusto(new BigDecimal("9.00"));
        produto.setEstoqueAtual(new BigDecimal("10"));
        produto = produtoService.save(produto);

        // orçamento: pedido ORCAMENTO, um item, fechamento FINALIZAR
        Pedido pedido = pedidoService.inicia(vendedor, cliente, LocalDate.now(), TipoMovimentacao.ORCAMENTO, null);
        // 3 × 12.50 = 37.50, the total later checked on the quotation and then billed in full.
        pedido = pedidoService.addItem(pedido, vendedor, produto, new BigDecimal("3"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        pedido.setTipoMovimentacao(TipoMovimentacao.ORCAMENTO);
        pedido.setCliente(cliente);
        pedido.setVendedor(vendedor);
        pedido.setObservacao("");
        pedido = pedidoService.salva(pedido);
        // Turns the saved order into a quotation. The asserts below expect stock still at 10, so
        // only billing moves it.
        Orcamento orcamento = orcamentoService.salva(pedido, cliente);

        List<OrcamentoItem> itens = orcamentoService.itens(orcamento);
        assertEquals(1, itens.size());
        assertEquals(0, new BigDecimal("3").compareTo(itens.get(0).getQuantidade()));
        assertEquals(0, new BigDecimal("37.50").compareTo(orcamentoService.getById(orcamento.getId()).getTotal()));
        assertEquals(0, BigDecimal.TEN.compareTo(produtoService.getById(produto.getId()).getEstoqueAtual()));

        // reabre o orçamento (OrcamentoAbreForm) e fatura como pedido de venda (PedidoFaturamentoForm)
        orcamento = orcamentoService.getById(orcamento.getId());
        // The reopened quotation may already point to its order. Only when it does not is an order
        // created from it, and the quotation is then reloaded so that getPedido() is filled.
        if (orcamento.getPedido() == null) {
            pedidoService.create(orcamento);
            orcamento = orcamentoService.getById(orcamento.getId());
        }
        pedido = pedidoService.getById(orcamento.getPedido().getId());
        pedido.setObservacao("");
        pedido = pedidoService.salva(pedido);
        // One payment covers the whole 37.50 with no change, under receiving condition id 1 from
        // the seed data.
        VendaProdutoFaturamento dinheiro = new VendaProdutoFaturamento();
        dinheiro.setCondicaoRecebimento(condicaoRecebimentoRepository.findById(1L).get());
        dinheiro.setDataEmissao(LocalDateTime.now());
        dinheiro.setDataEntrada(LocalDate.now());
        dinheiro.setValor(new BigDecimal("37.50"));
        dinheiro.setValorTroco(BigDecimal.ZERO);
        dinheiro.setHistorico("");
        dinheiro.setNumItem(1);
        // Billing saves a sale linked to the quotation. The asserts then require it to be billed,
        // to have one payment record, to mark the quotation finished, and to take the 3 units: 10
        // − 3 = 7.
        VendaProduto venda = vendaProdutoService.fechamentoPDV(pedido, pedido.getCliente(), List.of(dinheiro), BigDecimal.ZERO);

        assertEquals(0, new BigDecimal("37.50").compareTo(venda.getTotal()));
        assertTrue(vendaProdutoService.getById(venda.getId()).isFaturado());
        assertEquals(orcamento.getId(), vendaProdutoService.getById(venda.getId()).getOrcamento().getId());
        assertEquals(1, vendaProdutoService.listaFaturamentos(venda).size());
        assertTrue(orcamentoService.getById(orcamento.getId()).getFinalizado());
        assertEquals(0, new BigDecimal("7").compareTo(produtoService.getById(produto.getId()).getEstoqueAtual()));

        // devolução de um item da venda (DevolucaoFechamentoForm: devolver dinheiro)
        Pedido devolucao = pedidoService.inicia(vendedor, cliente, LocalDate.now(), TipoMovimentacao.DEVOLUCAO, null);
        // The return is entered as a DEVOLUCAO order with quantity −1, and its last flag is true
        // where the sale items above pass false.
        devolucao = pedidoService.addItem(devolucao, vendedor, produto, new BigDecimal("-1"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, true);
        devolucao.setDevolucao(Boolean.TRUE);
        devolucao.setCliente(cliente);
        devolucao.setVendedor(vendedor);
        devolucao.setObservacao("");
        devolucao = pedidoService.salva(devolucao);
        // Returning cash gives a sale total of −1 × 12.50 = −12.50, and the unit goes back into
        // stock: 7 + 1 = 8.
        VendaProduto vendaDevolucao = devolucaoService.salva(devolucao, DevolucaoTipo.DEVOLVER_DINHEIRO);

        assertEquals(0, new BigDecimal("-12.50").compareTo(vendaDevolucao.getTotal()));
        assertEquals(0, new BigDecimal("8").compareTo(produtoService.getById(produto.getId()).getEstoqueAtual()));
    }

    /** Produto ativo da unidade e da categoria da semente, com o preço de venda e o estoque dados (ainda não salvo). */
    private Produto produto(String nome, String precoVenda, String estoque) {
        // "785" plus nine timer digits keeps product codes unique across runs. Unit and category
        // are the seed records with id 1. No cost is set, unlike the product built inline in the
        // quotation test.
        Produto produto = new Produto();
        produto.setNome(nome);
        produto.setCodigo("785" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal(precoVenda));
        produto.setEstoqueAtual(new BigDecimal(estoque));
        return produto;
    }
}
