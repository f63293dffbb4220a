/*
 * Plain bean, not a JPA entity, carrying one line of totals: cst, cfop and aliquotaIcms form the
 * grouping key, and the other fields hold sums. Nothing here adds values up or validates them, and
 * every field starts as null until a setter fills it, so whoever builds the record must set each
 * amount that will be written out.
 */
package br.com.jalrira.fiscal.sped.bean;

import java.math.BigDecimal;

/**
 * Totais de um documento por CST, CFOP e alíquota do ICMS (registro C190 do SPED)
 */
public class BlocoCRegistro190 {

    /**
     * Kept as Strings so codes with leading zeros keep them, which a numeric type would drop.
     */
    private String cst;
    private String cfop;
    /**
     * Part of the grouping key. BigDecimal.equals is scale-sensitive, so 18.0 and 18.00 do not
     * match through equals even though compareTo returns 0; grouping by this value should compare
     * with compareTo or use a normalized scale.
     */
    private BigDecimal aliquotaIcms;
    private BigDecimal valorOperacao;
    private BigDecimal baseCalculoIcms;
    private BigDecimal valorIcms;
    private BigDecimal baseCalculoIcmsST;
    private BigDecimal valorIcmsST;
    private BigDecimal reducaoBaseCalculo;
    private BigDecimal valorIpi;

    public String getCst() {
        return cst;
    }

    public void setCst(String cst) {
        this.cst = cst;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public BigDecimal getAliquotaIcms() {
        return aliquotaIcms;
    }

    public void setAliquotaIcms(BigDecimal aliquotaIcms) {
        this.aliquotaIcms = aliquotaIcms;
    }

    public BigDecimal getValorOperacao() {
        return valorOperacao;
    }

    public void setValorOperacao(BigDecimal valorOperacao) {
        this.valorOperacao = valorOperacao;
    }

    public BigDecimal getBaseCalculoIcms() {
        return baseCalculoIcms;
    }

    public void setBaseCalculoIcms(BigDecimal baseCalculoIcms) {
        this.baseCalculoIcms = baseCalculoIcms;
    }

    public BigDecimal getValorIcms() {
        return valorIcms;
    }

    public void setValorIcms(BigDecimal valorIcms) {
        this.valorIcms = valorIcms;
    }

    public BigDecimal getBaseCalculoIcmsST() {
        return baseCalculoIcmsST;
    }

    public void setBaseCalculoIcmsST(BigDecimal baseCalculoIcmsST) {
        this.baseCalculoIcmsST = baseCalculoIcmsST;
    }

    public BigDecimal getValorIcmsST() {
        return valorIcmsST;
    }

    public void setValorIcmsST(BigDecimal valorIcmsST) {
        this.valorIcmsST = valorIcmsST;
    }

    public BigDecimal getReducaoBaseCalculo() {
        return reducaoBaseCalculo;
    }

    public void setReducaoBaseCalculo(BigDecimal reducaoBaseCalculo) {
        this.reducaoBaseCalculo = reducaoBaseCalculo;
    }

    public BigDecimal getValorIpi() {
        return valorIpi;
    }

    public void setValorIpi(BigDecimal valorIpi) {
        this.valorIpi = valorIpi;
    }
}
