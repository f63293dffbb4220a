/*
 * Manages stock balances, each of which overwrites product stock with counted values. Every
 * balance stores one line per product with its before and after stock and writes a ProdutoExtrato
 * row per product. zerarEstoque builds its own balance that sets all products to zero, and salva
 * applies lines supplied by the caller. delete restores the previous stock, but only while no
 * product has moved since the balance.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.EstoqueBalanco;
import br.com.jalrira.estoque.modelo.EstoqueBalancoProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;
import br.com.jalrira.estoque.modelo.ProdutoExtratoTipo;
import br.com.jalrira.estoque.repository.EstoqueBalancoProdutoRepository;
import br.com.jalrira.estoque.repository.EstoqueBalancoRepository;
import br.com.jalrira.estoque.repository.ProdutoExtratoRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * rollbackFor undoes earlier saves in the call when a MaximaException is thrown, which delete
 * relies on.
 */
@Service
@Transactional(rollbackFor = MaximaException.class)
public class EstoqueBalancoServiceImpl implements EstoqueBalancoService {

	/**
	 * Lazily injected; used only to stamp the current user on balances built by zerarEstoque.
	 */
	@Autowired
	@Lazy
	private StageManager stageManager;

	@Autowired
	private EstoqueBalancoRepository estoqueBalancoRepository;

	@Autowired
	private EstoqueBalancoProdutoRepository estoqueBalancoProdutoRepository;

	@Autowired
	private ProdutoRepository produtoRepository;

	@Autowired
	private ProdutoExtratoRepository produtoExtratoRepository;

	@Transactional(readOnly = true)
	@Override
	public EstoqueBalanco getById(final Long id) {
		final Optional<EstoqueBalanco> estoqueBalanco = this.estoqueBalancoRepository.findById(id);
		if (!estoqueBalanco.isPresent()) {
			return null;
		}
		return estoqueBalanco.get();
	}

	@Override
	public void zerarEstoque() throws MaximaException {
		final List<Produto> produtos = this.produtoRepository.findAll();
		// The header is saved first so its id can label statement rows; with no products it is
		// still saved, but with no lines.
		final EstoqueBalanco balanco = this.estoqueBalancoRepository.save(this.novoBalanco());
		int count = 1;
		// Each product gets zero stock, a zero-quantity BALANCO row and a balance line numbered
		// from 1 in list order.
		for (Produto produto : produtos) {
			final BigDecimal estoqueAnterior = produto.getEstoqueAtual();
			produto.setEstoqueAtual(BigDecimal.ZERO);
			produto.setUltimaAlteracao(LocalDateTime.now());
			produto = this.produtoRepository.save(produto);
			final ProdutoExtrato produtoExtrato = new ProdutoExtrato(produto, LocalDate.now(),
					"BALANÇO [" + balanco.getId() + "]", BigDecimal.ZERO, "", estoqueAnterior, produto.getEstoqueAtual(),
					ProdutoExtratoTipo.BALANCO);

			this.produtoExtratoRepository.save(produtoExtrato);
			this.estoqueBalancoProdutoRepository.save(this.novoBalancoProduto(balanco, produto, estoqueAnterior,
					produto.getEstoqueAtual(), BigDecimal.ZERO, count));
			count++;
		}
	}

	@Override
	public EstoqueBalanco salva(EstoqueBalanco estoqueBalanco, final List<EstoqueBalancoProduto> produtos)
			throws MaximaException {

		// Saved first so every line can reference it and its id can appear in the statement text.
		estoqueBalanco = this.estoqueBalancoRepository.save(estoqueBalanco);
		for (EstoqueBalancoProduto item : produtos) {
			item.setBalanco(estoqueBalanco);
			item = this.estoqueBalancoProdutoRepository.save(item);
			Produto produto = this.produtoRepository.findById(item.getProduto().getId()).get();
			// Sets stock to the line's absolute counted value, not adds a difference. The
			// statement takes its before value from the line, not from the product's stored stock.
			produto.setEstoqueAtual(item.getEstoqueAtual());
			produto = this.produtoRepository.save(produto);

			final ProdutoExtrato produtoExtrato = new ProdutoExtrato(produto, LocalDate.now(),
					"BALANÇO [" + estoqueBalanco.getId() + "]", item.getQuantidade(), "", item.getEstoqueAnterior(),
					produto.getEstoqueAtual(), ProdutoExtratoTipo.BALANCO);

			this.produtoExtratoRepository.save(produtoExtrato);
		}
		return estoqueBalanco;
	}

	@Override
	public EstoqueBalanco delete(EstoqueBalanco estoqueBalanco) throws MaximaException {
		// Reloaded so the excluded flag reflects stored state.
		estoqueBalanco = this.estoqueBalancoRepository.findById(estoqueBalanco.getId()).get();
		if (estoqueBalanco.getExcluido()) {
			throw new MaximaException("Balanço já excluído.");
		}
		// Marked excluded before the per-product checks; if a check fails, the rollback restores
		// this flag along with any products already reverted.
		estoqueBalanco.setExcluido(Boolean.TRUE);
		estoqueBalanco.setDataExclusao(LocalDateTime.now());
		estoqueBalanco = this.estoqueBalancoRepository.save(estoqueBalanco);
		final List<EstoqueBalancoProduto> itens = this.estoqueBalancoProdutoRepository.lista(estoqueBalanco.getId());
		for (final EstoqueBalancoProduto item : itens) {
			Produto produto = this.produtoRepository.findById(item.getProduto().getId()).get();
			// A product whose stock differs from what the balance set has moved since then. For
			// example, a balance set 7 but stock is now 9, so restoring the old value would lose
			// that movement.
			if (produto.getEstoqueAtual().compareTo(item.getEstoqueAtual()) != 0) {
				throw new MaximaException("Produto: [ " + produto.getNome().toUpperCase() + " ] com estoque alterado após o balanço.\n"
						+ "Operação não pode ser removida.");
			}
			// Restores the pre-balance stock, and the statement row runs from the balance's value
			// back to the earlier one.
			produto.setEstoqueAtual(item.getEstoqueAnterior());
			produto = this.produtoRepository.save(produto);
			final ProdutoExtrato produtoExtrato = new ProdutoExtrato(produto, LocalDate.now(),
					"BALANÇO DELETE [" + estoqueBalanco.getId() + "]", MaximaNumber.negativa(item.getQuantidade()), "",
					item.getEstoqueAtual(), item.getEstoqueAnterior(), ProdutoExtratoTipo.BALANCO_DELETE);

			this.produtoExtratoRepository.save(produtoExtrato);
		}
		return estoqueBalanco;
	}

	@Transactional(readOnly = true)
	@Override
	public List<EstoqueBalancoProduto> produtos(final EstoqueBalanco estoqueBalanco) {
		return this.estoqueBalancoProdutoRepository.lista(estoqueBalanco.getId());
	}

	@Transactional(readOnly = true)
	@Override
	public List<EstoqueBalanco> lista(final LocalDate inicio, final LocalDate fim, final Boolean excluida,
			final String filtro) {
		return this.estoqueBalancoRepository.pesquisa(inicio, fim, excluida, filtro);
	}

	/**
	 * Builds a line that snapshots the product's code, name and reference at operation time, with
	 * a fresh random UUID.
	 */
	private EstoqueBalancoProduto novoBalancoProduto(final EstoqueBalanco balanco, final Produto produto,
			final BigDecimal estoqueAnterior, final BigDecimal estoqueAtual, final BigDecimal quantidade,
			final int numItem) {
		final EstoqueBalancoProduto bp = new EstoqueBalancoProduto();
		bp.setBalanco(balanco);
		bp.setDataOperacao(LocalDateTime.now());
		bp.setEstoqueAnterior(estoqueAnterior);
		bp.setEstoqueAtual(estoqueAtual);
		bp.setExcluido(Boolean.FALSE);
		bp.setProduto(produto);
		bp.setQuantidade(quantidade);
		bp.setCodigo(produto.getCodigo());
		bp.setDescricao(produto.getNome());
		bp.setNumItem(numItem);
		bp.setReferencia(produto.getReferencia());
		bp.setUuid(UUID.randomUUID().toString());
		return bp;
	}

	/**
	 * Header used only by zerarEstoque, stamped with today's date, the current time and the
	 * logged-in user.
	 */
	private EstoqueBalanco novoBalanco() {
		final EstoqueBalanco balanco = new EstoqueBalanco();
		balanco.setDataOperacao(LocalDate.now());
		balanco.setExcluido(Boolean.FALSE);
		balanco.setHistorico("ZERAR ESTOQUE");
		balanco.setHoraOperacao(LocalDateTime.now());
		balanco.setUsuario(this.stageManager.getUsuario());
		return balanco;
	}

}
