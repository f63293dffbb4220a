/*
 * Drives a small dialog that opens an existing budget (Orcamento) by code. The user either types a
 * numeric code and confirms, or opens the budget search dialog. Both paths load the budget by id
 * through OrcamentoService and reject missing, deleted or inactive ones with a warning. An
 * accepted budget is kept in the orcamento field and the window is closed, so a caller reads
 * getOrcamento afterwards. inicializa resets the dialog so the same controller can be shown again.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.service.OrcamentoService;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class OrcamentoAbreFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfCodigoOrcamento;

    @FXML
    private Button btnSalva;

    @FXML
    private Button btnPesquisa;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private OrcamentoService orcamentoService;

    /**
     * Result of the dialog: set only when a budget passes the checks, and reset to null by
     * inicializa and by every rejection.
     */
    private Orcamento orcamento;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
    }

    /**
     * Clears the previous result and text so that reopening the dialog cannot return a stale
     * budget.
     */
    @Override
    public void inicializa() {
        orcamento = null;
        tfCodigoOrcamento.setText("");
        tfCodigoOrcamento.requestFocus();
    }

    public Orcamento getOrcamento() {
        return orcamento;
    }

    /**
     * Only emptiness is checked by validaForm; a non-numeric entry such as "12a" fails
     * Long.parseLong and is reported here instead. A valid "42" is looked up with getById(42).
     */
    private void confirma() {
        String codigoOrcamento = MaximaUtils.getText(tfCodigoOrcamento.getText());
        if (!validaForm(codigoOrcamento)) {
            return;
        }
        Long codigo;
        try {
            codigo = Long.parseLong(codigoOrcamento);
        } catch (NumberFormatException numberFormatException) {
            MaximaAlert.aviso(stageManager, "Código informado inváildo.");
            return;
        }
        orcamento = orcamentoService.getById(codigo);
        if (orcamento == null) {
            MaximaAlert.aviso(stageManager, "Orçamento não encontrado.");
            tfCodigoOrcamento.requestFocus();
            tfCodigoOrcamento.selectAll();
        } else if (orcamento.isExcluida() || !orcamento.isAtivo()) {
            MaximaAlert.aviso(stageManager, "Orçamento excluído. Não pode ser alterado.");
            tfCodigoOrcamento.requestFocus();
            tfCodigoOrcamento.selectAll();
            orcamento = null;
        } else {
            fechaForm();
        }

    }

    private void fechaForm() {
        Stage form = (Stage) btnPesquisa.getScene().getWindow();
        form.close();
    }

    /**
     * showAndWait blocks until the search window closes, so the result can be read right after.
     * The chosen budget is reloaded by id and run through the same three checks as confirma before
     * it is accepted.
     */
    private void pesquisa() {
        try {
            Stage formPesquisa = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/vendaProduto/OrcamentoPesquisa.fxml", "Pesquisar orçamento");
            OrcamentoPesquisaController controller = (OrcamentoPesquisaController) formPesquisa.getUserData();
            controller.inicializa(Boolean.FALSE);
            formPesquisa.showAndWait();
            Orcamento selecionada = controller.getOrcamento();
            if (selecionada == null) {
                MaximaAlert.aviso(stageManager, "Nenhum pedido foi selecionado.");
            } else {
                orcamento = orcamentoService.getById(selecionada.getId());
                if (orcamento == null) {
                    MaximaAlert.aviso(stageManager, "Orçamento não encontrado.");
                    tfCodigoOrcamento.requestFocus();
                    tfCodigoOrcamento.selectAll();
                } else if (orcamento.isExcluida() || !orcamento.isAtivo()) {
                    MaximaAlert.aviso(stageManager, "Orçamento excluído. Não pode ser alterado.");
                    tfCodigoOrcamento.requestFocus();
                    tfCodigoOrcamento.selectAll();
                    orcamento = null;
                } else {
                    fechaForm();
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(OrcamentoAbreFormController.class.getSimpleName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir a pesquisa de vendas.");
        }
    }

    /**
     * Only presence is checked here; whether the code is numeric is left to confirma.
     */
    private boolean validaForm(String codigoVenda) {
        boolean valido = true;
        if (codigoVenda != null && !codigoVenda.isEmpty()) {
            tfCodigoOrcamento.getStyleClass().remove("error");
        } else {
            tfCodigoOrcamento.getStyleClass().add("error");
            valido = false;

        }
        return valido;
    }

    private void carregaCombos() {

    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void registraAcoes() {
        btnSalva.setOnAction((ActionEvent event2) -> {
            confirma();
        });
        btnPesquisa.setOnAction((ActionEvent event) -> {
            pesquisa();
        });
        // Enter on the focused confirm button also confirms, in addition to its normal action.
        btnSalva.setOnKeyPressed((KeyEvent event2) -> {
            if (event2.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });
        // Enter in the code field confirms directly, so the user does not have to tab to the
        // button.
        tfCodigoOrcamento.setOnKeyPressed((KeyEvent event2) -> {
            if (event2.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });
    }

}
