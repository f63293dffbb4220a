/*
 * Builds a plain-text report of cancelled comandas between two dates picked by the user and shows
 * it in a modal report window. The button action set up in initialize runs geraRelatorio. That
 * method first checks the form with validaForm, then asks MesaAbertaService for the cancelled
 * records in the range, appends three lines per record to a string and hands the text to the
 * controller of the opened RelatorioForm window. Spring injects the services and the FXML loader
 * injects the annotated controls, so the controls can only be used from initialize onward.
 */
package br.com.jalrira.food.relatorio.controller;

import br.com.jalrira.Projeto;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.controller.RelatorioFormController;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.food.modelo.MesaAberta;
import br.com.jalrira.food.service.MesaAbertaService;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioComandasCanceladasController extends MaximaController implements Initializable {

    /**
     * Lazily injected and only passed on, to the dialog helper when opening the report window and
     * to MaximaAlert when that fails.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private MesaAbertaService mesaAbertaService;

    @FXML
    private Button btnGeraRelatorio;
    @FXML
    private DatePicker tfDataInicial;
    @FXML
    private DatePicker tfDataFinal;

    private BigDecimal total;

    /**
     * Called by the FXML loader after the annotated controls are set, which carregaIcones and
     * registraAcoes both need because they touch btnGeraRelatorio.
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
     * Returns without querying when validaForm fails, so the service only ever receives two
     * non-null dates where the start is not after the end.
     */
    private void geraRelatorio() {
        if (!validaForm()) {
            return;
        }
        List<MesaAberta> canceladas = mesaAbertaService.listaCanceladas(tfDataInicial.getValue(), tfDataFinal.getValue());
        // With no cancelled records the content stays empty and the report window still opens,
        // showing nothing.
        String conteudo = "";
        for (MesaAberta comanda : canceladas) {
            // Each record yields an opening line with date and time, comanda name and formatted
            // total, then a cancellation line with its date and time and reason.
            conteudo += MaximaDate.getDataHora(comanda.getDataAbertura()) + "     Comanda: " + comanda.getComanda().getNome() + "     Valor: R$ " + MaximaNumber.formataNumero(comanda.getValorTotal()) + "\n";
            conteudo += "Cancelamento: " + MaximaDate.getDataHora(comanda.getDataCancelada()) + "     Motivo: " + comanda.getMotivoCancelamento() + "\n";
            // The separator comes from completaDireita applied to an empty string with "-" and
            // length 200, giving one divider per record.
            conteudo += MaximaUtils.completaDireita("", "-", 200) + "\n";
        }

        try {
            // The cast below relies on createFrameVBox leaving the form's controller in the
            // stage's user data; showAndWait blocks until the window is closed.
            Stage stage = new MaximaDialogFX().createFrameVBox(stageManager, "/fxml/RelatorioForm.fxml", "RELATÓRIO");
            RelatorioFormController controller = (RelatorioFormController) stage.getUserData();
            controller.setConteudo(conteudo);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(Projeto.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de pedidos");
        }
    }

    private void calculaTotal(List<SatCFe> notas) {
        total = BigDecimal.ZERO;
        notas.stream().forEachOrdered((nfe) -> {
            if (!nfe.getCancelado()) {
                total = total.add(nfe.getTotal());
            }
        });
    }

    /**
     * Checks both fields before returning, adding the error style class to each empty one and
     * removing it once filled, so both problems show at once. The order check runs only when both
     * dates are set. For example, a start on the 10th and an end on the 5th marks tfDataFinal,
     * while equal dates pass.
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
        btnGeraRelatorio.setGraphic(maximaIcone.getIconeConfirma());
    }

    private void loadMascaras() {
    }

    /**
     * Each click reruns validation and the query from scratch.
     */
    private void registraAcoes() {
        btnGeraRelatorio.setOnAction(t -> geraRelatorio());
    }

    private void loadCombos() {
    }
}
