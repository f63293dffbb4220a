/*
 * JPA entity that records a period, from dataInicio to dataFinal, together with a timestamp for
 * the file. No check here ensures dataInicio is not after dataFinal.
 */
package br.com.jalrira.fiscal.modelo;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Sped implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private LocalDate dataInicio;
    private LocalDate dataFinal;
    /**
     * LocalDateTime, unlike the two LocalDate period bounds, so it keeps the time of day as well
     * as the date.
     */
    private LocalDateTime dataArquivo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LocalDate getDataInicio() {
        return dataInicio;
    }

    public void setDataInicio(LocalDate dataInicio) {
        this.dataInicio = dataInicio;
    }

    public LocalDate getDataFinal() {
        return dataFinal;
    }

    public void setDataFinal(LocalDate dataFinal) {
        this.dataFinal = dataFinal;
    }

    public LocalDateTime getDataArquivo() {
        return dataArquivo;
    }

    public void setDataArquivo(LocalDateTime dataArquivo) {
        this.dataArquivo = dataArquivo;
    }
}
