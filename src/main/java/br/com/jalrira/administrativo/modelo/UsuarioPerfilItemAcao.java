/*
 * JPA entity storing one allowed PermissaoControleAcao for a UsuarioPerfilItem, one row per
 * action, so an item with three actions has three rows. Its foreign key to the item cascades on
 * delete in the database, as the item's key does to its profile, so deleting a profile removes its
 * items and then their actions.
 */
package br.com.jalrira.administrativo.modelo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
public class UsuarioPerfilItemAcao implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // removida junto com o item
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    private UsuarioPerfilItem perfilItem;

    /**
     * Saved as the enum constant's name text, not its ordinal, so reordering constants is harmless
     * but renaming one is not.
     */
    @Enumerated(EnumType.STRING)
    private PermissaoControleAcao acao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UsuarioPerfilItem getPerfilItem() {
        return perfilItem;
    }

    public void setPerfilItem(UsuarioPerfilItem perfilItem) {
        this.perfilItem = perfilItem;
    }

    public PermissaoControleAcao getAcao() {
        return acao;
    }

    public void setAcao(PermissaoControleAcao acao) {
        this.acao = acao;
    }
}
