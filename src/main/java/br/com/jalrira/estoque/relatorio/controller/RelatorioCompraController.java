/*
 * Drives a JavaFX screen that prints a purchases report for a date range, with an optional
 * supplier filter. Spring injects the services and JavaFX injects the controls; initialize sets
 * the icons and event handlers, then inicializa clears the chosen supplier. The supplier can be
 * picked by typing its id and pressing Enter, or through a search dialog. Both paths set the
 * shared fornecedor field and refresh the two supplier text fields. Generating the report checks
 * the dates, queries the entries, sums them into three fields and passes them with the entries to
 * a Jasper report.
 */
package br.com.jalrira.estoque.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaRelatorio;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.estoque.service.EntradaProdutoService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.geral.controller.FornecedorPesquisaController;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;

import java.io.IOException;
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
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioCompraController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private EntradaProdutoService entradaProdutoService;

    @Autowired
    private FornecedorService fornecedorService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private Button btnFornecedorPesquisa;

    @FXML
    private DatePicker tfDataInicial;

    @FXML
    private DatePicker tfDataFinal;

    @FXML
    private TextField tfFornecedorPesquisa;

    @FXML
    private TextField tfFornecedorNome;

    /**
     * Running sums filled by calculaTotal before each report and sent as the TOTAL, PRODUTOS and
     * DESCONTO parameters.
     */
    private BigDecimal total;
    private BigDecimal produtos;
    private BigDecimal desconto;

    /**
     * Supplier filter; null means no supplier is chosen, and the value is passed as is to the
     * service query.
     */
    private Fornecedor fornecedor;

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
        fornecedor = null;
    }

    /**
     * Runs only when validaForm passes. It stops with a warning when nothing matches; otherwise it
     * builds the parameters and opens the compiled report. Report errors are logged and shown to
     * the user instead of being thrown.
     */
    private void geraRelatorio() {
        if (!validaForm()) {
            return;
        }
        // validaForm has already ensured that both dates are set and that the start is not after
        // the end.
        List<EntradaProduto> compras = entradaProdutoService.relatorio(tfDataInicial.getValue(), tfDataFinal.getValue(), fornecedor);

        // A null or empty result both stop here, so calculaTotal and the report never receive an
        // empty list.
        if (compras == null || compras.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Nenhum registro encontrado para o filtro informado.");
            return;
        }

        // Must run before the parameters are built, because it fills the produtos, desconto and
        // total fields that the parameters read.
        calculaTotal(compras);

        Configuracao conf = configuracaoService.load();

        try {
            Map params = new MaximaRelatorio().getParametros(conf, false);
            params.put("TELEFONE", conf.getTelefoneEmpresa());
            params.put("CNPJ", conf.getEmpresaNFe().getCpf());
            params.put("ENDERECO", conf.getEmpresaNFe().getEnderecoCompleto());
            params.put("Logo", "logo.png");
            // Caption showing both dates as day/month/year.
            params.put("FILTRO", "PERÍODO DE: " + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                    + " à " + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            params.put("PRODUTOS", produtos);
            params.put("DESCONTO", desconto);
            params.put("TOTAL", total);
            // Number of entries found, not a sum of values.
            params.put("COMPRAS", compras.size());

            JRDataSource jrds = new JRBeanCollectionDataSource(compras);
            new PrintReport().showReport("/jasper/estoque/entradaProduto/compras.jasper", jrds, params);
        } catch (JRException ex) {
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(RelatorioCompraController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }
    }

    /**
     * Resets the three sums to zero and then adds each entry's product value, discount and total
     * in list order. For example, entries with totals 100.00 and 50.50 give 150.50. A null value
     * in any entry makes add throw.
     */
    private void calculaTotal(List<EntradaProduto> compras) {
        produtos = BigDecimal.ZERO;
        desconto = BigDecimal.ZERO;
        total = BigDecimal.ZERO;

        compras.stream().forEachOrdered(compra -> {
            produtos = produtos.add(compra.getValorProdutos());
            desconto = desconto.add(compra.getDesconto());
            total = total.add(compra.getTotal());
        });
    }

    /**
     * Flags each empty date picker with the "error" style class and removes the class once the
     * picker has a value. Equal dates pass, because only isAfter rejects a range.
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

        // The order check runs only when both dates exist, which avoids comparing with null.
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
        btnFornecedorPesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    private void loadMascaras() {
    }

    private void registraAcoes() {
        // Enter in the code field does a direct lookup, while the button always opens the search
        // dialog.
        btnGeraRelatorio.setOnAction(event -> geraRelatorio());
        tfFornecedorPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaFornecedor();
            }
        });
        btnFornecedorPesquisa.setOnAction(event -> pesquisaFornecedorForm());
    }

    private void loadCombos() {
    }

    /**
     * Blank input does nothing and keeps the current supplier. Numeric text is looked up by id.
     * Any other text, e.g. a name, opens the search dialog with that text already filled in.
     */
    private void pesquisaFornecedor() {
        String fornecedorCodigo = tfFornecedorPesquisa.getText().trim();

        if (fornecedorCodigo.isEmpty()) {
            return;
        }

        try {
            // Text such as "abc" throws NumberFormatException, which the catch below turns into a
            // dialog search.
            Long fornecedorCodigoNumero = Long.valueOf(fornecedorCodigo);
            Fornecedor fornecedorPesquisa = fornecedorService.getById(fornecedorCodigoNumero);
            if (fornecedorPesquisa != null) {
                fornecedor = fornecedorPesquisa;
            } else {
                // Clears the filter so an earlier supplier is not reused; loadDadosFornecedor then
                // empties both fields.
                fornecedor = null;
                MaximaAlert.aviso(stageManager, "Código de fornecedor não encontrado.");
                tfFornecedorPesquisa.requestFocus();
                tfFornecedorPesquisa.selectAll();
            }
            loadDadosFornecedor();
        } catch (NumberFormatException e) {
            pesquisaFornecedorForm();
        }
    }

    private void pesquisaFornecedorForm() {
        try {
            // The returned stage carries the dialog's controller as user data, so the search text
            // can be set before the window is shown.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/fornecedor/FornecedorPesquisa.fxml", "Pesquisa de fornecedor");
            FornecedorPesquisaController controller = (FornecedorPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfFornecedorPesquisa.getText().trim());
            // showAndWait blocks until the dialog closes, so the selection can be read right
            // after. If nothing is selected, the current supplier stays unchanged.
            stage.showAndWait();
            Fornecedor fornecedorPesquisa = controller.getFornecedorSelecionado();
            if (fornecedorPesquisa != null) {
                fornecedor = fornecedorPesquisa;
                loadDadosFornecedor();
            }
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'FornecedorPesquisa'");
        }
    }

    /**
     * Shows the chosen supplier's id and upper-cased name, or clears both fields and puts focus
     * back on the code field when no supplier is set.
     */
    private void loadDadosFornecedor() {
        if (fornecedor != null) {
            tfFornecedorPesquisa.setText(fornecedor.getId().toString());
            tfFornecedorNome.setText(fornecedor.getNome().toUpperCase());
        } else {
            tfFornecedorNome.setText("");
            tfFornecedorPesquisa.setText("");
            tfFornecedorPesquisa.requestFocus();
        }
    }
}
