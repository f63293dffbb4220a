/*
 * Screen with an access-key field and a search button: initialize sets the button icon and wires
 * it to downloadXml, and inicializa loads the configuration and clears and focuses the field.
 * gZipToXml is a static helper that decompresses gzip bytes and reads them as UTF-8 text.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class DownloadXmlController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @FXML
    private Button btnPesquisa;
    @FXML
    private TextField tfChaveAcesso;

    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // The configuration is read again on every call and kept in conf for this screen.
        conf = configuracaoService.load();
        tfChaveAcesso.setText("");
        tfChaveAcesso.requestFocus();
    }

    private void downloadXml() {

    }

    private void carregaIcones() {
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void registraAcoes() {
        btnPesquisa.setOnAction(event -> downloadXml());
    }

    /**
     * Null or empty input returns "" without opening a stream. Input that is not gzip data makes
     * the GZIPInputStream constructor throw. readLine drops line terminators, so the lines are
     * joined with no separator: "<a>\n<b>" becomes "<a><b>".
     */
    public static String gZipToXml(byte[] conteudo) throws IOException {
        if (conteudo == null || conteudo.length == 0) {
            return "";
        }
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(conteudo));

        BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"));

        String line;
        StringBuilder outStr = new StringBuilder();
        while ((line = bf.readLine()) != null) {
            outStr.append(line);
        }
        return outStr.toString();
    }
}
