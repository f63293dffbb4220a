/*
 * Defines the Estado operations: lists, name search, load by id, save, delete by id and the list
 * awaiting synchronisation.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Estado;

import java.util.List;

public interface EstadoService {

    public List<Estado> list();

    public List<Estado> lista(String valor);

    public Estado load(long id);

    public Estado save(Estado estado) throws MaximaException;

    public void deleteById(Long id) throws MaximaException;

    List<Estado> listaSincronizar();

}
