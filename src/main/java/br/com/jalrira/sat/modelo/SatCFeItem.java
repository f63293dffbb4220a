/*
 * Persists one line item of a CF-e SAT coupon: the product reference, descriptive and fiscal
 * codes, quantities and values. Each row points to its coupon and optionally to a catalog product.
 * SatCFe keeps no list of its items, so items are reached only by querying on cfe. Fiscal codes
 * are kept as text so leading zeros survive.
 */
package br.com.jalrira.sat.modelo;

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
public class SatCFeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Owning side of the coupon link; set it before persisting, since nothing else ties the item
     * to its coupon.
     */
    @ManyToOne
    private SatCFe cfe;
    /**
     * Descriptive and tax data are stored in this row's own columns, separate from the product, so
     * editing the product row does not change these columns.
     */
    @ManyToOne
    private Produto produto;
    /**
     * Kept as a String, so sorting by this column as text puts "10" before "2".
     */
    private String numeroItem;
    private String codigo;
    private String ean13;
    private String descricao;
    private String ncm;
    private String cfop;
    private String unidade;
    /**
     * Four decimal places for quantity and unit price, while valorProdutos, desconto and
     * valorTotalItem have no precision or scale set and get the persistence provider's default
     * column size.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade;
    @Column(precision = 19, scale = 4)
    private BigDecimal valorUnitario;
    private BigDecimal valorProdutos;
    private BigDecimal desconto;
    private BigDecimal valorTotalItem;
    private String origem;
    /**
     * Tax codes are strings so values with leading zeros keep their width; the property is named
     * cson, and JPQL and mappings must use that spelling.
     */
    private String cson;
    private String pis;
    private String cofins;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SatCFe getCfe() {
        return cfe;
    }

    public void setCfe(SatCFe cfe) {
        this.cfe = cfe;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public String getNumeroItem() {
        return numeroItem;
    }

    public void setNumeroItem(String numeroItem) {
        this.numeroItem = numeroItem;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getEan13() {
        return ean13;
    }

    public void setEan13(String ean13) {
        this.ean13 = ean13;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(BigDecimal valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public BigDecimal getValorProdutos() {
        return valorProdutos;
    }

    public void setValorProdutos(BigDecimal valorProdutos) {
        this.valorProdutos = valorProdutos;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getValorTotalItem() {
        return valorTotalItem;
    }

    public void setValorTotalItem(BigDecimal valorTotalItem) {
        this.valorTotalItem = valorTotalItem;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public String getCson() {
        return cson;
    }

    public void setCson(String cson) {
        this.cson = cson;
    }

    public String getPis() {
        return pis;
    }

    public void setPis(String pis) {
        this.pis = pis;
    }

    public String getCofins() {
        return cofins;
    }

    public void setCofins(String cofins) {
        this.cofins = cofins;
    }
}
