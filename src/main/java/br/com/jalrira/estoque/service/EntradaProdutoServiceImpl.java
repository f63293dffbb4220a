/*
 * Records stock entries (goods received) and their items, keeping each product's stock, last cost
 * and sale price in step, and writing a ProdutoExtrato row for every stock change. salva checks
 * the cash-register requirement and the invoice access key, then saves the header first so its id
 * can tag items and statement rows. It applies each item according to whether it is new or flagged
 * excluded, and finally recomputes the totals. delete undoes a whole entry by subtracting every
 * item's converted quantity; the other methods pass queries through to the repositories, with
 * relatorioProdutos mapping raw result rows into report beans.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.bean.EntradaProdutoItemOrderBy;
import br.com.jalrira.estoque.bean.RelatorioEntradaProdutoItemBean;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.estoque.modelo.EntradaProdutoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;
import br.com.jalrira.estoque.modelo.ProdutoExtratoTipo;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.repository.EntradaProdutoItemRepository;
import br.com.jalrira.estoque.repository.EntradaProdutoRepository;
import br.com.jalrira.estoque.repository.PedidoItemRepository;
import br.com.jalrira.estoque.repository.PedidoRepository;
import br.com.jalrira.estoque.repository.ProdutoExtratoRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.repository.ContaReceberParcelaRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaRepository;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * rollbackFor makes a MaximaException thrown part-way through a call roll back the saves already
 * made in that same call, such as a header saved before a later check fails.
 */
@Service
@Transactional(rollbackFor = MaximaException.class)
public class EntradaProdutoServiceImpl implements EntradaProdutoService {

	@Autowired
	private EntradaProdutoRepository entradaProdutoRepository;

	@Autowired
	private EntradaProdutoItemRepository entradaProdutoItemRepository;

	@Autowired
	private ContaReceberParcelaRepository contaReceberParcelaRepository;

	@Autowired
	private PedidoRepository pedidoRepository;

	@Autowired
	private PedidoItemRepository pedidoItemRepository;

	@Autowired
	private MovimentoCaixaRepository movimentoCaixaRepository;

	@Autowired
	private ProdutoRepository produtoRepository;

	@Autowired
	private ProdutoExtratoRepository produtoExtratoRepository;

	@Autowired
	private ConfiguracaoRepository configuracaoRepository;

	@Autowired
	private VendaProdutoRepository vendaProdutoRepository;

	@Transactional(readOnly = true)
	@Override
	public EntradaProduto getById(final Long id) {
		// Returns null rather than throwing when no entry has this id, so callers must check for
		// null.
		final Optional<EntradaProduto> entradaProduto = this.entradaProdutoRepository.findById(id);
		if (!entradaProduto.isPresent()) {
			return null;
		}
		return entradaProduto.get();
	}

	@Override
	public EntradaProduto salva(EntradaProduto entradaProduto, final List<EntradaProdutoItem> itens)
			throws MaximaException {
		final Configuracao conf = this.configuracaoRepository.load();
		// When the configuration ties entries to the cash register, the open movement for the
		// register id in property caixa_id (default 1) is attached. With no open movement the save
		// is refused before anything is written.
		if (conf.getEntradaProdutoCaixa()) {
			final MovimentoCaixa movimentoCaixa = this.movimentoCaixaRepository
					.getCaixaAberto(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1")));
			if (movimentoCaixa == null) {
				throw new MaximaException("Nenhum movimento de caixa aberto. Não é permitido continuar.");
			}
			entradaProduto.setMovimentoCaixa(movimentoCaixa);
		}
		// A blank or null access key skips the duplicate check entirely.
		if (entradaProduto.getNfeChaveAcesso() != null && !entradaProduto.getNfeChaveAcesso().isEmpty()) {
			boolean existe = false;
			final List<EntradaProduto> lista = this.entradaProdutoRepository
					.listaPorChaveAcesso(entradaProduto.getNfeChaveAcesso());
			for (final EntradaProduto ep : lista) {
				// A new entry (no id yet) clashes with any stored entry holding the same key. An
				// entry being edited clashes only with one whose id differs, so re-saving itself
				// passes.
				if (entradaProduto.getId() == null) {
					existe = true;
					break;
				}
				if (entradaProduto.getId() != null && !ep.getId().equals(entradaProduto.getId())) {
					existe = true;
					break;
				}
			}
			if (existe) {
				throw new MaximaException("Nota fiscal já cadastrada para entrada de produto.");
			}
		}
		// Saved before the items so it has an id for the item links and for the "ENTRADA [id]"
		// statement text.
		entradaProduto = this.entradaProdutoRepository.save(entradaProduto);
		BigDecimal valorProdutos = BigDecimal.ZERO;
		for (EntradaProdutoItem item : itens) {

			// get() throws if the product no longer exists; that runtime exception aborts and
			// rolls back the whole save.
			Produto produto = this.produtoRepository.findById(item.getProduto().getId()).get();

			// Captured before any change so the statement row can show stock before and after.
			final BigDecimal estoqueAnterior = produto.getEstoqueAtual();
			BigDecimal quantidade = item.getQuantidade();
			BigDecimal precoCusto = item.getPrecoCusto();

			// The conversion factor turns purchase units into stock units: 2 boxes with factor 12
			// and cost 30.00 become quantity 24.0000 at unit cost 2.50. A null or non-positive
			// factor leaves both values as entered.
			if (item.getFatorConversao() != null && item.getFatorConversao().compareTo(BigDecimal.ZERO) > 0) {
				quantidade = quantidade.multiply(item.getFatorConversao()).setScale(4, RoundingMode.HALF_EVEN);
				precoCusto = precoCusto.divide(item.getFatorConversao(), 2, RoundingMode.HALF_EVEN);
			}

			// A new item adds stock and updates the product. A new item already flagged excluded
			// is neither saved nor counted in the totals.
			if (item.getId() == null) {
				if (!item.getExcluido()) {
					item.setEntradaProduto(entradaProduto);
					item = this.entradaProdutoItemRepository.save(item);
					produto.setEstoqueAtual(produto.getEstoqueAtual().add(quantidade));

					// Last cost changes only when the entry asks for it, while the sale price is
					// always copied from the item.
					if (entradaProduto.getAtualizarCusto()) {
						produto.setUltimoCusto(precoCusto);
					}
					produto.setPrecoVenda(item.getPrecoVenda());

					// Cleared on every stock change so the product is treated as changed.
					produto.setSincronizado(false);
					produto = this.produtoRepository.save(produto);

					final ProdutoExtrato produtoExtrato = new ProdutoExtrato(produto, LocalDate.now(),
							"ENTRADA [" + entradaProduto.getId() + "]", quantidade, "", estoqueAnterior,
							produto.getEstoqueAtual(), ProdutoExtratoTipo.ENTRADA);

					this.produtoExtratoRepository.save(produtoExtrato);
				}
			} else if (item.getExcluido()) {
				item.setAtivo(Boolean.FALSE);
				item = this.entradaProdutoItemRepository.save(item);
				produto.setEstoqueAtual(produto.getEstoqueAtual().subtract(quantidade));
				produto.setSincronizado(false);
				produto = this.produtoRepository.save(produto);

				final ProdutoExtrato produtoExtrato = new ProdutoExtrato(produto, LocalDate.now(),
						"ENTRADA [" + entradaProduto.getId() + "]", MaximaNumber.negativa(quantidade), "",
						estoqueAnterior, produto.getEstoqueAtual(), ProdutoExtratoTipo.ENTRADA_ITEM_DELETE);

				this.produtoExtratoRepository.save(produtoExtrato);
			}
			// Totals sum each item's stored totalCusto, not the converted quantity and cost
			// computed above.
			if (!item.getExcluido()) {
				valorProdutos = valorProdutos.add(item.getTotalCusto());
			}
		}
		entradaProduto.setValorProdutos(valorProdutos);
		// Example: items 150.00 plus freight 10.00 give a total of 160.00. If every item is
		// removed and there is no freight, the total is zero and the entry is marked excluded.
		entradaProduto.setTotal(valorProdutos.add(entradaProduto.getFrete()));
		if (entradaProduto.getTotal().compareTo(BigDecimal.ZERO) == 0) {
			entradaProduto.setExcluida(true);
		}
		return this.entradaProdutoRepository.save(entradaProduto);
	}

	@Override
	public EntradaProduto delete(EntradaProduto entradaProduto) throws MaximaException {
		// Reloaded so the excluded flag and items reflect stored state rather than the caller's
		// copy.
		entradaProduto = this.entradaProdutoRepository.findById(entradaProduto.getId()).get();
		if (entradaProduto.getExcluida()) {
			throw new MaximaException("Entrada de produto já removida.");
		}
		// Deletion is blocked while a linked sale exists that is not itself excluded.
		final VendaProduto vendaProduto = this.vendaProdutoRepository.getByEntradaProduto(entradaProduto.getId());
		if (vendaProduto != null && !vendaProduto.isExcluida()) {
			throw new MaximaException(
					"Entrada de produto vinculado a uma venda.\nDeve ser excluído a venda para remover a entrada de produto.");
		}
		// Soft delete; the header is saved before stock is reversed, and a later failure rolls it
		// back.
		entradaProduto.setExcluida(Boolean.TRUE);
		entradaProduto.setDataExclusao(LocalDateTime.now());
		entradaProduto = this.entradaProdutoRepository.save(entradaProduto);
		final List<EntradaProdutoItem> itens = this.entradaProdutoItemRepository.lista(entradaProduto.getId());
		for (final EntradaProdutoItem item : itens) {

			Produto produto = this.produtoRepository.findById(item.getProduto().getId()).get();

			final BigDecimal estoqueAnterior = produto.getEstoqueAtual();
			BigDecimal quantidade = item.getQuantidade();
			// Uses the same conversion as salva so the amount subtracted matches what was added: 2
			// boxes with factor 12 subtract 24.
			if (item.getFatorConversao() != null && item.getFatorConversao().compareTo(BigDecimal.ZERO) > 0) {
				quantidade = quantidade.multiply(item.getFatorConversao()).setScale(4, RoundingMode.HALF_EVEN);
			}
			produto.setEstoqueAtual(produto.getEstoqueAtual().subtract(quantidade));
			produto.setSincronizado(false);
			produto = this.produtoRepository.save(produto);
			final ProdutoExtrato produtoExtrato = new ProdutoExtrato(produto, LocalDate.now(),
					"ENTRADA [" + entradaProduto.getId() + "]", MaximaNumber.negativa(quantidade), "", estoqueAnterior,
					produto.getEstoqueAtual(), ProdutoExtratoTipo.ENTRADA_DELETE);

			this.produtoExtratoRepository.save(produtoExtrato);
		}
		return entradaProduto;
	}

	@Transactional(readOnly = true)
	@Override
	public List<EntradaProdutoItem> listItens(final EntradaProduto entradaProduto) {
		return this.entradaProdutoItemRepository.lista(entradaProduto.getId());
	}

	@Transactional(readOnly = true)
	@Override
	public List<EntradaProduto> lista(final LocalDate inicio, final LocalDate fim, final Boolean excluida,
			final String filtro) {
		return this.entradaProdutoRepository.pesquisa(inicio, fim, excluida, filtro);
	}

	@Override
	public BigDecimal totalLista(final LocalDate inicio, final LocalDate fim, final Boolean excluida,
			final String filtro) {
		return this.entradaProdutoRepository.totalPesquisa(inicio, fim, excluida, filtro);
	}

	@Override
	public BigDecimal totalPorCaixa(final MovimentoCaixa movimentoCaixa) {
		return this.entradaProdutoRepository.totalCaixa(movimentoCaixa.getId());
	}

	@Override
	public List<EntradaProduto> relatorio(final LocalDate inicio, final LocalDate fim, final Fornecedor fornecedor) {
		return this.entradaProdutoRepository.relatorio(inicio, fim, fornecedor);
	}

	@Override
	public List<RelatorioEntradaProdutoItemBean> relatorioProdutos(final LocalDate inicio, final LocalDate fim,
			final Fornecedor fornecedor, final CategoriaProduto categoriaProduto, final Boolean agruparProdutos,
			final EntradaProdutoItemOrderBy orderBy) {
		// Only columns 0, 2, 4, 5, 6, 8 and 10 of each row are used; the rest are ignored. Column
		// 5 arrives as a Double.
		final List<Object[]> lista = this.entradaProdutoItemRepository.relatorio(inicio, fim, fornecedor,
				categoriaProduto, agruparProdutos, orderBy);
		final List<RelatorioEntradaProdutoItemBean> retorno = new ArrayList<RelatorioEntradaProdutoItemBean>();
		for (final Object[] obj : lista) {
			final RelatorioEntradaProdutoItemBean bean = new RelatorioEntradaProdutoItemBean();
			bean.setCodigo((String) obj[0]);
			bean.setProduto((String) obj[2]);
			bean.setQuantidade((BigDecimal) obj[4]);
			// new BigDecimal(double) keeps the double's exact binary value, so the average may
			// carry many decimal places.
			bean.setValorMedio(new BigDecimal((Double) obj[5]));
			bean.setTotal((BigDecimal) obj[6]);
			bean.setProdutoId((Long) obj[8]);
			bean.setUnidade((String) obj[10]);
			retorno.add(bean);
		}
		return retorno;
	}

	@Transactional(readOnly = true)
	@Override
	public List<EntradaProduto> listaPorProduto(final Produto produto) {
		return this.entradaProdutoRepository.listaPorProduto(produto.getId());
	}

}
