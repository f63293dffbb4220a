/*
 * Builds a report of NF-e notes for a date range, optionally limited to one client. The chosen
 * client is held in the cliente field. pesquisaCliente sets it from a code typed and confirmed
 * with Enter, pesquisaClienteForm sets it through a search window, and the clear button nulls it.
 * loadDadosCliente keeps the two text fields in step with it. geraRelatorio validates the dates
 * and queries NotaFiscalService with the client id or null. It then either warns that nothing
 * matched or passes the notes, the authorized total and the note count to the Jasper report.
 */
package br.com.jalrira.nfe.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaRelatorio;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.nfe.service.NotaFiscalService;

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

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioNotaFiscalController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private NotaFiscalService notaFiscalService;

    @Autowired
    private ClienteService clienteService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private Button btnClientePesquisa;

    @FXML
    private Button btnClienteLimpa;

    @FXML
    private DatePicker tfDataInicial;

    @FXML
    private DatePicker tfDataFinal;

    @FXML
    private TextField tfClientePesquisa;

    @FXML
    private TextField tfClienteNome;

    /**
     * Written by calculaTotal just before the report parameters are built; it is a field because
     * the lambda there cannot reassign a local.
     */
    private BigDecimal total;

    /**
     * Selected client; null means the report is not limited by client and geraRelatorio sends a
     * null id.
     */
    private Cliente cliente;

    public RelatorioNotaFiscalController() {
    }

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
        cliente = null;
    }

    //<editor-fold desc="Relatorio" defaultstate="collapsed">
    private void geraRelatorio() {
        if (!validaForm()) {
            return;
        }

        // With no client selected the id stays null and is passed to the service as it is.
        Long clienteId = null;
        if (cliente != null) {
            clienteId = cliente.getId();
        }

        List<NFeCabecalho> notas = notaFiscalService.relatorio(tfDataInicial.getValue(), tfDataFinal.getValue(), clienteId);
        // A null or empty result skips the report entirely and shows a warning instead.
        if (notas != null && !notas.isEmpty()) {

            // Must run before the parameters are built, since TOTAL reads the field that this call
            // sets.
            calculaTotal(notas);

            Configuracao conf = configuracaoService.load();
            try {
                Map parametros = new MaximaRelatorio().getParametros(conf, false);
                parametros.put("FILTRO", "PERÍODO DE: "
                        + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                        + " à " + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                // TOTAL covers only authorized notes while ITENS counts every returned note. For
                // example, with three notes of which two are authorized at 100.00 and 50.00, TOTAL
                // is 150.00 and ITENS is 3.
                parametros.put("TOTAL", total);
                parametros.put("ITENS", notas.size());

                JRDataSource jrds = new JRBeanCollectionDataSource(notas);
                new PrintReport().showReport("/jasper/fiscal/nfe/nota_fiscal.jasper", jrds, parametros);

            } catch (JRException ex) {
                Logger.getLogger("").log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
            } catch (ClassNotFoundException | SQLException ex) {
                Logger.getLogger(RelatorioNotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());            
            }
        } else {
            MaximaAlert.aviso(stageManager, "Nenhum registro encontrado para o filtro informado.");
        }

    }

    private void calculaTotal(List<NFeCabecalho> notas) {
        total = BigDecimal.ZERO;
        notas.stream().forEachOrdered((nfe) -> {
            // Notes with any other status add nothing to the sum but still appear as rows and in
            // ITENS.
            if (nfe.getStatusNota().equals(NFeStatus.AUTORIZADA)) {
                total = total.add(nfe.getValorTotal());
            }
        });
    }
    //</editor-fold>

    private boolean validaForm() {
        // Each empty picker gets the "error" style class and each filled one loses it. The
        // start/end order is compared only when both are set, and a reversed range marks the end
        // picker; equal dates pass.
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
        btnClientePesquisa.setGraphic(maximaIcone.getPesquisa());
        btnClienteLimpa.setGraphic(maximaIcone.getIconeDelete());
    }

    private void loadMascaras() {

    }

    private void registraAcoes() {

        // Clearing drops the selection; loadDadosCliente then empties both fields and puts focus
        // back on the code field.
        btnClienteLimpa.setOnAction((event) -> {
            cliente = null;
            loadDadosCliente();
        });

        btnGeraRelatorio.setOnAction((event) -> {
            geraRelatorio();
        });

        // Only Enter triggers the lookup, so typing a code does not query on every key.
        tfClientePesquisa.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaCliente();
            }
        });

        btnClientePesquisa.setOnAction((event) -> {
            pesquisaClienteForm();
        });

    }

    private void pesquisaCliente() {
        // Blank input returns without changing the current selection or the fields.
        String clienteCodigo = tfClientePesquisa.getText().trim();
        if (clienteCodigo.isEmpty()) {
            return;
        }

        try {
            // Text that is not a whole number fitting in a long, such as part of a name or an
            // over-long code, throws NumberFormatException and opens the search window with that
            // text.
            Long clienteCodigoNumero = Long.valueOf(clienteCodigo);
            Cliente clientePesquisa = clienteService.getById(clienteCodigoNumero);
            if (clientePesquisa != null) {
                cliente = clientePesquisa;
            } else {
                cliente = null;
                MaximaAlert.aviso(stageManager, "Código de cliente não encontrado.");
                tfClientePesquisa.requestFocus();
                tfClientePesquisa.selectAll();
            }

            loadDadosCliente();
        } catch (NumberFormatException e) {
            pesquisaClienteForm();
        }
    }

    private void pesquisaClienteForm() {
        // Whatever the search window returns replaces the selection, and loadDadosCliente shows
        // it, or clears the fields when it is null.
        cliente = new ClientePesquisaForm().getCliente(stageManager, btnClientePesquisa.getScene(), tfClientePesquisa.getText().trim());
        loadDadosCliente();
    }

    private void loadDadosCliente() {
        // Rewrites the code field with the client's id so it matches the selection, and shows the
        // name upper-cased.
        if (cliente != null) {
            tfClientePesquisa.setText(cliente.getId().toString());
            tfClienteNome.setText(cliente.getNome().toUpperCase());
        } else {
            tfClienteNome.setText("");
            tfClientePesquisa.setText("");
            tfClientePesquisa.requestFocus();
        }
    }

    private void loadCombos() {

    }

}
