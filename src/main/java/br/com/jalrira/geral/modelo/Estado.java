/*
 * JPA entity for a state, with a name, an abbreviation of at most two characters and
 * synchronization fields. Bean Validation rejects a blank name, a blank abbreviation and an
 * abbreviation longer than 2, and the column length is 2 to match. Equality and hash code use only
 * the id.
 */
package br.com.jalrira.geral.modelo;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

@Entity
public class Estado implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @NotBlank(message = "Informe o nome do estado.")
    private String nome;

    /**
     * NotBlank rejects null, empty and whitespace-only text. Size sets only an upper bound of 2.
     */
    @NotBlank(message = "Informe a sigla do estado.")
    @Size(max = 2, message = "A sigla do estado deve ter 2 letras.")
    @Column(length = 2)
    private String sigla;

    /**
     * Starts false for states created in code.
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

    public String getSigla() {
        return sigla;
    }

    public void setSigla(String sigla) {
        this.sigla = sigla;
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
        if (!(obj instanceof Estado)) {
            return false;
        }
        Estado other = (Estado) obj;
        // A null id matches nothing except the same instance, and hashCode gives 0 for a null id.
        return getId() != null && getId().equals(other.getId());
    }

    @Override
    public String toString() {
        return nome;
    }
}
