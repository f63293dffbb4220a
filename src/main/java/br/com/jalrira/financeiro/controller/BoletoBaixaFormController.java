/*
 * JavaFX screen that settles receivable installments in batch from a bank return text file.
 * Choosing a file runs it through SantanderRetorno, and the service turns the parsed receipts into
 * ContaReceberParcela objects kept in `parcelas`. loadTabela mirrors that list into the table and
 * the total label. The Delete key removes a row from `parcelas`, and the save button hands the
 * remaining list to recebimentoEmLote. `parcelas` is the state these actions share, and it stays
 * null until a file has been read successfully.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.boleto.SantanderRetorno;
import br.com.jalrira.financeiro.boleto.bean.BoletoRetorno;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.service.ContaReceberParcelaService;
import br.com.jalrira.financeiro.service.MovimentacaoEntradaService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaNumber;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class BoletoBaixaFormController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @FXML
    private TextField tfArquivo;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnArquivo;
    @FXML
    private TableView<ContaReceberParcela> tabela;
    @FXML
    private TableColumn<ContaReceberParcela, String> colCliente;
    @FXML
    private TableColumn<ContaReceberParcela, String> colCodigo;
    @FXML
    private TableColumn<ContaReceberParcela, String> colObservacao;
    @FXML
    private TableColumn<ContaReceberParcela, String> colData;
    @FXML
    private TableColumn<ContaReceberParcela, String> colFormaPagamento;
    @FXML
    private TableColumn<ContaReceberParcela, BigDecimal> colTotal;
    @FXML
    private TableColumn<ContaReceberParcela, BigDecimal> colTotalPendente;
    @FXML
    private Label lblTotal;

    @Autowired
    private MovimentacaoEntradaService movimentacaoEntradaService;
    @Autowired
    private ContaReceberParcelaService contaReceberParcelaService;

    /**
     * Created once in initialize and refilled on every load, so the table always holds this same
     * instance.
     */
    private ObservableList<ContaReceberParcela> contaReceberParcelaList;
    /**
     * Null before the first successful read; replaced with an empty list after a save or a failed
     * installment lookup.
     */
    private List<ContaReceberParcela> parcelas;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        contaReceberParcelaList = FXCollections.observableArrayList();
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
        setColumnProperties();
    }

    /**
     * Sends every loaded installment to the entry service in one call, then clears the screen only
     * if that call succeeds.
     */
    private void save() {
        // Covers both cases: no file loaded yet, and a second click right after a successful save.
        if (parcelas == null || parcelas.isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: Nenhuma parcela carregada para recebimento.");
            return;
        }
        try {
            movimentacaoEntradaService.recebimentoEmLote(parcelas);
            MaximaAlert.informe(stageManager, "Recebimentos efetuados com sucesso.");
            tfArquivo.setText("");
            // Resetting to an empty list means a repeated click warns instead of resubmitting the
            // same installments.
            parcelas = new ArrayList<ContaReceberParcela>();
            loadTabela();
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(BoletoBaixaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
        }
    }

    /**
     * Reads the chosen return file, then resolves its receipts to installments through
     * contaReceberParcelaService.
     */
    private void abreArquivo() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter("Arquivo de retorno", ".txt"));
        File arquivoTxt = fileChooser.showOpenDialog(btnSalva.getScene().getWindow());
        // A cancelled dialog returns before anything changes, so the previously loaded batch is
        // kept.
        if (arquivoTxt == null) {
            return;
        }
        tfArquivo.setText(arquivoTxt.getName());
        SantanderRetorno santanderRetorno = new SantanderRetorno(arquivoTxt);
        BoletoRetorno retorno;
        try {
            retorno = santanderRetorno.getRetorno();
        } catch (IOException ex) {
            Logger.getLogger(BoletoBaixaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível ler o arquivo de retorno.\n" + ex.getMessage());
            return;
        }
        try {
            parcelas = contaReceberParcelaService.parcelasEmLote(retorno.getRecebimentos());
            loadTabela();
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(BoletoBaixaFormController.class.getName()).log(Level.SEVERE, null, ex);
            tfArquivo.setText("");
            parcelas = new ArrayList<ContaReceberParcela>();
            loadTabela();
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
        }
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> {
            save();
        });
        btnArquivo.setOnAction(event -> {
            abreArquivo();
        });
        tabela.setOnKeyPressed(event -> {
            // Only the Delete key removes rows; every other key is ignored.
            if (event.getCode() == KeyCode.DELETE) {
                deleteParcela();
            }
        });
    }

    /**
     * Removes the selected installment from `parcelas` and redraws the table and total.
     */
    private void deleteParcela() {
        ContaReceberParcela selecionada = tabela.getSelectionModel().getSelectedItem();
        if (selecionada == null) {
            return;
        }
        // The match is by id and stops at the first hit. Removing by index and breaking at once
        // avoids continuing to iterate over a list that has just been modified.
        int cont = 0;
        for (ContaReceberParcela parc : parcelas) {
            if (selecionada.getId().equals(parc.getId())) {
                parcelas.remove(cont);
                break;
            }
            cont++;
        }
        loadTabela();
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnArquivo.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void loadCombos() {

    }

    private void setMascaras() {

    }

    /**
     * Binds each column to a ContaReceberParcela property by name. Dates and amounts get the
     * formatting cell factories.
     */
    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("id"));
        colData.setCellValueFactory(new PropertyValueFactory<>("dataVencimento"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colObservacao.setCellValueFactory(new PropertyValueFactory<>("historico"));
        colFormaPagamento.setCellValueFactory(new PropertyValueFactory<>("formaPagamento"));
        colTotal.setCellValueFactory(new PropertyValueFactory<>("valorPendente"));
        colTotalPendente.setCellValueFactory(new PropertyValueFactory<>("total"));
        colData.setCellFactory(new ColumnDateFormatter());
        colTotal.setCellFactory(new ColumnNumberFormatter());
        colTotalPendente.setCellFactory(new ColumnNumberFormatter());
        lblTotal.setAlignment(Pos.CENTER_RIGHT);
        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    private void loadTabela() {
        // Clear-then-add keeps the table showing exactly the contents of `parcelas`, with no rows
        // left from an earlier load.
        contaReceberParcelaList.clear();
        contaReceberParcelaList.addAll(parcelas);
        tabela.setItems(contaReceberParcelaList);
        // Sums getTotal of each installment. For example, 100.00 and 50.50 give 150.50, shown with
        // two decimal places after "VALOR RECEBIDO: R$ ". An empty list shows zero.
        BigDecimal valorRecebido = BigDecimal.ZERO;
        for (ContaReceberParcela parc : parcelas) {
            valorRecebido = valorRecebido.add(parc.getTotal());
        }
        lblTotal.setText("VALOR RECEBIDO: R$ " + MaximaNumber.bigDecimalToString(valorRecebido, 2));
    }
}
