/*
 * JPA entity for a stored fiscal document record, holding its access key, number, issue date and
 * value plus two Boolean flags that default to false for new instances. It uses identity equality,
 * because equals and hashCode are not overridden.
 */
package br.com.jalrira.fiscal.modelo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class ArquivoFiscal implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation leaves id null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String chaveAcesso;
    /**
     * Kept as text, so any leading zeros in the number are preserved.
     */
    private String numero;
    private LocalDate dataEmissao;
    private BigDecimal valor;
    /**
     * The false defaults apply only to new objects; a row loaded with a null column sets these
     * fields to null, so compare with Boolean.TRUE.equals rather than by unboxing.
     */
    private Boolean manifestado = false;
    private Boolean excluido = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChaveAcesso() {
        return chaveAcesso;
    }

    public void setChaveAcesso(String chaveAcesso) {
        this.chaveAcesso = chaveAcesso;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDate dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public Boolean getManifestado() {
        return manifestado;
    }

    public void setManifestado(Boolean manifestado) {
        this.manifestado = manifestado;
    }

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }
}
