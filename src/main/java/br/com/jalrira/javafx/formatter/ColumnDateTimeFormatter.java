/*
 * JavaFX cell factory whose cells center a temporal value: LocalDate as day, month and year only,
 * LocalDateTime and java.util.Date with the time appended, and anything else by toString.
 */
package br.com.jalrira.javafx.formatter;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Célula de data e hora (dd/MM/yyyy HH:mm:ss), centralizada.
 */
public class ColumnDateTimeFormatter<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    /**
     * Shared by all cells, since DateTimeFormatter is immutable and thread-safe.
     */
    private static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    @Override
    public TableCell<S, T> call(TableColumn<S, T> column) {
        return new TableCell<S, T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setStyle("-fx-alignment: CENTER;");
                if (empty || item == null) {
                    setText(null);
                } else if (item instanceof LocalDate) {
                    // A LocalDate has no time fields, so it gets the date-only pattern; FORMATO
                    // would throw on its HH part.
                    setText(((LocalDate) item).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                } else if (item instanceof LocalDateTime) {
                    setText(((LocalDateTime) item).format(FORMATO));
                } else if (item instanceof Date) {
                    // A Date is an instant, so it is shifted into the JVM's default zone before
                    // formatting; the shown time changes with that zone.
                    setText(LocalDateTime.ofInstant(((Date) item).toInstant(), ZoneId.systemDefault()).format(FORMATO));
                } else {
                    setText(item.toString());
                }
                setGraphic(null);
            }
        };
    }
}
