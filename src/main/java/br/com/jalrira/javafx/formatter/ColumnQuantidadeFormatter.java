/*
 * JavaFX cell factory for quantity columns: cells are centered and pass any Number through
 * MaximaNumber.quantidadeToString, with an optional font size fixed when call runs.
 */
package br.com.jalrira.javafx.formatter;

import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Célula de quantidade (até 3 casas, sem zeros à direita), centralizada.
 */
public class ColumnQuantidadeFormatter<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    /**
     * Stays null until setFontSize runs, and null leaves the font size out of the style.
     */
    private Integer fontSize;

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public TableCell<S, T> call(TableColumn<S, T> column) {
        // Example: setFontSize(18) before call gives "-fx-alignment: CENTER; -fx-font-size:
        // 18px;"; cells built by earlier calls keep their old style.
        final String style = "-fx-alignment: CENTER;" + (fontSize != null ? " -fx-font-size: " + fontSize + "px;" : "");
        return new TableCell<S, T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setStyle(style);
                if (empty || item == null) {
                    setText(null);
                } else if (item instanceof BigDecimal) {
                    setText(MaximaNumber.quantidadeToString((BigDecimal) item));
                } else if (item instanceof Number) {
                    // Non-BigDecimal numbers convert through their string form before formatting.
                    setText(MaximaNumber.quantidadeToString(new BigDecimal(item.toString())));
                } else {
                    setText(item.toString());
                }
                setGraphic(null);
            }
        };
    }
}
