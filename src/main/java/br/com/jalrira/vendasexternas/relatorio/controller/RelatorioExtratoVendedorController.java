/*
 * Spring-managed JavaFX controller that builds and previews a seller's product-statement report
 * over a date range, optionally filtered by one product. Initialization decorates the buttons,
 * wires the actions and fills the product combo once. A seller is chosen either by typing a code
 * and pressing Enter or through a search dialog, and is kept in a shared field. The report action
 * validates the form, fetches the statement rows from the service, fills a compiled Jasper report
 * with header parameters and opens a preview window.
 */
package br.com.jalrira.vendasexternas.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.geral.controller.VendedorPesquisaController;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.vendasexternas.controller.VendedorProdutoLancamentoFormController;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoExtrato;
import br.com.jalrira.vendasexternas.service.PedidoVendaExternaService;
import br.com.jalrira.vendasexternas.service.VendedorProdutoService;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

import win.zqxu.jrviewer.JRViewerFX;

@Controller
public class RelatorioExtratoVendedorController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private PedidoVendaExternaService pedidoVendaExternaService;
    @Autowired
    private VendedorService vendedorService;
    @Autowired
    private VendedorProdutoService vendedorProdutoService;
    @Autowired
    private ProdutoService produtoService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private Button btnVendedor;

    @FXML
    private DatePicker tfDataInicio;
    @FXML
    private DatePicker tfDataFinal;
    @FXML
    private ComboBox<Produto> cbbProduto;

    @FXML
    private TextField tfVendedorCodigo;
    @FXML
    private TextField tfVendedorDescricao;

    /**
     * Seller currently selected; null until a lookup or the dialog sets it, and required by
     * validaForm before a report can run.
     */
    private Vendedor vendedor;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs after FXML injection, so the buttons and fields used by these steps already exist.
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        inicializa();
    }

    @Override
    public void inicializa() {
        // Only clears the selected seller; the seller text fields keep whatever they show.
        vendedor = null;
    }

    private void geraRelatorio() {
        // Stops early when any required field is missing, so the dates below are non-null.
        if (!validaForm()) {
            return;
        }

        LocalDate dataInicio = tfDataInicio.getValue();
        LocalDate dataFim = tfDataFinal.getValue();

        // Equal dates pass because isAfter is false for the same day, giving a one-day report.
        if (dataInicio.isAfter(dataFim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser anterior ou igual a data final.");
            return;
        }

        // Configuration supplies the company name printed in the report header.
        final Configuracao conf = configuracaoService.load();

        // The selected product is null when nothing is chosen in the combo.
        List<VendedorProdutoExtrato> extratoLista = vendedorProdutoService.extrato(vendedor,
                cbbProduto.getSelectionModel().getSelectedItem(),
                dataInicio,
                dataFim);

        // A null or empty result ends here with a warning, so an empty report is never filled.
        if (extratoLista == null || extratoLista.isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: Nenhum registro encontrado para a pesquisa.");
            return;
        }

        try {
            // The bean data source exposes each statement row's getters as report fields.
            JRDataSource jrds = new JRBeanCollectionDataSource(extratoLista);
            Map<String, Object> params = new HashMap<>();
            // Both dates are formatted as day/month/four-digit year for the title text.
            params.put("TITULO", "RELATÓRIO DE VENDAS EXTERNAS | DE: "
                    + dataInicio.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " ATÉ: "
                    + dataFim.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            if (vendedor != null) {
                params.put("VENDEDOR", "VENDEDOR: " + vendedor.getNome().toUpperCase());
            } else {
                params.put("VENDEDOR", "VENDEDOR: TODOS");
            }

            params.put("EMPRESA", conf.getEmpresaNFe().getNome().toUpperCase());
            params.put("TITULO", "EXTRATO DE PRODUTOS");
            params.put("VENDEDOR", vendedor.getNome().toUpperCase());

            // The compiled report is read from the classpath, and the preview uses the button's
            // window as its owner.
            JasperPrint print = JasperFillManager.fillReport(getClass().getResourceAsStream("/jasper/vendasexternas/vendas-externas-extrato.jasper"), params, jrds);
            JRViewerFX.preview(btnGeraRelatorio.getScene().getWindow(), print);
        } catch (JRException ex) {
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }
    }

    private boolean validaForm() {
        // Every check runs even after one fails, so all invalid fields get the "error" style at
        // once and valid ones lose it.
        boolean valido = true;

        if (tfDataInicio.getValue() == null) {
            tfDataInicio.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataInicio.getStyleClass().remove("error");
        }
        if (tfDataFinal.getValue() == null) {
            tfDataFinal.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataFinal.getStyleClass().remove("error");
        }

        if (vendedor == null) {
            tfVendedorCodigo.getStyleClass().add("error");
            valido = false;
        } else {
            tfVendedorCodigo.getStyleClass().remove("error");
        }


        return valido;
    }

    private void pesquisaVendedor() {
        // Blank input does nothing; the trimmed text is used both for the numeric lookup and as
        // the dialog's search value.
        String vendedorCodigo = tfVendedorCodigo.getText().trim();
        if (vendedorCodigo.isEmpty()) {
            return;
        }

        try {
            // For example, "12" with an existing seller 12 loads that seller directly, while "ana"
            // fails parsing and falls through to the dialog prefilled with "ana".
            Long vendedorCodigoNumero = Long.valueOf(vendedorCodigo);
            Vendedor vendedorPesquisa = vendedorService.load(vendedorCodigoNumero);
            if (vendedorPesquisa != null) {
                vendedor = vendedorPesquisa;
                loadDadosVendedor();
                return;
            }
        } catch (NumberFormatException ex) {
            // ignora
        }
        // Reached when the code is non-numeric or no seller has that id.
        pesquisaVendedorForm();
    }

    private void pesquisaVendedorForm() {
        try {
            // The dialog's controller is carried in the stage's user data; showAndWait blocks
            // until the window closes, after which the selection is read.
            Stage stage = new MaximaDialogFX()
                    .createWindowForm(stageManager, "/fxml/geral/vendedor/VendedorPesquisa.fxml", "Pesquisa de vendedor");
            VendedorPesquisaController controller = (VendedorPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfVendedorCodigo.getText().trim());
            stage.showAndWait();

            Vendedor vendedorPesquisa = controller.getVendedorSelecionado();
            // Closing the dialog without a choice leaves the previously selected seller unchanged.
            if (vendedorPesquisa != null) {
                vendedor = vendedorPesquisa;
                loadDadosVendedor();
            }
        } catch (IOException ex) {
            Logger.getLogger(VendedorProdutoLancamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir janela de pesquisa de vendedores.\n" + ex.getMessage());
        }
    }

    /**
     * Shows the seller's id and upper-cased name; with no seller it clears both fields and returns
     * focus to the code field.
     */
    private void loadDadosVendedor() {
        if (vendedor != null) {
            tfVendedorCodigo.setText(vendedor.getId().toString());
            tfVendedorDescricao.setText(vendedor.getNome().toUpperCase());
        } else {
            tfVendedorCodigo.setText("");
            tfVendedorDescricao.setText("");
            tfVendedorCodigo.requestFocus();
        }
    }

    private void carregaIcones() {
        btnGeraRelatorio.setGraphic(new MaximaIcone().getIconeConfirma());
        btnVendedor.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void loadMascaras() {
    }

    private void registraAcoes() {
        btnGeraRelatorio.setOnAction(event -> geraRelatorio());
        // The button always opens the dialog, while Enter in the code field first tries a direct
        // lookup by id.
        btnVendedor.setOnAction(event -> pesquisaVendedorForm());
        tfVendedorCodigo.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaVendedor();

            }
        });
    }

    private void loadCombos() {
        // An empty search term is passed to fetch the product list once, when the form is
        // initialized.
        cbbProduto.setItems(FXCollections.observableList(produtoService.pesquisa("")));
    }
}
