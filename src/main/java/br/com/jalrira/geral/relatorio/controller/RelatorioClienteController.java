/*
 * Spring-managed JavaFX controller for the customers-by-city report. The user may choose a city,
 * by typing its code or through a search window, and a salesperson from a combo. The button then
 * lists the matching customers, maps each to a RelatorioClienteCidadeBean and shows a Jasper
 * report. The chosen city is kept in the municipio field, which only the two search paths set and
 * loadDadosMunicipio displays. initialize wires the icon and actions and fills the salesperson
 * list, then loads the user's permitted actions.
 */
package br.com.jalrira.geral.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.geral.controller.MunicipioPesquisaController;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.vendasexternas.controller.VendedorProdutoLancamentoFormController;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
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
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioClienteController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private ClienteService clienteService;

    @Autowired
    private MunicipioService municipioService;

    @Autowired
    private UsuarioService usuarioService;

    @Autowired
    private VendedorService vendedorService;

    /**
     * The chosen city stays null until a search succeeds and is passed to the customer query
     * unchanged. Typing in the code field alone does not change it; only Enter or the search
     * button can. A search that finds nothing keeps the previous city, because nothing here clears
     * the field.
     */
    private Municipio municipio;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private Button btnMunicipio;

    @FXML
    private TextField tfMunicipioCodigo;

    @FXML
    private TextField tfMunicipioDescricao;

    @FXML
    private ComboBox<Vendedor> comboVendedor;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.carregaIcones();
        this.registraAcoes();
        this.loadCombos();
        this.loadMascaras();
        this.inicializa();
    }

    @Override
    public void inicializa() {
        // This uses the same permission key as the birthday report.
        super.acoes = this.usuarioService.acoes(
                this.stageManager.getUsuario(),
                PermissaoControle.RelatorioCliente);
    }

    /**
     * Sends the current city and the selected salesperson to the query, and either may be null,
     * since the combo's first entry is null. The customer query and the configuration load sit
     * outside the try, so exceptions they throw are not caught here.
     */
    private void geraRelatorio() {

        //recupera uma lista do banco de dados
        List<Cliente> clientes = this.clienteService.lista(municipio,
                this.comboVendedor.getSelectionModel().getSelectedItem());

        //busca configurações do sistema
        Configuracao conf = this.configuracaoService.load();

        //formata lista para um bean
        List<RelatorioClienteCidadeBean> list = new ArrayList<>();
        // Each customer becomes one bean, and forEachOrdered keeps the order the service returned.
        // Every customer must have a non-null municipality, or the getId and getNome calls throw.
        clientes.stream().map((Cliente cliente) -> {

            //Instancia um bean
            RelatorioClienteCidadeBean bean = new RelatorioClienteCidadeBean();

            //endereço completo do cliente
            bean.setEndereco(cliente.getEnderecoCompleto());

            //caso colocar nome em caixa alta
            bean.setCliente(cliente.getNome().toUpperCase());

            //caso tenha fantasia... gere o nome
            if (cliente.getFantasia() != null
                    && !cliente.getFantasia().isEmpty()) {
                // A non-empty trade name is appended unchanged after the upper-cased name. For
                // example, nome "Ana" with fantasia "Loja A" gives "ANA ( Loja A )".
                bean.setCliente(bean.getCliente() + " ( "
                        + cliente.getFantasia() + " )");
            }

            //atrobuto telefone
            bean.setTelefone(cliente.getTelefone());

            //atributo celular
            bean.setCelular(cliente.getCelular1());

            //atribuito ID do munupio
            bean.setMunicipioId(cliente.getMunicipio().getId());

            //atribuito nome do municipio
            bean.setMunicipio(cliente.getMunicipio().getNome());

            //atribuito código do cliente
            bean.setCodigo(cliente.getId());

            return bean;

        }).forEachOrdered((bean) -> {
            list.add(bean);
        });

        try {

            // The title is fixed. Unlike the birthday report, the company name here keeps its
            // original case.
            Map<String, Object> params = new HashMap<>();
            params.put("DESCRICAO", "CLIENTES - POR CIDADE");
            params.put("EMPRESA", conf.getNomeEmpresa() + " | "
                    + conf.getTelefoneEmpresa());

            JRDataSource jrds = new JRBeanCollectionDataSource(list);

            new PrintReport().showReport(
                    "/jasper/geral/cliente/clientes_2.jasper",
                    jrds,
                    params);

        } catch (JRException ex) {
            // A report engine error is logged to the root logger, and the user sees its message.
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(this.stageManager, "Ocorreu um erro ao gerar relatório.\n"
                    + ex.getMessage());
        } catch (ClassNotFoundException | SQLException ex) {
            // showReport also declares these checked exceptions. They get the same log-and-warn
            // handling, and no report is shown.
            Logger.getLogger(RelatorioClienteController.class.getName())
                    .log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(this.stageManager, "Ocorreu um erro ao gerar relatório.\n"
                    + ex.getMessage());
        }
    }

    private void carregaIcones() {
        //configura botão tipo confirma
        this.btnGeraRelatorio.setGraphic(
                new MaximaIcone().getIconeConfirma());
    }

    private void loadMascaras() {

    }

    /**
     * Three actions are wired: generate the report, open the city search window, and resolve a
     * typed city code when Enter is pressed.
     */
    private void registraAcoes() {
        this.btnGeraRelatorio.setOnAction((event) -> this.geraRelatorio());

        this.btnMunicipio.setOnAction(event -> this.pesquisaMunicipioForm());

        // Only Enter triggers a lookup. Other keys just edit the text.
        this.tfMunicipioCodigo.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.pesquisaMunicipio();
            }
        });

    }

    /**
     * Resolves the trimmed code text. Empty text does nothing. A numeric code that loads a city
     * sets it and shows it. Any other case falls through to the search window, with the same text
     * as its filter. For example, "12" matching a city loads it directly, while "abc" opens the
     * search pre-filled with "abc".
     */
    private void pesquisaMunicipio() {

        String municipioCodigo = this.tfMunicipioCodigo.getText().trim();

        if (municipioCodigo.isEmpty()) {
            return;
        }

        try {
            Long municipioCodigoNumero = Long.valueOf(municipioCodigo);

            Municipio municipioPesquisa = this.municipioService.load(
                    municipioCodigoNumero);

            if (municipioPesquisa != null) {
                this.municipio = municipioPesquisa;
                this.loadDadosMunicipio();
                return;
            }

        } catch (NumberFormatException e) {
        }

        // Reached when the code is not a number or no city has that code.
        this.pesquisaMunicipioForm();
    }

    /**
     * Opens the city search window pre-filled with the code field's text and blocks until it
     * closes. The window's controller comes from the stage's user data. If the user picks nothing,
     * the current city stays as it was.
     */
    private void pesquisaMunicipioForm() {
        try {

            Stage stage = new MaximaDialogFX().createWindowForm(
                    this.stageManager,
                    "/fxml/geral/municipio/MunicipioPesquisa.fxml",
                    "Pesquisa de cidades");

            MunicipioPesquisaController controller
                    = (MunicipioPesquisaController) stage.getUserData();

            controller.setValorPesquisa(this.tfMunicipioCodigo.getText().trim());

            stage.showAndWait();

            Municipio municipioPesquisa
                    = controller.getMunicipioSelecionado();

            if (municipioPesquisa != null) {
                this.municipio = municipioPesquisa;
                this.loadDadosMunicipio();
            }

        } catch (IOException ex) {
            Logger.getLogger(
                    VendedorProdutoLancamentoFormController.class.getName())
                    .log(Level.SEVERE, null, ex);
            // Unlike the other alerts, this one is shown without the stage manager.
            MaximaAlert.alerta("Ocorreu um erro ao abrir janela de pesquisa "
                    + "de vendedores.\n"
                    + ex.getMessage());
        }
    }

    /**
     * Shows the city as its id in the code field and as "NAME - UF" in the description. For
     * example, "Campinas" in "SP" gives "CAMPINAS - SP". The city's state must be non-null. With
     * no city, both fields are cleared and focus returns to the code field.
     */
    private void loadDadosMunicipio() {

        if (municipio != null) {
            this.tfMunicipioCodigo.setText(municipio.getId().toString());
            this.tfMunicipioDescricao.setText(municipio.getNome().toUpperCase()
                    + " - " + municipio.getEstado().getSigla());
        } else {
            this.tfMunicipioCodigo.setText("");
            this.tfMunicipioDescricao.setText("");
            this.tfMunicipioCodigo.requestFocus();
        }

    }

    private void loadCombos() {

        // A leading null entry lets the user pick no salesperson. The salespeople that
        // vendedorService.pesquisa returns for an empty filter follow it.
        List<Vendedor> lista = new ArrayList<>();
        lista.add(null);
        lista.addAll(vendedorService.pesquisa(""));
        this.comboVendedor.setItems(FXCollections.observableArrayList(lista));
    }
}
