/*
 * JavaFX cell factory for numeric columns, right-aligned and formatted by
 * MaximaNumber.bigDecimalToString with a fixed count of decimal places. The setters configure
 * decimals, bold and large font, and call reads them once to build the style and capture the
 * decimals, so they only affect cells created by later calls.
 */
package br.com.jalrira.javafx.formatter;

import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Célula de valor no formato brasileiro (1.234,56), alinhada à direita.
 */
public class ColumnNumberFormatter<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    /**
     * Two places by default; set3CasasDecimais switches to three, and nothing switches back.
     */
    private int casasDecimais = 2;
    private boolean negrito;
    private boolean fonte;

    public void set3CasasDecimais() {
        this.casasDecimais = 3;
    }

    /**
     * A null argument counts as false.
     */
    public void setNegrito(Boolean negrito) {
        this.negrito = Boolean.TRUE.equals(negrito);
    }

    /**
     * Fonte grande (telas de PDV).
     */
    public void setFonte(boolean fonte) {
        this.fonte = fonte;
    }

    @Override
    public TableCell<S, T> call(TableColumn<S, T> column) {
        StringBuilder estilo = new StringBuilder("-fx-alignment: CENTER-RIGHT;");
        // The large font also forces bold, so fonte true with negrito false still renders bold.
        if (negrito || fonte) {
            estilo.append(" -fx-font-weight: bold;");
        }
        if (fonte) {
            estilo.append(" -fx-font-size: 20px;");
        }
        final String style = estilo.toString();
        final int casas = casasDecimais;
        return new TableCell<S, T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setStyle(style);
                if (empty || item == null) {
                    setText(null);
                } else if (item instanceof BigDecimal) {
                    setText(MaximaNumber.bigDecimalToString((BigDecimal) item, casas));
                } else if (item instanceof Number) {
                    // Other Number types pass through their toString, so Double 0.1 becomes
                    // BigDecimal 0.1 exactly; NaN or Infinity make this constructor throw
                    // NumberFormatException.
                    setText(MaximaNumber.bigDecimalToString(new BigDecimal(item.toString()), casas));
                } else {
                    setText(item.toString());
                }
                setGraphic(null);
            }
        };
    }
}
