/*
 * Declares the return (devolução) operations: salva records a return from an order with a given
 * return type, and delete undoes a recorded return.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.DevolucaoTipo;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.VendaProduto;

public interface DevolucaoService {

    VendaProduto salva(Pedido pedido, DevolucaoTipo tipo) throws MaximaValidacaoException, MaximaException;

    VendaProduto delete(VendaProduto venda) throws MaximaValidacaoException, MaximaException;
}
