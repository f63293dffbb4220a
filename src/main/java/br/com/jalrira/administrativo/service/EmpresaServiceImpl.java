/*
 * Loads the Empresa as the first repository row in a read-only transaction, and saves it by
 * delegating to the repository.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.administrativo.repository.EmpresaRepository;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Empresa;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = {
	MaximaException.class
})
public class EmpresaServiceImpl implements EmpresaService {

	@Autowired
	private EmpresaRepository empresaRepository;

	@Override
	@Transactional(readOnly = true)
	public Empresa load() {
		List<Empresa> list = empresaRepository.findAll();
		// No rows gives null rather than an exception; otherwise only the first row in the
		// returned list is used.
		if (list.isEmpty()) {
			return null;
		} else {
			return list.get(0);
		}
	}

	// Runs in the class-level transaction, which also rolls back on MaximaException.
	@Override
	public Empresa save(Empresa empresa) throws MaximaException {
		return empresaRepository.save(empresa);
	}

}
