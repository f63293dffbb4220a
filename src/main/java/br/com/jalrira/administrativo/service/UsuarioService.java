/*
 * Declares the user operations other code calls: authenticating by login and password; finding,
 * listing, searching, loading, saving and deleting users; reading a user's permission items and
 * actions for a PermissaoControle; and fetching the item a profile holds for a control. save can
 * fail with MaximaException.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.Usuario;
import br.com.jalrira.administrativo.modelo.UsuarioPerfil;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItem;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItemAcao;
import br.com.jalrira.core.MaximaException;

import java.util.List;

public interface UsuarioService {
	
	public Usuario authenticate(String login, String password);
	
	public Usuario findByLogin(String login);
	
	public List<Usuario> list();
	
	public List<Usuario> pesquisa(String valor) ;
	
	public Usuario load(long id);
	
	public Usuario save(Usuario usuario) throws MaximaException;

	public void deleteById(Long id);

	List<UsuarioPerfilItem> permissoes(Usuario usuario);

	List<UsuarioPerfilItemAcao> acoes(Usuario usuario, PermissaoControle controle);
	
	public UsuarioPerfilItem getPerfilControle(UsuarioPerfil perfil, PermissaoControle controle);
}
