/*
 * Service contract for ProdutoObservacao that adds nothing to the generic operations.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.estoque.modelo.ProdutoObservacao;
import br.com.jalrira.generic.GenericService;

public interface ProdutoObservacaoService extends GenericService<ProdutoObservacao> {    
    
}
