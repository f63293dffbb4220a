/*
 * Lets the user open a new cash movement on a register in a JavaFX form. initialize puts the
 * current date and time into the fields. The caller then calls inicializa, which resolves the
 * register and clears any previous movement. Pressing btnSalva runs iniciaCaixa. It builds a
 * MovimentoCaixa from the typed fields through getMovimentoCaixa and saves it with
 * MovimentoCaixaService.inicia. It then offers a printed opening receipt and closes the window.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.Caixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.printer.MovimentoCaixaPrinter;
import br.com.jalrira.financeiro.service.CaixaService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.print.PrintException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class MovimentoCaixaIniciaFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfDataAbertura;
    @FXML
    private TextField tfHoraAbertura;
    @FXML
    private TextField tfSaldoAbertura;
    @FXML
    private Button btnSalva;

    private MovimentoCaixa movimentoCaixa;
    private Caixa caixa;

    @Autowired
    private MovimentoCaixaService movimentoCaixaService;
    @Autowired
    private CaixaService caixaService;
    @Autowired
    private ConfiguracaoService configuracaoService;

    @Lazy
    @Autowired
    private StageManager stageManager;

    public MovimentoCaixaIniciaFormController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        setMascaras();
        registraAcoes();

        // Date and time come from two separate now() calls, so each is a default the user may edit
        // before confirming.
        tfDataAbertura.setText(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        tfHoraAbertura.setText(LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
    }

    public void inicializa(Caixa caixa) {
        System.out.println("===== caixa: " + caixa);
        if (caixa == null) {
            // With no register given, the id comes from "caixa_id" with default "0"; unlike the
            // closing form, the fallback is "0".
            this.caixa = caixaService.find(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "0")));
        } else {
            this.caixa = caixaService.find(caixa.getId());
        }
        // Clearing the movement makes the next getMovimentoCaixa create a fresh object instead of
        // reusing one from an earlier opening.
        movimentoCaixa = null;
        System.out.println("==== INICIALIZAR CAIXA: " + caixa);
    }

    private void iniciaCaixa() {
        // caixa stays null until inicializa has run, so confirming before that only shows a
        // warning.
        if (caixa == null) {
            MaximaAlert.aviso(stageManager, "Nenhum caixa selecionado.");
            return;
        }

        movimentoCaixa = getMovimentoCaixa();
        // Only a movement without an id is started; one that already has an id skips saving and
        // the window just closes.
        if (movimentoCaixa.getId() == null) {
            // Cash on hand starts equal to the opening balance: an opening balance of 150,00 gives
            // valor em caixa 150,00.
            movimentoCaixa.setValorEmCaixa(movimentoCaixa.getSaldoAbertura());
            try {
                movimentoCaixa = movimentoCaixaService.inicia(movimentoCaixa);
                MaximaAlert.informe(stageManager, "Caixa inicializado com sucesso.");
                // The print offer requires that inicia returned a movement with an id, which shows
                // it was saved.
                if (movimentoCaixa != null && movimentoCaixa.getId() != null) {
                    if (MaximaAlert.SIM_NAO(stageManager, "Deseja imprimir o comprovante de abertura de caixa?")) {
                        imprimeAberturaCaixa(movimentoCaixa);
                    }
                }
            } catch (MaximaException ex) {
                Logger.getLogger(MovimentoCaixaIniciaFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }  
        }

        // These lines are outside the try, so the window closes even after a MaximaException
        // warning.
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void imprimeAberturaCaixa(MovimentoCaixa movimentoCaixa) {
        try {
            // Prints directly through MovimentoCaixaPrinter with the configuration loaded from
            // ConfiguracaoService; any failure becomes a warning and does not affect the saved
            // movement.
            new MovimentoCaixaPrinter().imprimeAberturaCaixa(movimentoCaixa, configuracaoService.load());
        } catch (PrintException | MaximaValidacaoException ex) {
            Logger.getLogger(MovimentoCaixaIniciaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao imprimir fechamento de caixa.");
        }
    }

    private MovimentoCaixa getMovimentoCaixa() {
        if (movimentoCaixa == null) {
            movimentoCaixa = new MovimentoCaixa();
        }
        // The trimmed date and time texts are joined with one space before conversion, for example
        // "dd/MM/yyyy" text plus " " plus "HH:mm:ss" text.
        movimentoCaixa.setDataAbertura(MaximaDate.convertToLocalDateTime(tfDataAbertura.getText().trim() + " " + tfHoraAbertura.getText().trim()));
        // The masked monetary text is converted to BigDecimal; the register set below is the one
        // resolved in inicializa.
        movimentoCaixa.setSaldoAbertura(MaximaNumber.moneyToBigDecimal(tfSaldoAbertura.getText()));
        movimentoCaixa.setCaixa(caixa);
        return movimentoCaixa;
    }

    /**
     * Supplies a movement that getMovimentoCaixa will reuse. If it already has an id, iniciaCaixa
     * will not start it.
     */
    public void setMovimentoCaixa(MovimentoCaixa movimento) {
        movimentoCaixa = movimento;
        if (movimentoCaixa != null) {
        }
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> iniciaCaixa());
    }

    private void setMascaras() {
        MaximaMask.dateField(tfDataAbertura);
        MaximaMask.horaField(tfHoraAbertura);
        MaximaMask.monetaryField(tfSaldoAbertura);
    }

}
