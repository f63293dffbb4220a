/*
 * Runs one cash sale end to end. It opens the register, saves a product, and starts an order and
 * adds an item through the services. It then builds the real JavaFX closing window and fills it
 * the way a cashier would, reaching its private fields and methods through reflection. The
 * controller is set up with inicializa, carregaAtalhos and inicializaFechamento, in that order,
 * before any input. The test then checks the sale, its link to the register and the stock
 * decrease.
 */
package br.com.jalrira.estoque.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.TelaTeste;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.estoque.controller.PDVFechamentoFormController;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/** Uma venda de frente de caixa, pelos serviços e pela janela de fechamento na ordem em que o PDV os chama (depois da licença). */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class VendaPdvTest {

    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private MovimentoCaixaService movimentoCaixaService;
    @Autowired
    private CaixaRepository caixaRepository;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private PedidoService pedidoService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private ApplicationContext contexto;

    @Test
    void vendaEmDinheiroFechaOPedidoEBaixaOEstoque() throws Exception {
        Configuracao conf = configuracaoService.load();
        // The register id is kept to look up the open register after the sale.
        long caixaId = CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);

        Produto produto = new Produto();
        produto.setNome("CANETA AZUL");
        // The code varies by nanoTime so repeated runs do not reuse it.
        produto.setCodigo("789" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("2.50"));
        produto.setUltimoCusto(new BigDecimal("1.00"));
        produto.setEstoqueAtual(new BigDecimal("10"));
        produto = produtoService.save(produto);

        Pedido pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
        // 2 × 2.50 = 5.00.
        pedido = pedidoService.addItem(pedido, null, produto, new BigDecimal("2"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        assertEquals(0, new BigDecimal("5.00").compareTo(pedido.getTotal()));

        // PDVFormController.finalizaPedido: a janela de fechamento com o cliente da semente (consumidor final),
        // a condição 1 (DINHEIRO) pelo código, o valor recebido e o botão de confirmar
        StageManager stageManager = TelaTeste.stageManager(contexto);
        // pedido is reassigned above, so the lambda needs this separate variable that is never
        // reassigned.
        Pedido aberto = pedido;
        // The window and its controls are built inside TelaTeste.naTela, and the controller
        // returned at the end of the block is the result.
        PDVFechamentoFormController fechamento = TelaTeste.naTela(() -> {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, stageManager.getStage(), "/fxml/estoque/vendaProduto/PDVFechamentoForm.fxml", "FINALIZAR PEDIDO");
            // The form's user data holds its controller, so the test drives the same instance that
            // the window uses.
            PDVFechamentoFormController controller = (PDVFechamentoFormController) form.getUserData();
            controller.inicializa();
            controller.carregaAtalhos();
            // The closing is set up with the open order before any field is filled.
            controller.inicializaFechamento(aberto);
            ((TextField) ReflectionTestUtils.getField(controller, "tfCodigoRecebimento")).setText("1");
            // The condition is looked up from the code typed just before, so the text must be set
            // first.
            ReflectionTestUtils.invokeMethod(controller, "selecionaCondicaoRecebimento");
            ((TextField) ReflectionTestUtils.getField(controller, "tfValorRecebimento")).setText("5,00");
            ((Button) ReflectionTestUtils.getField(controller, "btnSalva")).fire();
            // The controller is returned so its outcome can be read after the save button has
            // fired.
            return controller;
        });
        assertTrue(fechamento.getSucesso());
        VendaProduto venda = fechamento.getVendaProduto();

        assertNotNull(venda.getId());
        assertEquals(0, new BigDecimal("5.00").compareTo(venda.getTotal()));
        // The register's last sale movement must be this sale, so closing linked the sale to the
        // register opened above.
        assertEquals(venda.getId(), vendaProdutoService.getUltimaMovimentoCaixa(movimentoCaixaService.getCaixaAberto(caixaId).getId()).getId());
        // 10 in stock minus 2 sold leaves 8.
        assertEquals(0, new BigDecimal("8").compareTo(produtoService.getById(produto.getId()).getEstoqueAtual()));
    }
}
