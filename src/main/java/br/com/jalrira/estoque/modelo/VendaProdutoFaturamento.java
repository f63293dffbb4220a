/*
 * JPA entity for one payment row of a sale. It links a VendaProduto to the CondicaoRecebimento
 * used and stores an item number, issue date-time, entry date, history text, the amount and the
 * change. Both money fields start at zero, and getValorRecebimento reads the amount without ever
 * returning null. VendaProdutoPrinter.pagamentos prints these rows, one per row, as condition name
 * and valor.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class VendaProdutoFaturamento implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private VendaProduto vendaProduto;
    @ManyToOne
    private CondicaoRecebimento condicaoRecebimento;
    /**
     * Ordinal of this payment row within the sale; this class only stores it and never derives it.
     */
    private Integer numItem;
    private LocalDateTime dataEmissao;
    private LocalDate dataEntrada;
    private String historico;
    /**
     * Defaults to zero so a freshly built row already has an amount. setValor can still store
     * null, and getValorRecebimento turns that back into zero.
     */
    private BigDecimal valor = BigDecimal.ZERO;
    /**
     * Change is kept apart from valor. The thermal receipt prints the sale's own troco, not this
     * field.
     */
    private BigDecimal valorTroco = BigDecimal.ZERO;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public VendaProduto getVendaProduto() {
        return vendaProduto;
    }

    public void setVendaProduto(VendaProduto vendaProduto) {
        this.vendaProduto = vendaProduto;
    }

    public CondicaoRecebimento getCondicaoRecebimento() {
        return condicaoRecebimento;
    }

    public void setCondicaoRecebimento(CondicaoRecebimento condicaoRecebimento) {
        this.condicaoRecebimento = condicaoRecebimento;
    }

    public Integer getNumItem() {
        return numItem;
    }

    public void setNumItem(Integer numItem) {
        this.numItem = numItem;
    }

    public LocalDateTime getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDateTime dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public LocalDate getDataEntrada() {
        return dataEntrada;
    }

    public void setDataEntrada(LocalDate dataEntrada) {
        this.dataEntrada = dataEntrada;
    }

    public String getHistorico() {
        return historico;
    }

    public void setHistorico(String historico) {
        this.historico = historico;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getValorTroco() {
        return valorTroco;
    }

    public void setValorTroco(BigDecimal valorTroco) {
        this.valorTroco = valorTroco;
    }

    /** Valor efetivamente recebido nesta condicao (o troco ja descontado no fechamento). */
    public BigDecimal getValorRecebimento() {
        // Never returns null: a null valor reads as BigDecimal.ZERO, so callers can add the
        // results without checks.
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
