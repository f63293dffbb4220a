/*
 * Veiculo service that hands each operation to VeiculoRepository under Spring transactions. list
 * and load are read-only. save, deleteById, lista and combo run in the class-wide read-write
 * transaction, which also rolls back on MaximaException.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.modelo.Veiculo;
import br.com.jalrira.geral.repository.VeiculoRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class VeiculoServiceImpl implements VeiculoService {
	
	@Autowired
	private VeiculoRepository veiculoRepository;
	
	@Transactional(readOnly=true)
	public List<Veiculo> list() {
		return veiculoRepository.list();
	}
	
	@Transactional(readOnly=true)
	public List<Veiculo> list(Estado estado) {
		// estado must not be null; only its id is passed on.
		return veiculoRepository.list(estado.getId());
	}
	
	@Transactional(readOnly=true)
	public Veiculo load(long id) {
		// An absent id returns null instead of throwing.
		Optional<Veiculo> veiculo = veiculoRepository.findById(id);
		if(veiculo.isPresent()) {
			return veiculo.get();
		}
		return null;
	}

	@Override
	public Veiculo save(Veiculo veiculo) throws MaximaException {
		return veiculoRepository.save(veiculo);
	}
	
	@Override
	public void deleteById(Long id) throws MaximaException{
		veiculoRepository.deleteById(id);
	}

	@Override
	public List<Veiculo> lista(String valor) {
		// valor is wrapped as "%valor%", so "Gol" searches for "%Gol%".
		return veiculoRepository.pesquisa("%"+valor+"%");
	}

	public List<Veiculo> combo() {

		List<Veiculo> lista = new ArrayList<Veiculo>();
		// Index 0 always holds null, so callers iterating this list must handle a null entry.
		lista.add(null);
		lista.addAll(veiculoRepository.pesquisa("%%"));
		return lista;
	}
}
