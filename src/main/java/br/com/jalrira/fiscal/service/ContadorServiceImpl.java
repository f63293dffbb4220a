/*
 * Transactional service over ContadorRepository that turns duplicate lookups and database
 * constraint failures into the Maxima exception types its callers declare.
 */
package br.com.jalrira.fiscal.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.fiscal.modelo.Contador;
import br.com.jalrira.fiscal.repository.ContadorRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class ContadorServiceImpl implements ContadorService {

	@Autowired
	private ContadorRepository contadorRepository;

	@Override
	@Transactional(readOnly = true)
	public Contador getById(Long id) {
		// Throws NoSuchElementException from Optional.get when the id is unknown.
		return contadorRepository.findById(id).get();
	}

	@Override
	@Transactional(readOnly = true)
	public Contador getByCnpj(String cnpj) throws MaximaValidacaoException {
		// An empty list returns null, two or more active matches raise MaximaValidacaoException,
		// and exactly one match is returned.
		List<Contador> list = contadorRepository.getByCnpj(cnpj);

		if (list.isEmpty()) {
			return null;
		}

		if (list.size() > 1) {
			throw new MaximaValidacaoException("Existe mais de um contador cadastrado para o mesmo " + "cnpj.");
		}

		return list.get(0);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Contador> list(String pesquisa) {
		// Wraps the text as %text%, so "ana" finds any active name containing it.
		return contadorRepository.pesquisa("%" + pesquisa + "%");
	}

	@Override
	public Contador save(Contador contador) throws MaximaException {
		return contadorRepository.save(contador);
	}

	@Override
	public void delete(Contador contador) throws MaximaException {
		// getOne yields a reference without loading the row, which is enough to issue the delete.
		contador = contadorRepository.getOne(contador.getId());

		try {
			contadorRepository.delete(contador);
			// Flushing runs the DELETE now, so a foreign-key violation is raised inside this try
			// and converted; without it the failure would come at commit, outside the catch.
			contadorRepository.flush();
		} catch (DataIntegrityViolationException e) {
			// MaximaException is in rollbackFor, so the transaction rolls back.
			throw new MaximaException("Contador não pode ser excluído.\nExiste vínculos no banco de dados.");
		}
	}

}
