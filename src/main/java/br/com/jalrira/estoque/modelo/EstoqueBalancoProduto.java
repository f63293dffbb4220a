/*
 * Persists one counted line of an EstoqueBalanco: the product, a copy of its code, reference and
 * description, the stock before and after and a quantity, plus item number, timestamp, a uuid and
 * a deletion flag. Each line points to its header through balanco, and the header holds no list of
 * lines, so the link can only be followed from line to header. Nothing is computed here; callers
 * set every value.
 */
package br.com.jalrira.estoque.modelo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
public class EstoqueBalancoProduto implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * This side owns both links, so saving a line writes the header and product keys into the
     * line's own row.
     */
    @ManyToOne
    private EstoqueBalanco balanco;
    @ManyToOne
    private Produto produto;
    private Integer numItem;
    /**
     * codigo, referencia and descricao are stored columns next to the produto link, and this class
     * never refreshes them from produto, so they keep the values given when the line was filled.
     */
    private String codigo;
    private String referencia;
    private String descricao;
    /**
     * Stock figures use scale 4, so a fractional count such as 2.5 is stored as 2.5000; the class
     * does not tie estoqueAnterior, estoqueAtual and quantidade together.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueAnterior = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueAtual = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    private LocalDateTime dataOperacao;
    /**
     * uuid is a plain string that this class neither generates nor checks for uniqueness.
     */
    private String uuid;
    private Boolean excluido = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EstoqueBalanco getBalanco() {
        return balanco;
    }

    public void setBalanco(EstoqueBalanco balanco) {
        this.balanco = balanco;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Integer getNumItem() {
        return numItem;
    }

    public void setNumItem(Integer numItem) {
        this.numItem = numItem;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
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

    public BigDecimal getEstoqueAnterior() {
        return estoqueAnterior;
    }

    public void setEstoqueAnterior(BigDecimal estoqueAnterior) {
        this.estoqueAnterior = estoqueAnterior;
    }

    public BigDecimal getEstoqueAtual() {
        return estoqueAtual;
    }

    public void setEstoqueAtual(BigDecimal estoqueAtual) {
        this.estoqueAtual = estoqueAtual;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public LocalDateTime getDataOperacao() {
        return dataOperacao;
    }

    public void setDataOperacao(LocalDateTime dataOperacao) {
        this.dataOperacao = dataOperacao;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }
}
