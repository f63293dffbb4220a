/*
 * Catalog entry with a name, an active flag, an optional category and unit, and a last-change
 * timestamp; it holds no link to a particular product. toString returns the name, so anything that
 * renders the object through toString shows the name.
 */
package br.com.jalrira.estoque.modelo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
public class ProdutoObservacao implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String nome;
    /**
     * New entries start active. The flag is a wrapper, so setAtivo(null) is accepted, and unboxing
     * that null later throws NullPointerException.
     */
    private Boolean ativo = true;
    @ManyToOne
    private CategoriaProduto categoriaProduto;
    @ManyToOne
    private Unidade unidade;
    /**
     * The class does not set this automatically; it stays null until a caller assigns it.
     */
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

    public CategoriaProduto getCategoriaProduto() {
        return categoriaProduto;
    }

    public void setCategoriaProduto(CategoriaProduto categoriaProduto) {
        this.categoriaProduto = categoriaProduto;
    }

    public Unidade getUnidade() {
        return unidade;
    }

    public void setUnidade(Unidade unidade) {
        this.unidade = unidade;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }

    @Override
    public String toString() {
        // Returns null for an unnamed entry, which string concatenation turns into the text
        // "null".
        return nome;
    }
}
