/*
 * Immutable total for one day of sales. Both fields are final and set only by the constructor,
 * whose argument order (date first, then value) must match the JPQL constructor expression that
 * builds it.
 */
package br.com.jalrira.estoque.relatorio.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Total vendido num dia (JPQL: new VendaProdutoGraficoDto(o.dataEmissao, sum(o.total))).
 */
public class VendaProdutoGraficoDto {

    private final LocalDate dataEmissao;
    private final BigDecimal valor;

    public VendaProdutoGraficoDto(LocalDate dataEmissao, BigDecimal valor) {
        this.dataEmissao = dataEmissao;
        this.valor = valor;
    }

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public BigDecimal getValor() {
        return valor;
    }
}
