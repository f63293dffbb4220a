package br.com.jalrira.geral.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Vendedor;

import java.util.List;

public interface VendedorService {

	List<Vendedor> list();
	
	List<Vendedor> pesquisa(String valor);

	Vendedor load(long id);

	Vendedor save(Vendedor vendedor) throws MaximaException;

	void deleteById(Long id);
	
	List<Vendedor> listaSincronizar();

	/**
	 * Método que retorna vendedores que são empresa ou cadastrado como Estoque
	 */
	List<Vendedor> listaVendedorEstoqueEmpresa();

}
