/*
 * Holds the IPI situation code and its amounts for an item, with immutable fields; the constructor
 * turns each null amount into BigDecimal.ZERO.
 */
package br.com.jalrira.fiscal.form;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaIPI;

import java.math.BigDecimal;

/**
 * Valores de IPI informados para um item (ou o IPI devolvido); valores não informados valem zero.
 */
public class NFIpiForm {

    private final NFNotaInfoSituacaoTributariaIPI cst;
    private final BigDecimal baseCalculo;
    private final BigDecimal aliquota;
    private final BigDecimal valor;
    private final BigDecimal valorDev;

    /**
     * cst is stored as given and may be null; only the four amounts are normalized, so new
     * NFIpiForm(cst, null, null, null, null) reports zero for every value.
     */
    public NFIpiForm(NFNotaInfoSituacaoTributariaIPI cst, BigDecimal baseCalculo, BigDecimal aliquota,
            BigDecimal valor, BigDecimal valorDev) {
        this.cst = cst;
        this.baseCalculo = zeroSeNulo(baseCalculo);
        this.aliquota = zeroSeNulo(aliquota);
        this.valor = zeroSeNulo(valor);
        this.valorDev = zeroSeNulo(valorDev);
    }

    private static BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    public NFNotaInfoSituacaoTributariaIPI getCst() {
        return cst;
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

    public BigDecimal getValorDev() {
        return valorDev;
    }
}
