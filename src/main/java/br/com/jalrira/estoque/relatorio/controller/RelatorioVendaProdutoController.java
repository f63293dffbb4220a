/*
 * Builds the product sales report screen: the user picks a date range, an optional salesperson and
 * category, whether only invoiced sales count, whether to group by product, and an ordering.
 * geraRelatorio validates the dates, asks VendaProdutoService for the item rows, lets calculaTotal
 * fill the shared summary fields and each product's share of revenue, re-sorts for the ranking
 * orderings and passes the rows plus summary parameters to a Jasper template. exportToExcel runs
 * the same query and totals but writes the rows to an .xlsx file instead. The contents and default
 * of the ordering combo depend on the grouping checkbox, so both are refreshed together when it
 * changes.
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
import br.com.jalrira.estoque.bean.VendaProdutoItemBean;
import br.com.jalrira.estoque.bean.VendaProdutoItemOrderBy;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.utils.MaximaNumber;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioVendaProdutoController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private VendedorService vendedorService;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;

    @FXML
    private Button btnGeraRelatorio;
    @FXML
    private DatePicker tfDataInicial;
    @FXML
    private DatePicker tfDataFinal;
    @FXML
    private CheckBox ccbFaturadas;
    @FXML
    private CheckBox ccbAgruparProdutos;
    @FXML
    private ComboBox<Vendedor> cbbVendedor;
    @FXML
    private ComboBox<CategoriaProduto> cbbCategoria;
    @FXML
    private ComboBox<VendaProdutoItemOrderBy> cbbOrderBy;

    /**
     * Summary figures for the last query, overwritten by calculaTotal on every run and read
     * afterwards by geraRelatorio when it fills the report parameters; they stay null until the
     * first report is generated.
     */
    private BigDecimal quantidade;
    private BigDecimal total;
    private BigDecimal custoMedio;
    private BigDecimal precoMedio;
    private BigDecimal custoTotal;

    /**
     * Count of distinct product IDs among the returned rows, which can be lower than the row
     * count.
     */
    private Integer produtos;

    /**
     * Setup order matters: loadCombos fills the ordering choices before inicializa picks a default
     * among them.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        inicializa();
    }

    /**
     * Selects the default ordering for the current mode: ranking by quantity when rows are grouped
     * per product, chronological otherwise. Each default is among the choices loadComboOrderBy
     * offers for that mode.
     */
    private void habilitaForm() {

        if (ccbAgruparProdutos.isSelected()) {
            cbbOrderBy.getSelectionModel().select(VendaProdutoItemOrderBy.MAIS_VENDIDOS);
        } else {
            cbbOrderBy.getSelectionModel().select(VendaProdutoItemOrderBy.DATA);
        }

    }

    @Override
    public void inicializa() {
        habilitaForm();
    }

    /**
     * Uses the same filtering, totals and sorting as geraRelatorio, but the output is a
     * spreadsheet opened with the system's default application. Returns silently on invalid dates
     * and shows a warning when the query yields nothing.
     */
    private void exportToExcel() {
        if (!validaForm()) {
            return;
        }

        Boolean agruparProdutos = ccbAgruparProdutos.isSelected();
        Vendedor vendedor = cbbVendedor.getSelectionModel().getSelectedItem();

        // A combo with nothing selected passes null to the service for that filter.
        List<VendaProdutoItemBean> itens = vendaProdutoService.relatorioProdutos(tfDataInicial.getValue(), tfDataFinal.getValue(), ccbFaturadas.isSelected(),
                null, vendedor, cbbCategoria.getSelectionModel().getSelectedItem(), agruparProdutos, cbbOrderBy.getSelectionModel().getSelectedItem());

        if (itens == null || itens.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Nenhum registro encontrado para o filtro informado.");
            return;
        }

        // Runs before sorting, so each distinct product's percentual is already set when the rows
        // are reordered.
        calculaTotal(itens);
        String jasper = "vendas-produtos.jasper";

        // Reorders rows so the spreadsheet follows the chosen ranking; MAIS_VENDIDOS puts the
        // largest quantity first.
        if (cbbOrderBy.getSelectionModel().getSelectedItem().equals(VendaProdutoItemOrderBy.MAIS_VENDIDOS)) {
            Collections.sort(itens, new Sortby());
            jasper = "vendas-produtos-abc.jasper";
            System.out.println("== ORDER BY MAIS VENDIDOS");
        }

        if (cbbOrderBy.getSelectionModel().getSelectedItem().equals(VendaProdutoItemOrderBy.PERCENTUAL_VENDA)) {
            Collections.sort(itens, new SortbyPercentual());
            jasper = "vendas-produtos-abc.jasper";
            System.out.println("== ORDER BY MAIS VENDIDOS");
        }

        XSSFWorkbook wb = new XSSFWorkbook();
        String PathTillProject = System.getProperty("user.dir");
        FileOutputStream fileOut;
        try {
            // A random UUID name under the working directory gives each export its own file, so
            // repeated exports land in separate files.
            String arquivoPath = PathTillProject + "/" + UUID.randomUUID().toString() + ".xlsx";
            fileOut = new FileOutputStream(arquivoPath);
            XSSFSheet abaPrimaria = wb.createSheet("Relatório");
            // Row 0 holds the headers, so data rows start at 1.
            int index = 1;

            XSSFRow primeiraLinha = abaPrimaria.createRow(0);
            // One bold 10 pt Arial style is shared by all eight header cells; data cells keep the
            // default style.
            XSSFCellStyle style = wb.createCellStyle();
            XSSFFont font = wb.createFont();
            font.setFontName("Arial");
            font.setFontHeightInPoints((short) 10);
            font.setBold(true);
            style.setFont(font);

            XSSFCell primeiraCelulaColuna = primeiraLinha.createCell(0);
            primeiraCelulaColuna.setCellStyle(style);
            XSSFCell segundaCelulaColuna = primeiraLinha.createCell(1);
            segundaCelulaColuna.setCellStyle(style);
            XSSFCell terceiraCelulaColuna = primeiraLinha.createCell(2);
            terceiraCelulaColuna.setCellStyle(style);
            XSSFCell quartaCelulaColuna = primeiraLinha.createCell(3);
            quartaCelulaColuna.setCellStyle(style);
            XSSFCell quintaCelulaColuna = primeiraLinha.createCell(4);
            quintaCelulaColuna.setCellStyle(style);
            XSSFCell sextaCelulaColuna = primeiraLinha.createCell(5);
            sextaCelulaColuna.setCellStyle(style);
            XSSFCell setimaCelulaColuna = primeiraLinha.createCell(6);
            setimaCelulaColuna.setCellStyle(style);
            XSSFCell oitavaCelulaColuna = primeiraLinha.createCell(7);
            oitavaCelulaColuna.setCellStyle(style);

            primeiraCelulaColuna.setCellValue("CÓDIGO");
            segundaCelulaColuna.setCellValue("PRODUTO");
            terceiraCelulaColuna.setCellValue("ESTOQUE");
            quartaCelulaColuna.setCellValue("QUANTIDADE VENDIDA");
            quintaCelulaColuna.setCellValue("CUSTO UNITÁRIO");
            sextaCelulaColuna.setCellValue("CUSTO TOTAL");
            setimaCelulaColuna.setCellValue("VALOR UNITÁRIO");
            oitavaCelulaColuna.setCellValue("VALOR TOTAL");

            for (VendaProdutoItemBean bean : itens) {
                XSSFRow linha = abaPrimaria.createRow(index);
                XSSFCell colCodigo = linha.createCell(0);
                XSSFCell colDescricao = linha.createCell(1);
                XSSFCell colEstoque = linha.createCell(2);
                XSSFCell colQuantidade = linha.createCell(3);
                XSSFCell colCustoUnitario = linha.createCell(4);
                XSSFCell colCustoTotal = linha.createCell(5);
                XSSFCell colValorMedio = linha.createCell(6);
                XSSFCell colTotal = linha.createCell(7);
                // Quantities and amounts are written as strings formatted by MaximaNumber, so
                // these columns hold text rather than numeric cells.
                colCodigo.setCellValue(bean.getCodigo());
                colDescricao.setCellValue(bean.getProduto());
                colEstoque.setCellValue(MaximaNumber.quantidadeToString(bean.getEstoqueAtual()));
                colQuantidade.setCellValue(MaximaNumber.quantidadeToString(bean.getQuantidade()));
                colCustoUnitario.setCellValue(MaximaNumber.formataNumero(bean.getCustoUnitario()));
                colCustoTotal.setCellValue(MaximaNumber.formataNumero(bean.getCustoTotal()));
                colValorMedio.setCellValue(MaximaNumber.formataNumero(bean.getValorMedio()));
                colTotal.setCellValue(MaximaNumber.formataNumero(bean.getTotal()));
                index++;
            }
            
            // Sizing runs after all rows exist so each width fits the longest value, header
            // included.
            abaPrimaria.autoSizeColumn(0);
            abaPrimaria.autoSizeColumn(1);
            abaPrimaria.autoSizeColumn(2);
            abaPrimaria.autoSizeColumn(3);
            abaPrimaria.autoSizeColumn(4);
            abaPrimaria.autoSizeColumn(5);
            abaPrimaria.autoSizeColumn(6);

            // The workbook must be written before the stream is closed; the finished file is then
            // handed to the desktop's registered handler for .xlsx.
            wb.write(fileOut);
            wb.close();
            fileOut.close();
            Desktop.getDesktop().open(new File(arquivoPath));

        } catch (FileNotFoundException ex) {
            Logger.getLogger(RelatorioVendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        } catch (IOException ex) {
            Logger.getLogger(RelatorioVendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }
    }

    /**
     * Builds and displays the Jasper report. Stops early, with the invalid date pickers flagged,
     * when validaForm fails, and warns when no rows match.
     */
    private void geraRelatorio() {
        if (!validaForm()) {
            return;
        }

        Boolean agruparProdutos = ccbAgruparProdutos.isSelected();
        Vendedor vendedor = cbbVendedor.getSelectionModel().getSelectedItem();

        List<VendaProdutoItemBean> itens = vendaProdutoService.relatorioProdutos(tfDataInicial.getValue(), tfDataFinal.getValue(), ccbFaturadas.isSelected(),
                null, vendedor, cbbCategoria.getSelectionModel().getSelectedItem(), agruparProdutos, cbbOrderBy.getSelectionModel().getSelectedItem());

        if (itens == null || itens.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Nenhum registro encontrado para o filtro informado.");
            return;
        }

        calculaTotal(itens);
        String jasper = "vendas-produtos.jasper";

        // Both ranking orderings switch to the ABC template; other orderings keep the default
        // template and the row order returned by the service.
        if (cbbOrderBy.getSelectionModel().getSelectedItem().equals(VendaProdutoItemOrderBy.MAIS_VENDIDOS)) {
            Collections.sort(itens, new Sortby());
            jasper = "vendas-produtos-abc.jasper";
            System.out.println("== ORDER BY MAIS VENDIDOS");
        }

        if (cbbOrderBy.getSelectionModel().getSelectedItem().equals(VendaProdutoItemOrderBy.PERCENTUAL_VENDA)) {
            Collections.sort(itens, new SortbyPercentual());
            jasper = "vendas-produtos-abc.jasper";
            System.out.println("== ORDER BY MAIS VENDIDOS");
        }

        Configuracao conf = configuracaoService.load();
        try {
            // getParametros supplies the base parameter map from the stored configuration; the
            // summary values computed by calculaTotal are added on top.
            Map params = new MaximaRelatorio().getParametros(conf, false);
            // The filter caption shows both dates as day/month/four-digit year, and appends the
            // salesperson's upper-cased name only when one is chosen.
            String filtro = "PERÍODO DE: " + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                    + " à " + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

            if (vendedor != null) {
                filtro += " | FUNCIONÁRIO: " + vendedor.getNome().toUpperCase();
            }

            params.put("FILTRO", filtro);
            params.put("QUANTIDADE", quantidade);
            params.put("PRODUTOS", produtos);
            params.put("TOTAL", total);
            params.put("TOTAL_CUSTO", custoTotal);
            // Net value is revenue minus cost, e.g. a total of 1000.00 and a cost of 600.00 give
            // 400.00.
            params.put("LIQUIDO", total.subtract(custoTotal));
            params.put("CUSTO_MEDIO", custoMedio);
            params.put("PRECO_MEDIO", precoMedio);
            // Each bean becomes one report record, with its fields read through the bean's
            // getters.
            JRDataSource jrds = new JRBeanCollectionDataSource(itens);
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
     * Resets and recomputes every summary field from the rows. Quantity, revenue and cost are
     * plain sums; average unit cost and price are simple means over rows, not weighted by
     * quantity. Example: unit costs 10.00 and 15.00 on two rows give (10.00 + 15.00) / 2 = 12.50,
     * rounded half-even to 2 places. Both callers return before this point on an empty list, which
     * matters because itens.size() is the divisor.
     */
    private void calculaTotal(List<VendaProdutoItemBean> itens) {

        total = BigDecimal.ZERO;
        quantidade = BigDecimal.ZERO;
        custoTotal = BigDecimal.ZERO;
        custoMedio = BigDecimal.ZERO;
        precoMedio = BigDecimal.ZERO;
        produtos = 0;

        // Holds the first row seen for each product ID; later rows with the same ID are skipped,
        // so produtos counts distinct products.
        List<VendaProdutoItemBean> produtosAdicionados = new ArrayList<>();

        for (VendaProdutoItemBean bean : itens) {
            quantidade = quantidade.add(bean.getQuantidade());
            total = total.add(bean.getTotal());
            custoTotal = custoTotal.add(bean.getCustoTotal());
            custoMedio = custoMedio.add(bean.getCustoUnitario());
            precoMedio = precoMedio.add(bean.getValorMedio());

            boolean existe = false;
            for (VendaProdutoItemBean b : produtosAdicionados) {
                if (bean.getProdutoId().equals(b.getProdutoId())) {
                    existe = true;
                    break;
                }
            }

            if (existe == false) {
                produtosAdicionados.add(bean);
            }
        }

        produtos = produtosAdicionados.size();

        custoMedio = custoMedio.divide(new BigDecimal(itens.size()), 2, RoundingMode.HALF_EVEN);
        precoMedio = precoMedio.divide(new BigDecimal(itens.size()), 2, RoundingMode.HALF_EVEN);

        // Share of overall revenue, set only on the first row of each product ID; other rows keep
        // whatever percentual they already had. Example: a row total of 250.00 against an overall
        // total of 1000.00 gives 250.00 × 100 / 1000.00 = 25.00. A zero overall total makes divide
        // throw ArithmeticException.
        for (VendaProdutoItemBean bean : produtosAdicionados) {
            BigDecimal percentual = bean.getTotal().multiply(new BigDecimal(100)).divide(total, 2, RoundingMode.HALF_EVEN);
            bean.setPercentual(percentual);
        }

    }

    /**
     * Requires both dates and a start that is not after the end. Invalid pickers get the "error"
     * style class and valid ones lose it, so the highlight tracks the latest attempt. When the
     * start is after the end, only the end date is flagged.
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

        // The order check runs only when both dates exist, so isAfter is never called on null.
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
    }

    private void loadMascaras() {

    }

    /**
     * The grouping checkbox rebuilds the ordering list before habilitaForm selects its default,
     * because the available orderings differ per mode.
     */
    private void registraAcoes() {
        btnGeraRelatorio.setOnAction(t -> geraRelatorio());
        ccbAgruparProdutos.setOnAction((evt) -> {
            loadComboOrderBy();
            habilitaForm();
        });
    }

    /**
     * A leading null entry lets the user clear the salesperson filter; geraRelatorio then leaves
     * the salesperson out of the caption.
     */
    private void loadCombos() {
        List<Vendedor> vendedores = new ArrayList<>();
        vendedores.add(null);
        vendedores.addAll(vendedorService.list());

        cbbVendedor.setItems(FXCollections.observableList(vendedores));
        cbbCategoria.setItems(FXCollections.observableList(categoriaProdutoService.combo()));
        loadComboOrderBy();
    }

    /**
     * DATA is offered only for ungrouped rows and the ranking orderings only for grouped ones;
     * DESCRICAO is available in both.
     */
    private void loadComboOrderBy() {
        List<VendaProdutoItemOrderBy> lista = new ArrayList<>();
        if (ccbAgruparProdutos.isSelected()) {
            lista.add(VendaProdutoItemOrderBy.DESCRICAO);
            lista.add(VendaProdutoItemOrderBy.MAIS_VENDIDOS);
            lista.add(VendaProdutoItemOrderBy.PERCENTUAL_VENDA);
        } else {
            lista.add(VendaProdutoItemOrderBy.DESCRICAO);
            lista.add(VendaProdutoItemOrderBy.DATA);
        }
        cbbOrderBy.setItems(FXCollections.observableArrayList(lista));
    }

}
