/*
 * Drives the general settings form through its FXML controller and checks that the chosen printer
 * model, cash spooler and label printer reach the database. The configuration read at the start is
 * saved back in finally, so the shared database keeps its settings. Loading and clicking run on
 * the JavaFX thread through TelaTeste, and the success dialog is dismissed before the values are
 * read back.
 */
package br.com.jalrira.administrativo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalrira.Main;
import br.com.jalrira.TelaTeste;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.ImpressoraModelo;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Configurações Gerais (menu da tela principal → ConfiguracaoForm.fxml) salvas sobre a configuração da semente:
 * o modelo da impressora, o spooler do caixa e a impressora de etiquetas escolhidos chegam ao banco.
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class ConfiguracaoFormTest {

    @Autowired private ApplicationContext contexto;
    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private DataSource dataSource;

    @SuppressWarnings("unchecked")
    @Test
    void salvaAsImpressorasNaConfiguracaoDaSemente() throws Exception {
        // Snapshot taken before the seed rerun and the form save; it is what finally restores.
        Configuracao antes = configuracaoService.load();
        // um banco semeado antes da mensagem da comanda: o início do programa roda o data.sql de novo
        new JdbcTemplate(dataSource).update("UPDATE Configuracao SET mensagemComandaIndividual = NULL WHERE id = 1");
        new ResourceDatabasePopulator(new ClassPathResource("data.sql")).execute(dataSource);
        // The StageManager must exist, with admin logged in, before the form loads, because the
        // FXML loader comes from it.
        StageManager stageManager = TelaTeste.stageManager(contexto);
        // FXML loading must run on the JavaFX thread; naTela waits up to 60 seconds and rethrows
        // any load error here.
        ConfiguracaoFormController controller = TelaTeste.naTela(() -> {
            FXMLLoader loader = stageManager.loader("/fxml/administrativo/configuracao/ConfiguracaoForm.fxml");
            loader.load();
            return loader.getController();
        });
        // With Platform::runLater as executor, the selections and the click run on the JavaFX
        // thread, and the future completes only when the save handler returns, which happens after
        // the confirmation dialog closes.
        CompletableFuture<Void> salva = CompletableFuture.runAsync(() -> {
            ((ComboBox<ImpressoraModelo>) ReflectionTestUtils.getField(controller, "cbbImpressaoImpressora")).getSelectionModel().select(ImpressoraModelo.ELGIN);
            ((ComboBox<String>) ReflectionTestUtils.getField(controller, "cbbImpressoraCaixaSpooler")).getSelectionModel().select("CUPOM");
            ((ComboBox<String>) ReflectionTestUtils.getField(controller, "cbbImpressoraEtiqueta")).getSelectionModel().select("ETIQUETA");
            ((Button) ReflectionTestUtils.getField(controller, "btnSalva")).fire();
        }, Platform::runLater);
        try {
            TelaTeste.fechaInforme(salva); // "Configuração salva com sucesso." espera o OK

            Configuracao gravada = configuracaoService.load();
            assertEquals(ImpressoraModelo.ELGIN, gravada.getImpressoraModelo());
            assertEquals("CUPOM", gravada.getImpressoraCaixaSpooler());
            assertEquals("ETIQUETA", gravada.getImpressoraEtiqueta());
        } finally {
            // Runs even when an assertion fails, so later tests see the settings from before this
            // test.
            configuracaoService.save(antes);
        }
    }
}
