/*
 * Spring Boot test that starts ServidorVendasExternas on port 8090 over a JUnit temporary folder
 * once for the class and stops it after all tests. It then runs SincronizacaoService against that
 * server. The folder is how the test and the server exchange data: the test expects
 * produtos/<uuid>.json after a product is synced, and it writes pedidos/<uuid>.json to act as an
 * order placed in the app. The calls follow a required order. The município is synced first
 * because the order's client refers to its uuid, and product and vendedor are synced before
 * vendedorProduto, which uses their server-side ids. Orders are listed and imported last.
 */
package br.com.jalrira.vendasexternas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.Main;
import br.com.jalrira.estoque.dto.ProdutoDto;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.geral.dto.MunicipioDto;
import br.com.jalrira.geral.dto.VendedorDto;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.repository.ClienteRepository;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.vendasexternas.dto.PedidoVendaExternaDto;
import br.com.jalrira.vendasexternas.dto.VendedorProdutoDto;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExterna;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExternaStatus;
import br.com.jalrira.vendasexternas.repository.PedidoVendaExternaRepository;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import servidorvendasexternas.ServidorVendasExternas;

/**
 * Front end "sincronizacao" (SincronizacaoController), com os serviços na ordem do seu laço: envia o
 * catálogo ao servidor de vendas externas (substituto na porta padrão 8090) e traz os pedidos do
 * aplicativo para Pedidos de Vendas Externas, cada um uma vez.
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class SincronizacaoVendasExternasTest {

    @TempDir
    static Path pasta;
    static HttpServer servidor;

    @Autowired private SincronizacaoService sincronizacaoService;
    @Autowired private VendedorService vendedorService;
    @Autowired private ProdutoService produtoService;
    @Autowired private PedidoVendaExternaService pedidoVendaExternaService;
    @Autowired private PedidoVendaExternaRepository pedidoVendaExternaRepository;
    @Autowired private ClienteRepository clienteRepository;
    @Autowired private EntityManager entityManager;

    @BeforeAll
    static void iniciaServidor() throws Exception {
        // The port is fixed, so 8090 must be free, and SincronizacaoService must reach it for
        // getServidorOn to be true.
        servidor = ServidorVendasExternas.inicia(8090, pasta);
    }

    @AfterAll
    static void paraServidor() {
        // stop(0) closes at once, without waiting for open exchanges.
        servidor.stop(0);
    }

    @Test
    void enviaCatalogoERecebeCadaPedidoUmaVez() throws Exception {
        // Checked first so that a missing server fails here and not inside a later sync call.
        assertTrue(sincronizacaoService.getServidorOn());
        // The returned DTO's uuid is placed in the order's client município below.
        MunicipioDto municipio = sincronizacaoService.sincronizaMunicipio(entityManager.find(Municipio.class, 1L));
        Produto produto = new Produto();
        produto.setNome("CAFE TORRADO 500G");
        // "781" plus nanoTime mod 1,000,000,000, so each run saves a product with a different
        // code.
        produto.setCodigo("781" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        // The flag is set here because the returned DTO is required to keep it.
        produto.setVendasExternas(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("15.00"));
        produto.setUltimoCusto(new BigDecimal("9.00"));
        produto.setEstoqueAtual(new BigDecimal("20"));
        produto = produtoService.save(produto);
        Vendedor vendedor = new Vendedor();
        vendedor.setNome("CARLOS REPRESENTANTE");
        // The nanoTime suffix keeps the login different on each run.
        vendedor.setLogin("carlos" + System.nanoTime());
        vendedor.setSenha("1234");
        vendedor = vendedorService.save(vendedor);

        ProdutoDto produtoDto = sincronizacaoService.sincronizaProduto(produto);
        VendedorDto vendedorDto = sincronizacaoService.sincronizaVendedor(vendedor);
        assertTrue(produtoDto.getVendasExternas());
        assertTrue(vendedorDto.getAtivo());
        // Linked by the ids the server returned in the DTOs, not by the local ids of produto and
        // vendedor.
        VendedorProdutoDto estoque = sincronizacaoService.sincronizaVendedorProduto(vendedorDto.getId(), produtoDto.getId());
        assertEquals("CARLOS REPRESENTANTE", estoque.getVendedor().getNome());
        assertEquals("CAFE TORRADO 500G", estoque.getProduto().getNome());
        // contains also matches "15.00" or "150", since "\"precoVenda\":15" is a prefix of both.
        assertTrue(Files.readString(pasta.resolve("produtos/" + produtoDto.getUuid() + ".json")).contains("\"precoVenda\":15"));

        // pedido feito no aplicativo por esse vendedor, para um cliente novo
        String uuid = UUID.randomUUID().toString();
        // 10000000000 plus nanoTime mod 89999999999 changes the CPF between runs, so listaPorCpf
        // finds the client created by this import.
        String cpf = String.valueOf(10000000000L + System.nanoTime() % 89999999999L);
        // The order refers to the vendedor and município by their server uuids and to the product
        // by its local id and code, with a fresh client uuid; the total of 30.00 matches 2 ×
        // 15.00.
        Files.writeString(pasta.resolve("pedidos/" + uuid + ".json"), "{\"id\":7,\"uuid\":\"" + uuid + "\",\"dataPedido\":\"" + LocalDate.now()
                + "\",\"vendedor\":{\"uuid\":\"" + vendedorDto.getUuid() + "\",\"nome\":\"CARLOS REPRESENTANTE\"},"
                + "\"cliente\":{\"uuid\":\"" + UUID.randomUUID() + "\",\"nome\":\"mercearia do ze\",\"cpf\":\"" + cpf + "\",\"municipio\":{\"uuid\":\"" + municipio.getUuid() + "\"}},"
                + "\"tipo\":\"PEDIDO\",\"pagamentoId\":1,\"desconto\":0,\"total\":30.00,\"observacao\":\"entregar de manha\","
                + "\"itens\":[{\"numero\":1,\"produtoId\":" + produto.getId() + ",\"codigo\":\"" + produto.getCodigo()
                + "\",\"descricao\":\"CAFE TORRADO 500G\",\"unidade\":\"UN\",\"quantidade\":2,\"valorUnitario\":15.00,\"desconto\":0,\"valorTotal\":30.00}]}");

        List<PedidoVendaExternaDto> pedidos = sincronizacaoService.listaPedidosEmAberto();
        // The folder holds only the order written above, so exactly one open order is expected.
        assertEquals(1, pedidos.size());
        sincronizacaoService.sincronizaPedidos(pedidos.get(0));
        // After sincronizaPedidos the order is no longer listed as open, so a later pass does not
        // import it a second time.
        assertTrue(sincronizacaoService.listaPedidosEmAberto().isEmpty());

        PedidoVendaExterna pedido = pedidoVendaExternaRepository.get(uuid);
        assertNotNull(pedido);
        // An imported order starts in AGUARDANDO_CONFIRMACAO.
        assertEquals(PedidoVendaExternaStatus.AGUARDANDO_CONFIRMACAO, pedido.getStatus());
        assertEquals(0, new BigDecimal("30.00").compareTo(pedido.getTotal()));
        // The client was created from the order's data, with the name "mercearia do ze" stored in
        // upper case.
        assertEquals("MERCEARIA DO ZE", clienteRepository.listaPorCpf(cpf).get(0).getNome());
        assertEquals(1, pedidoVendaExternaService.itens(pedido).size());
        // dataPedido is today, so a today-to-today range must include the order; the two false
        // flags and the empty text are passed as the other filters.
        assertTrue(pedidoVendaExternaService.lista(LocalDate.now(), LocalDate.now(), false, false, "")
                .stream().anyMatch(p -> p.getUuid().equals(uuid)));
    }
}
