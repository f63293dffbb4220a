/*
 * JPA entity tying one permission control (PermissaoControle) to a user profile, with its foreign
 * key to the profile declared ON DELETE CASCADE in the database. Only id, perfil, controle and
 * descricao are persisted. The excluida flag and the acoes list are @Transient, so they live only
 * in memory while an item is being handled. The stored allowed actions sit in separate
 * UsuarioPerfilItemAcao rows that point back to this item.
 */
package br.com.jalrira.administrativo.modelo;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
public class UsuarioPerfilItem implements Serializable {

    /**
     * Assigned by the database identity column on insert, so it is null for an item not yet saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // removido junto com o perfil
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    private UsuarioPerfil perfil;

    /**
     * Stored as the constant's name, so renaming a PermissaoControle constant leaves existing rows
     * no longer matching it.
     */
    @Enumerated(EnumType.STRING)
    private PermissaoControle controle;

    // ações permitidas, separadas por " | " (exibição)
    private String descricao;

    // edição no formulário do perfil
    @Transient
    private Boolean excluida = Boolean.FALSE;

    /**
     * Not persisted: after an item is loaded from the database this stays null until some code
     * sets it.
     */
    @Transient
    private List<PermissaoControleAcao> acoes;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UsuarioPerfil getPerfil() {
        return perfil;
    }

    public void setPerfil(UsuarioPerfil perfil) {
        this.perfil = perfil;
    }

    public PermissaoControle getControle() {
        return controle;
    }

    public void setControle(PermissaoControle controle) {
        this.controle = controle;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public Boolean getExcluida() {
        return excluida;
    }

    public void setExcluida(Boolean excluida) {
        this.excluida = excluida;
    }

    public List<PermissaoControleAcao> getAcoes() {
        return acoes;
    }

    public void setAcoes(List<PermissaoControleAcao> acoes) {
        this.acoes = acoes;
    }
}
