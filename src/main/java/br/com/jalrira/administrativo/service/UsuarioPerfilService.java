/*
 * Service contract for user profiles: listing profiles and their items, loading one by id, saving
 * a profile together with its item list (which may throw MaximaException), deleting by id, and
 * listing the control actions permitted to one profile item.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.modelo.UsuarioPerfil;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItem;
import br.com.jalrira.core.MaximaException;

import java.util.List;

public interface UsuarioPerfilService {

    public List<UsuarioPerfil> list();

    public List<UsuarioPerfilItem> lista(UsuarioPerfil perfil);

    public UsuarioPerfil load(long id);

    public UsuarioPerfil save(UsuarioPerfil perfil, List<UsuarioPerfilItem> perfilItens) throws MaximaException;

    public void deleteById(Long id);

    public List<PermissaoControleAcao> permissaoControleAcaos(UsuarioPerfilItem perfilItem);
}
