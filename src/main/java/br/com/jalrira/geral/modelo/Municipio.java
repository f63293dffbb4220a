/*
 * JPA entity for a municipality: bean validation rejects a blank nome, codigoIBGE is a free
 * string, and a many-to-one link points to Estado. Identity in equals and hashCode rests only on
 * the generated id, and toString shows the name with the state's sigla when a state is set.
 */
package br.com.jalrira.geral.modelo;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotBlank;

@Entity
public class Municipio implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @NotBlank(message = "Informe o nome do município.")
    private String nome;

    private String codigoIBGE;

    @ManyToOne
    private Estado estado;

    /**
     * Starts FALSE on new instances and changes only through setSincronizado; uuid beside it stays
     * null until a caller assigns one.
     */
    private Boolean sincronizado = Boolean.FALSE;

    private String uuid;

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

    public String getCodigoIBGE() {
        return codigoIBGE;
    }

    public void setCodigoIBGE(String codigoIBGE) {
        this.codigoIBGE = codigoIBGE;
    }

    public Estado getEstado() {
        return estado;
    }

    public void setEstado(Estado estado) {
        this.estado = estado;
    }

    public Boolean getSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(Boolean sincronizado) {
        this.sincronizado = sincronizado;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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
        if (!(obj instanceof Municipio)) {
            return false;
        }
        Municipio other = (Municipio) obj;
        // An unsaved instance with a null id equals only itself, so two new municipalities with
        // the same name stay distinct.
        return getId() != null && getId().equals(other.getId());
    }

    @Override
    public String toString() {
        // Example: nome Campinas with an estado whose sigla is SP prints Campinas - SP; with no
        // estado the bare nome is returned.
        return estado != null ? nome + " - " + estado.getSigla() : nome;
    }
}
