/*
 * Service contract for ProdutoComplemento: the generic operations plus a listaTodos query.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.estoque.modelo.ProdutoComplemento;
import br.com.jalrira.generic.GenericService;

import java.util.List;

public interface ProdutoComplementoService extends GenericService<ProdutoComplemento> {
    
    public List<ProdutoComplemento> listaTodos();
}
