/*
 * Fills a compiled JasperReports template from the classpath with a two-item collection and sends
 * the result straight to a named printer, with no page or print dialog. main runs geraEtiqueta and
 * logs any JRException at SEVERE instead of propagating it. The printer service comes from
 * ESCPrinter.localizaImpressora, and the same name is also given as a PrinterName attribute.
 */
package br.com.jalrira;

import br.com.jalrira.core.ESCPrinter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrinterName;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

public class EtiquetaJasper {

    public static void main(String[] args) {
        try {
            new EtiquetaJasper().geraEtiqueta();
        } catch (JRException ex) {
            Logger.getLogger(EtiquetaJasper.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void geraEtiqueta() throws JRException {
        System.out.println("== Imprimir etiqueta jasper ==");
        // getResourceAsStream returns null when the resource is absent, so this path must match
        // the packaged template location exactly.
        InputStream file = this.getClass().getResourceAsStream("/jasper/teste_etiqueta.jasper");
        ArrayList array_qtd = new ArrayList();
        // With i running 0 and 1, the collection holds "Número0" and "Número1", giving the report
        // two records.
        for (int i = 0; i < 2; i++) {
            String valor = "Número" + i;
            array_qtd.add(valor);
        }
        JRBeanCollectionDataSource dados_qtd = new JRBeanCollectionDataSource(array_qtd);
        // No parameters are passed, so the template uses its own parameter defaults.
        Map parametros = new HashMap();
        
        JasperPrint print = JasperFillManager.fillReport(file, parametros, dados_qtd);
        PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
        printRequestAttributeSet.add(new Copies(1));  // define o número de cópias
        PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
        printServiceAttributeSet.add(new PrinterName("BTP-L42(U)", Locale.getDefault()));
        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
        exporter.setExporterInput(new SimpleExporterInput(print));
        SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
        configuration.setPrintRequestAttributeSet(printRequestAttributeSet);
        configuration.setPrintServiceAttributeSet(printServiceAttributeSet);
        configuration.setPrintService(ESCPrinter.localizaImpressora("BTP-L42(U)", null)); // a busca por nome do JDK no Linux recusa "("
        exporter.setConfiguration(configuration);

        // Both dialogs are turned off so the export runs unattended; the configuration is passed
        // to the exporter again after these changes.
        configuration.setDisplayPageDialog(false);
        configuration.setDisplayPrintDialog(false);

        exporter.setConfiguration(configuration);

        System.out.println("Inicializando impressão");
        // Any failure while sending pages to the printer surfaces as a JRException, which main
        // logs.
        exporter.exportReport();
        System.out.println("Impressão finalizada");
        System.out.println("== Impressão finalizada ==");
    }

}
