package br.com.bravovan.print.core;

import br.com.jalrira.core.MaximaException;

import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;

public class ImpressoraSpooler {

    public void imprime(final String nomeImpressora, final String texto) throws MaximaException {

        // Busca impressora
        PrintService impressora = getImpressora(nomeImpressora);
        // seta texto do cupom a ser impressa
        InputStream pis = new ByteArrayInputStream(texto.getBytes());
        // seta que o modo a ser impresso não foi definido
        DocFlavor df = DocFlavor.INPUT_STREAM.AUTOSENSE;
        // define um doc passando o texto com as impressões e o tipo de impressão
        Doc d = new SimpleDoc(pis, df, null);
        // cria um job para impressão na impressora encontrada
        DocPrintJob job = impressora.createPrintJob();
        try {
            // executa a tarefa de impressão
            job.print(d, null);
        } catch (PrintException e) {
            throw new MaximaException("Ocorreu um erro ao efetuar impressão [" + nomeImpressora + "].\n"
                    + e.getLocalizedMessage());
        }

    }

    /**
     * Metodo para retornar objeto de atributo da classe PrintService para ter o controle de Impressora
     *
     * @return PrintService
     */
    public PrintService getImpressora(final String nomeImpressora) throws MaximaException {
        PrintService impressora = null;
        PrintService[] pservices = PrinterJob.lookupPrintServices();
        if (pservices.length > 0) {
            // procura se existe impressora com o nome passado por paramentro
            for (PrintService ps : pservices) {
                // se existir atribui a impressora encontrada a variavel impressora
                if (ps.getName().equalsIgnoreCase(nomeImpressora)) {
                    impressora = ps;
                    break;
                }
            }
        }
        if (impressora == null) {
            throw new MaximaException("AVISO: Impressora não instalada corretamente.");
        }
        return impressora;
    }

}
