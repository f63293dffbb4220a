/*
 * Records a supply of money into the open cash movement of a register through a JavaFX form. The
 * caller must call inicializa first. It resolves the register, loads its open movement and clears
 * the value field, then focuses it. The type combo offers two payment forms. Pressing btnSalva
 * runs finalizaCaixa, which passes value, selected type and description to
 * MovimentoCaixaService.suprimento, reports success and closes the window.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.financeiro.modelo.Caixa;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.service.CaixaService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class MovimentoCaixaSuprimentoFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfValor;
    @FXML
    private TextField tfDescricao;
    @FXML
    private ComboBox<FormaPagamento> cbbTipo;
    @FXML
    private Button btnSalva;

    /**
     * Open movement the supply is added to; when it is null the save button does nothing.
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

    public MovimentoCaixaSuprimentoFormController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        setMascaras();
        registraAcoes();
        carregaCombos();
    }

    public void inicializa(Caixa caixa) {
        if (caixa == null) {
            // With no register given, the id comes from "caixa_id", defaulting to "0".
            this.caixa = caixaService.find(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "0")));
        } else {
            this.caixa = caixaService.find(caixa.getId());
        }
        // The open movement is loaded again on each inicializa, so a reused form always targets
        // the current one.
        movimentoCaixa = movimentoCaixaService.getCaixaAberto(this.caixa.getId());
        // The value field is cleared and focused so the user can type straight away on each
        // opening.
        tfValor.setText("");
        tfValor.requestFocus();
        tfValor.selectAll();
    }

    private void finalizaCaixa() {
        if (movimentoCaixa != null) {
            // The value is parsed from the masked text, and the selected type is passed as is,
            // even when nothing was chosen. The description goes through MaximaUtils.getText.
            movimentoCaixaService.suprimento(movimentoCaixa, MaximaNumber.moneyToBigDecimal(tfValor.getText()), cbbTipo.getSelectionModel().getSelectedItem(), MaximaUtils.getText(tfDescricao.getText()));
            MaximaAlert.informe(stageManager, "Suprimento realizado com sucesso.");
            Stage stage = (Stage) btnSalva.getScene().getWindow();
            stage.close();
        }
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * Only DINHEIRO and CHEQUE are offered as supply types.
     */
    private void carregaCombos() {
        List<FormaPagamento> list = new ArrayList<>();
        list.add(FormaPagamento.DINHEIRO);
        list.add(FormaPagamento.CHEQUE);
        cbbTipo.setItems(FXCollections.observableArrayList(list));

    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> finalizaCaixa());
    }

    private void setMascaras() {
        MaximaMask.monetaryField(tfValor);
    }

}
