/*
 * Persists a raw-material record: code and name, active flag, two unit links, a conversion factor,
 * cost, initial, current and minimum stock, two classification codes, a rate, and the time of the
 * last change. Everything here is plain storage. MateriaPrimaExtrato rows point to this entity and
 * carry their own before and after stock figures, while nothing in this class updates estoqueAtual
 * or ultimaAlteracao by itself.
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
public class MateriaPrima implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String nome;
    private String codigo;
    /**
     * ativo starts true for a new instance, but as a Boolean wrapper it may still be set or loaded
     * as null.
     */
    private Boolean ativo = true;
    /**
     * unidade and unidadeEntrada are separate links that may point to the same Unidade or to
     * different ones; the class does not compare them.
     */
    @ManyToOne
    private Unidade unidade;
    @ManyToOne
    private Unidade unidadeEntrada;
    /**
     * fatorConversaoEntrada defaults to zero, not one, and nothing in this class applies it to any
     * quantity.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal fatorConversaoEntrada = BigDecimal.ZERO;
    /**
     * Cost and stock columns use scale 4, so a cost of 1.23456 exceeds that scale, while
     * aliquotaIcms below keeps only 2 decimal places.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal ultimoCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueInicial = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueAtual = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueMinimo = BigDecimal.ZERO;
    private String ncm;
    private String cest;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaIcms = BigDecimal.ZERO;
    /**
     * ultimaAlteracao changes only through its setter; editing other fields does not touch it.
     */
    private LocalDateTime ultimaAlteracao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public Unidade getUnidade() {
        return unidade;
    }

    public void setUnidade(Unidade unidade) {
        this.unidade = unidade;
    }

    public Unidade getUnidadeEntrada() {
        return unidadeEntrada;
    }

    public void setUnidadeEntrada(Unidade unidadeEntrada) {
        this.unidadeEntrada = unidadeEntrada;
    }

    public BigDecimal getFatorConversaoEntrada() {
        return fatorConversaoEntrada;
    }

    public void setFatorConversaoEntrada(BigDecimal fatorConversaoEntrada) {
        this.fatorConversaoEntrada = fatorConversaoEntrada;
    }

    public BigDecimal getUltimoCusto() {
        return ultimoCusto;
    }

    public void setUltimoCusto(BigDecimal ultimoCusto) {
        this.ultimoCusto = ultimoCusto;
    }

    public BigDecimal getEstoqueInicial() {
        return estoqueInicial;
    }

    public void setEstoqueInicial(BigDecimal estoqueInicial) {
        this.estoqueInicial = estoqueInicial;
    }

    public BigDecimal getEstoqueAtual() {
        return estoqueAtual;
    }

    public void setEstoqueAtual(BigDecimal estoqueAtual) {
        this.estoqueAtual = estoqueAtual;
    }

    public BigDecimal getEstoqueMinimo() {
        return estoqueMinimo;
    }

    public void setEstoqueMinimo(BigDecimal estoqueMinimo) {
        this.estoqueMinimo = estoqueMinimo;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public String getCest() {
        return cest;
    }

    public void setCest(String cest) {
        this.cest = cest;
    }

    public BigDecimal getAliquotaIcms() {
        return aliquotaIcms;
    }

    public void setAliquotaIcms(BigDecimal aliquotaIcms) {
        this.aliquotaIcms = aliquotaIcms;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }

    /**
     * Returns nome for text display, or null while the name is unset.
     */
    @Override
    public String toString() {
        return nome;
    }
}
