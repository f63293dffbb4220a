/*
 * Drives two JavaFX screens against local HTTP stubs and checks what each one does with them. The
 * first test saves a product and a complement, starts the site stub on a temporary folder and
 * presses the screen's sync button. It then reads the .jsonl files the stub wrote to that folder.
 * The second test opens the command-server screen while its stub is up, stops the stub, and runs
 * the controller's setup again to see the status label change.
 */
package br.com.jalrira.food.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.Main;
import br.com.jalrira.TelaTeste;
import br.com.jalrira.config.SpringFXMLLoader;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoComplemento;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.ProdutoComplementoService;
import br.com.jalrira.estoque.service.ProdutoService;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import servidorcomanda.ServidorComanda;
import servidorfood.ServidorFood;

/**
 * Telas que falam com servidores do food service: Sincronizar Cardápios envia o cardápio ao site
 * (localhost:8080/maximafood/) e o status do servidor de comandas do PDV Touch (F1, localhost:8087).
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class CardapioComandasServidorTest {

    @Autowired
    private SpringFXMLLoader springFXMLLoader;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private ProdutoComplementoService produtoComplementoService;
    @Autowired
    private EntityManager entityManager;

    /**
     * The JavaFX toolkit has to be running before any FXML is loaded or any control is fired, so
     * it is started once for the class.
     */
    @BeforeAll
    static void iniciaJavaFx() {
        TelaTeste.inicia();
    }

    /** Carrega a tela como o menu a abre (PrincipalController.abreAba / MaximaDialogFX), no thread do JavaFX. */
    private FXMLLoader abreTela(String fxml) throws Exception {
        // The loader is built, loaded and initialised inside the JavaFX thread call, and the
        // loader is returned to the test thread so its namespace and controller stay reachable.
        return TelaTeste.naTela(() -> {
            FXMLLoader loader = springFXMLLoader.loader(fxml);
            loader.load();
            ((MaximaController) loader.getController()).inicializa();
            return loader;
        });
    }

    @Test
    void sincronizarCardapiosEnviaCategoriasUnidadesProdutosEComplementos(@TempDir Path pasta) throws Exception {
        // The nanoTime suffix gives the product a name no earlier run has used, so the contains
        // checks below can only match this run's rows.
        String m = "FOOD " + System.nanoTime();
        Produto produto = new Produto();
        produto.setNome(m);
        produto.setCodigo(String.valueOf(System.nanoTime()));
        // Unit and category 1 must already exist in the database, since find returns null for a
        // missing id.
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("32.00"));
        long produtoId = produtoService.save(produto).getId();
        ProdutoComplemento complemento = new ProdutoComplemento();
        complemento.setNome(m + " BORDA");
        complemento.setCategoriaProduto(produto.getCategoriaProduto());
        complemento.setUnidade(produto.getUnidade());
        complemento.setPrecoVenda(new BigDecimal("6.00"));
        complemento = produtoComplementoService.save(complemento);

        // The stub must be listening before the button fires, because the send happens during fire
        // on the JavaFX thread.
        HttpServer site = ServidorFood.inicia(8080, pasta);
        try {
            FXMLLoader tela = abreTela("/fxml/food/SincronizaFood.fxml");
            TelaTeste.naTela(() -> {
                ((Button) tela.getNamespace().get("btnSincroniza")).fire();
                return null;
            });
        } finally {
            // Stopping in finally frees the port even when loading or firing throws; the 0 means
            // no wait for open exchanges.
            site.stop(0);
        }

        assertTrue(Files.readAllLines(pasta.resolve("categorias-produtos.jsonl")).stream().anyMatch(l -> l.startsWith("{\"id\":1,")));
        assertTrue(Files.readAllLines(pasta.resolve("unidades.jsonl")).stream().anyMatch(l -> l.startsWith("{\"id\":1,")));
        List<String> produtos = Files.readAllLines(pasta.resolve("produtos.jsonl"));
        assertTrue(produtos.stream().anyMatch(l -> l.startsWith("{\"id\":" + produtoId + ",")
                && l.contains("\"nome\":\"" + m + "\"") && l.contains("\"unidadeId\":1") && l.contains("\"precoVenda\":32.")));
        long complementoId = complemento.getId();
        assertTrue(Files.readAllLines(pasta.resolve("produtos-complementos.jsonl")).stream()
                .anyMatch(l -> l.startsWith("{\"id\":" + complementoId + ",") && l.contains("\"nome\":\"" + m + " BORDA\"")));
    }

    @Test
    void servidorDeComandasDisponivelSoEnquantoNoAr(@TempDir Path pasta) throws Exception {
        // The stub is up only while the screen loads, so the status the screen computes in
        // inicializa sees a live server.
        HttpServer comandas = ServidorComanda.inicia(8087, pasta);
        FXMLLoader tela;
        try {
            tela = abreTela("/fxml/estoque/vendaProduto/PDVTouchServidorApi.fxml");
        } finally {
            comandas.stop(0);
        }
        // The label is read after the stub has stopped; it still shows the value set during the
        // earlier inicializa.
        Label status = (Label) tela.getNamespace().get("labelStatus");
        assertEquals("Disponível", status.getText());

        // Running inicializa again with the port closed redoes the status check, so the same label
        // object now reports the server as down.
        TelaTeste.naTela(() -> {
            ((MaximaController) tela.getController()).inicializa();
            return null;
        });
        assertEquals("Indisponível", status.getText());
    }
}
