/*
 * Reads a date range from the form and writes an EFD ICMS text file for it, using the block
 * helpers in the sped package. salva checks the dates and that an accountant is configured. It
 * then queries the configuration, raw material entry, invoice and CT-e services for the period and
 * fills blocks 0, B, C, D, E, G, H, K and 1 of one EfdIcms object. The ICMS totals gathered while
 * walking entry invoices and CT-es feed block E, so those loops must run before block E is built.
 * The library serializes the object into a StringBuilder, which is then written under a fixed
 * folder.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrimaItem;
import br.com.jalrira.estoque.service.EntradaMateriaPrimaService;
import br.com.jalrira.estoque.service.MateriaPrimaService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.fiscal.modelo.ConfiguracaoFiscalEntradaSaida;
import br.com.jalrira.fiscal.modelo.EntradaCTe;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.fiscal.modelo.NFeDetalhe;
import br.com.jalrira.fiscal.service.EntradaCTeService;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.nfe.service.NotaFiscalService;
import br.com.jalrira.sped.SpedBloco0;
import br.com.jalrira.sped.SpedBloco1;
import br.com.jalrira.sped.SpedBlocoB;
import br.com.jalrira.sped.SpedBlocoC;
import br.com.jalrira.sped.SpedBlocoD;
import br.com.jalrira.sped.SpedBlocoE;
import br.com.jalrira.sped.SpedBlocoG;
import br.com.jalrira.sped.SpedBlocoH;
import br.com.jalrira.sped.SpedBlocoK;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.swconsultoria.efd.icms.bo.GerarEfdIcms;
import br.com.swconsultoria.efd.icms.exception.EfdException;
import br.com.swconsultoria.efd.icms.registros.EfdIcms;
import br.com.swconsultoria.efd.icms.registros.blocoC.BlocoC;
import br.com.swconsultoria.efd.icms.registros.blocoE.BlocoE;
import br.com.swconsultoria.efd.icms.util.Util;

import com.fincatto.documentofiscal.nfe400.classes.NFTipo;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class SpedFormController extends MaximaController implements Initializable {
    
    private ConfiguracaoFiscalEntradaSaida configuracaoFiscalEntradaSaida;    
    
    @Lazy
    @Autowired
    private StageManager stageManager;
    
    @Autowired
    private ConfiguracaoService configuracaoService;        
    
    @Autowired
    private EntradaMateriaPrimaService entradaMateriaPrimaService;
    
    @Autowired
    private NotaFiscalService notaFiscalService;
    
    @Autowired
    private ProdutoService produtoService;
    
    @Autowired
    private MateriaPrimaService materiaPrimaService;    
    
    @Autowired
    private EntradaCTeService entradaCTeService;    
           
    @FXML
    private Button btnSalva;
    
    @FXML
    private TextField tfDataInicial;    
    
    @FXML
    private TextField tfDataFinal; 
    
    @FXML
    private TextField tfDataArquivo;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        loadCombos();
        // Masks the three date fields so that the text read in salva is typed in date form.
        setMascaras();
        registraAcoes();
    }
    
    private void fechaForm() {
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }
    
    private boolean validaForm() {
        boolean valido = true;
        
        return valido;
    }
    
    private void salva() {                                                  
        // A null from either conversion stops generation with a warning before any service is
        // queried.
        LocalDate dataInicial = MaximaDate.convertToLocalDate(tfDataInicial.getText());
        LocalDate dataFinal = MaximaDate.convertToLocalDate(tfDataFinal.getText());
        
        if (dataInicial == null || dataFinal == null) {
            MaximaAlert.aviso(stageManager, "Informe a data inicial e a data final para geração do arquivo.");
            return;
        }
        
        // Only a start date later than the end date is rejected, so a period of a single day
        // passes.
        if (dataInicial.isAfter(dataFinal)) {
            MaximaAlert.aviso(stageManager, "A data inicial deve ser anterior ou igual a data final.");
            return;
        }
        
        StringBuilder sb = new StringBuilder();        
        EfdIcms efdIcms = new EfdIcms();        
        
        // The configuration is loaded once and passed into block 0. A missing accountant aborts
        // before any block is built, so no file is written.
        Configuracao conf = configuracaoService.load();
        // Contador
        if(conf.getContador() == null) {            
            MaximaAlert.aviso(stageManager, "AVISO: Contador não configurado.");
            return;
        }
                
        // BLOCO 0        
        List<String> tipoUnidadeEntrada = entradaMateriaPrimaService.listaSpedTipoUnidades(dataInicial, dataFinal);
        List<String> tipoUnidadeSaida = notaFiscalService.listaSpedTipoUnidade(dataInicial, dataFinal);
        
        // Merges exit units into the entry unit list without case-sensitive duplicates. For
        // example, with entry units [UN, KG] and exit units [un, CX], "un" matches "UN" and is
        // skipped, while CX is appended, giving [UN, KG, CX]. The entry spelling wins. The add
        // call requires the list returned by listaSpedTipoUnidades to be modifiable.
        for(String unSaida : tipoUnidadeSaida) {
            Boolean existe = false;
            for(String unEntrada : tipoUnidadeEntrada) {
                if(unSaida.equalsIgnoreCase(unEntrada)) {
                    existe = true;
                    break;
                }
            }
            if(!existe) {
                tipoUnidadeEntrada.add(unSaida);
            }
        }
        
        // The CT-e issuers are passed to block 0 together with the suppliers, customers, merged
        // units, raw materials and products of the period.
        List<EntradaCTe> emitentesCte = entradaCTeService.listaEmitenteSped(dataInicial, dataFinal);
        
        efdIcms.setBloco0(SpedBloco0.preencheBloco0(
            conf, 
            dataInicial, 
            dataFinal, 
            entradaMateriaPrimaService.listaSpedFornecedores(dataInicial, dataFinal), 
            notaFiscalService.listaSpedClientes(dataInicial, dataFinal), 
            tipoUnidadeEntrada, 
            entradaMateriaPrimaService.listaSpedMateriaPrima(dataInicial, dataFinal), 
            notaFiscalService.listaSpedProduto(dataInicial, dataFinal), 
            emitentesCte));
        
        // BLOCO C        
        BlocoC blocoC = SpedBlocoC.preencheBlocoC();
        
        // BLOCO C - ENTRADA DE MATERIA PRIMA
        List<EntradaMateriaPrima> materiaPrimaLista = entradaMateriaPrimaService.listaSped(dataInicial, dataFinal);                
        // Each entry gets its items and its C190 summary rows loaded separately.
        // preencheRegistroC100 returns the block, and blocoC is reassigned so records accumulate
        // across iterations.
        for(EntradaMateriaPrima emp : materiaPrimaLista) {
            List<EntradaMateriaPrimaItem> itens = entradaMateriaPrimaService.listSpedItens(emp);
            blocoC = SpedBlocoC.preencheRegistroC100(blocoC, emp, itens, entradaMateriaPrimaService.listaSpedRegistro190(emp));
        }
        
        // BLOCO C - NF ENTRADA
        List<NFeCabecalho> notaFiscalEntradaLista = notaFiscalService.listaSped(dataInicial, dataFinal, NFTipo.ENTRADA);
        // These running totals start at zero. Each entry invoice's ICMS and ICMS ST are added
        // after its record is filled, and both sums are later added into block E's entry
        // arguments.
        BigDecimal valorIcmsEntrada = BigDecimal.ZERO;
        BigDecimal valorIcmsSTEntrada = BigDecimal.ZERO;
        for(NFeCabecalho nfe : notaFiscalEntradaLista) {
            blocoC = SpedBlocoC.preencheRegistroC100NFEntrada(blocoC, nfe, notaFiscalService.listaSpedRegistro190(nfe, NFTipo.ENTRADA));
            
            // Somatoria do ICMS das Notas
            valorIcmsEntrada = valorIcmsEntrada.add(nfe.getValorIcms());
            valorIcmsSTEntrada = valorIcmsSTEntrada.add(nfe.getValorIcmsSt());
        }
        
        // BLOCO C - NF SAIDA
        List<NFeCabecalho> notaFiscalLista = notaFiscalService.listaSped(dataInicial, dataFinal, NFTipo.SAIDA);
        // Exit invoices load their item lines through listaProdutos, whereas raw material entries
        // use listSpedItens.
        for(NFeCabecalho nfe : notaFiscalLista) {
            List<NFeDetalhe> itens = notaFiscalService.listaProdutos(nfe);
            blocoC = SpedBlocoC.preencheRegistroC100Saida(blocoC, nfe, itens, notaFiscalService.listaSpedRegistro190(nfe, NFTipo.SAIDA));
        }
        
        // BLOCO B
        efdIcms.setBlocoB(SpedBlocoB.preencheBlocoB());
        
        // BLOCO C
        efdIcms.setBlocoC(blocoC);
        
        // BLOCO D
        List<EntradaCTe> ctes = entradaCTeService.listaSped(dataInicial, dataFinal);
        // The same CT-e list feeds both block D and the ICMS sum below, so the two always cover
        // the same documents.
        efdIcms.setBlocoD(SpedBlocoD.preencheBlocoD(ctes));
        
        // Acumula valor do ICMS do CT-e
        BigDecimal valorIcmsCte = BigDecimal.ZERO;
        // For example, two CT-es carrying 12.50 and 7.50 of ICMS give 20.00, which is passed as
        // block E's last argument.
        for(EntradaCTe cte : ctes) {
            valorIcmsCte = valorIcmsCte.add(cte.getValorIcms());
        }
        
        // BLOCO E
        BlocoE blocoE = SpedBlocoE.preencheBlocoE(
            dataInicial, 
            dataFinal, 
            notaFiscalService.valorNotasSped(dataInicial, dataFinal, NFTipo.SAIDA), 
            notaFiscalService.valorIcmsSped(dataInicial, dataFinal, NFTipo.SAIDA), 
            entradaMateriaPrimaService.valorIcmsSped(dataInicial, dataFinal).add(valorIcmsEntrada), 
            notaFiscalService.valorIcmsStSped(dataInicial, dataFinal, NFTipo.SAIDA).add(valorIcmsSTEntrada), 
            valorIcmsCte);
        
        // Block E above receives the exit invoice total and ICMS, the entry ICMS made of raw
        // material entries plus the summed entry invoices, and the exit ST plus the entry invoice
        // ST. The loop below then adds one E200 record for each state returned here.
        List<Estado> estadosIcmsStSaida = notaFiscalService.listaUfIcmsStSped(dataInicial, dataFinal);        
        // For each state, exit and entry ST values are queried separately by its abbreviation.
        // Each call returns the block, and reassigning it keeps the records of earlier states.
        for(Estado estado : estadosIcmsStSaida) {
            BigDecimal stSaida = notaFiscalService.valorUfIcmsStSped(dataInicial, dataFinal, estado.getSigla(), NFTipo.SAIDA);
            BigDecimal stEntrada = notaFiscalService.valorUfIcmsStSped(dataInicial, dataFinal, estado.getSigla(), NFTipo.ENTRADA);
            blocoE = SpedBlocoE.preencheRegistroE200(blocoE, dataInicial, dataFinal, estado.getSigla(), stSaida, stEntrada);
        }
        efdIcms.setBlocoE(blocoE);
        
        // BLOCO G
        efdIcms.setBlocoG(SpedBlocoG.preencheBlocoG());
        
        // BLOCO H
        efdIcms.setBlocoH(SpedBlocoH.preencheBlocoH(new ArrayList<>(), BigDecimal.ZERO, new ArrayList<>()));
        
        // BLOCO K
        efdIcms.setBlocoK(SpedBlocoK.preencheBlocoK(dataInicial, dataFinal));
        
        // BLOCO 1
        efdIcms.setBloco1(SpedBloco1.preencheBloco1());
        
        // Gera EFD
        sb = GerarEfdIcms.gerar(efdIcms, sb);
        System.out.println(sb.toString());
        
        try {
            // The name joins the start and end dates, each formatted as day, month and four-digit
            // year with no separators, as efd_ddMMyyyy_ddMMyyyy.txt. An EfdException is only
            // logged: no alert is shown and the form stays open.
            Util.criarPastaArquivo("C:/Maxima/", "efd_" + dataInicial.format(DateTimeFormatter.ofPattern("ddMMyyyy")) + "_" + dataFinal.format(DateTimeFormatter.ofPattern("ddMMyyyy")) + ".txt", sb.toString());
        } catch (EfdException ex) {
            Logger.getLogger(SpedFormController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }        

    private void setMascaras() {                      
        MaximaMask.dateField(tfDataInicial);
        MaximaMask.dateField(tfDataFinal);
        MaximaMask.dateField(tfDataArquivo);
    }
    
    private void loadCombos() {    
    }
    
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }    
    
    private void registraAcoes() {
        // Saving is the only path into generation, and the window is not closed after salva
        // returns.
        btnSalva.setOnAction(event -> {
            salva();
        });
    }

}
