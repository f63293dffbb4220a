/*
 * Persists a product category with its name and active flag, a primary and a secondary department
 * printer, a half-and-half flag, and sync fields (uuid, sincronizado, ultimaAlteracao). Equality
 * and hashing rest on the database id alone. toString gives the name, so the category shows as its
 * name wherever it is rendered as text, or as null if no name is set.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.food.modelo.DepartamentoImpressora;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

@Entity
public class CategoriaProduto implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String nome;
    private Boolean ativo = true;
    /**
     * Both printer links are optional many-to-one references to the same type, and either may be
     * null.
     */
    @ManyToOne
    private DepartamentoImpressora impressora;
    @ManyToOne
    private DepartamentoImpressora impressoraSecundaria;
    /**
     * A new category starts with half-and-half disabled and not yet synchronized. uuid stays null
     * until a caller sets it.
     */
    private Boolean permiteMeioAMeio = false;
    private String uuid;
    private Boolean sincronizado = false;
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

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public DepartamentoImpressora getImpressora() {
        return impressora;
    }

    public void setImpressora(DepartamentoImpressora impressora) {
        this.impressora = impressora;
    }

    public DepartamentoImpressora getImpressoraSecundaria() {
        return impressoraSecundaria;
    }

    public void setImpressoraSecundaria(DepartamentoImpressora impressoraSecundaria) {
        this.impressoraSecundaria = impressoraSecundaria;
    }

    public Boolean getPermiteMeioAMeio() {
        return permiteMeioAMeio;
    }

    public void setPermiteMeioAMeio(Boolean permiteMeioAMeio) {
        this.permiteMeioAMeio = permiteMeioAMeio;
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
        // instanceof also accepts subclasses, and the other id is read through getId(), so a
        // subclass instance with the same id compares equal.
        if (!(obj instanceof CategoriaProduto)) {
            return false;
        }
        CategoriaProduto other = (CategoriaProduto) obj;
        // Two unsaved categories (id null) are equal only when they are the same object.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // The hash is 0 while id is null and changes once the database assigns the id.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return nome;
    }
}
