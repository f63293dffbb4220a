/*
 * Service contract for DepartamentoImpressora: the generic CRUD operations plus listaCombo for
 * building a selection list.
 */
package br.com.jalrira.food.service;

import br.com.jalrira.food.modelo.DepartamentoImpressora;
import br.com.jalrira.generic.GenericService;

import java.util.List;

public interface DepartamentoImpressoraService extends GenericService<DepartamentoImpressora>  {

    public List<DepartamentoImpressora> listaCombo();
}
