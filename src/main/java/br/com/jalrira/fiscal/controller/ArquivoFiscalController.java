/*
 * Backs a JavaFX screen that lists stored fiscal files, and lets the user search them, delete
 * them, and download new documents from the NF-e distribution web service. initialize loads the
 * configuration, sets the default dates to the current month, binds the table columns, fills the
 * table and then wires the buttons. The search button and Enter in the filter field both go
 * through loadTabela, and a delete also ends in loadTabela. The import button calls importaXml,
 * which uses the configuration loaded at start and the NSU value kept between imports. Each
 * downloaded document is written to disk as an XML file.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaFile;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.certificado.MaximaCertificado;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.modelo.ArquivoFiscal;
import br.com.jalrira.fiscal.service.ArquivoFiscalService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFModelo;
import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.classes.distribuicao.NFDistribuicaoDocumentoZip;
import com.fincatto.documentofiscal.nfe.classes.distribuicao.NFDistribuicaoIntRetorno;
import com.fincatto.documentofiscal.nfe400.classes.statusservico.consulta.NFStatusServicoConsultaRetorno;
import com.fincatto.documentofiscal.nfe400.webservices.WSFacade;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ArquivoFiscalController extends MaximaController implements Initializable {

    @FXML
    private Button btnImporta;

    @FXML
    private Button btnDelete;

    @FXML
    private TableView<ArquivoFiscal> tabela;

    @FXML
    private TableColumn<ArquivoFiscal, String> colChaveAcesso;

    @FXML
    private TableColumn<ArquivoFiscal, String> colNota;

    @FXML
    private TableColumn<ArquivoFiscal, String> colData;

    @FXML
    private TableColumn<ArquivoFiscal, BigDecimal> colTotal;

    @FXML
    private DatePicker tfInicio;

    @FXML
    private DatePicker tfFim;

    @FXML
    private TextField tfFiltro;

    @FXML
    private Button btnPesquisa;

    @FXML
    private CheckBox ccbExcluida;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ArquivoFiscalService arquivoFiscalService;

    @Autowired
    private ConfiguracaoService configuracaoService;

    /**
     * One list instance is kept for the controller's life; loadTabela clears and refills it, so
     * the table keeps the same backing list.
     */
    private ObservableList<ArquivoFiscal> arquivoFiscalList;

    /**
     * Loaded once in initialize; importaXml reads the certificate alias, password and company data
     * from it.
     */
    private Configuracao conf;

    /**
     * NSU sent to the distribution service, built from "0" and width 15 by completaZeroEsquerda;
     * importaXml replaces it after each successful call, so later imports in the same controller
     * continue from the last NSU returned.
     */
    private String ultimoNsu = MaximaUtils.completaZeroEsquerda("0", 15);

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Must run first, because importaXml depends on conf.
        this.conf = configuracaoService.load();

        carregaIcones();

        tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());

        // Created before loadTabela, which calls clear() on it.
        this.arquivoFiscalList = FXCollections.observableArrayList();

        // setOnMouseClicked holds a single handler, so the one set later in registraAcoes takes
        // the place of this one.
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
            }
        });

        setColumnProperties();

        loadTabela();
        registraAcoes();
    }

    /**
     * Runs a status check, then one distribution query, and saves every returned document. Any
     * failure is reported to the user in an alert and does not propagate.
     */
    private void importaXml() {
        try {

            NFeConfigMaxima nfeConfigMaxima = new NFeConfigMaxima(this.conf);

            // The certificate is loaded again before each WSFacade call.
            new MaximaCertificado().loadCertificado(this.conf.getAliasCertificado(), this.conf.getSenhaCertificado());
            // The status result is only printed to the console and does not stop the flow.
            NFStatusServicoConsultaRetorno retornoStatus = new WSFacade(nfeConfigMaxima).consultaStatus(DFUnidadeFederativa.SP, DFModelo.NFE);
            System.out.println(retornoStatus.getStatus());
            System.out.println(retornoStatus.getMotivo());

            new MaximaCertificado().loadCertificado(this.conf.getAliasCertificado(), this.conf.getSenhaCertificado());
            // The query uses the company CPF with formatting characters removed, the SP unit and
            // the current ultimoNsu; the two empty strings are passed as given.
            NFDistribuicaoIntRetorno retorno = new WSFacade(nfeConfigMaxima).consultarDistribuicaoDFe(
                    MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()),
                    DFUnidadeFederativa.SP,
                    "",
                    "",
                    ultimoNsu);

            if (retorno == null) {
                MaximaAlert.aviso(stageManager, "AVISO: Não foi possível efetuar o download do arquivo.");
                return;
            }

            System.out.println("Retorno: " + retorno);

            // Any status code other than "138" ends the import, and the service's motive is shown
            // in the alert.
            if (!retorno.getCodigoStatusReposta().equalsIgnoreCase("138")) {
                MaximaAlert.aviso(stageManager, "AVISO: Não foi possível efetuar o download do arquivo.\n" + retorno.getMotivo());
                return;
            }

            // A null last NSU keeps the previous value, so the next call repeats the same starting
            // point.
            if (retorno.getUltimoNSU() != null) {
                ultimoNsu = retorno.getUltimoNSU();
            }

            List<NFDistribuicaoDocumentoZip> documentos = retorno.getLote().getDocZip();

            int cont = 1;
            for (NFDistribuicaoDocumentoZip doc : documentos) {

                if (doc.getSchema().equals("resNFe_v1.01.xsd")) {

                }

                // Each docZip value is Base64 text holding gzip data. It is decoded to bytes and
                // then unpacked to XML text.
                byte[] decoded = Base64.decodeBase64(doc.getValue().getBytes());
                String xml = DownloadXmlController.gZipToXml(decoded);

                // The counter restarts at 1 on every call, so three documents become nota1.xml,
                // nota2.xml and nota3.xml in C:/Maxima, and the same names come up again on the
                // next import.
                MaximaFile.escreveTexto("C:/Maxima/nota" + cont + ".xml", xml);
                cont++;
            }

        } catch (IOException | KeyManagementException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException | MaximaException ex) {
            Logger.getLogger(DownloadXmlController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
        }
        catch (Exception ex) {
            Logger.getLogger(DownloadXmlController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
        }
    }

    /**
     * Needs a selected row and a Yes answer; otherwise it returns without touching the service.
     */
    private void delete() {

        ArquivoFiscal arquivoFiscal = tabela.getSelectionModel().getSelectedItem();

        if (arquivoFiscal == null) {
            MaximaAlert.aviso(stageManager, "Selecione um arquivo para remover.");
            return;
        }

        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja remover o arquivo?")) {
            return;
        }

        arquivoFiscalService.delete(arquivoFiscal);

        MaximaAlert.informe(stageManager, "Arquivo deletado com sucesso.");
        // Reload so the deleted row disappears and the rest match the current filter.
        loadTabela();
    }

    private void setColumnProperties() {
        // PropertyValueFactory looks up these names on ArquivoFiscal by reflection, so renaming a
        // getter breaks the column silently.
        this.colNota.setCellValueFactory(new PropertyValueFactory<>("numero"));
        this.colData.setCellValueFactory(new PropertyValueFactory<>("dataEmissao"));
        this.colChaveAcesso.setCellValueFactory(new PropertyValueFactory<>("chaveAcesso"));
        this.colTotal.setCellValueFactory(new PropertyValueFactory<>("valor"));

        // Cell factories only change how values are displayed; the value factories above still
        // supply the raw date and BigDecimal.
        this.colData.setCellFactory(new ColumnDateFormatter());
        this.colTotal.setCellFactory(new ColumnNumberFormatter());
    }

    private void loadTabela() {
        // Cleared before validation, so an invalid date range leaves the table empty.
        arquivoFiscalList.clear();

        LocalDate inicio = tfInicio.getValue();

        LocalDate fim = tfFim.getValue();

        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }

        // Equal dates are accepted; only a start after the end is rejected.
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }

        // Wraps the trimmed text in percent signs: " 123 " becomes "%123%", and null or empty text
        // gives "%%".
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";

        List<ArquivoFiscal> list = arquivoFiscalService.lista(filtro);

        arquivoFiscalList.addAll(list);
        // Rebinds the same list each time, which is harmless after the first call.
        tabela.setItems(arquivoFiscalList);
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnDelete.setGraphic(maximaIcone.getIconeDelete());
        btnPesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    private void registraAcoes() {
        // Each action runs on the JavaFX thread, so importaXml blocks the screen until its
        // web-service calls finish.
        btnImporta.setOnAction(event -> {
            importaXml();
        });
        btnDelete.setOnAction(event -> {
            delete();
        });
        btnPesquisa.setOnAction(event -> {
            loadTabela();
        });
        
        tfFiltro.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
            }
        });
    }

}
