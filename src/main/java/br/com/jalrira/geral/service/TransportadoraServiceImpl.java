/*
 * Transportadora service that wraps each search term in % wildcards before handing it to
 * TransportadoraRepository. Reads run in read-only transactions. save, delete and combo run in the
 * class-wide transaction, which also rolls back on MaximaException. getByCpf and delete turn
 * duplicate results and constraint violations into MaximaException messages.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Transportadora;
import br.com.jalrira.geral.repository.TransportadoraRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class TransportadoraServiceImpl implements TransportadoraService {

	@Autowired
	private TransportadoraRepository transportadoraRepository;

	@Transactional(readOnly = true)
	public Transportadora getById(Long id) {

		Optional<Transportadora> transportadora = transportadoraRepository.findById(id);
		if (transportadora.isPresent()) {
			return transportadora.get();
		}
		return null;
	}

	@Transactional(readOnly = true)
	public Transportadora getByCpf(String cpf) throws MaximaException {

		// Zero matches return null and one match returns that record. Two or more raise
		// MaximaException, for example two rows sharing one CPF/CNPJ.
		List<Transportadora> transportadoras = transportadoraRepository.listaPorCpf(cpf);
		if (transportadoras.isEmpty()) {
			return null;
		}
		if (transportadoras.size() == 1) {
			return transportadoras.get(0);
		}
		throw new MaximaException("Mais de um transportadora cadastrado para o CPF/CNPJ informado.");
	}

	@Transactional(readOnly = true)
	public List<Transportadora> list(String pesquisa, Boolean todos) {

		
		if ((todos == null) || (todos)) {
			return transportadoraRepository.pesquisa("%" + pesquisa + "%");
		} else {
			return transportadoraRepository.pesquisaTodos("%" + pesquisa + "%");
		}
		
	}

	@Transactional(readOnly = true)
	public List<Transportadora> list(Long cidadeId, String pesquisa, Boolean todos) {
		if ((todos == null) || (todos)) {
			return transportadoraRepository.pesquisa("%" + pesquisa + "%", cidadeId);
		} else {
			return transportadoraRepository.pesquisaTodos("%" + pesquisa + "%", cidadeId);
		}
	}

	public Transportadora save(Transportadora transportadora) throws MaximaException {

		transportadora = transportadoraRepository.save(transportadora);
		return transportadora;
	}

	public void delete(Transportadora transportadora) throws MaximaException {
		// The argument is swapped for a reference fetched by its id, so only getId of the passed
		// object matters.
		transportadora = transportadoraRepository.getOne(transportadora.getId());

		try {
			transportadoraRepository.delete(transportadora);
			// flush forces the delete to run now, so a constraint violation is thrown inside this
			// try and becomes MaximaException, rolling back the transaction. Without it, the error
			// would surface at commit, outside the catch.
			transportadoraRepository.flush();
		} catch (DataIntegrityViolationException e) {
			throw new MaximaException("Transportadora não pode ser excluído.\nExiste vínculos no banco de dados.");
		}

	}

	@Transactional(readOnly = true)
	public List<Transportadora> pesquisa(String valor) {
		return transportadoraRepository.pesquisa("%" + valor + "%");
	}

	@Override
	@Transactional(readOnly = true)
	public List<Transportadora> listaPorCidades(String valor) {
		return transportadoraRepository.listaPorCidades("%" + valor + "%");
	}

	@Override
	public List<Transportadora> combo() {
		List<Transportadora> lista = new ArrayList<Transportadora>();
		// The result always starts with a null element, followed by what pesquisa returns for
		// "%%".
		lista.add(null);
		lista.addAll(transportadoraRepository.pesquisa("%%"));
		return lista;
	}
}
