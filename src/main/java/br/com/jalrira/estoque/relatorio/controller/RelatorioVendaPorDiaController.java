/*
 * Builds a per-day sales report for a date range and an optional seller. The generate button
 * validates the dates, then runs two VendaProdutoService queries with the same filters, one for
 * daily rows and one for description and value pairs. Both lists are wrapped into one
 * RelatorioVendaProdutoPorDia record, the report's only data row. calculaTotal sums the daily rows
 * into total and totalLiquido. These go to the Jasper report as parameters, along with company
 * data from Configuracao and the report folder URL as subrel.
 */
package br.com.jalrira.estoque.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaRelatorio;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.relatorio.bean.RelatorioVendaProdutoFaturamentoBean;
import br.com.jalrira.estoque.relatorio.bean.RelatorioVendaProdutoPorDia;
import br.com.jalrira.estoque.relatorio.bean.RelatorioVendaProdutoPorDiaBean;
import br.com.jalrira.estoque.report.VendaProdutoReport;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.VendedorService;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioVendaPorDiaController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private VendaProdutoService vendaProdutoService;

    @Autowired
    private VendedorService vendedorService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private DatePicker tfDataInicial;

    @FXML
    private DatePicker tfDataFinal;

    @FXML
    private ComboBox<Vendedor> cbbVendedor;

    /**
     * Sums over the daily rows, set by calculaTotal before the report parameters read them.
     */
    private BigDecimal total;
    private BigDecimal totalLiquido;


    /**
     * Initializes the controller class.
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
        // initialize calls loadCombos just before this, so at start-up the combo is filled twice;
        // each call replaces its items with a fresh list from VendedorService.
        loadCombos();
    }

    /**
     * Método que gera relatório de vendas por dia
     */
    private void geraRelatorio(){
        // No empty-result check follows: an empty list of daily rows still opens the report, with
        // zero totals from calculaTotal.
        if(!validaForm()){
            return;
        }
        
        // Colhe os dados de vendas dos dias selecionados
        List<RelatorioVendaProdutoPorDiaBean> lista =
                vendaProdutoService.relatorio(
                        tfDataInicial.getValue(),
                        tfDataFinal.getValue(),
                        cbbVendedor.getSelectionModel().getSelectedItem());

        // Cria a lista que irá para o relatório
        List<RelatorioVendaProdutoPorDia> relatorio = new ArrayList<>();

        // Cria o único dado que irá para o relatório
        RelatorioVendaProdutoPorDia relatorioDia = new RelatorioVendaProdutoPorDia();

        // Colhe lista de faturamentos
        List<Object[]> formasDeRecebimentos =
                vendaProdutoService.faturamentos(
                        tfDataInicial.getValue(),
                        tfDataFinal.getValue(),
                        cbbVendedor.getSelectionModel().getSelectedItem());

        List<RelatorioVendaProdutoFaturamentoBean> faturamentos = new ArrayList<>();

        // Transforma o List<Object[]> em List<Bean>
        formasDeRecebimentos.forEach(obj -> {
            // Each row is read as a String at index 0 and a BigDecimal at index 1; any other type
            // there throws ClassCastException.
            String descricao = (String) obj[0];
            BigDecimal valor = (BigDecimal) obj[1];

            RelatorioVendaProdutoFaturamentoBean faturamento =
                    new RelatorioVendaProdutoFaturamentoBean(descricao, valor);

            faturamentos.add(faturamento);
        });

        // The daily rows and the description/value beans travel inside this one record, so the
        // report reads them as nested collections rather than as its own rows.
        relatorioDia.setDias(lista);
        relatorioDia.setFaturamentos(faturamentos);

        // Adiciona o único registro na lista do relatório
        relatorio.add(relatorioDia);

        // Totals come from the daily rows only, not from the description/value pairs.
        calculaTotal(lista);
        
        Configuracao conf = configuracaoService.load();
        
        try {
            Map params = new MaximaRelatorio().getParametros(conf, false);

            String filtro = "PERÍODO DE: "
                    + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                    + " à "
                    + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

            // getResource returns null if this classpath folder is missing, and web.toString()
            // would then throw NullPointerException before the report opens.
            URL web = VendaProdutoReport.class.getResource("/jasper/estoque/vendaProduto/");

            params.put("subrel", web.toString());
            params.put("FILTRO", filtro);
            params.put("CNPJ", conf.getCnpjEmpresa());
            params.put("TELEFONE", conf.getTelefoneEmpresa());
            // Unlike TELEFONE and CNPJ, the address is upper-cased before being passed.
            params.put("ENDERECO", conf.getEmpresaNFe().getEnderecoCompleto().toUpperCase());

            params.put("TOTAL_BRUTO", total);
            params.put("TOTAL_LIQUIDO", totalLiquido);

            // The data source holds exactly one bean, the relatorioDia built above.
            JRDataSource jrds = new JRBeanCollectionDataSource(relatorio);

            String jasper = "vendas_por_dia.jasper";

            new PrintReport().showReport("/jasper/estoque/vendaProduto/" + jasper, jrds, params);
            
        } catch (JRException ex) {
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(RelatorioVendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }
    }

    /**
     * Resets both sums, then adds every row's valorBruto. A null valorLiquido is skipped for the
     * net sum only, while a null valorBruto makes BigDecimal.add throw. Example: gross 200 and 100
     * with net 180 and null give total 300 and totalLiquido 180.
     */
    private void calculaTotal(List<RelatorioVendaProdutoPorDiaBean> listaDeVendasPorDia) {
        total = BigDecimal.ZERO;
        totalLiquido = BigDecimal.ZERO;
        
        for (RelatorioVendaProdutoPorDiaBean bean : listaDeVendasPorDia) {
            total = total.add(bean.getValorBruto());
            if(bean.getValorLiquido() != null) {
                totalLiquido = totalLiquido.add(bean.getValorLiquido());
            }
        }
    }

    /**
     * Missing dates get the error style class, the order is compared only when both are set, and
     * isAfter is strict, so equal dates pass.
     */
    private boolean validaForm(){
        boolean valido = true;
        
        if(tfDataInicial.getValue() == null){
            tfDataInicial.getStyleClass().add("error");
            valido = false;
        }else{
            tfDataInicial.getStyleClass().remove("error");
        }
        
        if(tfDataFinal.getValue() == null){
            tfDataFinal.getStyleClass().add("error");
            valido = false;
        }else{
            tfDataFinal.getStyleClass().remove("error");
        }
        
        if(valido){
            if(tfDataInicial.getValue().isAfter(tfDataFinal.getValue())){
                tfDataFinal.getStyleClass().add("error");
                valido = false;
            }else{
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

    private void registraAcoes() {
        btnGeraRelatorio.setOnAction(event -> geraRelatorio());
    }

    private void loadCombos() {
        // observableList wraps this ArrayList, so each call gives the combo a new backing list
        // rather than editing the old one.
        List<Vendedor> vendedores = new ArrayList<>();
        //Adicionando null para incluir no relatório todos os vendedores
        vendedores.add(null);
        vendedores.addAll(vendedorService.list());
        cbbVendedor.setItems(FXCollections.observableList(vendedores));
    }
}
