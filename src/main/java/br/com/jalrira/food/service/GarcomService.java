/*
 * Service contract for Garcon, extending the generic CRUD with a lookup by name and ativo flag.
 */
package br.com.jalrira.food.service;

import br.com.jalrira.food.modelo.Garcon;
import br.com.jalrira.generic.GenericService;

import java.util.List;

public interface GarcomService extends GenericService<Garcon> {

    public List<Garcon> listaPorNome(String nome, boolean ativo);
}
