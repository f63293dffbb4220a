/*
 * Persists the header of a stock write-off: issue date, reason, note, user, cost and sale totals,
 * and a deletion flag with its timestamp. Items point to this header from their own table, so it
 * keeps no item list. The totals are plain fields set by callers and are not summed here.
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
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
public class BaixaProduto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database assigns the id on insert through an identity column, so it is null for a new
     * instance until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private LocalDate dataEmissao;
    @ManyToOne
    private BaixaProdutoMotivo motivo;
    private String observacao;
    private String usuario;
    /**
     * Both totals default to zero rather than null. Their columns have precision 19 and scale 2,
     * which leaves 17 digits before the decimal point.
     */
    @Column(precision = 19, scale = 2)
    private BigDecimal totalCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal totalVenda = BigDecimal.ZERO;
    /**
     * Deletion is recorded as a flag plus a timestamp on the row. excluida starts false and
     * dataExclusao null, and setting one does not set the other.
     */
    private Boolean excluida = false;
    private LocalDateTime dataExclusao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDate dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public BaixaProdutoMotivo getMotivo() {
        return motivo;
    }

    public void setMotivo(BaixaProdutoMotivo motivo) {
        this.motivo = motivo;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public BigDecimal getTotalCusto() {
        return totalCusto;
    }

    public void setTotalCusto(BigDecimal totalCusto) {
        this.totalCusto = totalCusto;
    }

    public BigDecimal getTotalVenda() {
        return totalVenda;
    }

    public void setTotalVenda(BigDecimal totalVenda) {
        this.totalVenda = totalVenda;
    }

    public Boolean getExcluida() {
        return excluida;
    }

    public void setExcluida(Boolean excluida) {
        this.excluida = excluida;
    }

    public LocalDateTime getDataExclusao() {
        return dataExclusao;
    }

    public void setDataExclusao(LocalDateTime dataExclusao) {
        this.dataExclusao = dataExclusao;
    }
}
