/*
 * JPA entity that pairs a name with a printer string, two flags and a last-change timestamp, with
 * an id generated by an identity column. Equality and hash code both depend on the id alone. A
 * saved instance therefore still matches in sets and maps after its other fields change, while an
 * instance not yet saved matches only itself.
 */
package br.com.jalrira.food.modelo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

@Entity
public class DepartamentoImpressora implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nome;

    private String impressora;

    private Boolean imprimeEntrega = Boolean.FALSE;

    private Boolean ativo = Boolean.TRUE;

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

    public String getImpressora() {
        return impressora;
    }

    public void setImpressora(String impressora) {
        this.impressora = impressora;
    }

    public Boolean getImprimeEntrega() {
        return imprimeEntrega;
    }

    public void setImprimeEntrega(Boolean imprimeEntrega) {
        this.imprimeEntrega = imprimeEntrega;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }

    @Override
    public String toString() {
        return nome;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id, so every unsaved instance has that hash and
        // equals tells them apart.
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DepartamentoImpressora)) {
            return false;
        }
        // A null id never matches, even against another object whose id is also null. Two
        // instances loaded with id 5 are equal even if their names differ. Using instanceof rather
        // than comparing classes also lets a subclass instance match.
        return id != null && id.equals(((DepartamentoImpressora) obj).getId());
    }
}
