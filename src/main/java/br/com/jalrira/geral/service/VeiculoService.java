/*
 * Contract for listing, searching, loading, saving and deleting Veiculo records; save and
 * deleteById declare MaximaException.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.modelo.Veiculo;

import java.util.List;

public interface VeiculoService {

	List<Veiculo> list();

	List<Veiculo> list(Estado estado);
	
	List<Veiculo> lista(String valor);

	Veiculo load(long id);

	Veiculo save(Veiculo veiculo) throws MaximaException;

	void deleteById(Long id) throws MaximaException;

	List<Veiculo> combo();
}
