/*
 * Serves a three-entry NCM table from a local HttpServer on port 8092, runs
 * NcmController.atualizaNcm, and checks the database afterwards. Before the update it saves a code
 * marked with a different chave. The test expects the two 8-digit codes imported with their
 * descriptions, the 4-digit heading not stored, and the pre-seeded code removed.
 */
package br.com.jalrira.fiscal.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.jalrira.Main;
import br.com.jalrira.fiscal.modelo.Ncm;
import br.com.jalrira.fiscal.service.NcmService;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Atualização da Lista de NCMs (botão da tela → NcmController.atualizaNcm) com a tabela servida, como
 * arquivo estático, no endereço de ncm_tabela_url (http://localhost:8092/ncm.json no maxima.properties).
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class NcmAtualizacaoTest {

    /**
     * The first entry is a 4-digit heading (96.08) and the other two are full codes. The dotted
     * codes are expected to be stored as the numbers 96081000 and 96091000.
     */
    private static final String TABELA = "{\"Data_Ultima_Atualizacao_NCM\":\"Vigente a partir de 01/04/2024\",\"Nomenclaturas\":["
            + "{\"Codigo\":\"96.08\",\"Descricao\":\"Canetas esferográficas; canetas e marcadores\"},"
            + "{\"Codigo\":\"9608.10.00\",\"Descricao\":\"- Canetas esferográficas\"},"
            + "{\"Codigo\":\"9609.10.00\",\"Descricao\":\"- Lápis\"}]}";

    @Autowired private NcmController ncmController;
    @Autowired private NcmService ncmService;

    @Test
    void importaOsCodigosDaTabelaERemoveOsDeOutraImportacao() throws Exception {
        // An existing row for this code is reused so repeated runs update it instead of adding
        // another.
        Ncm antigo = ncmService.loadByNCM(1011000L);
        if (antigo == null) {
            antigo = new Ncm();
            antigo.setNcm(1011000L);
        }
        antigo.setDescricao("CODIGO DE UMA TABELA ANTERIOR");
        antigo.setAliqNac(new BigDecimal("13.45"));
        // This chave value is not the table's, and after the update the row must be gone.
        antigo.setChave("01012020");
        ncmService.salva(antigo);

        byte[] tabela = TABELA.getBytes(StandardCharsets.UTF_8);
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 8092), 0);
        servidor.createContext("/ncm.json", troca -> {
            troca.getResponseHeaders().set("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the character count, since the accented
            // characters take two bytes each.
            troca.sendResponseHeaders(200, tabela.length);
            troca.getResponseBody().write(tabela);
            troca.close();
        });
        servidor.start();
        try {
            ncmController.atualizaNcm();
        } finally {
            // The server is stopped in finally so port 8092 is freed even if the update throws.
            servidor.stop(0);
        }

        assertEquals("- Canetas esferográficas", ncmService.loadByNCM(96081000L).getDescricao());
        assertEquals("- Lápis", ncmService.loadByNCM(96091000L).getDescricao());
        // Rate 18 is not in the served JSON, so the update itself fills the state rate.
        assertEquals(0, new BigDecimal("18").compareTo(ncmService.loadByNCM(96091000L).getAliqEstadual()));
        assertNull(ncmService.loadByNCM(9608L));
        assertNull(ncmService.loadByNCM(1011000L));
    }
}
