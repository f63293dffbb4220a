/*
 * Runs a JavaFX screen that lists stored SAT cupons for a date range and a text filter, and shows
 * the sum of the totals that are not cancelled. It can also print the selected cupom or export
 * every listed cupom as an XML file. Spring injects the services, and initialize sets the dates,
 * binds the columns, loads the table and registers the handlers. inicializa loads the
 * configuration and the user's permitted actions, and printing reads both, so inicializa must run
 * before the print button is used.
 */
package br.com.jalrira.sat.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.sat.core.ControleArquivos;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.modelo.SatCFeXml;
import br.com.jalrira.sat.print.SatImpressaoController;
import br.com.jalrira.sat.service.SatCFeService;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class SatCFeController extends MaximaController implements Initializable {

    @FXML
    private Button btnImprimeVenda;
    @FXML
    private Button btnExportar;
    @FXML
    private TableView<SatCFe> tabela;
    @FXML
    private TableColumn<SatCFe, String> colNome;
    @FXML
    private TableColumn<SatCFe, String> colCodigo;
    @FXML
    private TableColumn<SatCFe, String> colCpf;
    @FXML
    private TableColumn<SatCFe, String> colData;
    @FXML
    private TableColumn<SatCFe, BigDecimal> colTotal;
    @FXML
    private DatePicker tfInicio;
    @FXML
    private DatePicker tfFim;
    @FXML
    private TextField tfFiltro;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Label lblTotal;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private SatCFeService satCFeService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private UsuarioService usuarioService;

    /**
     * The same list is reused across searches: loadTabela clears it, refills it and gives it to
     * the table, so tabela.getItems() returns this list.
     */
    private ObservableList< SatCFe> satCFeList;
    private ControleSAT controleSAT;
    /**
     * Set by inicializa and null until then.
     */
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb
    ) {
        this.carregaIcones();
        // Both dates are set before the first load, so the null check in loadTabela passes on
        // startup.
        this.tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        this.tfFim.setValue(MaximaDate.getUltimoDiaMes());
        this.satCFeList = FXCollections.observableArrayList();
        this.tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
            }
        });
        // Columns are bound before loadTabela fills the table.
        this.setColumnProperties();
        this.loadTabela();
        this.registraAcoes();
    }

    @Override
    public void inicializa() {
        conf = configuracaoService.load();
        // acoes comes from MaximaController and holds what this user may do on the CupomSAT
        // control; imprimeCupomSAT checks it.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.CupomSAT);
    }

    /**
     * Printing needs the CANCELAR action in acoes; when acaoPermitida returns false, this method
     * returns without doing anything more.
     */
    private void imprimeCupomSAT() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.CANCELAR)) {
            return;
        }
        SatCFe satCFe = tabela.getSelectionModel().getSelectedItem();
        if (satCFe == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma cupom selecionado para impressão.");
            return;
        }
        try {
            // Prints from the XML bytes attached to the selected row, together with the loaded
            // configuration. An error is logged and shown as a warning instead of being thrown.
            SatImpressaoController.imprimeCupom(satCFe.getXml().getArquivo(), conf, satCFe);
        } catch (Exception ex) {
            Logger.getLogger(SatCFeController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Exports the rows now in the table, so the export follows the last search and does not query
     * again.
     */
    private void exportar() {
        List<SatCFe> cupomList = tabela.getItems();
        if (cupomList != null && !cupomList.isEmpty()) {
            String pathExport = "C:/Maxima/ExportSAT/";
            File pasta = new File(pathExport);
            // The folder is never created here; when it is missing, the user is warned and no file
            // is written.
            if (!pasta.exists()) {
                MaximaAlert.aviso(stageManager, "Caminho para exportação de arquivos não encontado. ( " + pathExport + " )");
                return;
            }
            for (SatCFe cupom : cupomList) {
                try {
                    // Each cupom's XML is loaded by id from the service, not read from the row
                    // object.
                    SatCFeXml xml = satCFeService.loadXml(cupom.getId());
                    // The name joins the emission date as yyyyMMdd, the hour value as stored,
                    // "-CFe", the access key and ".xml".
                    String nome = cupom.getDataEmissao().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + cupom.getHoraEmissao() + "-CFe" + cupom.getChaveAcesso() + ".xml";
                    ControleArquivos.escreverBytesArquivo(pathExport + nome, xml.getArquivo());
                } catch (Exception ex) {
                    // A failure on one cupom is logged and the loop moves to the next, so the
                    // other files are still written.
                    Logger.getLogger(SatCFeController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            MaximaAlert.informe(stageManager, "Cupons exportados com sucesso! Destino: " + pathExport);
            return;
        }
        MaximaAlert.aviso(stageManager, "Nenhum cupom listado para o filtro informado.");
    }

    private void setColumnProperties() {
        this.colCodigo.setCellValueFactory(new PropertyValueFactory<>("numeroCupom"));
        this.colData.setCellValueFactory(new PropertyValueFactory<>("dataEmissao"));
        this.colCpf.setCellValueFactory(new PropertyValueFactory<>("cpfCnpjDest"));
        this.colNome.setCellValueFactory(new PropertyValueFactory<>("nomeConsumidor"));
        this.colTotal.setCellValueFactory(new PropertyValueFactory<>("total"));
        // The raw Callback casts let the formatter objects act as cell factories for these typed
        // columns.
        this.colData.setCellFactory((Callback) new ColumnDateFormatter());
        this.colTotal.setCellFactory((Callback) new ColumnNumberFormatter());
        this.lblTotal.setAlignment(Pos.CENTER_RIGHT);
    }

    private void loadTabela() {
        // The list is cleared first, so a rejected date range leaves the table empty instead of
        // showing old rows.
        this.satCFeList.clear();
        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();
        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }
        // The filter text is trimmed and wrapped in % on both sides: " ana " gives "%ana%", and an
        // empty field gives "%%". satCFeService.lista decides how the pattern is matched.
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            filtro = filtro + tfFiltro.getText().trim();
        }
        filtro = filtro + "%";
        List<SatCFe> list = satCFeService.lista(inicio, fim, filtro);
        this.satCFeList.addAll(list);
        this.tabela.setItems(satCFeList);
        // Adds up the totals of rows not marked cancelled. For example, rows of 10.00, 5.50
        // (cancelled) and 2.25 add up to 12.25, which is shown with "R$ " and two decimals.
        BigDecimal total = BigDecimal.ZERO;
        for (SatCFe cupom : satCFeList) {
            if (cupom.getCancelado()) {
                continue;
            }
            total = total.add(cupom.getTotal());
        }
        this.lblTotal.setText("R$ " + MaximaNumber.bigDecimalToString(total, 2));
    }

    private void carregaIcones() {
        this.btnImprimeVenda.setGraphic(new MaximaIcone().getPdf());
    }

    /**
     * The search button and Enter in the filter field both run loadTabela again with the current
     * dates and filter.
     */
    private void registraAcoes() {
        this.btnExportar.setOnAction((final ActionEvent actionEvent) -> {
            this.exportar();
        });
        this.btnImprimeVenda.setOnAction((final ActionEvent actionEvent) -> {
            this.imprimeCupomSAT();
        });
        this.btnPesquisa.setOnAction((final ActionEvent actionEvent) -> {
            this.loadTabela();
        });
        this.tfFiltro.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.loadTabela();
            }
        });
    }
}
