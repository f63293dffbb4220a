/*
 * Builds a sales report from a date range, an optional customer, a seller chosen in a combo box
 * and a billed-only checkbox. The generate button first validates the dates. It then asks
 * VendaProdutoService for the matching VendaProduto rows and sums their money columns into the
 * controller's BigDecimal fields. Those sums and company data from the loaded Configuracao become
 * parameters of a Jasper report whose rows are the sales. The customer is picked by typing a
 * numeric code and pressing Enter, or through the ClientePesquisaForm dialog; both paths store it
 * in the cliente field that the next report reads.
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
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.ClienteService;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioVendaController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private VendaProdutoService vendaProdutoService;

    @Autowired
    private ClienteService clienteService;

    @Autowired
    private VendedorService vendedorService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private Button btnClientePesquisa;

    @FXML
    private DatePicker tfDataInicial;

    @FXML
    private DatePicker tfDataFinal;

    @FXML
    private TextField tfClientePesquisa;

    @FXML
    private TextField tfClienteNome;

    @FXML
    private CheckBox ccbFaturadas;

    @FXML
    private VBox vBoxRelatorioVendas;

    @FXML
    private ComboBox<Vendedor> cbbVendedor;

    /**
     * Running sums filled by calculaTotal and read only when geraRelatorio builds the report
     * parameters, so they hold the totals of the last generated report.
     */
    private BigDecimal subTotal;
    private BigDecimal total;
    private BigDecimal totalLiquido;
    private BigDecimal produtos;
    private BigDecimal produtosCusto;
    private BigDecimal servicos;
    private BigDecimal servicosCusto;
    private BigDecimal totalCusto;
    private BigDecimal desconto;
    private BigDecimal lucro;

    /**
     * Customer filter passed to the report query; null until a lookup succeeds, and set back to
     * null by inicializa or by a failed lookup.
     */
    private Cliente cliente;

    private Boolean reduzirValores;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Icons and handlers are attached before loadCombos calls VendedorService, and inicializa
        // runs last to clear the customer filter.
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        inicializa();
    }

    @Override
    public void inicializa() {
        cliente = null;
        reduzirValores = false;
    }

    /**
     * Stops at the first failing step: invalid dates mark the fields and return, and a null or
     * empty result shows a warning without opening the report, so calculaTotal never runs on an
     * empty list.
     */
    private void geraRelatorio(){
        if(!validaForm()){
            return;
        }
        
        List<VendaProduto> vendas;
        // The selected seller may be the null entry that loadCombos puts first in the combo.
        vendas = vendaProdutoService.relatorio(tfDataInicial.getValue(), tfDataFinal.getValue(), ccbFaturadas.isSelected(), cliente, cbbVendedor.getSelectionModel().getSelectedItem());

        if(vendas == null || vendas.isEmpty()){
            MaximaAlert.aviso(stageManager, "Nenhum registro encontrado para o filtro informado.");
            return;
        }
        
        // Must run before the parameters below are filled, since they read the fields it resets
        // and sums.
        calculaTotal(vendas);
        
        Configuracao conf = configuracaoService.load();
        
        try {

            Map params = new MaximaRelatorio().getParametros(conf, false);
            params.put("TELEFONE", conf.getTelefoneEmpresa());
            params.put("CNPJ", conf.getEmpresaNFe().getCpf());
            params.put("ENDERECO", conf.getEmpresaNFe().getEnderecoCompleto());
            params.put("Logo", "logo.png");
            // Both dates are non-null here because validaForm passed; each is shown as dd/MM/yyyy,
            // joined by the word à.
            params.put("FILTRO", "PERÍODO DE: " + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " à " + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            
            params.put("PRODUTOS", produtos);
            params.put("PRODUTOS_CUSTO", produtosCusto);
            params.put("SERVICOS", servicos);
            params.put("SERVICOS_CUSTO", servicosCusto);
            params.put("DESCONTO", desconto);
            params.put("SUBTOTAL", subTotal);
            params.put("TOTAL", total);
            params.put("TOTAL_CUSTO", totalCusto);
            // VENDAS is the row count, not a money value.
            params.put("VENDAS", vendas.size());
            params.put("LIQUIDO", totalLiquido);
            params.put("LUCRO", lucro);

            
            // Each VendaProduto becomes one report row, its bean properties read by field name.
            JRDataSource jrds = new JRBeanCollectionDataSource(vendas);
        
            new PrintReport().showReport("/jasper/estoque/vendaProduto/vendas_custo.jasper", jrds, params);
            
        } catch (JRException ex) {
            // This branch and the one below both log the exception and show its message in a
            // warning, leaving the screen open for another try.
            Logger.getLogger("").log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger(RelatorioVendaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
        }
    }
    
    /**
     * Zeroes all ten sums first so a second report does not add onto the previous one, then adds
     * each sale's values field by field; BigDecimal.add throws NullPointerException if any getter
     * returns null. Example: two sales with getTotal 100.00 and 50.50 leave total at 150.50.
     */
    private void calculaTotal(List<VendaProduto> vendas) {
        produtos = BigDecimal.ZERO;
        produtosCusto = BigDecimal.ZERO;
        servicos = BigDecimal.ZERO;
        servicosCusto = BigDecimal.ZERO;
        desconto = BigDecimal.ZERO;
        total = BigDecimal.ZERO;
        totalLiquido = BigDecimal.ZERO;
        totalCusto = BigDecimal.ZERO;
        lucro = BigDecimal.ZERO;
        subTotal = BigDecimal.ZERO;
        
        for (VendaProduto venda : vendas) {
            produtos = produtos.add(venda.getValorPecas());
            produtosCusto = produtosCusto.add(venda.getCustoProdutos());
            servicos = servicos.add(venda.getValorServico());
            servicosCusto = servicosCusto.add(venda.getCustoServicos());
            desconto = desconto.add(venda.getDesconto());
            subTotal = subTotal.add(venda.getValorProdutos());
            total = total.add(venda.getTotal());
            totalLiquido = totalLiquido.add(venda.getTotalLiquido());
            totalCusto = totalCusto.add(venda.getCustoTotal());
            lucro = lucro.add(venda.getLucro());
        }
    }
    
    /**
     * Each missing date gets the error style class, and the order is compared only when both are
     * present. isAfter is strict, so equal start and end dates pass, while a start one day after
     * the end marks only the final date. A valid field has error removed, so a corrected form
     * loses its marking.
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
        btnClientePesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    private void loadMascaras() {
        
    }

    /**
     * Enter in the code field runs the direct lookup, while the search button always opens the
     * dialog.
     */
    private void registraAcoes() {
        btnGeraRelatorio.setOnAction(event -> geraRelatorio());
        
        tfClientePesquisa.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaCliente();
            }
        });
        
        btnClientePesquisa.setOnAction(event -> pesquisaClienteForm());
    }

    private void loadCombos() {
        List<Vendedor> vendedores = new ArrayList<>();
        //Adicionando null para incluir no relatório todos os vendedores
        vendedores.add(null);
        vendedores.addAll(vendedorService.list());
        cbbVendedor.setItems(FXCollections.observableList(vendedores));
    }
    
    /**
     * Blank input does nothing and digits are looked up by id. Anything Long.valueOf rejects, such
     * as a name or a number beyond the long range, falls through to the search dialog with that
     * text.
     */
    private void pesquisaCliente(){
        String clienteCodigo = tfClientePesquisa.getText().trim();
        
        if(clienteCodigo.isEmpty()) return;

        try {
            Long clienteCodigoNumero = Long.valueOf(clienteCodigo);

            Cliente clientePesquisa = clienteService.getById(clienteCodigoNumero);

            if(clientePesquisa != null){
                this.cliente = clientePesquisa;
            }else{
                // A missing id clears the filter, so the previous customer is not reused by the
                // next report.
                this.cliente = null;
                MaximaAlert.aviso(stageManager, "Código de cliente não encontrado.");
                tfClientePesquisa.requestFocus();
                tfClientePesquisa.selectAll();
            }

            // Runs on both branches so the fields reflect the current cliente.
            loadDadosCliente();
        } catch (NumberFormatException e) {

            pesquisaClienteForm();

        }
    }
    
    private void pesquisaClienteForm(){
        // Whatever the dialog returns replaces cliente, including null, which makes
        // loadDadosCliente clear both fields.
        this.cliente = new ClientePesquisaForm().getCliente(stageManager, btnClientePesquisa.getScene(), tfClientePesquisa.getText().trim());
        loadDadosCliente();
    }
    
    /**
     * Shows the stored customer's id and upper-cased name, or empties both fields and refocuses
     * the code field when none is set.
     */
    private void loadDadosCliente(){
        if(cliente != null){
            tfClientePesquisa.setText(cliente.getId().toString());
            tfClienteNome.setText(cliente.getNome().toUpperCase());
        }else{
            tfClienteNome.setText("");
            tfClientePesquisa.setText("");
            tfClientePesquisa.requestFocus();
        }
    }
    
    /**
     * Keeps a sale when its day of month matches the tracked day and that day's running getTotal
     * sum is still below 2500 before adding it, so the last kept sale may push the sum past. The
     * tracked day starts from the list's last element. A sale on another day only switches the
     * tracked day and resets the sum; it is not kept itself. Example: same-day totals 1500, 1500
     * and 800 keep the first two (sum 3000) and drop the third.
     */
    private List<VendaProduto> esquemaJulio(List<VendaProduto> vendas) {
        BigDecimal valorDiario = BigDecimal.ZERO;
        List<VendaProduto> auxiliar = new ArrayList<>();

        int dia = vendas.get(vendas.size()-1).getDataEmissao().getDayOfMonth();
        System.out.println("== Dia inicial: " + dia);
        for (VendaProduto venda : vendas) {
            if (venda.getDataEmissao().getDayOfMonth() == dia) {
                if(valorDiario.compareTo(new BigDecimal(2500)) < 0){
                    valorDiario = valorDiario.add(venda.getTotal());
                    auxiliar.add(venda);
                }
            } else {
                dia =  venda.getDataEmissao().getDayOfMonth();
                valorDiario = BigDecimal.ZERO;
            }
        }

        return (auxiliar);
    }
}
