/*
 * Lets the user close the open cash movement of a register in a JavaFX window that Spring manages.
 * The caller must call inicializa before the user confirms. It resolves the register, loads its
 * open MovimentoCaixa and fills the read-only summary fields. Pressing btnSalva runs
 * finalizaCaixa. That method may warn about occupied tables, asks MovimentoCaixaService to finish
 * the movement, offers a printout, sets sucesso and closes the window. The caller reads isSucesso
 * afterwards to learn whether the close went through.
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
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.EntradaProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.Caixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.service.CaixaService;
import br.com.jalrira.financeiro.service.MovimentacaoEntradaService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.food.service.MesaService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class MovimentoCaixaFechaFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfDataAbertura;
    @FXML
    private TextField tfHoraAbertura;
    @FXML
    private TextField tfSaldoAbertura;
    @FXML
    private TextField tfTotalCaixa;
    @FXML
    private Button btnSalva;

    /**
     * Movement being closed; finalizaCaixa does nothing while it is null.
     */
    private MovimentoCaixa movimentoCaixa;
    private Caixa caixa;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private MovimentoCaixaService movimentoCaixaService;
    @Autowired
    private CaixaService caixaService;
    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private MesaService mesaService;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    @Autowired
    private VendaProdutoService vendaProdutoService;

    @Autowired
    private EntradaProdutoService entradaProdutoService;
    @Autowired
    private MovimentacaoEntradaService movimentacaoEntradaService;

    /**
     * Reset to false by each inicializa and set to true only after finaliza succeeds, so a
     * cancelled or failed close reads as false.
     */
    private boolean sucesso;

    public MovimentoCaixaFechaFormController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        setMascaras();
        registraAcoes();
    }

    public boolean isSucesso() {
        return this.sucesso;
    }

    public void inicializa(Caixa caixa) {
        sucesso = false;
        if (caixa == null) {
            // With no register given, the id comes from the "caixa_id" property, defaulting to
            // "1"; a non-numeric value makes Long.parseLong throw NumberFormatException.
            this.caixa = caixaService.find(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1")));
        } else {
            this.caixa = caixaService.find(caixa.getId());
        }
        // The lines below read this result without a null check, so the register must already have
        // an open movement.
        movimentoCaixa = movimentoCaixaService.getCaixaAberto(this.caixa.getId());
        System.out.println("===== movimento caixa: " + movimentoCaixa);

        tfSaldoAbertura.setText(MaximaNumber.bigDecimalToString(movimentoCaixa.getSaldoAbertura(), 2));
        // Date and time of the same opening instant go into two fields, formatted as dd/MM/yyyy
        // and HH:mm:ss.
        tfDataAbertura.setText(movimentoCaixa.getDataAbertura().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        tfHoraAbertura.setText(movimentoCaixa.getDataAbertura().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        tfTotalCaixa.setText(MaximaNumber.bigDecimalToString(movimentoCaixa.getValorEmCaixa(), 2));
    }

    private void finalizaCaixa() {
        if (movimentoCaixa != null) {
            // If any table is still occupied the user must confirm. Answering no returns before
            // anything is closed, and sucesso stays false.
            if (mesaService.listaOcupadas().size() > 0) {
                if (!MaximaAlert.SIM_NAO(stageManager, "Existe comandas em aberto. Deseja encerrar o caixa mesmo assim?")) {
                    return;
                }
            }
            try {
                // If this throws MaximaException, the code skips the success message, the print
                // prompt, the sucesso flag and the window close. The user sees the warning and can
                // retry.
                movimentoCaixaService.finaliza(movimentoCaixa);
                MaximaAlert.informe(stageManager, "Movimento de caixa finalizado com sucesso.");
                if (MaximaAlert.SIM_NAO(stageManager, "Deseja imprimir o fechamento de caixa?")) {
                    imprimeMovimentoCaixa(movimentoCaixa); 
                }
                // This line is reached even when printing failed, because imprimeMovimentoCaixa
                // handles its own errors.
                sucesso = true;
                // The window is found through the button's scene, so this only works while the
                // form is displayed.
                Stage stage = (Stage) btnSalva.getScene().getWindow();
                stage.close();
            } catch (MaximaException ex) {
                Logger.getLogger(MovimentoCaixaFechaFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
            }
        }
    }

    private void imprimeMovimentoCaixa(MovimentoCaixa movimentoCaixa) {
        try {
            // A print validation failure only shows a warning; the movement has already been
            // finished by this point.
            movimentoCaixaService.imprime(movimentoCaixa.getId());
        } catch (MaximaValidacaoException maximaValidacaoException) {
            MaximaAlert.aviso(stageManager, "Ops, ocorreu uma falha ao imprimir fechamento de caixa.");
        }
    }

    /**
     * Replaces the movement to close; a later inicializa overwrites it with the register's open
     * movement.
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
        btnSalva.setOnAction(event -> finalizaCaixa());
    }

    private void setMascaras() {
        MaximaMask.dateField(tfDataAbertura);
        MaximaMask.horaField(tfHoraAbertura);
        MaximaMask.monetaryField(tfSaldoAbertura);
        MaximaMask.monetaryField(tfTotalCaixa);
    }

}
