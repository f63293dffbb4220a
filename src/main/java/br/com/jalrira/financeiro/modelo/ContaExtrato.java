/*
 * JPA entity for one statement entry of a Conta. It records when the entry happened, the amount
 * moved, the balance stored with it, the entry kind and the id of the record that produced it.
 * valor and saldo start at zero, and the balance is stored as given rather than computed here from
 * earlier entries.
 */
package br.com.jalrira.financeiro.modelo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class ContaExtrato implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many entries point to one Conta, and this side holds the foreign key.
     */
    @ManyToOne
    private Conta conta;

    private LocalDateTime dataMovimento;

    private BigDecimal valor = BigDecimal.ZERO;

    /**
     * Balance value stored with this entry, exactly as the caller sets it. Nothing here checks it
     * against the Conta's saldoAtual.
     */
    private BigDecimal saldo = BigDecimal.ZERO;

    // id do registro que originou o lançamento (conta, recebimento ou pagamento)
    private Long documentoId;

    /**
     * Stored as the constant name, so renaming a ContaExtratoTipo constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ContaExtratoTipo tipo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Conta getConta() {
        return conta;
    }

    public void setConta(Conta conta) {
        this.conta = conta;
    }

    public LocalDateTime getDataMovimento() {
        return dataMovimento;
    }

    public void setDataMovimento(LocalDateTime dataMovimento) {
        this.dataMovimento = dataMovimento;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getSaldo() {
        return saldo;
    }

    public void setSaldo(BigDecimal saldo) {
        this.saldo = saldo;
    }

    public Long getDocumentoId() {
        return documentoId;
    }

    public void setDocumentoId(Long documentoId) {
        this.documentoId = documentoId;
    }

    public ContaExtratoTipo getTipo() {
        return tipo;
    }

    public void setTipo(ContaExtratoTipo tipo) {
        this.tipo = tipo;
    }
}
