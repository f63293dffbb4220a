/*
 * Persists one line of a raw-material entry: the material, identifying codes, description and
 * units, quantity, unit cost, total cost and discount, plus the line's fiscal data. The fiscal
 * data covers NCM, entry and fiscal CFOP, origin, the ICMS CST or Simples Nacional CSOSN, the PIS,
 * COFINS and IPI situations, and base, rate and value for ICMS, ICMS credit, ICMS ST, PIS, COFINS
 * and IPI. The class only stores these values, and no field is derived from another here, so
 * callers keep base, rate and value consistent.
 */
package br.com.jalrira.estoque.modelo;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoImpostoTributacaoICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaIPI;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

@Entity
public class EntradaMateriaPrimaItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Each line belongs to one entry header and refers to one raw material. Both are many-to-one
     * foreign keys held in this table.
     */
    @ManyToOne
    private EntradaMateriaPrima entradaMateriaPrima;
    @ManyToOne
    private MateriaPrima materiaPrima;
    /**
     * Barcode, reference, description and unit are stored as text on the line itself, separate
     * from the linked material's own data.
     */
    private String codigoBarras;
    private String referencia;
    private String descricao;
    private String unidade;
    /**
     * numItem is a nullable Integer with no default, so the line's position stays unset until a
     * caller assigns it. dataOperacao stores a date without time.
     */
    private Integer numItem;
    private LocalDate dataOperacao;
    /**
     * Quantity and unit cost keep 4 decimal places, while total cost and discount keep 2. For
     * instance, 2.5000 units at 1.2345 come to 3.08625, which has more places than totalCusto
     * stores.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal precoCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal totalCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal desconto = BigDecimal.ZERO;
    /**
     * ncm and cfopEntrada are free text, and no format or length is checked here.
     */
    private String ncm;
    private String cfopEntrada;
    /**
     * Each tax situation is stored by its enum constant name rather than its ordinal. Reordering
     * the library's constants keeps stored rows readable, but a renamed constant no longer matches
     * rows already saved.
     */
    @Enumerated(EnumType.STRING)
    private NFOrigem origem;
    /**
     * cst and csosn are independent nullable columns, so which one applies is left to the code
     * that fills them.
     */
    @Enumerated(EnumType.STRING)
    private NFNotaInfoImpostoTributacaoICMS cst;
    @Enumerated(EnumType.STRING)
    private NFNotaSituacaoOperacionalSimplesNacional csosn;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoSituacaoTributariaPIS pis;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoSituacaoTributariaCOFINS cofins;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoSituacaoTributariaIPI ipi;
    /**
     * The ICMS credit rate and value are kept apart from the ICMS base, rate and value below, and
     * none of them is computed from the others in this class.
     */
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaCreditoIcms = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorCreditoIcms = BigDecimal.ZERO;
    /**
     * Rates use the same scale 2 as amounts, so a rate holds two decimal places, such as 18.00 or
     * 1.65.
     */
    @Column(precision = 19, scale = 2)
    private BigDecimal baseCalculoIcms = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaIcms = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorIcms = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal baseCalculoPis = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaPis = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorPis = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal baseCalculoCofins = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaCofins = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorCofins = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal baseCalculoIpi = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaIpi = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorIpi = BigDecimal.ZERO;
    /**
     * ativo starts true and excluido false, and they are independent flags.
     */
    private Boolean ativo = true;
    private Boolean excluido = false;
    /**
     * unidadeEntrada is a second unit text beside unidade, and cfopFiscal a second CFOP beside
     * cfopEntrada. Each pair is stored independently, with no conversion between them.
     */
    private String unidadeEntrada;
    private String cfopFiscal;
    /**
     * The ICMS ST base, rate and value follow the same zero default and scale 2 as the other tax
     * amounts.
     */
    @Column(precision = 19, scale = 2)
    private BigDecimal baseCalculoIcmsST = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaIcmsST = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorIcmsST = BigDecimal.ZERO;

    /**
     * The id is null until the database assigns it on insert through the identity column.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EntradaMateriaPrima getEntradaMateriaPrima() {
        return entradaMateriaPrima;
    }

    public void setEntradaMateriaPrima(EntradaMateriaPrima entradaMateriaPrima) {
        this.entradaMateriaPrima = entradaMateriaPrima;
    }

    public MateriaPrima getMateriaPrima() {
        return materiaPrima;
    }

    public void setMateriaPrima(MateriaPrima materiaPrima) {
        this.materiaPrima = materiaPrima;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public Integer getNumItem() {
        return numItem;
    }

    public void setNumItem(Integer numItem) {
        this.numItem = numItem;
    }

    public LocalDate getDataOperacao() {
        return dataOperacao;
    }

    public void setDataOperacao(LocalDate dataOperacao) {
        this.dataOperacao = dataOperacao;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getPrecoCusto() {
        return precoCusto;
    }

    public void setPrecoCusto(BigDecimal precoCusto) {
        this.precoCusto = precoCusto;
    }

    public BigDecimal getTotalCusto() {
        return totalCusto;
    }

    public void setTotalCusto(BigDecimal totalCusto) {
        this.totalCusto = totalCusto;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public String getCfopEntrada() {
        return cfopEntrada;
    }

    public void setCfopEntrada(String cfopEntrada) {
        this.cfopEntrada = cfopEntrada;
    }

    public NFOrigem getOrigem() {
        return origem;
    }

    public void setOrigem(NFOrigem origem) {
        this.origem = origem;
    }

    /**
     * Returns the ICMS situation constant loaded from its stored name, or null when none was set.
     */
    public NFNotaInfoImpostoTributacaoICMS getCst() {
        return cst;
    }

    public void setCst(NFNotaInfoImpostoTributacaoICMS cst) {
        this.cst = cst;
    }

    public NFNotaSituacaoOperacionalSimplesNacional getCsosn() {
        return csosn;
    }

    public void setCsosn(NFNotaSituacaoOperacionalSimplesNacional csosn) {
        this.csosn = csosn;
    }

    public NFNotaInfoSituacaoTributariaPIS getPis() {
        return pis;
    }

    public void setPis(NFNotaInfoSituacaoTributariaPIS pis) {
        this.pis = pis;
    }

    public NFNotaInfoSituacaoTributariaCOFINS getCofins() {
        return cofins;
    }

    public void setCofins(NFNotaInfoSituacaoTributariaCOFINS cofins) {
        this.cofins = cofins;
    }

    public NFNotaInfoSituacaoTributariaIPI getIpi() {
        return ipi;
    }

    public void setIpi(NFNotaInfoSituacaoTributariaIPI ipi) {
        this.ipi = ipi;
    }

    public BigDecimal getAliquotaCreditoIcms() {
        return aliquotaCreditoIcms;
    }

    public void setAliquotaCreditoIcms(BigDecimal aliquotaCreditoIcms) {
        this.aliquotaCreditoIcms = aliquotaCreditoIcms;
    }

    public BigDecimal getValorCreditoIcms() {
        return valorCreditoIcms;
    }

    public void setValorCreditoIcms(BigDecimal valorCreditoIcms) {
        this.valorCreditoIcms = valorCreditoIcms;
    }

    public BigDecimal getBaseCalculoIcms() {
        return baseCalculoIcms;
    }

    public void setBaseCalculoIcms(BigDecimal baseCalculoIcms) {
        this.baseCalculoIcms = baseCalculoIcms;
    }

    public BigDecimal getAliquotaIcms() {
        return aliquotaIcms;
    }

    public void setAliquotaIcms(BigDecimal aliquotaIcms) {
        this.aliquotaIcms = aliquotaIcms;
    }

    public BigDecimal getValorIcms() {
        return valorIcms;
    }

    public void setValorIcms(BigDecimal valorIcms) {
        this.valorIcms = valorIcms;
    }

    public BigDecimal getBaseCalculoPis() {
        return baseCalculoPis;
    }

    public void setBaseCalculoPis(BigDecimal baseCalculoPis) {
        this.baseCalculoPis = baseCalculoPis;
    }

    public BigDecimal getAliquotaPis() {
        return aliquotaPis;
    }

    public void setAliquotaPis(BigDecimal aliquotaPis) {
        this.aliquotaPis = aliquotaPis;
    }

    public BigDecimal getValorPis() {
        return valorPis;
    }

    public void setValorPis(BigDecimal valorPis) {
        this.valorPis = valorPis;
    }

    public BigDecimal getBaseCalculoCofins() {
        return baseCalculoCofins;
    }

    public void setBaseCalculoCofins(BigDecimal baseCalculoCofins) {
        this.baseCalculoCofins = baseCalculoCofins;
    }

    public BigDecimal getAliquotaCofins() {
        return aliquotaCofins;
    }

    public void setAliquotaCofins(BigDecimal aliquotaCofins) {
        this.aliquotaCofins = aliquotaCofins;
    }

    public BigDecimal getValorCofins() {
        return valorCofins;
    }

    public void setValorCofins(BigDecimal valorCofins) {
        this.valorCofins = valorCofins;
    }

    public BigDecimal getBaseCalculoIpi() {
        return baseCalculoIpi;
    }

    public void setBaseCalculoIpi(BigDecimal baseCalculoIpi) {
        this.baseCalculoIpi = baseCalculoIpi;
    }

    public BigDecimal getAliquotaIpi() {
        return aliquotaIpi;
    }

    public void setAliquotaIpi(BigDecimal aliquotaIpi) {
        this.aliquotaIpi = aliquotaIpi;
    }

    public BigDecimal getValorIpi() {
        return valorIpi;
    }

    public void setValorIpi(BigDecimal valorIpi) {
        this.valorIpi = valorIpi;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }

    public String getUnidadeEntrada() {
        return unidadeEntrada;
    }

    public void setUnidadeEntrada(String unidadeEntrada) {
        this.unidadeEntrada = unidadeEntrada;
    }

    public String getCfopFiscal() {
        return cfopFiscal;
    }

    public void setCfopFiscal(String cfopFiscal) {
        this.cfopFiscal = cfopFiscal;
    }

    public BigDecimal getBaseCalculoIcmsST() {
        return baseCalculoIcmsST;
    }

    public void setBaseCalculoIcmsST(BigDecimal baseCalculoIcmsST) {
        this.baseCalculoIcmsST = baseCalculoIcmsST;
    }

    public BigDecimal getAliquotaIcmsST() {
        return aliquotaIcmsST;
    }

    public void setAliquotaIcmsST(BigDecimal aliquotaIcmsST) {
        this.aliquotaIcmsST = aliquotaIcmsST;
    }

    public BigDecimal getValorIcmsST() {
        return valorIcmsST;
    }

    public void setValorIcmsST(BigDecimal valorIcmsST) {
        this.valorIcmsST = valorIcmsST;
    }
}
