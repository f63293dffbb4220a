/*
 * Manages receivable installments: creating them under a new receivable header, editing,
 * soft-deleting, listing and totalling them, and matching bank slip return records to open
 * installments. Writes go through repositories for headers, installments, product sales and issued
 * slips, while reads run in read-only transactions. Edits and removals first reload the stored
 * installment by id and check its stored flags, so the database state decides, not the caller's
 * object. Removal never deletes rows: it marks the installment excluded and stamps the time.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.financeiro.boleto.bean.BoletoRetornoDetalhe;
import br.com.jalrira.financeiro.modelo.BoletoEmitido;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaReceber;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.repository.BoletoEmitidoRepository;
import br.com.jalrira.financeiro.repository.ContaReceberParcelaRepository;
import br.com.jalrira.financeiro.repository.ContaReceberRepository;
import br.com.jalrira.geral.modelo.Cliente;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = { MaximaException.class, MaximaValidacaoException.class })
public class ContaReceberParcelaServiceImpl implements ContaReceberParcelaService {

	@Autowired
	private ContaReceberRepository contaReceberRepository;

	@Autowired
	private ContaReceberParcelaRepository contaReceberParcelaRepository;

	@Autowired
	private VendaProdutoRepository vendaProdutoRepository;

	@Autowired
	private BoletoEmitidoRepository boletoEmitidoRepository;

	@Override
	@Transactional(rollbackFor = MaximaValidacaoException.class)
	public void add(Cliente cliente, CentroCusto centroCusto, LocalDate dataEmissao, String numeroNota, List<ContaReceberParcela> parcelas)
			throws MaximaValidacaoException {
		// Checked before anything is saved, so a missing client leaves no header behind.
		if (cliente == null)
			throw new MaximaValidacaoException("O campo cliente é obrigatório.");
		ContaReceber contaReceber = new ContaReceber();
		contaReceber.setCentroCusto(centroCusto);
		contaReceber.setCliente(cliente);
		contaReceber.setNumeroNota(numeroNota);
		contaReceber.setDataDocumento(dataEmissao);
		// The header is saved first and the returned instance is kept, so every installment below
		// links to the persisted header. An empty list still saves a header with no installments.
		contaReceber = contaReceberRepository.save(contaReceber);
		for (ContaReceberParcela parc : parcelas) {
			// Each installment copies cost centre, client and note number from the header, so
			// header and installments agree; whatever the caller set in those fields is
			// overwritten.
			parc.setCentroCusto(contaReceber.getCentroCusto());
			parc.setCliente(contaReceber.getCliente());
			parc.setNumeroNota(contaReceber.getNumeroNota());
			parc.setContaReceber(contaReceber);
			parc.setDataEmissao(LocalDateTime.now());
			parc.setDataOperacao(LocalDateTime.now());
			parc.setExcluido(Boolean.FALSE);
			parc.setQuitado(Boolean.FALSE);
			// Net value starts equal to the face value.
			parc.setValorLiquido(parc.getValor());
			contaReceberParcelaRepository.save(parc);
		}
	}

	@Override
	@Transactional(rollbackFor = MaximaValidacaoException.class)
	public ContaReceberParcela salvaEdicao(ContaReceberParcela contaReceberParcela) throws MaximaValidacaoException {
		// Optional.get throws NoSuchElementException if the id does not exist. The checks use the
		// stored copy, so flags changed in the object sent by the caller do not affect them.
		ContaReceberParcela validaParcela = contaReceberParcelaRepository.findById(contaReceberParcela.getId()).get();
		if (validaParcela.getExcluido() || validaParcela.existePagamento())
			throw new MaximaValidacaoException("Parcela excluída ou com recebimento efetuado. Não pode ser alterada.");
		// Saves the caller's object as given, not the reloaded one.
		return contaReceberParcelaRepository.save(contaReceberParcela);
	}

	@Override
	@Transactional(readOnly = true)
	public List<ContaReceberParcela> listEmAberto() {
		return contaReceberParcelaRepository.listEmAberto(LocalDate.now());
	}

	@Override
	@Transactional(readOnly = true)
	public List<ContaReceberParcela> lista(LocalDate inicio, LocalDate fim, String filtro) {
		return contaReceberParcelaRepository.lista(inicio, fim, filtro);
	}

	@Override
	@Transactional(readOnly = true)
	public List<ContaReceberParcela> lista(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento) {
		return contaReceberParcelaRepository.lista(inicio, fim, filtro, formaPagamento);
	}

	@Override
	@Transactional(readOnly = true)
	public List<ContaReceberParcela> extrato(Cliente cliente) {
		return contaReceberParcelaRepository.extrato(cliente.getId());
	}

	@Override
	@Transactional(readOnly = true)
	public BigDecimal total(LocalDate inicio, LocalDate fim, String filtro) {
		BigDecimal total = contaReceberParcelaRepository.total(inicio, fim, filtro);
		// Callers never receive null: a null result from the query becomes zero.
		if (total == null)
			total = BigDecimal.ZERO;
		return total;
	}

	@Override
	@Transactional(readOnly = true)
	public BigDecimal total(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento) {
		BigDecimal total = contaReceberParcelaRepository.total(inicio, fim, filtro, formaPagamento);
		if (total == null)
			total = BigDecimal.ZERO;
		return total;
	}

	@Override
	@Transactional(readOnly = true)
	public ContaReceberParcela load(Long id) {
		// Optional.get throws NoSuchElementException when no installment has this id.
		ContaReceberParcela parcela = contaReceberParcelaRepository.findById(id).get();
		return parcela;
	}

	@Override
	@Transactional(rollbackFor = MaximaValidacaoException.class)
	public void remove(ContaReceberParcela contaReceberParcela) throws MaximaValidacaoException {
		contaReceberParcela = contaReceberParcelaRepository.findById(contaReceberParcela.getId()).get();
		if (contaReceberParcela.getExcluido()) {
			throw new MaximaValidacaoException("Parcela já removida.");
		}
		// compareTo rather than equals ignores scale, so 100.0 and 100.00 count as equal. Any
		// difference means some amount was received, e.g. valor 100 with pendente 60.
		if (contaReceberParcela.getValorPendente().compareTo(contaReceberParcela.getValor()) != 0) {
			throw new MaximaValidacaoException("Parcela com recebimento efetuado.\nNão pode ser removida.");
		}
		// Removal is refused when a product sale is linked to the same header.
		VendaProduto vendaProduto = vendaProdutoRepository.getByContaReceber(contaReceberParcela.getContaReceber().getId());
		if (vendaProduto != null) {
			throw new MaximaValidacaoException("Parcela referente a uma venda.\nNão pode ser removida.");
		}
		// Soft delete: the row stays and is flagged with the time, which is how the first check
		// detects a second removal.
		contaReceberParcela.setExcluido(Boolean.TRUE);
		contaReceberParcela.setDataExcluido(LocalDateTime.now());
		contaReceberParcelaRepository.save(contaReceberParcela);
	}

	@Override
	@Transactional(readOnly = true)
	public List<ContaReceberParcela> lista(VendaProduto vendaProduto) {
		// The sale must have a header; all installments of that header are returned.
		return contaReceberParcelaRepository.listPorContaReceber(vendaProduto.getContaReceber().getId());
	}

	@Override
	public List<ContaReceberParcela> parcelasEmLote(List<BoletoRetornoDetalhe> recebimentos) throws MaximaValidacaoException {
		List<ContaReceberParcela> parcelas = new ArrayList<>();
		for (BoletoRetornoDetalhe rec : recebimentos) {
			Long numero;
			try {
				// Parsing to Long and back normalises the document number, e.g. "000123" becomes
				// 123 and then "123" for the lookup. Non-numeric numbers are skipped without
				// error.
				numero = Long.parseLong(rec.getNumeroDocumento());
			} catch (NumberFormatException e) {
				continue;
			}
			BoletoEmitido boleto = boletoEmitidoRepository.get(String.valueOf(numero));
			if (boleto == null) {
				continue;
			}
			ContaReceberParcela parc = contaReceberParcelaRepository.findById(boleto.getContaReceberParcela().getId()).get();
			// Excluded or already settled installments are left out, so a repeated return record
			// for a paid slip adds nothing.
			if (!parc.getExcluido() && !parc.isQuitado()) {
				parc.setJuros(rec.getJuros());
				parc.setTotal(rec.getTotal());
				parc.setDataPagamento(rec.getDataRecebimento());
				parcelas.add(parc);
			}
		}
		return parcelas;
	}

	@Override
	public List<ContaReceberParcela> relatorio(LocalDate inicio, LocalDate fim, Cliente cliente, CentroCusto centroCusto, FormaPagamento formaPagamento)
			throws Exception {
		// A null client or cost centre becomes a null id instead of failing on getId().
		Long clienteId = (cliente == null ? null : cliente.getId());
		Long centroCustoId = (centroCusto == null ? null : centroCusto.getId());
		return contaReceberParcelaRepository.relatorio(inicio, fim, clienteId, centroCustoId, formaPagamento);
	}

}
