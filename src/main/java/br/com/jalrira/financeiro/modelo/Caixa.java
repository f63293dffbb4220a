/*
 * JPA entity for a caixa with its name, active flag, NFC-e counter and SAT serial number. toString
 * returns the name alone, so a caixa without a name displays as null.
 */
package br.com.jalrira.financeiro.modelo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
public class Caixa implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nome;

    /**
     * New caixas start active.
     */
    private Boolean ativo = Boolean.TRUE;

    /**
     * NFC-e number starts at 1 for a new caixa. Nothing in this class increments it; callers
     * advance it through setNfceNumero.
     */
    private Integer nfceNumero = 1;

    private String numeroSerieSat;

    /**
     * Not set automatically by this class; callers must update it themselves.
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

    public Integer getNfceNumero() {
        return nfceNumero;
    }

    public void setNfceNumero(Integer nfceNumero) {
        this.nfceNumero = nfceNumero;
    }

    public String getNumeroSerieSat() {
        return numeroSerieSat;
    }

    public void setNumeroSerieSat(String numeroSerieSat) {
        this.numeroSerieSat = numeroSerieSat;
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
}
