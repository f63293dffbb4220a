/*
 * Persists user profiles together with their items and each item's allowed actions, in Spring
 * transactions that roll back on MaximaException. save writes the profile, then walks the
 * submitted items: new ones are attached to the saved profile, while stored ones lose their action
 * rows and are then updated or deleted. Each item that survives gets fresh action rows and a
 * description built from them. lista and permissaoControleAcaos read that data back, items by
 * profile id and actions by item id.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.modelo.UsuarioPerfil;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItem;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItemAcao;
import br.com.jalrira.administrativo.repository.UsuarioPerfilItemAcaoRepository;
import br.com.jalrira.administrativo.repository.UsuarioPerfilItemRepository;
import br.com.jalrira.administrativo.repository.UsuarioPerfilRepository;
import br.com.jalrira.core.MaximaException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class UsuarioPerfilServiceImpl implements UsuarioPerfilService {
	
	@Autowired
	private UsuarioPerfilRepository usuarioPerfilRepository;
		
	@Autowired
	private UsuarioPerfilItemRepository perfilItemRepository;
	
	@Autowired
	private UsuarioPerfilItemAcaoRepository perfilItemAcaoRepository;

	@Override
	@Transactional(readOnly = true)
	public List<UsuarioPerfil> list() {
		return usuarioPerfilRepository.lista();
	}
	
	@Override
	@Transactional(readOnly = true)
	public UsuarioPerfil load(long id) {
		// getOne gives a JPA reference, so an unknown id fails only when the entity's fields are
		// first read.
		return usuarioPerfilRepository.getOne(id);
	}
	
	@Override
	public UsuarioPerfil save(UsuarioPerfil perfil, List<UsuarioPerfilItem> controles) throws MaximaException {
		// The profile is saved first so that new items below can point at its persisted instance.
		perfil = usuarioPerfilRepository.save(perfil);	
		UsuarioPerfilItem itemAdd;
		for(UsuarioPerfilItem item : controles) {
			if(item.getId() == null) {
				// An item that is new and flagged excluida was never stored, so it is skipped with
				// no rows written.
				if(item.getExcluida())
					continue;
				item.setPerfil(perfil);
				itemAdd = perfilItemRepository.save(item);
			}else {
				UsuarioPerfilItem itemBD = perfilItemRepository.getOne(item.getId());
				// Stored action rows are removed before each update or deletion, and the loop
				// below recreates them from getAcoes, so the submitted list replaces the stored
				// one.
				perfilItemAcaoRepository.delete(item.getId());
				if(item.getExcluida()) {
					perfilItemRepository.delete(item);
					continue;
				}
				itemBD.setControle(item.getControle());

				itemAdd = perfilItemRepository.save(itemBD);
			}
			// Action names are joined with " | ", so actions A then B give "A | B"; a null
			// getAcoes leaves the description empty.
			String descricao = "";
			if(item.getAcoes() != null) {
				for(PermissaoControleAcao acao : item.getAcoes()) {
					UsuarioPerfilItemAcao perfilItemAcao = new UsuarioPerfilItemAcao();
					perfilItemAcao.setPerfilItem(itemAdd);
					perfilItemAcao.setAcao(acao);
					perfilItemAcao = perfilItemAcaoRepository.save(perfilItemAcao);
					if(!descricao.isEmpty())
						descricao += " | ";
					descricao += perfilItemAcao.getAcao(); 
				}
			}
			item.setDescricao(descricao);
			perfilItemRepository.save(item);
		}
		return perfil;
	}

	@Override
	public void deleteById(Long id) {
		 usuarioPerfilRepository.deleteById(id);
	}
	
	@Override
	public List<UsuarioPerfilItem> lista(UsuarioPerfil perfil) {
		return perfilItemRepository.lista(perfil.getId());
	}
	
	@Override
	public List<PermissaoControleAcao> permissaoControleAcaos(UsuarioPerfilItem perfilItem) {
		List<UsuarioPerfilItemAcao> acoes =  perfilItemAcaoRepository.lista(perfilItem.getId());
		List<PermissaoControleAcao> retorno = new ArrayList<>();
		acoes.forEach(a -> {retorno.add(a.getAcao());});
		return retorno;
	}

}
