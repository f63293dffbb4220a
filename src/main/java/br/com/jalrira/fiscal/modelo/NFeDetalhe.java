/*
 * Stores one line item of an invoice as a persisted entity: the product reference and its copied
 * identification, the commercial and taxable quantities and prices, per-line freight, discount and
 * other charges, and the ICMS, ICMS ST, IPI, PIS and COFINS figures with their codes, bases, rates
 * and values. Each item points to its NFeCabecalho through a many-to-one link, and the header
 * keeps no list of items. Many value fields start at zero, while the rates, quantities and the
 * IPI, PIS and COFINS bases, the gross, subtotal and total values all start null, which decides
 * where arithmetic over items needs a null check.
 */
package br.com.jalrira.fiscal.modelo;

import br.com.jalrira.estoque.modelo.Produto;
import java.io.Serializable;
import java.math.BigDecimal;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class NFeDetalhe implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * No cascade is declared, so the header must be persisted before its items, and removing a
     * header does not remove them.
     */
    @ManyToOne
    private NFeCabecalho nfeCabecalho;
    /**
     * The produto link sits beside copied fields such as codigoProduto and nomeProduto, and those
     * copies do not change when the product record changes.
     */
    @ManyToOne
    private Produto produto;
    /**
     * numeroItem is set by the caller. Nothing here numbers the items or checks that the numbers
     * are unique within a header.
     */
    private Integer numeroItem;
    private String codigoProduto;
    /**
     * Both GTIN fields are text, so leading zeros are kept.
     */
    private String gtin;
    private String gtinUnidadeTributavel;
    private String nomeProduto;
    private String ncm;
    /**
     * cfop is an Integer here while FiscalProduto keeps it as a String, so copying it across needs
     * a parse. That parse throws NumberFormatException on non-digit text and drops any leading
     * zeros.
     */
    private Integer cfop;
    /**
     * Origin is kept as text here, while FiscalProduto uses the NFOrigem enum, so copying it needs
     * a conversion to a string, and nothing here checks the stored form.
     */
    private String origemMercadoria;
    private String unidadeComercial;
    /**
     * Quantities and unit prices keep four decimal places and up to 15 digits before the point.
     * For example, 3 units at 1.25 are stored as 3.0000 and 1.2500.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidadeComercial;
    @Column(precision = 19, scale = 4)
    private BigDecimal valorUnitarioComercial;
    /**
     * valorBrutoProdutos, valorSubtotal and valorTotal have no declared precision and start null.
     * Nothing in this class computes them from quantity and unit price, so they hold whatever the
     * caller set.
     */
    private BigDecimal valorBrutoProdutos;
    /**
     * The taxable unit, quantity and price are held apart from the commercial ones, so the two
     * sets can differ for the same item.
     */
    private String unidadeTributavel;
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidadeTributavel;
    @Column(precision = 19, scale = 4)
    private BigDecimal valorUnitarioTributacao;
    /**
     * Freight, discount and other charges start at zero, so an item saved without them stores 0,
     * and sums over items can add them without a null check.
     */
    private BigDecimal valorFrete = BigDecimal.ZERO;
    private BigDecimal valorDesconto = BigDecimal.ZERO;
    private BigDecimal valorOutrasDespesas = BigDecimal.ZERO;
    private BigDecimal valorSubtotal;
    private BigDecimal valorTotal;
    /**
     * csosn and cstIcms are both plain strings, and both may be filled. Nothing here picks one of
     * them, whereas FiscalProduto.getCst prefers icmsSN.
     */
    private String csosn;
    private String cstIcms;
    /**
     * modalidadeBcIcms is free text, and no enum restricts its values.
     */
    private String modalidadeBcIcms;
    /**
     * The ICMS rate and base reduction start null, while baseCalculoIcms and valorIcms start at
     * zero, so an item with no ICMS stores zero amounts but null rates.
     */
    private BigDecimal taxaReducaoBcIcms;
    private BigDecimal baseCalculoIcms = BigDecimal.ZERO;
    private BigDecimal aliquotaIcms;
    private BigDecimal valorIcms = BigDecimal.ZERO;
    /**
     * ICMS ST follows the same split: the MVA percentage and the rate start null, while the base
     * and the value start at zero.
     */
    private BigDecimal percentualMvaIcmsSt;
    private BigDecimal baseCalculoIcmsSt = BigDecimal.ZERO;
    private BigDecimal aliquotaIcmsSt;
    private BigDecimal valorIcmsSt = BigDecimal.ZERO;
    /**
     * cstIpi, baseCalculoIpi and aliquotaIpi start null, while valorIpi and valorIpiDev start at
     * zero.
     */
    private String cstIpi;
    private BigDecimal baseCalculoIpi;
    private BigDecimal aliquotaIpi;
    private BigDecimal valorIpi = BigDecimal.ZERO;
    private BigDecimal valorIpiDev = BigDecimal.ZERO;
    /**
     * PIS and COFINS follow the same pattern, with a null base and percentage and a zero value.
     * Their base field names differ (valorBaseCalculoPis versus baseCalculoCofins), which matters
     * for queries and mappings written by property name.
     */
    private String cstPis;
    private BigDecimal valorBaseCalculoPis;
    private BigDecimal aliquotaPisPercentual;
    private BigDecimal valorPis = BigDecimal.ZERO;
    private String cstCofins;
    private BigDecimal baseCalculoCofins;
    private BigDecimal aliquotaCofinsPercentual;
    private BigDecimal valorCofins = BigDecimal.ZERO;
    /**
     * tributoNacional and tributoEstadual have no default and no declared precision, so they stay
     * null unless set.
     */
    private BigDecimal tributoNacional;
    private BigDecimal tributoEstadual;
    /**
     * The column for this text is created with a length of 500 when the schema is generated from
     * these mappings, and longer text is not trimmed here.
     */
    @Column(length = 500)
    private String informacoesAdicionais;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public NFeCabecalho getNfeCabecalho() {
        return nfeCabecalho;
    }

    public void setNfeCabecalho(NFeCabecalho nfeCabecalho) {
        this.nfeCabecalho = nfeCabecalho;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Integer getNumeroItem() {
        return numeroItem;
    }

    public void setNumeroItem(Integer numeroItem) {
        this.numeroItem = numeroItem;
    }

    public String getCodigoProduto() {
        return codigoProduto;
    }

    public void setCodigoProduto(String codigoProduto) {
        this.codigoProduto = codigoProduto;
    }

    public String getGtin() {
        return gtin;
    }

    public void setGtin(String gtin) {
        this.gtin = gtin;
    }

    public String getGtinUnidadeTributavel() {
        return gtinUnidadeTributavel;
    }

    public void setGtinUnidadeTributavel(String gtinUnidadeTributavel) {
        this.gtinUnidadeTributavel = gtinUnidadeTributavel;
    }

    public String getNomeProduto() {
        return nomeProduto;
    }

    public void setNomeProduto(String nomeProduto) {
        this.nomeProduto = nomeProduto;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public Integer getCfop() {
        return cfop;
    }

    public void setCfop(Integer cfop) {
        this.cfop = cfop;
    }

    public String getOrigemMercadoria() {
        return origemMercadoria;
    }

    public void setOrigemMercadoria(String origemMercadoria) {
        this.origemMercadoria = origemMercadoria;
    }

    public String getUnidadeComercial() {
        return unidadeComercial;
    }

    public void setUnidadeComercial(String unidadeComercial) {
        this.unidadeComercial = unidadeComercial;
    }

    public BigDecimal getQuantidadeComercial() {
        return quantidadeComercial;
    }

    public void setQuantidadeComercial(BigDecimal quantidadeComercial) {
        this.quantidadeComercial = quantidadeComercial;
    }

    public BigDecimal getValorUnitarioComercial() {
        return valorUnitarioComercial;
    }

    public void setValorUnitarioComercial(BigDecimal valorUnitarioComercial) {
        this.valorUnitarioComercial = valorUnitarioComercial;
    }

    public BigDecimal getValorBrutoProdutos() {
        return valorBrutoProdutos;
    }

    public void setValorBrutoProdutos(BigDecimal valorBrutoProdutos) {
        this.valorBrutoProdutos = valorBrutoProdutos;
    }

    public String getUnidadeTributavel() {
        return unidadeTributavel;
    }

    public void setUnidadeTributavel(String unidadeTributavel) {
        this.unidadeTributavel = unidadeTributavel;
    }

    public BigDecimal getQuantidadeTributavel() {
        return quantidadeTributavel;
    }

    public void setQuantidadeTributavel(BigDecimal quantidadeTributavel) {
        this.quantidadeTributavel = quantidadeTributavel;
    }

    public BigDecimal getValorUnitarioTributacao() {
        return valorUnitarioTributacao;
    }

    public void setValorUnitarioTributacao(BigDecimal valorUnitarioTributacao) {
        this.valorUnitarioTributacao = valorUnitarioTributacao;
    }

    public BigDecimal getValorFrete() {
        return valorFrete;
    }

    public void setValorFrete(BigDecimal valorFrete) {
        this.valorFrete = valorFrete;
    }

    public BigDecimal getValorDesconto() {
        return valorDesconto;
    }

    public void setValorDesconto(BigDecimal valorDesconto) {
        this.valorDesconto = valorDesconto;
    }

    public BigDecimal getValorOutrasDespesas() {
        return valorOutrasDespesas;
    }

    public void setValorOutrasDespesas(BigDecimal valorOutrasDespesas) {
        this.valorOutrasDespesas = valorOutrasDespesas;
    }

    public BigDecimal getValorSubtotal() {
        return valorSubtotal;
    }

    public void setValorSubtotal(BigDecimal valorSubtotal) {
        this.valorSubtotal = valorSubtotal;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    public String getCsosn() {
        return csosn;
    }

    public void setCsosn(String csosn) {
        this.csosn = csosn;
    }

    public String getCstIcms() {
        return cstIcms;
    }

    public void setCstIcms(String cstIcms) {
        this.cstIcms = cstIcms;
    }

    public String getModalidadeBcIcms() {
        return modalidadeBcIcms;
    }

    public void setModalidadeBcIcms(String modalidadeBcIcms) {
        this.modalidadeBcIcms = modalidadeBcIcms;
    }

    public BigDecimal getTaxaReducaoBcIcms() {
        return taxaReducaoBcIcms;
    }

    public void setTaxaReducaoBcIcms(BigDecimal taxaReducaoBcIcms) {
        this.taxaReducaoBcIcms = taxaReducaoBcIcms;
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

    public BigDecimal getPercentualMvaIcmsSt() {
        return percentualMvaIcmsSt;
    }

    public void setPercentualMvaIcmsSt(BigDecimal percentualMvaIcmsSt) {
        this.percentualMvaIcmsSt = percentualMvaIcmsSt;
    }

    public BigDecimal getBaseCalculoIcmsSt() {
        return baseCalculoIcmsSt;
    }

    public void setBaseCalculoIcmsSt(BigDecimal baseCalculoIcmsSt) {
        this.baseCalculoIcmsSt = baseCalculoIcmsSt;
    }

    public BigDecimal getAliquotaIcmsSt() {
        return aliquotaIcmsSt;
    }

    public void setAliquotaIcmsSt(BigDecimal aliquotaIcmsSt) {
        this.aliquotaIcmsSt = aliquotaIcmsSt;
    }

    public BigDecimal getValorIcmsSt() {
        return valorIcmsSt;
    }

    public void setValorIcmsSt(BigDecimal valorIcmsSt) {
        this.valorIcmsSt = valorIcmsSt;
    }

    public String getCstIpi() {
        return cstIpi;
    }

    public void setCstIpi(String cstIpi) {
        this.cstIpi = cstIpi;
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

    public BigDecimal getValorIpiDev() {
        return valorIpiDev;
    }

    public void setValorIpiDev(BigDecimal valorIpiDev) {
        this.valorIpiDev = valorIpiDev;
    }

    public String getCstPis() {
        return cstPis;
    }

    public void setCstPis(String cstPis) {
        this.cstPis = cstPis;
    }

    public BigDecimal getValorBaseCalculoPis() {
        return valorBaseCalculoPis;
    }

    public void setValorBaseCalculoPis(BigDecimal valorBaseCalculoPis) {
        this.valorBaseCalculoPis = valorBaseCalculoPis;
    }

    public BigDecimal getAliquotaPisPercentual() {
        return aliquotaPisPercentual;
    }

    public void setAliquotaPisPercentual(BigDecimal aliquotaPisPercentual) {
        this.aliquotaPisPercentual = aliquotaPisPercentual;
    }

    public BigDecimal getValorPis() {
        return valorPis;
    }

    public void setValorPis(BigDecimal valorPis) {
        this.valorPis = valorPis;
    }

    public String getCstCofins() {
        return cstCofins;
    }

    public void setCstCofins(String cstCofins) {
        this.cstCofins = cstCofins;
    }

    public BigDecimal getBaseCalculoCofins() {
        return baseCalculoCofins;
    }

    public void setBaseCalculoCofins(BigDecimal baseCalculoCofins) {
        this.baseCalculoCofins = baseCalculoCofins;
    }

    public BigDecimal getAliquotaCofinsPercentual() {
        return aliquotaCofinsPercentual;
    }

    public void setAliquotaCofinsPercentual(BigDecimal aliquotaCofinsPercentual) {
        this.aliquotaCofinsPercentual = aliquotaCofinsPercentual;
    }

    public BigDecimal getValorCofins() {
        return valorCofins;
    }

    public void setValorCofins(BigDecimal valorCofins) {
        this.valorCofins = valorCofins;
    }

    public BigDecimal getTributoNacional() {
        return tributoNacional;
    }

    public void setTributoNacional(BigDecimal tributoNacional) {
        this.tributoNacional = tributoNacional;
    }

    public BigDecimal getTributoEstadual() {
        return tributoEstadual;
    }

    public void setTributoEstadual(BigDecimal tributoEstadual) {
        this.tributoEstadual = tributoEstadual;
    }

    public String getInformacoesAdicionais() {
        return informacoesAdicionais;
    }

    public void setInformacoesAdicionais(String informacoesAdicionais) {
        this.informacoesAdicionais = informacoesAdicionais;
    }
}
