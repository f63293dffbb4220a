/*
 * JPA entity for a vehicle with a name, a placa string, a many-to-one link to Estado and an active
 * flag; equality follows only the generated id, and toString puts the placa before the name.
 */
package br.com.jalrira.geral.modelo;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Veiculo implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nome;

    private String placa;

    @ManyToOne
    private Estado estado;

    /**
     * Boxed flag; new vehicles start active.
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

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public Estado getEstado() {
        return estado;
    }

    public void setEstado(Estado estado) {
        this.estado = estado;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Veiculo)) {
            return false;
        }
        Veiculo other = (Veiculo) obj;
        // Instances with a null id equal only themselves, so unsaved vehicles compare by
        // reference.
        return getId() != null && getId().equals(other.getId());
    }

    @Override
    public String toString() {
        // Example: placa ABC1234 and nome Truck give ABC1234 - Truck; a null placa falls back to
        // the name alone.
        return placa == null ? nome : placa + " - " + nome;
    }
}
