/*
 * Fills JasperReports templates and either opens them in a JavaFX viewer window or writes them as
 * PDF. Every route passes through preenche, which copies the parameters and gets the template from
 * carrega. carrega prefers a compiled .jasper resource and compiles the matching .jrxml when that
 * is absent. The DANFE routes first build an XML data source over the invoice items. Display goes
 * through exibe, which builds the window on the JavaFX thread and attaches it to the main window.
 */
package br.com.jalrira.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import win.zqxu.jrviewer.JRPrintOptions;
import win.zqxu.jrviewer.JRViewerFX;

/**
 * Preenche os relatórios compilados (.jasper do class path) e os exibe no visualizador
 * (JRViewerFX, com impressão e exportação) ou exporta em PDF.
 */
public class PrintReport {

    /** DANFE da NF-e, preenchido a partir do XML da nota (nfeProc ou NFe). */
    public static final String DANFE = "/jasper/fiscal/nfe/danfe.jasper";
    /**
     * XPath for the detail rows: each det node under infNFe becomes one record, and the leading //
     * finds it at any depth.
     */
    private static final String DANFE_ITENS = "//infNFe/det";

    /**
     * Filling errors reach the caller here, while the window itself may open later on the FX
     * thread.
     */
    public void showReport(String jasper, JRDataSource dados, Map<String, Object> parametros)
            throws JRException, ClassNotFoundException, SQLException {
        exibe(preenche(jasper, dados, parametros));
    }

    public void exportaReport(String jasper, JRDataSource dados, Map<String, Object> parametros, String arquivoDestino)
            throws JRException, ClassNotFoundException, SQLException {
        JasperPrint print = preenche(jasper, dados, parametros);
        // The absolute form gives a bare file name the working folder as parent, so the missing
        // folders can be created.
        File destino = new File(arquivoDestino).getAbsoluteFile();
        if (destino.getParentFile() != null) {
            destino.getParentFile().mkdirs();
        }
        JasperExportManager.exportReportToPdfFile(print, destino.getPath());
    }

    public void showDanfe(File xml) throws JRException, ClassNotFoundException, SQLException {
        exibe(preencheDanfe(xml, false));
    }

    public void showPreDanfe(File xml) throws JRException, ClassNotFoundException, SQLException {
        exibe(preencheDanfe(xml, true));
    }

    /** Grava o XML da nota e o PDF do DANFE nos arquivos informados. */
    public static void exportaPdfXml(String xmlTxt, String arquivoPdf, String arquivoXml) throws MaximaException {
        // Blank or null XML is rejected before any file is touched.
        if (xmlTxt == null || xmlTxt.trim().isEmpty()) {
            throw new MaximaException("AVISO: Nota fiscal sem XML para exportar.");
        }
        try {
            // The XML is written first and then read back from that same file, so the PDF reflects
            // exactly what was saved; if writing fails, no PDF is made.
            MaximaFile.escreveTexto(arquivoXml, xmlTxt);
            JasperPrint print = preencheDanfe(new File(arquivoXml), false);
            JasperExportManager.exportReportToPdfFile(print, arquivoPdf);
        } catch (IOException | JRException ex) {
            Logger.getLogger(PrintReport.class.getName()).log(Level.SEVERE, null, ex);
            // Write, fill and export errors are all logged, then rewrapped with their message for
            // the caller.
            throw new MaximaException("ERRO: Não foi possível exportar os arquivos PDF/XML da nota fiscal.\n" + ex.getMessage());
        }
    }

    private static JasperPrint preencheDanfe(File xml, boolean semValorFiscal) throws JRException {
        JRXmlDataSource dados = new JRXmlDataSource(xml, DANFE_ITENS);
        // The US locale and these patterns parse the XML's dot decimals such as 10.5 and ISO
        // timestamps with an offset such as -03:00, whatever the default locale is.
        dados.setLocale(Locale.US);
        dados.setNumberPattern("#0.##########");
        dados.setDatePattern("yyyy-MM-dd'T'HH:mm:ssXXX");
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("Logo", MaximaRelatorio.LOGO);
        // The Boolean lets the template mark a preview without fiscal value; showPreDanfe passes
        // true and the other routes pass false.
        parametros.put("PRE_DANFE", semValorFiscal);
        return preenche(DANFE, dados, parametros);
    }

    private static JasperPrint preenche(String jasper, JRDataSource dados, Map<String, Object> parametros) throws JRException {
        // A copy is filled, so the caller's map is never changed and a null map is allowed.
        Map<String, Object> params = parametros == null ? new HashMap<>() : new HashMap<>(parametros);
        return JasperFillManager.fillReport(carrega(jasper), params, dados);
    }

    // .jasper do class path; sem ele, compila o .jrxml de mesmo nome
    private static JasperReport carrega(String jasper) throws JRException {
        try (InputStream in = PrintReport.class.getResourceAsStream(jasper)) {
            if (in != null) {
                return (JasperReport) JRLoader.loadObject(in);
            }
        } catch (IOException ex) {
            throw new JRException("Falha ao ler o relatório " + jasper, ex);
        }
        // Only a trailing .jasper is replaced, so /a/b.jasper becomes /a/b.jrxml; a name without
        // it stays the same and is looked up again.
        String jrxml = jasper.replaceAll("\\.jasper$", ".jrxml");
        try (InputStream in = PrintReport.class.getResourceAsStream(jrxml)) {
            if (in != null) {
                // The template is compiled again on every call, since nothing caches the result.
                return JasperCompileManager.compileReport(in);
            }
        } catch (IOException ex) {
            throw new JRException("Falha ao ler o relatório " + jrxml, ex);
        }
        throw new JRException("Relatório não encontrado: " + jasper);
    }

    private static void exibe(JasperPrint print) {
        // A Stage may only be created on the JavaFX thread. From any other thread the window is
        // queued, and this method returns before it appears.
        if (Platform.isFxApplicationThread()) {
            abreVisualizador(print);
        } else {
            Platform.runLater(() -> abreVisualizador(print));
        }
    }

    private static void abreVisualizador(JasperPrint print) {
        // dono: a janela principal (a dona da janela com o foco, como a "Gerando relatório", que fecha logo depois)
        Stage stage = new Stage();
        // Only one level of owner is climbed: the viewer belongs to the focused window's owner, or
        // to the focused window itself when that has none; with nothing focused it opens unowned.
        Window focada = Window.getWindows().stream().filter(Window::isFocused).findFirst().orElse(null);
        if (focada instanceof Stage && ((Stage) focada).getOwner() != null) {
            focada = ((Stage) focada).getOwner();
        }
        if (focada != null) {
            stage.initOwner(focada);
        }
        // A report with no name gets the default title Relatório.
        stage.setTitle(print.getName() == null || print.getName().isEmpty() ? "Relatório" : print.getName());
        stage.setScene(new Scene(new JRViewerFX(print) {
            // o JRViewerFX imprime por um Node próprio, que o JavaFX 9+ recusa: imprime pelo JasperReports
            @Override
            public void printWithPrintDialog(Window janela, JRPrintOptions opcoes) {
                try {
                    // true makes JasperReports show the system print dialog first. Errors are
                    // logged and shown in an alert instead of propagating.
                    JasperPrintManager.printReport(getReport(), true);
                } catch (JRException ex) {
                    Logger.getLogger(PrintReport.class.getName()).log(Level.SEVERE, null, ex);
                    MaximaAlert.alerta("ERRO: Não foi possível imprimir o relatório.\n" + ex.getMessage());
                }
            }
        }, 1024, 720));
        stage.setMaximized(true);
        stage.show();
    }
}
