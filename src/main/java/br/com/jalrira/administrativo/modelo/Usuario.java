/*
 * JPA entity for a system user: login, password, active flag, profile link and discount limit.
 * AutorizacaoController reads ativo and perfil from the user that UsuarioService.authenticate
 * returns. getPermissao and toString supply display text taken from the profile name and the user
 * name.
 */
package br.com.jalrira.administrativo.modelo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Usuario implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nome;

    /**
     * The database enforces uniqueness, so saving a second user with an existing login fails when
     * the insert or update reaches the table.
     */
    @Column(unique = true)
    private String login;

    private String senha;

    /**
     * No default value, so a new user stays null here until set; AutorizacaoController rejects
     * only an explicit false.
     */
    private Boolean ativo;

    private LocalDateTime ultimaAlteracao;

    @ManyToOne
    private UsuarioPerfil perfil;

    /**
     * Same 15,2 sizing as the configuration's discount field, and null when unset.
     */
    @Column(precision = 15, scale = 2)
    private BigDecimal limiteDesconto;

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

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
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

    public UsuarioPerfil getPerfil() {
        return perfil;
    }

    public void setPerfil(UsuarioPerfil perfil) {
        this.perfil = perfil;
    }

    public BigDecimal getLimiteDesconto() {
        return limiteDesconto;
    }

    public void setLimiteDesconto(BigDecimal limiteDesconto) {
        this.limiteDesconto = limiteDesconto;
    }

    // coluna "permissão" da lista de usuários
    public String getPermissao() {
        // Yields an empty string for a user without a profile, so the list column never shows the
        // text "null".
        return perfil != null ? perfil.getNome() : "";
    }

    @Override
    public String toString() {
        // Returns the name directly, which is null for a user whose name was never set.
        return nome;
    }
}
