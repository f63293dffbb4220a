/*
 * Spring service that answers Promocao lookups by passing the codigo straight to
 * PromocaoRepository, with no checks on the argument or the result.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.Promocao;
import br.com.jalrira.estoque.repository.PromocaoRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Both exceptions are checked, so they are listed to make a throw roll the transaction back;
 * Spring rolls back only on unchecked exceptions by default.
 */
@Service
@Transactional(rollbackFor = {MaximaException.class, MaximaValidacaoException.class})
public class PromocaoServiceImpl implements PromocaoService {

	@Autowired
	private PromocaoRepository promocaoRepository;
	
	@Override
	public Promocao getByCodigo(String codigo) {
		return promocaoRepository.getByCodigo(codigo);
	}

}
