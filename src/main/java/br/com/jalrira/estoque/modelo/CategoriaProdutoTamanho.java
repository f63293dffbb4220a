/*
 * Persists one size option of a product category: its position number, description, short code, a
 * default flag, an active flag and a last-change timestamp. Equality and hashing rest only on the
 * database id. toString returns the description, which may be null.
 */
package br.com.jalrira.estoque.modelo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

@Entity
public class CategoriaProdutoTamanho implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Each size belongs to one category through this foreign key, and several sizes may point to
     * the same category.
     */
    @ManyToOne
    private CategoriaProduto categoriaProduto;
    private Integer numeroItem;
    private String descricao;
    private String sigla;
    /**
     * padrao starts false and is set per row. This class does not compare it with the other sizes
     * of the same category.
     */
    private Boolean padrao = false;
    private Boolean ativo = true;
    private LocalDateTime ultimaAlteracao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public CategoriaProduto getCategoriaProduto() {
        return categoriaProduto;
    }

    public void setCategoriaProduto(CategoriaProduto categoriaProduto) {
        this.categoriaProduto = categoriaProduto;
    }

    public Integer getNumeroItem() {
        return numeroItem;
    }

    public void setNumeroItem(Integer numeroItem) {
        this.numeroItem = numeroItem;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getSigla() {
        return sigla;
    }

    public void setSigla(String sigla) {
        this.sigla = sigla;
    }

    public Boolean getPadrao() {
        return padrao;
    }

    public void setPadrao(Boolean padrao) {
        this.padrao = padrao;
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
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CategoriaProdutoTamanho)) {
            return false;
        }
        CategoriaProdutoTamanho other = (CategoriaProdutoTamanho) obj;
        // A null id on this side makes the result false, so unsaved sizes are equal only to
        // themselves. The hash is 0 until an id is assigned.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return descricao;
    }
}
