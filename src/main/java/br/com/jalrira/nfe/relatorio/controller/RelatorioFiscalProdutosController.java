/*
 * Builds a fiscal products report for a date range picked in two date pickers. On load, initialize
 * puts an icon on the generate button and binds it to geraRelatorio. That method checks the dates
 * with validaForm, fetches grouped RelatorioFiscalDto rows from SatCFeService and sums their
 * totals. It then passes the rows as a bean data source, plus the period text and the total as
 * parameters, to PrintReport with a compiled Jasper template. Report and data errors are logged
 * and shown to the user in an alert.
 */
package br.com.jalrira.nfe.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaRelatorio;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.nfe.relatorio.bean.RelatorioFiscalDto;
import br.com.jalrira.nfe.service.NotaFiscalService;
import br.com.jalrira.sat.service.SatCFeService;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioFiscalProdutosController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private NotaFiscalService notaFiscalService;
    
    @Autowired
    private SatCFeService satCFeService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private DatePicker tfDataInicial;

    @FXML
    private DatePicker tfDataFinal;
    
    @FXML
    private CheckBox checkAgruparProdutos;

    /**
     * Running sum written by calculaTotal; it is a field because the lambda there cannot reassign
     * a captured local variable.
     */
    private BigDecimal total;

    public RelatorioFiscalProdutosController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        inicializa();

    }

    @Override
    public void inicializa() {
    }

    //<editor-fold desc="Relatorio" defaultstate="collapsed">
    private void geraRelatorio() {
        // Stops before any query when a date is missing or the start is after the end; validaForm
        // has already styled the picker at fault.
        if (!validaForm()) {
            return;
        }
        List<RelatorioFiscalDto> beanList = satCFeService.relatorioFiscalAgrupado(tfDataInicial.getValue(), tfDataFinal.getValue());
        
        // Sums each row's total in list order; an empty list gives TOTAL zero and is still passed
        // to the report with no rows.
        BigDecimal total = BigDecimal.ZERO;
        for(RelatorioFiscalDto dto : beanList) {
            System.out.println("--- valor medio: " + dto.getValorMedio());
            total = total.add(dto.getTotal());
        }
        Configuracao conf = configuracaoService.load();
        try {
            // Starts from the shared report parameters built from the stored configuration. It
            // adds FILTRO, the period as day/month/four-digit-year text joined by " à ", and
            // TOTAL.
            Map parametros = new MaximaRelatorio().getParametros(conf, false);
            parametros.put("FILTRO", "PERÍODO DE: "
                    + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                    + " à " + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            parametros.put("TOTAL", total);
            // Each DTO becomes one report row, and the template reads its properties through the
            // bean getters.
            JRDataSource jrds = new JRBeanCollectionDataSource(beanList);
            new PrintReport().showReport("/jasper/fiscal/fiscal-produtos.jasper", jrds, parametros);
            
        } catch (JRException ex) {
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(RelatorioFiscalProdutosController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }

    }

    private void calculaTotal(List<NFeCabecalho> notas) {
        // Resets the sum first so repeated calls don't accumulate; every note's valorTotal is
        // added, with no status filter.
        total = BigDecimal.ZERO;
        notas.stream().forEachOrdered((nfe) -> {
            total = total.add(nfe.getValorTotal());
        });
    }
    //</editor-fold>

    private boolean validaForm() {
        // Each picker is checked on its own, so every empty one gets the "error" style class and
        // filled ones lose it. The order check runs only when both have values and marks the end
        // picker; equal dates pass because isAfter is false for them.
        boolean valido = true;

        if (tfDataInicial.getValue() == null) {
            tfDataInicial.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataInicial.getStyleClass().remove("error");
        }

        if (tfDataFinal.getValue() == null) {
            tfDataFinal.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataFinal.getStyleClass().remove("error");
        }

        if (valido) {
            if (tfDataInicial.getValue().isAfter(tfDataFinal.getValue())) {
                tfDataFinal.getStyleClass().add("error");
                valido = false;
            } else {
                tfDataFinal.getStyleClass().remove("error");
            }
        }
        return valido;
    }

    private void carregaIcones() {

        MaximaIcone maximaIcone = new MaximaIcone();

        btnGeraRelatorio.setGraphic(maximaIcone.getIconeConfirma());
    }

    private void loadMascaras() {

    }

    private void registraAcoes() {
        // This is the only handler on the button; the report is generated on the JavaFX event
        // thread.
        btnGeraRelatorio.setOnAction((event) -> {
            geraRelatorio();
        });
    }

    private void loadCombos() {

    }

}
