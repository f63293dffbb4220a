/*
 * Checks the PDV pulling master data from the back office, served by a stub on port 8082 built
 * from JSON files in a temporary folder. The first test gives one record per entity under a unique
 * name and checks that each is stored exactly once, with price, unit reference and timestamp. The
 * other two, with an unreadable file and with no server, expect sincronizaPDV to return false.
 */
package br.com.jalrira.administrativo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.Main;
import br.com.jalrira.estoque.modelo.Produto;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import servidorerp.ServidorErp;

/**
 * PDV com caixa_local=s: ao abrir e pelo menu Sincronizar, o PDV puxa os cadastros do retaguarda
 * (servidor_ip, porta 8082) e os grava na base local.
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class SincronizacaoPdvTest {

    @Autowired
    private SincronizacaoPdvService sincronizacaoPdvService;
    @Autowired
    private EntityManager entityManager;

    @Test
    void pdvGravaOsCadastrosDoRetaguarda(@TempDir Path pasta) throws Exception {
        // The nanoTime marker makes the name unique per run, so counting rows with it isolates
        // this run's records from earlier ones.
        String m = "ERP " + System.nanoTime();
        String codigo = String.valueOf(System.nanoTime());
        // Each key becomes a file name; nested {"id":1} values point at existing rows with id 1,
        // which the product checks below rely on.
        Map<String, String> cadastros = Map.of(
                "estados", "[{\"nome\":\"" + m + "\",\"sigla\":\"MG\"}]",
                "municipios", "[{\"nome\":\"" + m + "\",\"codigoIBGE\":\"3106200\",\"estado\":{\"id\":1}}]",
                "empresas", "[{\"nome\":\"" + m + "\",\"cpf\":\"11222333000181\",\"regime\":\"SIMPLES_NACIONAL\",\"municipio\":{\"id\":1}}]",
                "caixas", "[{\"nome\":\"" + m + "\",\"nfceNumero\":7}]",
                "centroCustos", "[{\"nome\":\"" + m + "\",\"ativo\":true}]",
                "condicaoRecebimentos", "[{\"nome\":\"" + m + "\",\"tipo\":\"A_VISTA\",\"formaPagamento\":\"PIX\",\"parcelas\":1}]",
                "unidades", "[{\"nome\":\"" + m + "\",\"sigla\":\"FD\",\"ativo\":true}]",
                "categoriaProdutos", "[{\"nome\":\"" + m + "\",\"ativo\":true}]",
                "produtos", "[{\"nome\":\"" + m + "\",\"codigo\":\"" + codigo + "\",\"unidade\":{\"id\":1},"
                        + "\"categoriaProduto\":{\"id\":1},\"precoVenda\":4.50,\"ultimaAlteracao\":\"2024-05-02T10:30:00\"}]");
        for (Map.Entry<String, String> c : cadastros.entrySet()) {
            Files.writeString(pasta.resolve(c.getKey() + ".json"), c.getValue());
        }
        // Started only after every file is written; stop(0) in finally frees port 8082 for the
        // other tests that bind it.
        HttpServer retaguarda = ServidorErp.inicia(8082, pasta);
        try {
            assertTrue(sincronizacaoPdvService.sincronizaPDV());
        } finally {
            retaguarda.stop(0);
        }

        // Exactly one row per entity with the marker name means the record was inserted once and
        // not duplicated.
        for (String entidade : new String[]{"Estado", "Municipio", "Empresa", "Caixa", "CentroCusto",
            "CondicaoRecebimento", "Unidade", "CategoriaProduto", "Produto"}) {
            Long gravados = entityManager.createQuery("select count(e) from " + entidade + " e where e.nome = :nome", Long.class)
                    .setParameter("nome", m).getSingleResult();
            assertEquals(1L, gravados, entidade);
        }
        Produto produto = entityManager.createQuery("from Produto p where p.codigo = :codigo", Produto.class)
                .setParameter("codigo", codigo).getSingleResult();
        // compareTo ignores scale, so a stored 4.5000 passes where equals against 4.50 would fail.
        assertEquals(0, new BigDecimal("4.50").compareTo(produto.getPrecoVenda()));
        // The product keeps the unit reference given in the JSON, id 1.
        assertEquals(1L, produto.getUnidade().getId());
        // The ISO local date-time text from the JSON must come back unchanged, with no time zone
        // shift.
        assertEquals(LocalDateTime.of(2024, 5, 2, 10, 30), produto.getUltimaAlteracao());
    }

    @Test
    void cadastroIlegivelDoRetaguardaFalhaASincronizacao(@TempDir Path pasta) throws Exception {
        // A lone "{" is truncated JSON; the failed parse must make the whole sync return false
        // rather than throw.
        Files.writeString(pasta.resolve("produtos.json"), "{");
        HttpServer retaguarda = ServidorErp.inicia(8082, pasta);
        try {
            assertFalse(sincronizacaoPdvService.sincronizaPDV());
        } finally {
            retaguarda.stop(0);
        }
    }

    /**
     * No stub is running here, so the call to port 8082 fails and the service must still return
     * false.
     */
    @Test
    void retaguardaForaDoArFalhaASincronizacao() {
        // o PDV transforma o false em "Falha na sincronização com o retaguarda." e encerra
        assertFalse(sincronizacaoPdvService.sincronizaPDV());
    }
}
