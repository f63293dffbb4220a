/*
 * Implements the external-sale client service over two repositories, one for the external records
 * and one for Cliente. The class-level @Transactional runs every method in a transaction, and the
 * query methods narrow it to read-only.
 */
package br.com.jalrira.vendasexternas.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.repository.ClienteRepository;
import br.com.jalrira.vendasexternas.modelo.ClienteVendaExterna;
import br.com.jalrira.vendasexternas.repository.ClienteVendaExternaRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ClienteVendaExternaServiceImpl implements ClienteVendaExternaService {

	@Autowired
	private ClienteVendaExternaRepository clienteVendaExternaRepository;

	@Autowired
	private ClienteRepository clienteRepository;

	@Override
	public void confirma(ClienteVendaExterna clienteVendaExterna, Cliente cliente) throws MaximaException {
		// The Cliente is saved first so the reloaded record can point at the persisted instance.
		// The lookup below runs in the same transaction, so if it throws, this save is rolled back
		// as well.
		cliente = clienteRepository.save(cliente);
		// Only the argument's id is used here: the record is re-read, and Optional.get throws
		// NoSuchElementException when no record has that id. The changes below go to this reloaded
		// instance, not to the object the caller passed in.
		clienteVendaExterna = clienteVendaExternaRepository.findById(clienteVendaExterna.getId()).get();
		clienteVendaExterna.setCliente(cliente);
		clienteVendaExterna.setConfirmado(Boolean.TRUE);
		clienteVendaExterna.setCadastrado(Boolean.TRUE);
		clienteVendaExternaRepository.save(clienteVendaExterna);
	}

	@Override
	@Transactional(readOnly = true)
	public List<ClienteVendaExterna> list() {
		return clienteVendaExternaRepository.list();
	}

	@Override
	@Transactional(readOnly = true)
	public ClienteVendaExterna load(long id) {
		// Optional.get throws NoSuchElementException when the id is not found, instead of
		// returning null.
		return clienteVendaExternaRepository.findById(id).get();
	}

	@Override
	public ClienteVendaExterna save(ClienteVendaExterna clienteVendaExterna) throws MaximaException {
		return clienteVendaExternaRepository.save(clienteVendaExterna);
	}

	@Override
	public void deleteById(Long id) {
		clienteVendaExternaRepository.deleteById(id);
	}

	@Override
	@Transactional(readOnly = true)
	public List<ClienteVendaExterna> pesquisa(String valor) {
		return clienteVendaExternaRepository.list();
	}

}
