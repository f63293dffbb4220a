/*
 * JPA entity with a name and an active flag, whose identity is its database id.
 */
package br.com.jalrira.delivery.modelo;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Entregador implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nome;

    /**
     * New instances start active.
     */
    private Boolean ativo = Boolean.TRUE;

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

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    @Override
    public int hashCode() {
        // Unsaved instances hash to 0, and their hash changes once the id is set, so one added to
        // a hashed collection before saving stays under the old hash.
        return Objects.hashCode(getId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Entregador)) {
            return false;
        }
        Entregador other = (Entregador) obj;
        // Two unsaved instances are never equal unless they are the same object.
        return getId() != null && getId().equals(other.getId());
    }

    @Override
    public String toString() {
        // Returns the name, which is null until set.
        return nome;
    }
}
