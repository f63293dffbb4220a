/*
 * Runs the whole table and command cycle of the touch PDV through the services, with no screens.
 * It opens a cash register and creates comandas in a batch plus one single one. It opens a table
 * by linking a new pedido to it and flagging it as occupied, adds two items, and closes the pedido
 * into a cash sale. The checks cover the sale total and note, the pedido detached from the
 * comanda, and the table gone from the occupied list. A finally block frees the table if any step
 * fails first.
 */
package br.com.jalrira.food.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.food.modelo.Comanda;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Mesa/comanda do PDV touch: cadastro das comandas, mesa aberta, itens lançados e fechamento em venda. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class MesaComandaPdvTest {

    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private CondicaoRecebimentoRepository condicaoRecebimentoRepository;
    @Autowired private MesaService mesaService;
    @Autowired private ProdutoService produtoService;
    @Autowired private PedidoService pedidoService;
    @Autowired private VendaProdutoService vendaProdutoService;
    @Autowired private EntityManager entityManager;

    @Test
    void mesaAbertaRecebeItensEFechaEmVendaLiberandoAMesa() throws Exception {
        Configuracao conf = configuracaoService.load();
        // A cash register must be open before fechamentoPDV can record the sale.
        CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        // MesaFormController: cadastro em lote; ComandaFormController: cadastro avulso
        int inicial = 1000000 + (int) (System.nanoTime() % 8000000L);
        // The lookup below expects this batch to create a comanda named exactly inicial, flagged
        // as a table.
        mesaService.geraComandas(2, inicial, 7, true);
        Comanda avulsa = new Comanda();
        avulsa.setAtivo(true);
        avulsa.setNome(String.valueOf(inicial + 2));
        avulsa.setMesa(false);
        assertNotNull(mesaService.save(avulsa).getId());
        // get() throws if no comanda carries that name, which fails the test here rather than
        // later.
        Comanda mesa = mesaService.findAll().stream().filter(c -> c.getNome().equals(String.valueOf(inicial))).findFirst().get();
        assertTrue(mesa.getMesa());

        Produto produto = new Produto();
        produto.setNome("PORCAO DE FRITAS");
        produto.setCodigo("790" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("12.50"));
        produto.setUltimoCusto(new BigDecimal("5.00"));
        produto.setEstoqueAtual(new BigDecimal("10"));
        produto = produtoService.save(produto);

        // abertura da mesa (feita pelo aplicativo do garçom): pedido ligado à comanda, comanda ocupada
        Pedido pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
        pedido.setComanda(mesa);
        pedidoService.salva(pedido);
        mesa.setOcupado(true);
        mesaService.update(mesa);
        // From this point the table is occupied in the database, so the try ends in a finally
        // block that releases it.
        try {
            assertTrue(mesaService.listaOcupadas().stream().anyMatch(c -> c.getId().equals(mesa.getId())));

            // PDVTouchController.abreComanda + addItem
            pedido = pedidoService.getByComanda(mesa);
            // Two separate addItem calls on the same product give two item rows: 2 × 12.50 = 25.00
            // plus 1 × 12.50 = 12.50, so the pedido total is 37.50.
            pedido = pedidoService.addItem(pedido, null, produto, new BigDecimal("2"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
            pedido = pedidoService.addItem(pedido, null, produto, BigDecimal.ONE, produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
            // The pedido is fetched again through the comanda to check that the items were stored
            // against it, not only returned by addItem.
            Pedido naMesa = pedidoService.getByComanda(mesa);
            assertEquals(2, pedidoService.itens(naMesa).size());
            // compareTo is used because BigDecimal equals also compares scale, so 37.50 and 37.5
            // would differ.
            assertEquals(0, new BigDecimal("37.50").compareTo(naMesa.getTotal()));

            // PDVTouchFechamentoController.finalizaPedido: dinheiro, valor exato
            CondicaoRecebimento dinheiro = condicaoRecebimentoRepository.findById(1L).get();
            VendaProdutoFaturamento fat = new VendaProdutoFaturamento();
            fat.setCondicaoRecebimento(dinheiro);
            fat.setDataEmissao(LocalDateTime.now());
            // The entry date is today plus the payment condition's days to entry, as the closing
            // screen sets it.
            fat.setDataEntrada(LocalDate.now().plusDays(dinheiro.getDiasParaEntrada()));
            fat.setHistorico("");
            fat.setNumItem(1);
            fat.setValor(new BigDecimal("37.50"));
            fat.setValorTroco(BigDecimal.ZERO);
            // A single payment equal to the 37.50 total, with zero change, closes the whole
            // pedido.
            VendaProduto venda = vendaProdutoService.fechamentoPDV(naMesa, null, List.of(fat), BigDecimal.ZERO);

            assertNotNull(venda.getId());
            assertEquals(0, new BigDecimal("37.50").compareTo(venda.getTotal()));
            assertEquals("COMANDA: " + mesa.getNome(), venda.getObservacao());
            // After closing, the comanda has no pedido and the table is no longer listed as
            // occupied.
            assertNull(pedidoService.getByComanda(mesa));
            assertTrue(mesaService.listaOcupadas().stream().noneMatch(c -> c.getId().equals(mesa.getId())));
        } finally {
            // The comanda is read again because the local mesa object still holds the occupied
            // flag set before closing.
            Comanda c = mesaService.find(mesa.getId());
            if (c.getOcupado()) {   // não deixa a mesa ocupada na base compartilhada (bloquearia o fechamento do caixa)
                c.setOcupado(false);
                mesaService.update(c);
            }
        }
    }
}
