/*
 * JPA entity holding a name, four Boolean flags and a last-change timestamp, with an id that the
 * database assigns on insert through an identity column. A new instance starts with ativo true and
 * mesa, ocupado and impresso false, so an object with only its name set is saved with those
 * values. It defines no equals or hashCode, so two instances are equal only when they are the same
 * object.
 */
package br.com.jalrira.food.modelo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
public class Comanda implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nome;

    /**
     * The flag defaults apply only to objects created in code. When an entity is loaded, the
     * stored values replace them, including a stored null.
     */
    private Boolean mesa = Boolean.FALSE;

    private Boolean ativo = Boolean.TRUE;

    private Boolean ocupado = Boolean.FALSE;

    private Boolean impresso = Boolean.FALSE;

    private String responsavel;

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

    public Boolean getMesa() {
        return mesa;
    }

    public void setMesa(Boolean mesa) {
        this.mesa = mesa;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public Boolean getOcupado() {
        return ocupado;
    }

    public void setOcupado(Boolean ocupado) {
        this.ocupado = ocupado;
    }

    public Boolean getImpresso() {
        return impresso;
    }

    public void setImpresso(Boolean impresso) {
        this.impresso = impresso;
    }

    public String getResponsavel() {
        return responsavel;
    }

    public void setResponsavel(String responsavel) {
        this.responsavel = responsavel;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }

    /**
     * Returns nome unchanged, so an instance without a name gives null here.
     */
    @Override
    public String toString() {
        return nome;
    }
}
