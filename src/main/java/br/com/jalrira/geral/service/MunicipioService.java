/*
 * Defines the municipality operations: full and per-state lists, name search, load by id, save,
 * delete by id, lookup by IBGE code and the list awaiting synchronisation.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.modelo.Municipio;

import java.util.List;

public interface MunicipioService {

    public List<Municipio> list();

    /**
     * Takes an Estado, whereas the repository's filtered list takes a state id.
     */
    public List<Municipio> list(Estado estado);

    public List<Municipio> lista(String valor);

    public Municipio load(long id);

    public Municipio save(Municipio municipio) throws MaximaException;

    public void deleteById(Long id) throws MaximaException;

    public Municipio getByIbge(String codigoIbge);

    List<Municipio> listaSincronizar();

}
