/*
 * Builds Brazilian bank slips with the jrimum Bopepo library from stored slip records, renders
 * each one through a PDF template, stacks every rendered page into a single PDF, writes it to disk
 * and opens it on the desktop. gerarPdfCarne drives the flow. crieBoletos turns each record into a
 * Titulo by combining the bank account, payee and payer, and crieOsDadosDoNovoBoleto then adds
 * extra text and an optional logo. mergeFilesInPages places the rendered pages one below another.
 * No state is kept between calls, and every file path resolves against the working directory.
 */
package br.com.jalrira.financeiro.boleto;

import br.com.jalrira.financeiro.modelo.BoletoEmitido;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaUtils;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Desktop;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.jrimum.bopepo.BancosSuportados;
import org.jrimum.bopepo.Boleto;
import org.jrimum.bopepo.view.BoletoViewer;
import org.jrimum.domkee.comum.pessoa.endereco.CEP;
import org.jrimum.domkee.comum.pessoa.endereco.Endereco;
import org.jrimum.domkee.comum.pessoa.endereco.UnidadeFederativa;
import org.jrimum.domkee.financeiro.banco.febraban.Agencia;
import org.jrimum.domkee.financeiro.banco.febraban.Carteira;
import org.jrimum.domkee.financeiro.banco.febraban.Cedente;
import org.jrimum.domkee.financeiro.banco.febraban.ContaBancaria;
import org.jrimum.domkee.financeiro.banco.febraban.NumeroDaConta;
import org.jrimum.domkee.financeiro.banco.febraban.Sacado;
import org.jrimum.domkee.financeiro.banco.febraban.TipoDeTitulo;
import org.jrimum.domkee.financeiro.banco.febraban.Titulo;

public class BopepoGerandoVariosBoletosEmUmPDF {
    
    public void gerarPdfCarne(List<BoletoEmitido> boletosEmitidos)
              throws IOException {
        
        List<Boleto> boletos = crieBoletos(boletosEmitidos);
        
        // BoletoViewer reads this template for each slip, and its field names must match the keys
        // set in crieOsDadosDoNovoBoleto.
        String template = "template.pdf";
        
        List<byte[]> boletosImprimir = new ArrayList<>();
        
        for (Boleto boleto : boletos) {
            // Each slip becomes a separate in-memory PDF before the merge.
            boletosImprimir.add(new BoletoViewer(boleto, template).getPdfAsByteArray());
        }
        
        // CRIA PDF
        try {
            // A DocumentException from the merge is only logged, so no file is written, while an
            // IOException reaches the caller.
            byte[] pdfBoletos = mergeFilesInPages(boletosImprimir);
            
            // The same file name is reused on every call, so earlier output is overwritten.
            File arquivoPdf = new File("boletos.pdf");
            FileUtils.writeByteArrayToFile(arquivoPdf, pdfBoletos);
            
            mostreBoletoNaTela(arquivoPdf);
            
        } catch (DocumentException ex) {
            Logger.getLogger(BopepoGerandoVariosBoletosEmUmPDF.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static byte[] mergeFilesInPages(List<byte[]> pdfFilesAsByteArray)
              throws DocumentException, IOException {
        Document document = new Document();
        ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
        
        PdfWriter writer = PdfWriter.getInstance(document, byteOS);
        document.open();
        PdfContentByte cb = writer.getDirectContent();
        
        // Holds how far down from the top of the current output page the stacked pages already
        // reach.
        float pagePosition = 0;
        
        for (byte[] pdfFile : pdfFilesAsByteArray) {
            
            PdfReader reader = new PdfReader(pdfFile);
            /* Numero da pagina do arquivo corrente */
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                // This is the output page height from the page size of the new Document, not the
                // height of the imported page.
                float documentHeight = cb.getPdfDocument().getPageSize().getHeight();
                
                PdfImportedPage page = writer.getImportedPage(reader, i);
                
                //Acrescenta a altura da nova página
                pagePosition += page.getHeight();
                
                // With an output height of 842 and imported pages of 300, the first page lands at
                // y=542 and the second at y=242. The third would bring the total to 900, so a new
                // page starts and it lands at y=542. An exact fit also starts a new page because
                // the test uses <=.
                if (documentHeight - pagePosition <= 0) {
                    document.newPage();
                    pagePosition = page.getHeight();
                }
                
                // The PDF origin is at the bottom left, so subtracting the running total from the
                // page height places each page under the one before it.
                cb.addTemplate(page, 0, documentHeight - pagePosition);
            }
        }
        
        byteOS.flush();
        // Closing the document makes the writer finish its output, so the stream bytes are only
        // complete after this call.
        document.close();
        
        byte[] arquivoEmBytes = byteOS.toByteArray();
        byteOS.close();
        
        return arquivoEmBytes;
    }
    
    List<Boleto> crieBoletos(List<BoletoEmitido> boletosEmitidos) {
        List<Boleto> boletos = new ArrayList<>();
        
        // Slips keep the order of the input records, which sets their order in the final PDF.
        for (BoletoEmitido boletoEmitido : boletosEmitidos) {
            // BOLETO
            ContaBancaria contaBancaria = getContaBancaria(boletoEmitido);
            Cedente cedente = getCedente(boletoEmitido);
            Sacado sacado = getSacado(boletoEmitido);
            
            Titulo titulo = new Titulo(contaBancaria, sacado, cedente);
            titulo = crieOsDadosDoNovoTitulo(titulo, boletoEmitido.getNumeroDocumento(), boletoEmitido);
            Boleto boleto = new Boleto(titulo);
            boleto = crieOsDadosDoNovoBoleto(boleto, boletoEmitido);
            
            boletos.add(boleto);
        }
        
        return boletos;
    }
    
    final Boleto crieOsDadosDoNovoBoleto(Boleto boleto, BoletoEmitido boletoEmitido) {
        boleto.setLocalPagamento("Pag\u00e1vel em qualquer banco at\u00e9 o vencimento.");
        
        final Map<String, String> extra = new HashMap<>();
        
        // NOME E CPF OU CNPJ DO CLIENTE
        String clienteNome = boletoEmitido.getClienteNome().toUpperCase();
        String clienteCpf = "";
        
        // An identifier with 11 characters after removeCaracteres and getText is formatted as a
        // CPF. Any other length, including empty, is formatted as a CNPJ.
        if (MaximaUtils.getText(MaximaUtils.removeCaracteres(boletoEmitido.getClienteCnpj())).length() == 11) {
            clienteCpf = " - CPF: " + MaximaUtils.formatCPF(boletoEmitido.getClienteCnpj());
        } else {
            clienteCpf = " - CNPJ: " + MaximaUtils.formatCNPJ(boletoEmitido.getClienteCnpj());
        }
        
        // Bopepo fills the template field named by this key, so renaming it in either place leaves
        // the field blank.
        extra.put("txtSacadoMaxima", clienteNome + clienteCpf);
        boleto.setTextosExtras(extra);
        
        final Map<String, Image> imagensExtras = new HashMap<>();
        File imageLogoBoleto = new File("logo_boleto.png");
        // The logo is optional: when the file is absent or cannot be read, the error is logged and
        // the slip is built without it.
        if (imageLogoBoleto.exists()) {
            try {
                imagensExtras.put("txtLogoEmpresa", ImageIO.read(imageLogoBoleto));
            } catch (IOException ex) {
                Logger.getLogger(BopepoGerandoVariosBoletosEmUmPDF.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // The map is set even when it is empty.
        boleto.setImagensExtras(imagensExtras);
        
        return boleto;
    }
    
    final Titulo crieOsDadosDoNovoTitulo(Titulo titulo, String numero, BoletoEmitido boletoEmitido) {
        
        titulo.setNumeroDoDocumento(numero);
        titulo.setNossoNumero(boletoEmitido.getNossoNumero());
        titulo.setDigitoDoNossoNumero(boletoEmitido.getNossoNumeroDigito());
        titulo.setValor(boletoEmitido.getValor());
        // Both dates pass through MaximaDate.getDate to become the Date values that Titulo
        // expects.
        titulo.setDataDoDocumento(MaximaDate.getDate(boletoEmitido.getDataEmissao()));
        titulo.setDataDoVencimento(MaximaDate.getDate(boletoEmitido.getDataVencimento()));
        titulo.setTipoDeDocumento(TipoDeTitulo.FAT_FATURA);
        titulo.setAceite(Titulo.Aceite.A);
        return titulo;
    }
    
    final Sacado getSacado(BoletoEmitido boletoEmitido) {
        Sacado sacado = new Sacado(boletoEmitido.getClienteNome(), boletoEmitido.getClienteCnpj());
        
        // Informando o endereço do sacado.
        Endereco enderecoSac = new Endereco();
        
        // The state abbreviation in the record must match a UnidadeFederativa code.
        enderecoSac.setUF(UnidadeFederativa.valueOfSigla(boletoEmitido.getClienteUF()));
        enderecoSac.setLocalidade(boletoEmitido.getClienteMunicipio());
        enderecoSac.setCep(new CEP(boletoEmitido.getClienteCep()));
        enderecoSac.setBairro(boletoEmitido.getClienteBairro());
        enderecoSac.setLogradouro(boletoEmitido.getClienteEndereco());
        enderecoSac.setNumero(boletoEmitido.getClienteNumero());
        
        sacado.addEndereco(enderecoSac);
        
        return sacado;
    }
    
    final Cedente getCedente(BoletoEmitido boletoEmitido) {
        // The payee is the same for every slip, and the record argument is not read.
        return new Cedente("Cedente Exemplo ME", "00.000.000/0001-00");
    }
    
    final ContaBancaria getContaBancaria(BoletoEmitido boletoEmitido) {
        ContaBancaria contaBancaria = new ContaBancaria(BancosSuportados.BANCO_SANTANDER.create());
        
        // The last character of the convênio number is split off as its check digit, so "1234567"
        // becomes account 123456 with digit "7". A one-character value leaves an empty number, and
        // Integer.parseInt then throws NumberFormatException.
        final String convenio = boletoEmitido.getNumeroConvenio().substring(0, boletoEmitido.getNumeroConvenio().length() - 1);
        final String convenioDigito = boletoEmitido.getNumeroConvenio().substring(boletoEmitido.getNumeroConvenio().length() - 1);
        
        System.out.println("== CONV: " + boletoEmitido.getNumeroConvenio() + " | " + convenio + ":" + convenioDigito);
        
        contaBancaria.setNumeroDaConta(new NumeroDaConta(Integer.parseInt(convenio), convenioDigito));
        // Every slip uses wallet 101.
        contaBancaria.setCarteira(new Carteira(101));
        // The agency field must be purely numeric, or parseInt throws and the whole batch stops.
        contaBancaria.setAgencia(new Agencia(Integer.parseInt(boletoEmitido.getAgencia()), boletoEmitido.getAgenciaDigito()));
        
        return contaBancaria;
    }
    
    final void mostreBoletoNaTela(File arquivoBoleto) {
        try {
            // When no desktop is available or opening fails, the stack trace is printed and the
            // PDF file still remains on disk.
            Desktop.getDesktop().open(arquivoBoleto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
