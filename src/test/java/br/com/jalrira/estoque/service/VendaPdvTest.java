package br.com.jalrira.estoque.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import br.com.jalrira.Main;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Uma venda de frente de caixa, pelos serviços na ordem em que o PDV os chama (depois da licença). */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class VendaPdvTest {

    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private MovimentoCaixaService movimentoCaixaService;
    @Autowired
    private CaixaRepository caixaRepository;
    @Autowired
    private CondicaoRecebimentoRepository condicaoRecebimentoRepository;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private PedidoService pedidoService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private EntityManager entityManager;

    @Test
    void vendaEmDinheiroFechaOPedidoEBaixaOEstoque() throws Exception {
        Configuracao conf = configuracaoService.load();
        long caixaId = MaximaConfig.getCaixaId();
        if (movimentoCaixaService.getCaixaAberto(caixaId) == null) {
            MovimentoCaixa abertura = new MovimentoCaixa();
            abertura.setCaixa(caixaRepository.findById(caixaId).get());
            abertura.setDataAbertura(LocalDateTime.now());
            abertura.setSaldoAbertura(BigDecimal.ZERO);
            abertura.setValorEmCaixa(BigDecimal.ZERO);
            movimentoCaixaService.inicia(abertura);
        }

        Produto produto = new Produto();
        produto.setNome("CANETA AZUL");
        produto.setCodigo("789" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("2.50"));
        produto.setUltimoCusto(new BigDecimal("1.00"));
        produto.setEstoqueAtual(new BigDecimal("10"));
        produto = produtoService.save(produto);

        Pedido pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
        pedido = pedidoService.addItem(pedido, null, produto, new BigDecimal("2"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        assertEquals(0, new BigDecimal("5.00").compareTo(pedido.getTotal()));

        VendaProdutoFaturamento dinheiro = new VendaProdutoFaturamento();
        dinheiro.setCondicaoRecebimento(condicaoRecebimentoRepository.findById(1L).get());
        dinheiro.setDataEmissao(LocalDateTime.now());
        dinheiro.setDataEntrada(pedido.getDataEmissao());
        dinheiro.setHistorico("");
        dinheiro.setValor(new BigDecimal("5.00"));
        dinheiro.setValorTroco(BigDecimal.ZERO);
        VendaProduto venda = vendaProdutoService.fechamentoPDV(pedido, conf.getCliente(), List.of(dinheiro), BigDecimal.ZERO);

        assertNotNull(venda.getId());
        assertEquals(0, new BigDecimal("5.00").compareTo(venda.getTotal()));
        assertEquals(venda.getId(), vendaProdutoService.getUltimaMovimentoCaixa(movimentoCaixaService.getCaixaAberto(caixaId).getId()).getId());
        assertEquals(0, new BigDecimal("8").compareTo(produtoService.getById(produto.getId()).getEstoqueAtual()));
    }
}
