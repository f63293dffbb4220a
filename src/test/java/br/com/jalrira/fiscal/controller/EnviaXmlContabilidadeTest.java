/*
 * Drives the JavaFX screen that sends NFC-e XML to the accounting server. Each test saves an
 * authorized NFC-e dated January of the previous year, opens the form, selects the month and year,
 * fires the send button, and polls the open windows until an alert shows a message. The first test
 * runs ServidorContabilidade on port 8091 with a temporary folder and then opens the zip the
 * server stored. The second test starts no server and expects the communication-error text. JavaFX
 * is started once for the class in the BeforeAll method.
 */
package br.com.jalrira.fiscal.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.Main;
import br.com.jalrira.TelaTeste;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.geral.modelo.Mes;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.nfce.service.NFCeService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import servidorcontabilidade.ServidorContabilidade;

/**
 * Enviar XML Contabilidade (menu da tela principal → EnviaXmlContabilidade.fxml): o mês escolhido, o botão
 * Enviar e a mensagem que a tela mostra, com o servidor da contabilidade (servidorContabilidade, substituto
 * na porta 8091) no ar e fora do ar.
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class EnviaXmlContabilidadeTest {

    /**
     * The previous year is used for the note's emission date, the year selected in cbbAno and the
     * expected zip name.
     */
    private static final int ANO = LocalDate.now().getYear() - 1;

    /**
     * The server stub writes the files it receives here, and the test reads the zip back from this
     * folder.
     */
    @TempDir
    static Path pasta;

    @Autowired private ApplicationContext contexto;
    @Autowired private NFCeService nFCeService;

    @BeforeAll
    static void iniciaJavaFx() {
        TelaTeste.inicia();
    }

    @Test
    void enviaOZipDasNFCeDoMes() throws Exception {
        String chave = nfceAutorizadaEmJaneiro();
        // The server is stopped in finally so port 8091 is freed even if the assertion fails,
        // which keeps the second test's server-down case valid.
        HttpServer servidor = ServidorContabilidade.inicia(8091, pasta);
        try {
            assertEquals("Arquivos enviados com sucesso.", envia(Mes.JANEIRO));
        } finally {
            servidor.stop(0);
        }
        // The stub stores the upload as <chave property>/<ANO>-01-NFCe.zip under the temporary
        // folder.
        File zip = pasta.resolve(MaximaConfig.getInstance().getProperty("chave") + "/" + ANO + "-01-NFCe.zip").toFile();
        try (ZipFile arquivo = new ZipFile(zip)) {
            // Each note appears in the zip as its key followed by -NFce.xml.
            ZipEntry xml = arquivo.getEntry(chave + "-NFce.xml");
            assertTrue(new String(arquivo.getInputStream(xml).readAllBytes()).contains("<chNFe>" + chave + "</chNFe>"));
        }
    }

    @Test
    void servidorForaDoArMostraAFalhaDeComunicacao() throws Exception {
        // Nothing listens on 8091 here, so the send fails and the screen shows its error alert.
        nfceAutorizadaEmJaneiro();
        assertEquals("Ocorreu um erro na comunicação com o servidor Alfa Sistemas.\nEntrar em contato com o suporte.",
                envia(Mes.JANEIRO));
    }

    // NFC-e autorizada em janeiro do ano anterior; a pasta das NFC-e é a que o PDV cria ao emitir
    private String nfceAutorizadaEmJaneiro() throws Exception {
        // The parts add up to 44 characters (2+2+2+14+5+9+10). The 9-digit nanoTime value keeps
        // the key different on each run.
        String chave = "35" + (ANO % 100) + "01" + "11222333000181" + "65001" + String.format("%09d", System.nanoTime() % 1000000000L) + "1123456789";
        NFCeCabecalho nfce = new NFCeCabecalho();
        nfce.setNumero("1");
        nfce.setSerie("1");
        nfce.setCpf("");
        // The first 43 characters go to the access key and the last character is stored separately
        // as its check digit.
        nfce.setChaveAcesso(chave.substring(0, 43));
        nfce.setDigitoChaveAcesso(chave.substring(43));
        nfce.setDataEmissao(LocalDateTime.of(ANO, 1, 15, 10, 30));
        nfce.setStatusNota(NFeStatus.AUTORIZADA);
        // A minimal XML whose chNFe element the first test later looks for inside the zip.
        nfce.setXmlTxt("<nfeProc><protNFe><infProt><chNFe>" + chave + "</chNFe><cStat>100</cStat></infProt></protNFe></nfeProc>");
        nFCeService.salva(nfce);
        // Creates the NFC-e directory if it does not exist yet.
        new File(MaximaConfig.getNfceDiretorio()).mkdirs();
        return chave;
    }

    // abre a tela como PrincipalController, escolhe o mês, clica em Enviar e devolve a mensagem mostrada
    @SuppressWarnings("unchecked")
    private String envia(Mes mes) throws Exception {
        StageManager stageManager = TelaTeste.stageManager(contexto);
        TelaTeste.naTela(() -> {
            // The form is opened with the main stage as its owner, the same way the main screen's
            // menu opens it.
            Stage principal = stageManager.getStage();
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, principal,
                    "/fxml/fiscal/EnviaXmlContabilidade.fxml", "Enviar XML Contabilidade");
            form.show();
            ((ComboBox<Mes>) form.getScene().lookup("#cbbMes")).getSelectionModel().select(mes);
            ((ComboBox<Integer>) form.getScene().lookup("#cbbAno")).getSelectionModel().select(Integer.valueOf(ANO));
            ((Button) form.getScene().lookup("#btnSalva")).fire();
            return null;
        });
        // Polls up to 300 times with a 200 ms pause between tries, about 60 seconds, before giving
        // up.
        for (int i = 0; i < 300; i++) {
            String mensagem = TelaTeste.naTela(() -> {
                // Iterates over a copy because a found alert triggers hiding windows, which
                // changes the live window list.
                for (Window janela : new ArrayList<>(Window.getWindows())) {
                    // MaximaAlert.informe / aviso (a janela "Enviando..." também tem lblMensagem)
                    String titulo = janela instanceof Stage ? ((Stage) janela).getTitle() : null;
                    boolean alerta = "INFORMATIVO".equals(titulo) || "AVISO".equals(titulo);
                    Node rotulo = alerta ? janela.getScene().lookup("#lblMensagem") : null;
                    // A label with empty text does not count yet; polling continues until the
                    // alert has its message.
                    if (rotulo instanceof Label && !((Label) rotulo).getText().isEmpty()) {
                        // All windows are hidden before returning, so the next envia call does not
                        // find a leftover alert.
                        List<Window> abertas = new ArrayList<>(Window.getWindows());
                        abertas.forEach(Window::hide);
                        return ((Label) rotulo).getText();
                    }
                }
                return null;
            });
            if (mensagem != null) {
                return mensagem;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("A tela não mostrou mensagem.");
    }
}
