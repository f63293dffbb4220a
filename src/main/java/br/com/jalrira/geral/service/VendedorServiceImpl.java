/*
 * Handles sellers through VendedorRepository and keeps a linked Usuario account in step whenever a
 * seller with a login is saved. Read methods run in read-only transactions, and delete is a soft
 * delete that clears the active flag.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.administrativo.modelo.Usuario;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.repository.VendedorRepository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class VendedorServiceImpl implements VendedorService {
	
	@Autowired
	private VendedorRepository vendedorRepository;
	@Autowired
	private UsuarioService usuarioService;

	@Transactional(readOnly = true)
	public List<Vendedor> list() {
		return vendedorRepository.list();
	}

	@Transactional(readOnly = true)
	public Vendedor load(long id) {
		// Gives null rather than an Optional when no seller has this id.
		Optional<Vendedor> vendedor = vendedorRepository.findById(id);
		if(vendedor.isPresent()) {
			return vendedor.get();
		}
		return null;
	}

	@Override
	@Transactional(rollbackFor = MaximaException.class)
	public Vendedor save(Vendedor vendedor) throws MaximaException {
		
		// A login held by a different seller is refused. For example, saving id 5 with login "ana"
		// fails when id 7 already has it, but resaving id 5 passes. A blank login is cleared along
		// with the password, so no user is made.
		if (vendedor.getLogin() != null && !vendedor.getLogin().isEmpty()) {
			Vendedor existe = vendedorRepository.getByLogin(vendedor.getLogin());
			if (existe != null && (vendedor.getId() == null || !existe.getId().equals(vendedor.getId()))) {
				throw new MaximaException("Login já cadastrado no sistema.");
			}
		} else {
			vendedor.setLogin(null);
			vendedor.setSenha(null);
		}
		
		vendedor.setSincronizado(false);
		vendedor = vendedorRepository.save(vendedor);
		
		Usuario usuarioVendedor = null;
		if(vendedor.getLogin() != null) {
			
			if(vendedor.getUsuario() == null) {
				// Only a brand-new user account is checked against the user table's logins.
				if(usuarioService.findByLogin(vendedor.getLogin()) != null) {
					throw new MaximaException("Login já cadastrado no sistema.");
				}
				
				Usuario usuario = new Usuario();
				usuario.setAtivo(Boolean.TRUE);
				usuario.setNome(vendedor.getNome());
				usuario.setLogin(vendedor.getLogin());
				usuario.setSenha(vendedor.getSenha());
				usuario.setUltimaAlteracao(LocalDateTime.now());
				usuarioVendedor = usuarioService.save(usuario);			
			} else {
				Usuario usuario = vendedor.getUsuario();
				usuario.setLogin(vendedor.getLogin());
				usuario.setNome(vendedor.getNome());
				usuario.setSenha(vendedor.getSenha());
				usuario.setUltimaAlteracao(LocalDateTime.now());
				usuarioVendedor = usuarioService.save(usuario);
			}
		}
		
		// With no login this sets the user to null, unlinking any earlier account.
		vendedor.setUsuario(usuarioVendedor);
		if(vendedor.getUsuario() != null) {
			// Copies back whatever password the user save stored.
			vendedor.setSenha(vendedor.getUsuario().getSenha());
		}
		
		return vendedorRepository.save(vendedor);
		
	}

	@Override
	public void deleteById(Long id) {
		// get() throws NoSuchElementException for an unknown id.
		Vendedor vendedor = vendedorRepository.findById(id).get();
		vendedor.setAtivo(false);
		vendedorRepository.save(vendedor);
	}

	@Transactional(readOnly=true)
	public List<Vendedor> pesquisa(String valor) {
		// Wraps the term in percent signs for a contains-style pattern.
		return vendedorRepository.pesquisa("%"+valor+"%");
	}
	
	@Override
	@Transactional(readOnly=true)
	public List<Vendedor> listaSincronizar() {
		return vendedorRepository.sincronizar();
	}
	
	@Override
	@Transactional(readOnly=true)
	public List<Vendedor> listaVendedorEstoqueEmpresa() {
		return vendedorRepository.listaEstoqueEmpresa();
	}
}
