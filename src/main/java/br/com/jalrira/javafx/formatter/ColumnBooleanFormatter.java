/*
 * JavaFX cell factory: call returns a new TableCell whose updateItem renders Boolean values as SIM
 * or NÃO, any other value through toString, and empty rows as blank, all centered.
 */
package br.com.jalrira.javafx.formatter;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Célula de valor lógico: SIM / NÃO, centralizada.
 */
public class ColumnBooleanFormatter<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    @Override
    public TableCell<S, T> call(TableColumn<S, T> column) {
        return new TableCell<S, T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setStyle("-fx-alignment: CENTER;");
                // Cells are reused while scrolling, so clearing text and graphic here stops an
                // empty row from showing an old value.
                if (empty || item == null) {
                    setText(null);
                } else if (item instanceof Boolean) {
                    setText((Boolean) item ? "SIM" : "NÃO");
                } else {
                    setText(item.toString());
                }
                setGraphic(null);
            }
        };
    }
}
