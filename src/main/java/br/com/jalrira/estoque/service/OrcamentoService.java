/*
 * Contract for Orcamento records built from a Pedido. It covers creating or refreshing one from a
 * Pedido, loading one, listing and reading items, soft deletion and printing.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.modelo.OrcamentoItem;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.geral.modelo.Cliente;

import java.time.LocalDate;
import java.util.List;

public interface OrcamentoService {

    /**
     * Turns the given Pedido into an Orcamento. A non-null Cliente is attached to the Pedido
     * first.
     */
    public Orcamento salva(Pedido pedido, Cliente cliente) throws MaximaException;

    public Orcamento getById(long id);

    public List<Orcamento> lista(LocalDate dataInicio, LocalDate dataFinal, String filtro);

    public List<OrcamentoItem> itens(Orcamento orcamento);

    public void delete(Orcamento orcamento) throws MaximaException;

    /**
     * Fails with MaximaException when the Orcamento cannot be printed.
     */
    public void imprime(Orcamento orcamento) throws MaximaException;
}
