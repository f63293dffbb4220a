/*
 * Records product write-offs and keeps product stock and the ProdutoExtrato movement history in
 * step with them. salva stores the header, then, item by item, debits or returns stock and writes
 * an extract entry, and finally stores the header again with totals. delete marks the header
 * excluded and adds each listed item's quantity back to stock. imprime renders a report for a
 * header that is not excluded. All writes share the class-level transaction, which also rolls back
 * on MaximaException, so a failure partway undoes the stock changes already made.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.BaixaProduto;
import br.com.jalrira.estoque.modelo.BaixaProdutoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;
import br.com.jalrira.estoque.modelo.ProdutoExtratoTipo;
import br.com.jalrira.estoque.report.BaixaProdutoReport;
import br.com.jalrira.estoque.repository.BaixaProdutoItemRepository;
import br.com.jalrira.estoque.repository.BaixaProdutoRepository;
import br.com.jalrira.estoque.repository.PedidoItemRepository;
import br.com.jalrira.estoque.repository.PedidoRepository;
import br.com.jalrira.estoque.repository.ProdutoExtratoRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.financeiro.repository.ContaReceberParcelaRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaRepository;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class BaixaProdutoServiceImpl implements BaixaProdutoService {

	@Autowired
	private BaixaProdutoRepository baixaProdutoRepository;

	@Autowired
	private BaixaProdutoItemRepository baixaProdutoItemRepository;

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

	@Override
	@Transactional(readOnly = true)
	public BaixaProduto getById(Long id) {
		Optional<BaixaProduto> baixaProduto = baixaProdutoRepository.findById(id);
		if (!baixaProduto.isPresent()) {
			// Returns null rather than throwing when the id is unknown, so callers must check the
			// result.
			return null;
		}
		return baixaProduto.get();
	}

	@Override
	public BaixaProduto salva(BaixaProduto baixaProduto, List<BaixaProdutoItem> itens) throws MaximaException {

		System.out.println("--- baixa produto obse: " + baixaProduto.getObservacao());

		// Salva baixa
		baixaProduto = baixaProdutoRepository.save(baixaProduto);

		// Totals are rebuilt from the submitted list, not added to the values already stored.
		BigDecimal totalCusto = BigDecimal.ZERO;
		BigDecimal totalVenda = BigDecimal.ZERO;

		// Salva itens
		for (BaixaProdutoItem item : itens) {

			// Reloads the product so the arithmetic uses the stored stock level; Optional.get
			// throws NoSuchElementException for an unknown product, which rolls the whole save
			// back.
			Produto produto = produtoRepository.findById(item.getProduto().getId()).get();

			// Captured before any change so the extract entry can record the level before and
			// after the movement.
			BigDecimal estoqueAnterior = produto.getEstoqueAtual();
			BigDecimal quantidade = item.getQuantidade();

			// Novos itens
			if (item.getId() == null) {
				if (!item.getExcluido()) {
					item.setBaixaProduto(baixaProduto);
					item = baixaProdutoItemRepository.save(item);

					// Debita do estoque
					produto.setEstoqueAtual(produto.getEstoqueAtual().subtract(quantidade));
					// Example: with stock 10 and quantity 3, the product is saved at 7, and the
					// extract entry below records -3, with 10 before and 7 after.
					produto = produtoRepository.save(produto);

					// Extrato movimentação produto
					ProdutoExtrato produtoExtrato = new ProdutoExtrato(produto, LocalDate.now(),
							"BAIXA [" + baixaProduto.getId() + "]",
							MaximaNumber.negativa(quantidade), "", estoqueAnterior, produto.getEstoqueAtual(),
							ProdutoExtratoTipo.BAIXA_PRODUTO_ADD);
					produtoExtratoRepository.save(produtoExtrato);
				}

				// Itens a excluir
			} else {
				if (item.getExcluido()) {
					// The stored item is deactivated rather than deleted, so it stays linked to
					// the header.
					item.setAtivo(Boolean.FALSE);
					item = baixaProdutoItemRepository.save(item);

					// Devolve ao estoque
					produto.setEstoqueAtual(produto.getEstoqueAtual().add(quantidade));
					// Reverses the earlier debit: with stock 7 and quantity 3, the product goes
					// back to 10, and the entry records +3 with type BAIXA_PRODUTO_DELETE.
					produto = produtoRepository.save(produto);

					// Extrato movimentação produto
					ProdutoExtrato produtoExtrato = new ProdutoExtrato(produto, LocalDate.now(),
							"BAIXA [" + baixaProduto.getId() + "]",
							quantidade, "", estoqueAnterior, produto.getEstoqueAtual(),
							ProdutoExtratoTipo.BAIXA_PRODUTO_DELETE);
					produtoExtratoRepository.save(produtoExtrato);
				}
			}

			// Totals count every item not flagged excluded, including stored items left unchanged;
			// items costing 5 and 8 plus an excluded one costing 4 give totalCusto 13.
			if (!item.getExcluido()) {
				totalCusto = totalCusto.add(item.getTotalCusto());
				totalVenda = totalVenda.add(item.getTotalVenda());
			}
		}

		baixaProduto.setTotalCusto(totalCusto);
		baixaProduto.setTotalVenda(totalVenda);

		// Second save persists the totals computed above.
		return baixaProdutoRepository.save(baixaProduto);

	}

	@Override
	public BaixaProduto delete(BaixaProduto baixaProduto) throws MaximaException {
		// Reloads by id so the excluded flag is checked against stored state, not the caller's
		// copy; an unknown id throws NoSuchElementException.
		baixaProduto = baixaProdutoRepository.findById(baixaProduto.getId()).get();

		// Stops the same write-off from returning its stock twice.
		if (baixaProduto.getExcluida()) {
			throw new MaximaException("Baixa de produto já removida.");
		}

		baixaProduto.setExcluida(Boolean.TRUE);
		baixaProduto.setDataExclusao(LocalDateTime.now());
		baixaProduto = baixaProdutoRepository.save(baixaProduto);

		List<BaixaProdutoItem> itens = baixaProdutoItemRepository.lista(baixaProduto.getId());

		// Devolve itens ao estoque
		for (BaixaProdutoItem item : itens) {

			Produto produto = produtoRepository.findById(item.getProduto().getId()).get();

			BigDecimal estoqueAnterior = produto.getEstoqueAtual();

			BigDecimal quantidade = item.getQuantidade();

			// Adds each item's quantity back, the reverse of the debit made in salva, and logs it
			// with the same BAIXA_PRODUTO_DELETE type used when a single item is removed.
			produto.setEstoqueAtual(produto.getEstoqueAtual().add(quantidade));
			produto = produtoRepository.save(produto);

			// Extrato movimentação produto
			ProdutoExtrato produtoExtrato = new ProdutoExtrato(produto, LocalDate.now(),
					"BAIXA [" + baixaProduto.getId() + "]",
					quantidade, "", estoqueAnterior, produto.getEstoqueAtual(), ProdutoExtratoTipo.BAIXA_PRODUTO_DELETE);
			produtoExtratoRepository.save(produtoExtrato);
		}

		return baixaProduto;
	}

	@Override
	@Transactional(readOnly = true)
	public List<BaixaProdutoItem> listItens(BaixaProduto baixaProduto) {
		return baixaProdutoItemRepository.lista(baixaProduto.getId());
	}

	@Override
	@Transactional(readOnly = true)
	public List<BaixaProduto> lista(LocalDate inicio, LocalDate fim, Boolean excluida, String filtro) {
		return baixaProdutoRepository.pesquisa(inicio, fim, excluida, filtro);
	}

	@Override
	@Transactional(readOnly = true)
	public void imprime(BaixaProduto baixaProduto) throws MaximaException {
		// Excluded write-offs are rejected before any item query or report is built.
		if (baixaProduto.getExcluida()) {
			throw new MaximaException("Baixa de produto excluído. Não pode ser impresso.");
		}
		List<BaixaProdutoItem> itemLista = baixaProdutoItemRepository.lista(baixaProduto.getId());
		// The report is built with the configuration from configuracaoRepository.load() and
		// receives the header and its items.
		new BaixaProdutoReport(configuracaoRepository.load()).visualiza(baixaProduto, itemLista);
	}

}
