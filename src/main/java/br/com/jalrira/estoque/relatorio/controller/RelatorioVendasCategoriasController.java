/*
 * Builds a sales-by-category report for a date range picked on screen. It checks the two dates and
 * asks VendaProdutoService for per-category totals. It then sums those totals and stores each
 * category's share of the sum as a percentage on its bean. Finally it hands the list and the sum
 * to a compiled Jasper report.
 */
package br.com.jalrira.estoque.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaRelatorio;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.bean.VendasCategoriasBean;
import br.com.jalrira.estoque.service.VendaProdutoService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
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
public class RelatorioVendasCategoriasController extends MaximaController implements Initializable {

    @FXML
    private Button btnGeraRelatorio;
    @FXML
    private DatePicker tfDataInicio;
    @FXML
    private DatePicker tfDataFinal;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private ConfiguracaoService configuracaoService;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
    }

    private void carregaIcones() {
        btnGeraRelatorio.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void loadMascaras() {

    }

    private void registraAcoes() {
        // Each click reruns the whole validation, query and report flow with the pickers' current
        // values.
        btnGeraRelatorio.setOnAction(t -> geraRelatorio());
    }

    private void loadCombos() {

    }

    private void geraRelatorio() {
        // Either empty picker stops the flow with a warning before any query runs.
        if (tfDataInicio.getValue() == null || tfDataFinal.getValue() == null) {
            MaximaAlert.aviso(stageManager, "Informe a data inicial e final para gerar o relatório.");
            return;
        }

        LocalDate dataInicio = tfDataInicio.getValue();
        LocalDate dataFim = tfDataFinal.getValue();

        // Equal dates pass this check, so a single day can be reported.
        if (dataInicio.isAfter(dataFim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser anterior ou igual a data final.");
            return;
        }
        List<VendasCategoriasBean> list = vendaProdutoService.vendasCategorias(dataInicio, dataFim);

        // The grand total must be known before any share can be computed, which is why the list is
        // walked twice.
        BigDecimal totalVendido = BigDecimal.ZERO;
        for (VendasCategoriasBean obj : list) {
            totalVendido = totalVendido.add(obj.getPrecoTotal());
        }

        //SETA PERCENTUAL
        for (VendasCategoriasBean obj : list) {
            // Share is 100 × category total ÷ grand total, rounded half-even to two decimals; for
            // example, 25 of 200 gives 2500 ÷ 200 = 12.50.
            obj.setPercentual(new BigDecimal("100").multiply(obj.getPrecoTotal()).divide(totalVendido, 2, RoundingMode.HALF_EVEN).setScale(2, RoundingMode.HALF_EVEN));
        }

        Configuracao conf = configuracaoService.load();
        try {
            Map params = new MaximaRelatorio().getParametros(conf, false);
            params.put("TOTAL", totalVendido);
            // Each bean, now carrying its percentual, becomes one row of the report.
            JRDataSource jrds = new JRBeanCollectionDataSource(list);
            new PrintReport().showReport("/jasper/estoque/vendaProduto/" + "vendas-categorias.jasper", jrds, params);

        } catch (JRException ex) {
            // Errors in loading or filling the report are logged and shown to the user rather than
            // thrown out of the button handler.
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(RelatorioVendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }

    }

}
