/*
 * Prints a report of sangria records for a chosen date range, passing the description field's text
 * to the query. The button's action runs validaForm, then opens a progress window and calls
 * exibeRelatorio. That method builds a JavaFX Service whose background task loads the records from
 * MovimentoCaixaService, sums them into the shared total field, fills report parameters from the
 * loaded Configuracao and opens the Jasper report. The task returns a MaximaResposta to the
 * succeeded handler, which closes the progress window and warns the user unless the response is a
 * success; an exception thrown by the task goes to the failed handler instead.
 */
package br.com.jalrira.financeiro.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaRelatorio;
import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaSangria;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioSangriaController extends MaximaController implements Initializable {

    /**
     * Resolved lazily; owner of the progress dialog and of every alert shown here.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private MovimentoCaixaService movimentoCaixaService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private DatePicker tfDataInicial;
    @FXML
    private DatePicker tfDataFinal;

    @FXML
    private TextField tfDescricao;

    /**
     * Written by calculaTotal on the background task's thread and read right after for the TOTAL
     * parameter; reset to zero on each run, so it holds only the latest report's sum.
     */
    private BigDecimal total;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // carregaIcones and registraAcoes touch btnGeraRelatorio, which JavaFX has already
        // injected by the time initialize is called.
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        inicializa();
    }

    @Override
    public void inicializa() {
    }

    private void geraRelatorio() {
        // On invalid input no progress window is opened; the red error styles set by validaForm
        // are the only feedback.
        if (!validaForm()) {
            return;
        }
        Stage progress = new MaximaDialogFX().progress(stageManager, "Gerando relatório.......");
        progress.show();
        exibeRelatorio(progress);
    }

    private void exibeRelatorio(Stage progress) {
        LocalDate inicio = tfDataInicial.getValue();
        LocalDate fim = tfDataFinal.getValue();
        // A null date here shows an alert instead of running the query.
        if (inicio != null && fim != null) {
            if (inicio.isAfter(fim)) {
                MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
                return;
            }
            // Widens the days to full timestamps: the start becomes midnight and the end becomes
            // 23:59:59 plus 59 nanoseconds, so records on the final day fall inside the range.
            LocalDateTime dataInicio = inicio.atTime(0, 0, 0, 0);
            LocalDateTime dataFim = fim.atTime(23, 59, 59, 59);
            // A new Service is built on every click, so each report gets its own task and
            // handlers.
            Service<MaximaResposta> service = new Service<MaximaResposta>() {
                @Override
                protected Task<MaximaResposta> createTask() {
                    return new Task<MaximaResposta>() {
                        @Override
                        protected MaximaResposta call() throws Exception {
                            // Runs off the JavaFX thread; a null or empty list ends the task with
                            // an unsuccessful response, so the user sees the no-records message
                            // rather than the generic error.
                            List<MovimentoCaixaSangria> sangrias = movimentoCaixaService.sangrias(dataInicio, dataFim, tfDescricao.getText());
                            if (sangrias == null || sangrias.isEmpty()) {
                                return new MaximaResposta(false, "Nenhum registro encontrado para o filtro informado.");
                            }
                            // Must come before the parameters are filled, since TOTAL reads the
                            // field it sets.
                            calculaTotal(sangrias);
                            Configuracao conf = configuracaoService.load();
                            try {
                                Map params = new MaximaRelatorio().getParametros(conf, false);
                                // FILTRO shows both dates in dd/MM/yyyy form, joined as "PERÍODO
                                // DE: start à end".
                                params.put("FILTRO", "PERÍODO DE: " + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                                        + " à " + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                                params.put("TOTAL", total);
                                // PAGAMENTOS is the count of records, the same list that feeds the
                                // data source.
                                params.put("PAGAMENTOS", sangrias.size());
                                JRDataSource jrds = new JRBeanCollectionDataSource(sangrias);
                                new PrintReport().showReport("/jasper/financeiro/movimentoCaixa/sangrias.jasper", jrds, params);
                            } catch (JRException ex) {
                                // Report errors and the other checked errors below both log and
                                // turn into an unsuccessful response carrying the exception
                                // message.
                                Logger.getLogger("").log(Level.SEVERE, null, ex);
                                return new MaximaResposta(false, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
                            } catch (ClassNotFoundException | SQLException ex) {
                                Logger.getLogger(RelatorioSangriaController.class.getName()).log(Level.SEVERE, null, ex);
                                return new MaximaResposta(false, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
                            }
                            return new MaximaResposta(true, "Relatório gerado com sucesso.");
                        }
                    };
                }
            };
            // Runs on the JavaFX thread once call returns; only an unsuccessful response produces
            // an alert.
            service.setOnSucceeded(e -> {
                progress.close();
                MaximaResposta retorno = service.getValue();
                if (!retorno.getSucesso()) {
                    MaximaAlert.aviso(stageManager, retorno.getMensagem());
                }
            });
            // Reached when call throws an exception not caught above, for example one raised by
            // the query.
            service.setOnFailed(e -> {
                progress.close();
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível gerar lista para o relatório.");
            });
            service.start();
        } else {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
        }
    }

    private void calculaTotal(List<MovimentoCaixaSangria> sangrias) {
        total = BigDecimal.ZERO;
        // Adds each record's value in list order to the field.
        sangrias.stream().forEachOrdered((MovimentoCaixaSangria rec) -> {
            total = total.add(rec.getValor());
        });
    }

    /**
     * Marks each empty picker with the "error" style and clears it once filled. The order check
     * runs only when both dates are present. If the start is after the end, only the end picker is
     * marked.
     */
    private boolean validaForm() {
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
        // Sets the confirm icon as the button's graphic.
        btnGeraRelatorio.setGraphic(maximaIcone.getIconeConfirma());
    }

    private void loadMascaras() {
    }

    private void registraAcoes() {
        // The only action registered here; clicking the button starts validation and the report.
        btnGeraRelatorio.setOnAction((event) -> {
            geraRelatorio();
        });
    }

    private void loadCombos() {
    }

}
