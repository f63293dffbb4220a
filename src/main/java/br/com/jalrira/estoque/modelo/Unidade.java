/*
 * Unit with a name, a sigla, an active flag, a uuid, two sync flags and a last-change time.
 * Identity follows the database id: equals and hashCode look only at id, and toString shows the
 * sigla.
 */
package br.com.jalrira.estoque.modelo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

@Entity
public class Unidade implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String nome;
    private String sigla;
    private Boolean ativo = true;
    /**
     * The class neither generates nor checks the uuid; it stays null until a caller sets it.
     */
    private String uuid;
    /**
     * Both sync flags start false on a new instance and change only through their setters.
     */
    private Boolean sincronizado = false;
    private Boolean sincronizadoPDV = false;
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

    public String getSigla() {
        return sigla;
    }

    public void setSigla(String sigla) {
        this.sigla = sigla;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Boolean getSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(Boolean sincronizado) {
        this.sincronizado = sincronizado;
    }

    public Boolean getSincronizadoPDV() {
        return sincronizadoPDV;
    }

    public void setSincronizadoPDV(Boolean sincronizadoPDV) {
        this.sincronizadoPDV = sincronizadoPDV;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Unidade)) {
            return false;
        }
        Unidade other = (Unidade) obj;
        // An unsaved instance with a null id equals only itself, so two new units with the same
        // sigla are never equal. The other side's id is read through getId, and the instanceof
        // check lets subclasses compare equal.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // A null id hashes to zero. Because the hash follows id, the id must not change while the
        // instance is a key in a hash-based collection.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Returns null until sigla is set.
        return sigla;
    }
}
