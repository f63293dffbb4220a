/*
 * Handles accounts-payable instalments. add saves a ContaPagar header and then its parcels with
 * values copied from it; edits and removals first reload the stored parcel and refuse it when it
 * is excluded or has a payment; removal is a soft delete. Read methods pass their filters to the
 * repository, and a missing total is turned into zero. Write methods use transactions that roll
 * back on validation exceptions, so a rejected call leaves nothing saved.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaPagar;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.repository.ContaPagarParcelaRepository;
import br.com.jalrira.financeiro.repository.ContaPagarRepository;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = {MaximaException.class, MaximaValidacaoException.class})
public class ContaPagarParcelaServiceImpl implements ContaPagarParcelaService {

    @Autowired
    private ContaPagarRepository contaPagarRepository;

    @Autowired
    private ContaPagarParcelaRepository contaPagarParcelaRepository;

    @Override
    @Transactional(rollbackFor = MaximaValidacaoException.class)
    public void add(Fornecedor fornecedor, CentroCusto centroCusto, LocalDate dataEmissao,
            String numeroNota, List<ContaPagarParcela> parcelas) throws MaximaValidacaoException {

        // Validation runs before anything is saved.
        if (fornecedor == null) {
            throw new MaximaValidacaoException("O campo fornecedor é obrigatório.");
        }

        ContaPagar contaPagar = new ContaPagar();

        contaPagar.setCentroCusto(centroCusto);
        contaPagar.setFornecedor(fornecedor);
        contaPagar.setNumeroNota(numeroNota);
        contaPagar.setDataDocumento(dataEmissao);

        // The header is saved first, and the returned instance is then set on each parcel so the
        // parcels point to the stored header.
        contaPagar = contaPagarRepository.save(contaPagar);

        for (ContaPagarParcela parc : parcelas) {
            // Each parcel takes its centro de custo, fornecedor and note number from the header,
            // starts neither excluded nor settled, and gets a valorLiquido equal to its valor. The
            // two timestamps come from separate now() calls.
            parc.setCentroCusto(contaPagar.getCentroCusto());
            parc.setFornecedor(contaPagar.getFornecedor());
            parc.setNumeroNota(contaPagar.getNumeroNota());
            parc.setContaPagar(contaPagar);
            parc.setDataEmissao(LocalDateTime.now());
            parc.setDataOperacao(LocalDateTime.now());
            parc.setExcluido(Boolean.FALSE);
            parc.setQuitado(Boolean.FALSE);
            parc.setValorLiquido(parc.getValor());
            contaPagarParcelaRepository.save(parc);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<ContaPagarParcela> listEmAberto() {
        // Passes today's date, so what counts as open is judged against the current day.
        return contaPagarParcelaRepository.listEmAberto(LocalDate.now());
    }

    @Override
    @Transactional(readOnly = true)
    public List<ContaPagarParcela> lista(LocalDate inicio, LocalDate fim, String filtro) {
        // The filter is passed as given, with no % wildcards added here.
        return contaPagarParcelaRepository.lista(inicio, fim, filtro);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ContaPagarParcela> lista(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento) {
        // A null form of payment falls back to the query that has no payment filter.
        if (formaPagamento == null) {
            return contaPagarParcelaRepository.lista(inicio, fim, filtro);
        }
        return contaPagarParcelaRepository.lista(inicio, fim, filtro, formaPagamento);
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal total(LocalDate inicio, LocalDate fim, String filtro) {
        BigDecimal total = contaPagarParcelaRepository.total(inicio, fim, filtro);
        // A null sum becomes zero, so callers always get a number.
        if (total == null) {
            total = BigDecimal.ZERO;
        }
        return total;
    }

    @Override
    @Transactional(readOnly = true)
    public ContaPagarParcela load(Long id) {
        // get() throws NoSuchElementException when the id is unknown.
        ContaPagarParcela parcela = contaPagarParcelaRepository.findById(id).get();
        return parcela;
    }

    @Override
    @Transactional(rollbackFor = MaximaValidacaoException.class)
    public ContaPagarParcela salvaEdicao(ContaPagarParcela contaPagarParcela) throws MaximaValidacaoException {
        // The check uses the stored parcel, not the incoming object. If that check passes, the
        // incoming object is saved as given, with all its fields.
        ContaPagarParcela validaParcela = contaPagarParcelaRepository.findById(contaPagarParcela.getId()).get();
        if (validaParcela.getExcluido() || validaParcela.existePagamento()) {
            throw new MaximaValidacaoException("Parcela excluída ou com pagamento efetuado. Não pode ser alterada.");
        }
        return contaPagarParcelaRepository.save(contaPagarParcela);
    }

    @Override
    @Transactional(rollbackFor = MaximaValidacaoException.class)
    public void remove(ContaPagarParcela contaPagarParcela) throws MaximaValidacaoException {
        // Reloads the stored parcel, so any changes in the caller's object are ignored.
        contaPagarParcela = contaPagarParcelaRepository.findById(contaPagarParcela.getId()).get();

        if (contaPagarParcela.getExcluido()) {
            throw new MaximaValidacaoException("Parcela já removida.");
        }

        // Any payment makes valorPendente differ from valor. For example, valor 100 with 60
        // pending is rejected. compareTo ignores scale, so 100.00 and 100 count as equal.
        if (contaPagarParcela.getValorPendente().compareTo(contaPagarParcela.getValor()) != 0) {
            throw new MaximaValidacaoException("Parcela com pagamento efetuado.\nNão pode ser removida.");
        }

        // Soft delete: the row stays, marked excluded, with the time of removal.
        contaPagarParcela.setExcluido(Boolean.TRUE);
        contaPagarParcela.setDataExcluido(LocalDateTime.now());
        contaPagarParcelaRepository.save(contaPagarParcela);

    }

    @Override
    public List<ContaPagarParcela> relatorio(LocalDate inicio, LocalDate fim, Fornecedor forncedor, CentroCusto centroCusto, FormaPagamento formaPagamento) {
        // The filters go straight to the repository query; this call runs in the class's
        // read-write transaction.
        return contaPagarParcelaRepository.relatorio(inicio, fim, forncedor, centroCusto, formaPagamento);
    }

}
