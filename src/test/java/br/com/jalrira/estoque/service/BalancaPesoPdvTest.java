/*
 * Reads a weight through the native ToledoDll interface and posts it as the quantity of an order
 * item. The weight is first written to C:/Maxima/peso.txt, and PegaPeso reads it into a byte
 * buffer. That buffer becomes the quantity field's text, is parsed back into a BigDecimal, and is
 * passed to PedidoService.addItem for a fresh product priced 40.00. The item's quantity and total
 * must match the weight without rounding.
 */
package br.com.jalrira.estoque.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalrira.Main;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.core.ToledoDll;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.utils.MaximaNumber;

import com.sun.jna.Native;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Peso da balança Toledo (substituto stubs/balanca) lido por F1 no PDV e lançado como quantidade do item. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class BalancaPesoPdvTest {

    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private PedidoService pedidoService;
    @Autowired
    private EntityManager entityManager;

    @Test
    void pesoLidoDaBalancaViraAQuantidadeDoItem() throws Exception {
        // o que está sobre a balança
        Files.createDirectories(Path.of("C:/Maxima"));
        // The text 1,235 is the weight that must end up as quantity 1.235. The path is absolute,
        // so the run needs a writable C: drive.
        Files.writeString(Path.of("C:/Maxima/peso.txt"), "1,235\n");

        // inicializaBalancaToledo e capturarPesoBalanca do PDVFormController (balanca_porta=1)
        ToledoDll balanca = (ToledoDll) Native.loadLibrary("P05", ToledoDll.class);
        balanca.DeterminaUmStopBit();
        // Each native call must return 1 for the test to go on.
        assertEquals(1, balanca.AbrePorta(1, 0, 1, 0));
        byte[] peso = new byte[6];
        assertEquals(1, balanca.PegaPeso(0, peso, "C:\\Maxima\\"));
        // new String decodes the buffer with the platform default charset.
        // convertStringToNumberToledo and quantidadeToString then turn it into the same text the
        // quantity field would hold.
        String tfQuantidade = MaximaNumber.quantidadeToString(MaximaNumber.convertStringToNumberToledo(new String(peso)));

        // addItem do PDV com a quantidade do campo
        Produto produto = new Produto();
        produto.setNome("QUEIJO PRATO");
        // The nanoTime suffix keeps the code unique in a database that keeps rows between runs.
        produto.setCodigo("791" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("40.00"));
        produto.setUltimoCusto(new BigDecimal("20.00"));
        produto.setEstoqueAtual(new BigDecimal("10"));
        produto = produtoService.save(produto);
        // Opens an order for the client taken from the loaded configuration.
        Pedido pedido = pedidoService.inicia(null, configuracaoService.load().getCliente(), LocalDate.now(), null, null);
        // The quantity is parsed back from the field text, as the item is added with the product's
        // own sale price.
        pedido = pedidoService.addItem(pedido, null, produto, MaximaNumber.quantidadeToBigDecimal(tfQuantidade), produto.getPrecoVenda(),
                BigDecimal.ZERO, "", false, false);

        List<PedidoItem> itens = pedidoService.itens(pedido);
        // 1.235 times 40.00 is 49.40. A quantity rounded to 1.24 would give 49.60 instead.
        assertEquals(0, new BigDecimal("1.235").compareTo(itens.get(0).getQuantidade()));
        assertEquals(0, new BigDecimal("49.40").compareTo(itens.get(0).getPrecoTotal()));
    }
}
