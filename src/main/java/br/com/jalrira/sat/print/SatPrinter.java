/*
 * Prints a SAT coupon through the EscPos library. It looks up the print service named in the form,
 * then writes the text, two centred barcodes, a centred QR code and the footer. A missing printer
 * raises MaximaException before any stream is opened. IOExceptions while writing or closing are
 * logged and rethrown as MaximaException.
 */
package br.com.jalrira.sat.print;

import br.com.bravovan.print.core.ImpressoraSpooler;
import br.com.bravovan.print.form.PrintCupomForm;
import br.com.jalrira.core.MaximaException;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.barcode.BarCode;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;

public class SatPrinter {

    public void imprimeCupom(PrintCupomForm form) throws MaximaException {
        PrinterOutputStream printerOutputStream = null;
        PrintService printService = new ImpressoraSpooler().getImpressora(form.getImpressora());

        if (printService == null) {
            throw new MaximaException("Impressora não encontrada!");
        }
        try {
            printerOutputStream = new PrinterOutputStream(printService);

            EscPos escpos = new EscPos(printerOutputStream);
            escpos.writeLF(form.getTexto());
            BarCode barcode = new BarCode();
            barcode.setJustification(EscPosConst.Justification.Center);
            barcode.setBarCodeSize(2, 50);
            // The barcode string is split at index 22 into two barcodes, the same split the Tanca
            // path applies to a 44-digit key. It needs at least 22 characters.
            escpos.write(barcode, form.getCodigoBarras().substring(0, 22));
            escpos.write(barcode, form.getCodigoBarras().substring(22));

// QR Code centralizado
            QRCode qRCode = new QRCode();
            qRCode.setJustification(EscPosConst.Justification.Center);
            escpos.write(qRCode, form.getQrCode());

            escpos.writeLF(form.getFooter());
            escpos.close();
        } catch (IOException ex) {
            Logger.getLogger(SatPrinter.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("Ops, ocorreu um erro ao imprimir. "+ex.getMessage());
        } finally {
            // The stream is closed again here whether writing succeeded or not. A MaximaException
            // thrown from this block replaces any exception already propagating from the catch.
            try {
                if (printerOutputStream != null) {
                    printerOutputStream.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(SatPrinter.class.getName()).log(Level.SEVERE, null, ex);
                throw new MaximaException("Ops, ocorreu um erro ao imprimir. "+ex.getMessage());
            }
        }
    }

}
