/*
 * Declares the operations on external-sale client records: confirming one against a Cliente,
 * listing, searching by a text value, loading by id, saving, and deleting by id.
 */
package br.com.jalrira.vendasexternas.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.vendasexternas.modelo.ClienteVendaExterna;

import java.util.List;

public interface ClienteVendaExternaService {

	void confirma(ClienteVendaExterna clienteVendaExterna, Cliente cliente) throws MaximaException;

	List<ClienteVendaExterna> list();

	List<ClienteVendaExterna> pesquisa(String valor);

	ClienteVendaExterna load(long id);

	ClienteVendaExterna save(ClienteVendaExterna clienteVendaExterna) throws MaximaException;

	void deleteById(Long id) throws MaximaException;

}
