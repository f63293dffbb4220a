/*
 * Contract of the product sale service. It records a sale from a Pedido and Cliente and closes it
 * at the PDV with one condition or with several VendaProdutoFaturamento entries. It also reverses
 * sales and faturamentos, and queries sales by period, client, vendedor, cash movement or status
 * for listings, totals, reports and charts. Saving, closing, grouping, deleting and printing
 * methods declare the checked MaximaException, which callers must handle.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.delivery.modelo.Entregador;
import br.com.jalrira.estoque.bean.VendaProdutoItemBean;
import br.com.jalrira.estoque.bean.VendaProdutoItemOrderBy;
import br.com.jalrira.estoque.bean.VendasCategoriasBean;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.TipoMovimentacao;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.relatorio.bean.RelatorioVendaProdutoPorDiaBean;
import br.com.jalrira.estoque.relatorio.dto.VendaProdutoGraficoDto;
import br.com.jalrira.financeiro.bean.MovimentoCaixaItemVendidoBean;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.modelo.ContaReceber;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface VendaProdutoService {

	VendaProduto getById(Long id);

	VendaProduto getByPedido(Long id);

	VendaProduto getUltima(Long id);

	VendaProduto getUltimaMovimentoCaixa(Long id);

	/**
	 * Salva a venda e baixa o estoque (retira)
	 */
	VendaProduto salva(Pedido pedido, Cliente cliente, TipoMovimentacao tipoMovimentacao) throws MaximaException;

	/**
	 * Overload of salva that also takes the Entregador for the sale.
	 */
	VendaProduto salva(Pedido pedido, Cliente cliente, TipoMovimentacao tipoMovimentacao, Entregador entregador) throws MaximaException;

	/**
	 * PDV closing with a single CondicaoRecebimento, with the sale total and the amount paid
	 * passed as separate values.
	 */
	VendaProduto fechamentoPDV(Pedido pedido, Cliente cliente, CondicaoRecebimento condicaoRecebimento,
			BigDecimal valorTotal, BigDecimal valorPago) throws MaximaException;

	/**
	 * Overload that takes a list of VendaProdutoFaturamento in place of one condition and a paid
	 * amount, plus the sale total.
	 */
	VendaProduto fechamentoPDV(Pedido pedido, Cliente cliente, List<VendaProdutoFaturamento> faturamentos, BigDecimal valorTotal) throws MaximaException;

	/**
	 * Realiza o fechamento apenas gerando um faturamento 'sem faturamento'
	 */
	VendaProduto fechamentoSemFaturamento(Pedido pedido, Cliente cliente) throws MaximaException;
	
	/**
	 * Works on an existing VendaProduto rather than on a Pedido, taking its faturamentos and a
	 * value and returning the resulting sale.
	 */
	VendaProduto faturamento(VendaProduto v, List<VendaProdutoFaturamento> faturamentos, BigDecimal valor) throws MaximaException;

	/**
	 * Takes several sales and returns a single VendaProduto.
	 */
	VendaProduto agrupa(List<VendaProduto> vendas) throws MaximaException;

	/**
	 * Exclui a venda, estorna o movimento de caixa e devolve o estoque
	 */
	VendaProduto delete(VendaProduto vendaProduto) throws MaximaException;

	VendaProduto deleteFaturamento(VendaProduto v, Boolean cancelaQuandoZerado) throws MaximaException;

	VendaProduto getByContaReceber(ContaReceber contaReceber);

	List<VendaProduto> lista(LocalDate inicio, LocalDate fim, String statusVenda);

	List<VendaProduto> emAberto(LocalDate inicio, LocalDate fim, String textoPesquisa);

	/**
	 * faturadas is overloaded to filter either by free text or by a Cliente over the same date
	 * range.
	 */
	List<VendaProduto> faturadas(LocalDate inicio, LocalDate fim, String textoPesquisa);

	List<VendaProduto> faturadas(LocalDate inicio, LocalDate fim, Cliente cliente);

	/**
	 * Returns untyped Object[] rows, so callers depend on the element order inside each row.
	 */
	List<Object[]> faturamentos(LocalDate inicio, LocalDate fim, Vendedor vendedor);

	List<VendaProduto> listaCondicional(String textoPesquisa);

	List<VendaProduto> listaEmEntrega(String textoPesquisa);

	/**
	 * Overload with explicit finalizado and cancelada filters. totalLista and liquidoLista take
	 * the same five parameters, so a listing and its sums can share one set of filters.
	 */
	List<VendaProduto> lista(LocalDate data, LocalDate data2, Boolean finalizado, Boolean cancelada, String statusVenda);

	BigDecimal totalLista(LocalDate data, LocalDate data2, Boolean finalizado, Boolean cancelada, String statusVenda);

	BigDecimal liquidoLista(LocalDate data, LocalDate data2, Boolean finalizado, Boolean cancelada,
			String statusVenda);
	
	BigDecimal total(LocalDate data, LocalDate data2, String statusVenda);

	List<VendaProduto> listaPorMovimentoCaixa(MovimentoCaixa movimentoCaixa);

	/**
	 * Same cash-movement lookup as listaPorMovimentoCaixa, limited by its name to sales not yet
	 * billed.
	 */
	List<VendaProduto> listaPorMovimentoCaixaSemFaturar(MovimentoCaixa movimentoCaixa);

	List<VendaProdutoItem> listItens(VendaProduto vendaProduto);

	List<ContaReceberParcela> listParcelas(VendaProduto vendaProduto);

	List<VendaProdutoFaturamento> listaFaturamentos(VendaProduto vendaProduto);

	BigDecimal totalPorPeriodo(LocalDate inicio, LocalDate fim);

	BigDecimal totalCondicaoPagamento(LocalDate inicio, LocalDate fim, CondicaoRecebimento condicaoRecebimento);

	BigDecimal quantidadeCondicaoPagamento(LocalDate inicio, LocalDate fim, CondicaoRecebimento condicaoRecebimento);

	/**
	 * relatorio is overloaded: this form returns the sale entities filtered by cancellation,
	 * client and vendedor, while the next one returns per-day beans.
	 */
	List<VendaProduto> relatorio(LocalDate inicio, LocalDate fim, Boolean cancelado, Cliente cliente, Vendedor vendedor);

	List<RelatorioVendaProdutoPorDiaBean> relatorio(LocalDate inicio, LocalDate fim, Vendedor vendedor);

	List<VendaProdutoGraficoDto> grafico(LocalDate inicio, LocalDate fim, Boolean cancelado, Cliente cliente);

	/**
	 * Product report that also filters by category; ordering is chosen by VendaProdutoItemOrderBy
	 * together with ordemDecrescente.
	 */
	List<VendaProdutoItemBean> relatorioProdutos(LocalDate inicio, LocalDate fim, Boolean cancelado, Cliente cliente,
			Vendedor vendedor, CategoriaProduto categoria, Boolean ordemDecrescente, VendaProdutoItemOrderBy orderBy);	

	/**
	 * Grouped product reports come in two forms, one filtered by Vendedor and one by Cliente, each
	 * with the period and cancellation flag.
	 */
	List<VendaProdutoItemBean> relatorioProdutosAgrupados(LocalDate inicio, LocalDate fim, Boolean cancelado,
			Vendedor vendedor);

	List<VendaProdutoItemBean> relatorioProdutosAgrupadosCliente(LocalDate inicio, LocalDate fim, Boolean cancelado,
			Cliente cliente);

	void imprimeUltimaVenda() throws MaximaException;

	void imprimeVenda(VendaProduto vendaProduto) throws MaximaException;

	void imprimeOS(VendaProduto vendaProduto) throws MaximaException;

	List<VendasCategoriasBean> vendasCategorias(LocalDate inicio, LocalDate fim);

	/**
	 * Lists items sold within one cash movement as MovimentoCaixaItemVendidoBean rows.
	 */
	List<MovimentoCaixaItemVendidoBean> listaProdutosPorMovimentoCaixa(MovimentoCaixa movimentoCaixa);

	/**
	 * Returns a single VendaProduto, not a list, and declares no checked exception.
	 */
	VendaProduto listaPdvToErp();

	void testeFaturamento();

	
}
