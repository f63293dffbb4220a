/*
 * Keeps recurring monthly charges and turns each into a year of receivables. Search, totals and
 * CRUD go straight to the monthly-charge repository. gerarContasReceber reads a listing of
 * charges, then for each one saves a receivable header and twelve installments, one per calendar
 * month of the current year, through the receivable repositories. Every installment gets the
 * charge's current value in all amount fields, and the due day is clamped to the length of each
 * month.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaReceber;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.Mensalidade;
import br.com.jalrira.financeiro.repository.CentroCustoRepository;
import br.com.jalrira.financeiro.repository.ContaReceberParcelaRepository;
import br.com.jalrira.financeiro.repository.ContaReceberRepository;
import br.com.jalrira.financeiro.repository.MensalidadeRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MensalidadeServiceImpl implements MensalidadeService {

	@Autowired
	private MensalidadeRepository mensalidadeRepository;

	@Autowired
	private CentroCustoRepository centroCustoRepository;

	@Autowired
	private ContaReceberRepository contaReceberRepository;

	@Autowired
	private ContaReceberParcelaRepository contaReceberParcelaRepository;

	@Override
	@Transactional(readOnly = true)
	public List<Mensalidade> list() {
		return mensalidadeRepository.lista(1, 30, "%%");
	}

	@Override
	@Transactional(readOnly = true)
	public Mensalidade load(long id) {
		return mensalidadeRepository.getOne(id);
	}

	@Override
	public Mensalidade save(Mensalidade mensalidade) throws MaximaException {
		return mensalidadeRepository.save(mensalidade);
	}

	@Override
	public void deleteById(Long id) {
		mensalidadeRepository.deleteById(id);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Mensalidade> pesquisa(Integer inicio, Integer fim, String valor) {
		// The term is wrapped as a pattern, e.g. "ana" becomes "%ana%"; total builds the same
		// pattern for its filter.
		return mensalidadeRepository.lista(inicio, fim, "%" + valor + "%");
	}

	@Override
	@Transactional(readOnly = true)
	public BigDecimal total(Integer inicio, Integer fim, String filtro) {
		BigDecimal total = mensalidadeRepository.total(inicio, fim, "%" + filtro + "%");
		// Null from the query is returned as zero.
		if (total == null) {
			total = BigDecimal.ZERO;
		}
		return total;
	}

	@Override
	public void gerarContasReceber() throws MaximaException {
		List<Mensalidade> mensalidades = mensalidadeRepository.lista(1, 31, "%%");
		BigDecimal valor = BigDecimal.ZERO;
		// Every header and installment of the run share this one cost centre.
		CentroCusto centroCusto = centroCustoRepository.getOne(2L);
		for (Mensalidade mensalidade : mensalidades) {
			System.out.println("===== " + mensalidade.getCliente().getNome().toUpperCase() + " =====");
			ContaReceber contaReceber = new ContaReceber();
			contaReceber.setCentroCusto(centroCusto);
			contaReceber.setCliente(mensalidade.getCliente());
			// The document date is today, and its year fixes the year of all twelve due dates, so
			// months already past are included too.
			contaReceber.setDataDocumento(LocalDate.now());
			contaReceber.setHistorico("");
			contaReceber.setIntervaloParcela(0);
			contaReceber.setNumeroNota("");
			contaReceber = contaReceberRepository.save(contaReceber);
			// i is the month number, 1 to 12, and also the installment number.
			for (int i = 1; i <= 12; i++) {
				LocalDate vencimento = null;
				// dia de vencimento maior que o mes: vence no ultimo dia do mes
				if (mensalidade.getDiaVencimento() > YearMonth.of(contaReceber.getDataDocumento().getYear(), i).lengthOfMonth()) {
					// Example in a non-leap year: due day 31 gives day 28 in month 2 and day 30 in
					// month 4.
					vencimento = YearMonth.of(contaReceber.getDataDocumento().getYear(), i).atEndOfMonth();
				} else {
					// Otherwise the day is used as is, e.g. day 15 in every month.
					vencimento = LocalDate.of(contaReceber.getDataDocumento().getYear(), i, mensalidade.getDiaVencimento());
				}
				ContaReceberParcela parcela = new ContaReceberParcela();
				parcela.setBoleto(false);
				parcela.setCentroCusto(centroCusto);
				parcela.setCliente(mensalidade.getCliente());
				// Payment form is read from the charge's receiving condition, so that condition
				// must be set.
				parcela.setCondicaoPagamento(mensalidade.getCondicaoRecebimento());
				parcela.setContaReceber(contaReceber);
				parcela.setDataEmissao(LocalDateTime.now());
				parcela.setDataOperacao(LocalDateTime.now());
				parcela.setDataVencimento(vencimento);
				parcela.setDesconto(BigDecimal.ZERO);
				parcela.setExcluido(false);
				parcela.setFormaPagamento(mensalidade.getCondicaoRecebimento().getFormaPagamento());
				parcela.setHistorico("");
				parcela.setJuros(BigDecimal.ZERO);
				parcela.setNumeroNota("");
				parcela.setNumeroParcela(String.valueOf(i));
				parcela.setQuitado(false);
				parcela.setRecebimentoEstornado(false);
				// All five amounts start at the charge's current value with zero interest and
				// discount, so the installment begins fully pending; a later change to the charge
				// value affects only later runs.
				parcela.setTotal(mensalidade.getValorAtual());
				parcela.setValor(mensalidade.getValorAtual());
				parcela.setValorLiquido(mensalidade.getValorAtual());
				parcela.setValorOriginal(mensalidade.getValorAtual());
				parcela.setValorPendente(mensalidade.getValorAtual());
				contaReceberParcelaRepository.save(parcela);
			}
			System.out.println("=====================================================================");
		}
		System.out.println("===== Valor total: " + valor);
	}
	

}
