/*
 * Municipio service that hands each operation to MunicipioRepository inside a Spring transaction.
 * Queries run read-only. save and deleteById use the class-wide transaction, which also rolls back
 * when the checked MaximaException is thrown. Each save clears the sincronizado flag before
 * persisting, and listaSincronizar reads back through the repository's sincronizar query.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.repository.MunicipioRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class MunicipioServiceImpl implements MunicipioService {
	
	@Autowired
	private MunicipioRepository municipioRepository;
	
	@Transactional(readOnly=true)
	public List<Municipio> list() {
		return municipioRepository.list();
	}
	
	@Transactional(readOnly=true)
	public List<Municipio> list(Estado estado) {
		// estado must not be null, since getId is called on it; only that id reaches the
		// repository.
		return municipioRepository.list(estado.getId());
	}
	
	@Transactional(readOnly=true)
	public Municipio load(long id) {
		// A missing id yields null rather than an empty Optional or an exception.
		Optional<Municipio> municipio = municipioRepository.findById(id);
		if(municipio.isPresent()) {
			return municipio.get();
		}
		return null;
	}

	@Override
	public Municipio save(Municipio municipio) throws MaximaException {
		// Every save, insert or update, sets sincronizado to FALSE on the caller's entity before
		// it is persisted.
		municipio.setSincronizado(Boolean.FALSE);
		return municipioRepository.save(municipio);
	}

	@Override
	public void deleteById(Long id) throws MaximaException {
		municipioRepository.deleteById(id);
	}

	@Override
	@Transactional(readOnly=true)
	public List<Municipio> lista(String valor) {
		// The term is wrapped in % wildcards, so "Rio" becomes "%Rio%"; a null valor becomes the
		// literal "%null%".
		return municipioRepository.pesquisa("%"+valor+"%");
	}
	
	@Override
	@Transactional(readOnly=true)
	public Municipio getByIbge(String ibge) {
		return municipioRepository.getByIbge(ibge);
	}

	@Override
	@Transactional(readOnly=true)
	public List<Municipio> listaSincronizar() {
		return municipioRepository.sincronizar();
	}
}
