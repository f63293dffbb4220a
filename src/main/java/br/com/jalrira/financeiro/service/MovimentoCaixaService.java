/*
 * Declares the operations on a cash session: opening and closing it, looking up the open one for a
 * given cash register, recording withdrawals and deposits, and reporting sales, receipts and
 * withdrawals for a session or a period.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.financeiro.bean.MovimentoCaixaItemVendidoBean;
import br.com.jalrira.financeiro.bean.MovimentoCaixaRecebimentoBean;
import br.com.jalrira.financeiro.modelo.Caixa;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaSangria;
import br.com.jalrira.generic.GenericService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

public interface MovimentoCaixaService extends GenericService<MovimentoCaixa> {

    /**
     * Declared to throw MaximaException, so opening a session can be refused.
     */
    MovimentoCaixa inicia(MovimentoCaixa movimentoCaixa) throws MaximaException;

    MovimentoCaixa getCaixaAberto(long caixa_id);

    List<MovimentoCaixaRecebimentoBean> lista(MovimentoCaixa movimentoCaixa);

    /**
     * A withdrawal returns the withdrawal record it creates, while a deposit below returns the
     * updated session.
     */
    MovimentoCaixaSangria sangria(MovimentoCaixa movimentoCaixa, BigDecimal valor, FormaPagamento formaPagamento, String observacao);

    MovimentoCaixa suprimento(MovimentoCaixa movimentoCaixa, BigDecimal valor, FormaPagamento formaPagamento, String observacao);

    void finaliza(MovimentoCaixa movimentoCaixa) throws MaximaException;

    /**
     * Lists sessions whose times fall in the period for one cash register.
     */
    List<MovimentoCaixa> lista(LocalDateTime inicio, LocalDateTime fim, Caixa caixa);

    List<MovimentoCaixaSangria> sangrias(LocalDateTime inicio, LocalDateTime fim, String filtro);

    /**
     * The category list lets callers restrict the sold-items report to those product categories.
     */
    List<MovimentoCaixaItemVendidoBean> itensVendidos(MovimentoCaixa movimentoCaixa, List<CategoriaProduto> categorias);
    
    BigDecimal quantidadeVendas(MovimentoCaixa movimentoCaixa);

    BigDecimal quantidadeItensVendidos(MovimentoCaixa movimentoCaixa);

    BigDecimal ticketVendas(MovimentoCaixa movimentoCaixa);

    BigDecimal ticketProdutos(MovimentoCaixa movimentoCaixa);

    /**
     * Takes only the session id and may refuse with a validation exception.
     */
    void imprime(Long movimentoCaixaId) throws MaximaValidacaoException;
}
