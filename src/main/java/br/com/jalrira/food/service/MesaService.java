/*
 * Service contract for Comanda entities: generic CRUD plus bulk creation of numbered comandas and
 * two listings of occupied ones.
 */
package br.com.jalrira.food.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.food.modelo.Comanda;
import br.com.jalrira.generic.GenericService;

import java.util.List;

public interface MesaService extends GenericService<Comanda>{
        
    public void geraComandas(int quantidade, int numeroInicial, int digitos, boolean mesa) throws MaximaException;    
    
    public List<Comanda> listaOcupadas();   
    
    public List<Comanda> listaOcupadasOrderEmissao();
}
