/*
 * JavaFX cell factory whose cells center their content and route BigDecimal values through
 * MaximaNumber.quantidadeToString, showing other values by toString.
 */
package br.com.jalrira.javafx.formatter;

import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Célula centralizada; números saem no formato brasileiro de quantidade.
 */
public class ColumnCenterFormatter<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    @Override
    public TableCell<S, T> call(TableColumn<S, T> column) {
        return new TableCell<S, T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setStyle("-fx-alignment: CENTER;");
                // Empty or recycled cells get null text, so no stale value remains.
                if (empty || item == null) {
                    setText(null);
                } else if (item instanceof BigDecimal) {
                    // Only BigDecimal takes this path; Integer, Long or Double values fall through
                    // to toString below.
                    setText(MaximaNumber.quantidadeToString((BigDecimal) item));
                } else {
                    setText(item.toString());
                }
                setGraphic(null);
            }
        };
    }
}
