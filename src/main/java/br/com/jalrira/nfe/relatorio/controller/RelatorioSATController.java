/*
 * Builds a Jasper report of SAT fiscal coupons for a date range chosen in two date pickers. JavaFX
 * calls initialize after injecting the FXML fields, and initialize wires the button so that a
 * click validates the range and fetches coupons from SatCFeService. Each coupon is mapped to a
 * RelatorioCupomFiscalBean, and the list goes to the report with company and period parameters.
 * Empty results and report errors reach the user as MaximaAlert dialogs owned by the stage
 * manager.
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
import br.com.jalrira.nfe.relatorio.bean.RelatorioCupomFiscalBean;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.service.SatCFeService;
import br.com.jalrira.utils.MaximaDate;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioSATController extends MaximaController implements Initializable {

    /**
     * Injected lazily, so Spring supplies a proxy that resolves on first use; it is used here only
     * as the owner of alert dialogs.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;    
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private SatCFeService satCFeService;
    @FXML
    private Button btnGeraRelatorio;
    @FXML
    private DatePicker tfDataInicial;
    @FXML
    private DatePicker tfDataFinal;
    /**
     * Sum written by calculaTotal on each report run; it is a field because the lambda there
     * cannot reassign a local variable.
     */
    private BigDecimal total;

    /**
     * The FXML fields are already injected here, so the button and pickers are non-null while the
     * icon and click handler are attached.
     */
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

    /**
     * Returns with only error styling when validaForm fails, so no query runs with a missing or
     * reversed range.
     */
    private void geraRelatorio() {
        if (!validaForm()) {
            return;
        }
        List<SatCFe> notas = satCFeService.lista(tfDataInicial.getValue(), tfDataFinal.getValue(), "%%");
        // A null or empty result skips building the report and shows the no-records alert instead.
        if ((notas != null) && (!notas.isEmpty())) {
            List<RelatorioCupomFiscalBean> beanList = new ArrayList<>();
            for (SatCFe cf : notas) {
                RelatorioCupomFiscalBean bean = new RelatorioCupomFiscalBean();
                bean.setCpfCnpj(cf.getCpfCnpjDest());
                bean.setData(MaximaDate.getData(cf.getDataEmissao()));
                bean.setNumero(cf.getNumeroCupom());
                bean.setTotal(cf.getTotal());
                beanList.add(bean);
            }
            // The bean list still includes cancelled coupons; only this sum leaves them out.
            calculaTotal(notas);
            Configuracao conf = configuracaoService.load();
            // Each checked exception caught below is logged and its message shown in an alert, and
            // the form is left as it was.
            try {
                Map params = new MaximaRelatorio().getParametros(conf, false);
                params.put("DESCRICAO", "RELATÓRIO DE CUPOM FISCAL - INTERVALO DE " + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + " ATÉ " + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
                params.put("EMPRESA", conf.getNomeEmpresa().toUpperCase());
                JRDataSource jrds = new JRBeanCollectionDataSource(beanList);
                PrintReport report2 = new PrintReport();
                report2.showReport("/jasper/fiscal/nfe/fiscal_sat.jasper", jrds, params);
            } catch (JRException ex) {
                Logger.getLogger("").log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
            } catch (ClassNotFoundException | SQLException ex) {
                Logger.getLogger(RelatorioSATController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
            }
        } else {
            MaximaAlert.aviso(stageManager, "Nenhum registro encontrado para o filtro informado.");
        }
    }

    /**
     * Resets total to zero, then adds each coupon whose cancel flag is false, in list order; for
     * example, totals 10.00, 5.00 (cancelled) and 2.50 give 12.50.
     */
    private void calculaTotal(List<SatCFe> notas) {
        total = BigDecimal.ZERO;
        notas.stream().forEachOrdered((nfe) -> {
            if (!nfe.getCancelado()) {
                total = total.add(nfe.getTotal());
            }
        });
    }

    /**
     * Adds the error style class to each empty picker and removes it once the picker is filled.
     * The order check runs only when both dates exist, which avoids comparing against null. Equal
     * dates pass; a start after the end flags only the end picker.
     */
    private boolean validaForm() {
        boolean valido = true;
        if(tfDataInicial.getValue() == null) {
            tfDataInicial.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataInicial.getStyleClass().remove("error");
        }
        if(tfDataFinal.getValue() == null) {
            tfDataFinal.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataFinal.getStyleClass().remove("error");
        }
        if(valido == true) {
            if(tfDataInicial.getValue().isAfter(tfDataFinal.getValue())) {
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

    /**
     * The handler runs on the JavaFX application thread, so the service query and the report call
     * run on the UI thread.
     */
    private void registraAcoes() {
        btnGeraRelatorio.setOnAction((event) -> {
            geraRelatorio();
        });
    }

    private void loadCombos() {
    }

}
