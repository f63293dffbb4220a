/*
 * Persists one line of a raw material's stock history: which MateriaPrima, the day, the quantity
 * moved, a note, the stock before and after, and the kind of movement. The full constructor fills
 * every field except id in one call. The no-argument constructor is there for JPA, which needs one
 * to create instances when it loads rows.
 */
package br.com.jalrira.estoque.modelo;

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
public class MateriaPrimaExtrato implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private MateriaPrima materiaPrima;
    private LocalDate dataMovimento;
    private String observacao;
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueAnterior = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueAtual = BigDecimal.ZERO;
    /**
     * The type is stored by constant name, so adding or reordering MateriaPrimaExtratoTipo
     * constants keeps old rows readable, but renaming one does not.
     */
    @Enumerated(EnumType.STRING)
    private MateriaPrimaExtratoTipo tipo;

    public MateriaPrimaExtrato() {
    }

    /**
     * Parameter order differs from field order, with quantidade before observacao. Values are
     * copied as given, so estoqueAtual is not derived from estoqueAnterior and quantidade: to
     * record 15 after 10 and 5, the caller passes 15 itself. Null arguments replace the ZERO
     * defaults.
     */
    public MateriaPrimaExtrato(MateriaPrima materiaPrima, LocalDate dataMovimento, BigDecimal quantidade, String observacao,
            BigDecimal estoqueAnterior, BigDecimal estoqueAtual, MateriaPrimaExtratoTipo tipo) {
        this.materiaPrima = materiaPrima;
        this.dataMovimento = dataMovimento;
        this.quantidade = quantidade;
        this.observacao = observacao;
        this.estoqueAnterior = estoqueAnterior;
        this.estoqueAtual = estoqueAtual;
        this.tipo = tipo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MateriaPrima getMateriaPrima() {
        return materiaPrima;
    }

    public void setMateriaPrima(MateriaPrima materiaPrima) {
        this.materiaPrima = materiaPrima;
    }

    public LocalDate getDataMovimento() {
        return dataMovimento;
    }

    public void setDataMovimento(LocalDate dataMovimento) {
        this.dataMovimento = dataMovimento;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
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

    public MateriaPrimaExtratoTipo getTipo() {
        return tipo;
    }

    public void setTipo(MateriaPrimaExtratoTipo tipo) {
        this.tipo = tipo;
    }
}
