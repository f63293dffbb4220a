/*
 * Service contract for Entregador, adding a name lookup filtered by the ativo flag to the generic
 * CRUD.
 */
package br.com.jalrira.food.service;

import br.com.jalrira.delivery.modelo.Entregador;
import br.com.jalrira.generic.GenericService;

import java.util.List;

public interface EntregadorService extends GenericService<Entregador> {
    
    public List<Entregador> listaPorNome(String nome, boolean ativo);

}
