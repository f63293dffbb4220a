/*
 * Manages user accounts and their profile-based permissions on top of three repositories, with
 * each public method running in a Spring transaction. Authentication looks a user up by login and
 * compares the given password with the stored one. Saving rejects a login already held by a
 * different user. Permission lookups go from the user's profile to its items, and then, for one
 * controle, to that item's actions.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.Usuario;
import br.com.jalrira.administrativo.modelo.UsuarioPerfil;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItem;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItemAcao;
import br.com.jalrira.administrativo.repository.UsuarioPerfilItemAcaoRepository;
import br.com.jalrira.administrativo.repository.UsuarioPerfilItemRepository;
import br.com.jalrira.administrativo.repository.UsuarioRepository;
import br.com.jalrira.core.MaximaException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class UsuarioServiceImpl implements UsuarioService {

	@Autowired
	private UsuarioRepository usuarioRepository;
	
	@Autowired
	private UsuarioPerfilItemRepository perfilItemRepository;
	
	@Autowired
	private UsuarioPerfilItemAcaoRepository perfilItemAcaoRepository;

	@Override
	public Usuario authenticate(String login, String password) {
		// An unknown login and a wrong password both give null, so callers cannot tell the two
		// apart.
		Usuario user = findByLogin(login);
		if (user == null)
			return null;
		if (password.equals(user.getSenha()))
			return user;
		return null;
	}
	
	@Override
	public Usuario findByLogin(String login) {
		return usuarioRepository.findByLogin(login);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Usuario> list() {
		return usuarioRepository.list();
	}
	
	@Override
	@Transactional(readOnly = true)
	public Usuario load(long id) {
		return usuarioRepository.getOne(id);
	}

	@Override
	public Usuario save(Usuario usuario) throws MaximaException {
		Usuario existe = usuarioRepository.findByLogin(usuario.getLogin());
		// New users, with a null id, fail on any existing login; this check must come first
		// because the next line calls getId().equals and would fail on a null id.
		if(usuario.getId() == null && existe != null)
			throw new MaximaException("Login já cadastrado no sistema.");
		// An update passes only when the login belongs to the same id, e.g. editing user 5 while
		// keeping its own login.
		if(existe != null && !usuario.getId().equals(existe.getId()))
			throw new MaximaException("Login já cadastrado no sistema.");
		return usuarioRepository.save(usuario);
	}

	@Override
	public void deleteById(Long id) {
		usuarioRepository.deleteById(id);
		
	}

	@Override
	public List<Usuario> pesquisa(String valor) {
		// The value is wrapped for a match anywhere, so for ana the repository receives %ana%.
		return usuarioRepository.pesquisa("%"+valor+"%");
	}

	@Override
	public List<UsuarioPerfilItem> permissoes(Usuario usuario) {
		List<UsuarioPerfilItem> retorno = new ArrayList<UsuarioPerfilItem>();
		// A null user or a user without a profile gets an empty list rather than null.
		if(usuario != null && usuario.getPerfil() != null)
			return perfilItemRepository.lista(usuario.getPerfil().getId());
		return retorno;
	}

	@Override
	public List<UsuarioPerfilItemAcao> acoes(Usuario usuario, PermissaoControle controle) {
		// Returns an empty list, never null, when the user has no profile, the profile has no item
		// for this controle, or the repository returns null.
		if(usuario.getPerfil() == null)
			return new ArrayList<UsuarioPerfilItemAcao>();
		
		UsuarioPerfilItem perfilItem = getPerfilControle(usuario.getPerfil(), controle);
		if(perfilItem == null)
			return new ArrayList<UsuarioPerfilItemAcao>();
		List<UsuarioPerfilItemAcao> acoes = perfilItemAcaoRepository.lista(perfilItem.getId());
		if(acoes == null)
			acoes = new ArrayList<UsuarioPerfilItemAcao>();
		return acoes;
	}
	
	@Override
	public UsuarioPerfilItem getPerfilControle(UsuarioPerfil perfil, PermissaoControle controle) {
		return perfilItemRepository.get(perfil.getId(), controle);
	}

}
