/*
 * Holds the base, rate and amount of ICMS for an item whose CSOSN is fixed to OUTROS, with
 * immutable fields set once in the constructor.
 */
package br.com.jalrira.fiscal.form;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;

import java.math.BigDecimal;

/**
 * Valores de ICMS informados para um item com CSOSN 900 (outros).
 */
public class NFIcms900Form {

    private final BigDecimal baseCalculo;
    private final BigDecimal aliquota;
    private final BigDecimal valor;

    /**
     * Values are stored as given; unlike NFIpiForm, null is not replaced by zero.
     */
    public NFIcms900Form(BigDecimal baseCalculo, BigDecimal aliquota, BigDecimal valor) {
        this.baseCalculo = baseCalculo;
        this.aliquota = aliquota;
        this.valor = valor;
    }

    public NFNotaSituacaoOperacionalSimplesNacional getCsosn() {
        return NFNotaSituacaoOperacionalSimplesNacional.OUTROS;
    }

    public BigDecimal getBaseCalculo() {
        return baseCalculo;
    }

    public BigDecimal getAliquota() {
        return aliquota;
    }

    public BigDecimal getValor() {
        return valor;
    }
}
