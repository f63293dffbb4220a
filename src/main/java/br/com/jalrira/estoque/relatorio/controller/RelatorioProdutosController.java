/*
 * Builds a product stock report from the screen's filters and sends it either to a thermal text
 * printer or to a JasperReports viewer. When the button is pressed, geraRelatorio asks
 * ProdutoService for products using the selected category, the minimum-stock and positive-stock
 * flags and the name text. It turns each product into a RelatorioProdutoListaBean and accumulates
 * stock, cost and sale totals along the way. It then loads the Configuracao to pick the output
 * path. miniRelatorio writes a plain-text listing of name and quantity, while relatorioJasper
 * passes the totals and averages to the report as parameters. initialize sets up the icon, the
 * button action and the category combo, then resets the filters.
 */
package br.com.jalrira.estoque.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.ImpressoraModelo;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaImpressao;
import br.com.jalrira.core.MaximaRelatorio;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.core.print.MaximaPrinter;
import br.com.jalrira.estoque.bean.RelatorioProdutoListaBean;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoFoto;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioProdutosController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private ProdutoService produtoService;

    @Autowired
    private CategoriaProdutoService categoriaProdutoService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private ComboBox<CategoriaProduto> cbbCategoria;

    @FXML
    private TextField tfNome;

    @FXML
    private CheckBox ccbEstoqueMinimo;

    @FXML
    private CheckBox ccbEstoquePositivo;

    @FXML
    private CheckBox cbbImpressoraTermica;

    @FXML
    private CheckBox ccbComFoto;

    /**
     * Runs once after the FXML fields are injected, and the button handler is registered only
     * here, so no report can be generated before this completes.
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
     * Clears only the name filter and the minimum-stock box; the positive-stock, thermal and photo
     * boxes keep whatever state they had.
     */
    @Override
    public void inicializa() {
        tfNome.setText("");
        ccbEstoqueMinimo.setSelected(false);
    }

    /**
     * Runs on each button press and redoes the query, the bean building and the output choice from
     * scratch, so nothing carries over between presses.
     */
    private void geraRelatorio() {

        List<Produto> produtos = produtoService.relatorioLista(cbbCategoria.getSelectionModel().getSelectedItem(), ccbEstoqueMinimo.isSelected(),
                ccbEstoquePositivo.isSelected(), MaximaUtils.getText(tfNome.getText()));

        // A null or empty result ends here with a warning, which also guarantees that
        // relatorioJasper never divides its sums by a product count of zero.
        if (produtos == null || produtos.isEmpty()) {

            MaximaAlert.aviso(stageManager, "AVISO: Nenhum registro encontrado para o filtro informado.");

        } else {

            List<RelatorioProdutoListaBean> lista = new ArrayList();
            BigDecimal totalEstoque = BigDecimal.ZERO;
            BigDecimal totalCusto = BigDecimal.ZERO;
            BigDecimal totalVenda = BigDecimal.ZERO;
            BigDecimal somaCustoUnitario = BigDecimal.ZERO;
            BigDecimal somaVendaUnitario = BigDecimal.ZERO;
            BigDecimal somaLucroMedia = BigDecimal.ZERO;

            for (Produto produto : produtos) {
                BigDecimal estoque = produto.getEstoqueAtual();
                // Negative stock is clamped to zero only for the totals and the cost/sale total
                // columns; bean.setEstoque below still receives the raw value, which may be
                // negative.
                if (estoque.compareTo(BigDecimal.ZERO) < 0) {
                    estoque = BigDecimal.ZERO;
                }

                BigDecimal valorLucro = produto.getPrecoVenda().subtract(produto.getUltimoCusto());
                // The margin stays at 100 when the sale price is zero or negative, which avoids
                // dividing by that price.
                BigDecimal lucro = new BigDecimal("100");

                if (produto.getPrecoVenda().compareTo(BigDecimal.ZERO) > 0) {
                    // The margin is profit as a percentage of the sale price: price 10.00 and cost
                    // 7.50 give 2.50 * 100 / 10.00 = 25.00.
                    lucro = valorLucro.multiply(new BigDecimal("100")).divide(produto.getPrecoVenda(), 2, RoundingMode.HALF_EVEN).setScale(2, RoundingMode.HALF_EVEN);
                }

                RelatorioProdutoListaBean bean = new RelatorioProdutoListaBean();
                bean.setReferencia(produto.getReferencia());
                bean.setCodigo(produto.getCodigo());
                bean.setProduto(produto.getNome().toUpperCase());
                bean.setUnidade(produto.getUnidade().getSigla());
                bean.setEstoque(produto.getEstoqueAtual());
                bean.setCusto(produto.getUltimoCusto());
                // Cost total rounds half-even, but sale total below rounds up with CEILING: stock
                // 1.5 at 1.003 gives 1.5045, which becomes 1.50 as a cost total but 1.51 as a sale
                // total.
                bean.setCustoTotal(estoque.multiply(produto.getUltimoCusto()).setScale(2, RoundingMode.HALF_EVEN));
                bean.setVenda(produto.getPrecoVenda());
                bean.setVendaTotal(estoque.multiply(produto.getPrecoVenda()).setScale(2, RoundingMode.CEILING));
                bean.setLucro(lucro);
                bean.setOrdem(produto.getOrdem());

                // Ticking the photo box adds one service call per product; a product without a
                // main photo leaves the bean's photo unset.
                if (ccbComFoto.isSelected()) {
                    ProdutoFoto foto = produtoService.getFotoPrincipal(produto.getId());
                    if (foto != null) {
                        bean.setFoto(new ByteArrayInputStream(foto.getBytes()));
                    }
                }

                lista.add(bean);

                totalEstoque = totalEstoque.add(estoque);
                totalCusto = totalCusto.add(bean.getCustoTotal());
                totalVenda = totalVenda.add(bean.getVendaTotal());

                // These unit sums are later divided by the product count to give the average cost,
                // sale price and margin in the Jasper report.
                somaCustoUnitario = somaCustoUnitario.add(produto.getUltimoCusto());
                somaVendaUnitario = somaVendaUnitario.add(produto.getPrecoVenda());
                somaLucroMedia = somaLucroMedia.add(lucro);
            }

            Configuracao conf = configuracaoService.load();

            // The thermal path is taken only when the box is ticked and the configured printer
            // model is not A4; otherwise the Jasper report is shown even with the box ticked. Only
            // this path sorts the list, using the bean's own ordering.
            if (cbbImpressoraTermica.isSelected() && !conf.getImpressoraModelo().equals(ImpressoraModelo.A4)) {
                Collections.sort(lista);
                miniRelatorio(conf, lista, totalEstoque);
            } else {
                relatorioJasper(lista, totalEstoque, totalVenda, totalCusto, somaCustoUnitario, somaVendaUnitario, somaLucroMedia, conf);
            }

        }
    }

    /**
     * Builds the whole print job as one string: the printer start sequence, a header with a bold
     * title and the current timestamp, one row per bean with the name padded to 40 columns and the
     * quantity to 6, then the finish sequence.
     */
    private void miniRelatorio(Configuracao conf, List<RelatorioProdutoListaBean> lista, BigDecimal totalEstoque) {
        MaximaPrinter maximaPrinter = new MaximaPrinter(conf.getImpressoraModelo());

        String texto = maximaPrinter.iniciaImpressao();
        texto += maximaPrinter.getLinhaSimples48Colunas();
        texto += maximaPrinter.negrita("RELATÓRIO ESTOQUE PRODUTO") + "\n";
        texto += "DATA EMISSÃO: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")) + "\n";
        texto += maximaPrinter.getLinhaSimples48Colunas();

        texto += MaximaUtils.completaDireita("PRODUTO", " ", 40) + MaximaUtils.completaEsquerda("QTDE", " ", 6) + "\n";
        texto += maximaPrinter.getLinhaSimples48Colunas();

        for (RelatorioProdutoListaBean bean : lista) {
            texto += MaximaUtils.completaDireita(bean.getProduto(), " ", 40) + MaximaUtils.completaEsquerda(MaximaNumber.quantidadeToString(bean.getEstoque()), " ", 6) + "\n";
        }

        texto += maximaPrinter.finalizaImpressao();

        // A print validation failure is logged and shown to the user as a warning instead of being
        // propagated to the button handler.
        try {
            new MaximaImpressao(conf).printText(texto);
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(RelatorioProdutosController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Falha ao imprimir relatório.\n" + ex.getMessage());
        }
    }

    private void relatorioJasper(List<RelatorioProdutoListaBean> lista, BigDecimal totalEstoque, BigDecimal totalVenda,
            BigDecimal totalCusto, BigDecimal somaCustoUnitario, BigDecimal somaVendaUnitario, BigDecimal somaLucroMedia, Configuracao conf) {
        try {
            // The count is at least 1 here because geraRelatorio calls this only with a non-empty
            // list.
            Integer quantidadeProdutos = lista.size();

            Map params = new MaximaRelatorio().getParametros(conf, false);
            params.put("QTDE_PRODUTOS", quantidadeProdutos);
            params.put("QTDE_ESTOQUE", totalEstoque);
            params.put("TOTAL_CUSTO", totalCusto);
            params.put("TOTAL_VENDA", totalVenda);
            // Averages are rounded to 2 places half-even: unit costs 2.00, 3.00 and 4.50 sum to
            // 9.50, and 9.50 / 3 gives 3.17.
            params.put("CUSTO_MEDIA", somaCustoUnitario.divide(new BigDecimal(quantidadeProdutos), 2, RoundingMode.HALF_EVEN));
            params.put("VENDA_MEDIA", somaVendaUnitario.divide(new BigDecimal(quantidadeProdutos), 2, RoundingMode.HALF_EVEN));
            params.put("LUCRO_MEDIA", somaLucroMedia.divide(new BigDecimal(quantidadeProdutos), 2, RoundingMode.HALF_EVEN));

            JRDataSource jrds = new JRBeanCollectionDataSource(lista);

            String jasper = "lista-produtos.jasper";
            // The photo box also switches the template, so the photo streams set on the beans are
            // laid out only by the photo report.
            if (ccbComFoto.isSelected()) {
                jasper = "produtos_foto.jasper";
            }

            new PrintReport().showReport("/jasper/estoque/produto/" + jasper, jrds, params);

        } catch (JRException ex) {
            // Both catch blocks show the same message and differ only in which logger records the
            // exception.
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(RelatorioProdutosController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }
    }

    private void carregaIcones() {
        btnGeraRelatorio.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void loadMascaras() {
    }

    private void registraAcoes() {
        btnGeraRelatorio.setOnAction(event -> {
            geraRelatorio();
        });
    }

    /**
     * The combo is filled once during initialize, so a category added afterwards shows up only
     * when the screen is loaded again.
     */
    private void loadCombos() {
        cbbCategoria.setItems(FXCollections.observableArrayList(categoriaProdutoService.combo()));
    }

}
