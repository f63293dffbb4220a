/*
 * Records outgoing payments against payables, keeps each installment's pending amount in step, and
 * mirrors each payment, or its reversal, in the open cash session and in a bank account.
 * pagamentoDireto first saves a new payable and its installment, while pagaParcela reloads an
 * existing installment and deducts the payment from it. Both then save the payment, debit the open
 * cash session when movimentoCaixa is set, and debit the account when one is given, each with a
 * statement entry. estorna undoes those effects in the same order and reopens the installment. The
 * remaining methods are thin queries over the payment repository.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.Conta;
import br.com.jalrira.financeiro.modelo.ContaExtratoTipo;
import br.com.jalrira.financeiro.modelo.ContaPagar;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoSaida;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaExtratoTipo;
import br.com.jalrira.financeiro.repository.ContaExtratoRepository;
import br.com.jalrira.financeiro.repository.ContaPagarParcelaRepository;
import br.com.jalrira.financeiro.repository.ContaPagarRepository;
import br.com.jalrira.financeiro.repository.ContaRepository;
import br.com.jalrira.financeiro.repository.MovimentacaoSaidaRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaExtratoRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaRepository;
import br.com.jalrira.financeiro.utils.ContaExtratoUtils;
import br.com.jalrira.financeiro.utils.MovimentoCaixaUtils;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level rollback covers both project exceptions, but each payment method narrows it to
 * MaximaValidacaoException, so a validation failure raised after earlier saves undoes them all.
 */
@Service
@Transactional(rollbackFor = {MaximaException.class, MaximaValidacaoException.class})
public class MovimentacaoSaidaServiceImpl implements MovimentacaoSaidaService {

    // Every mutating method below writes through several of these repositories in one transaction,
    // so the payment, cash session, account and installment change together or not at all.
    @Autowired private MovimentacaoSaidaRepository movimentacaoSaidaRepository;
    @Autowired private MovimentoCaixaRepository movimentoCaixaRepository;
    @Autowired private MovimentoCaixaExtratoRepository movimentoCaixaExtratoRepository;
    @Autowired private ContaPagarParcelaRepository contaPagarParcelaRepository;
    @Autowired private ContaRepository contaRepository;
    @Autowired private ContaExtratoRepository contaExtratoRepository;
    @Autowired private ContaPagarRepository contaPagarRepository;

    @Override
    @Transactional(rollbackFor = MaximaValidacaoException.class)
    public MovimentacaoSaida pagamentoDireto(ContaPagar contaPagar, ContaPagarParcela contaPagarParcela, MovimentacaoSaida movimentacaoSaida, 
            Boolean movimentoCaixa, Conta conta) throws MaximaValidacaoException {
        // The payable is saved before its installment so the installment can reference the
        // persisted instance returned by save.
        contaPagar = contaPagarRepository.save(contaPagar);
        contaPagarParcela.setContaPagar(contaPagar);
        contaPagarParcela = contaPagarParcelaRepository.save(contaPagarParcela);

        MovimentoCaixa caixaAberto = null;
        if (movimentoCaixa) {
            // The cash id comes from configuration and defaults to "1"; a non-numeric value makes
            // parseLong throw NumberFormatException.
            caixaAberto = movimentoCaixaRepository.getCaixaAberto(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1")));

            if (caixaAberto == null) {
                throw new MaximaValidacaoException("Nenhum movimento de caixa aberto.");
            }
        }

        movimentacaoSaida.setContaPagarParcela(contaPagarParcela);
        movimentacaoSaida.setMovimentoCaixa(caixaAberto);
        movimentacaoSaida.setDataOperacao(LocalDateTime.now());
        movimentacaoSaida.setConta(conta);

        // The payment is saved before the cash checks because its generated id is written into the
        // statement entries below.
        movimentacaoSaida = movimentacaoSaidaRepository.save(movimentacaoSaida);

        if (movimentoCaixa) {
            // If this check fails, the exception rolls back the payable, installment and payment
            // already saved in this call.
            if (!MovimentoCaixaUtils.temSaldo(caixaAberto, movimentacaoSaida.getFormaPagamento(), movimentacaoSaida.getTotal())) {
                throw new MaximaValidacaoException("Saldo em caixa insuficiente para executar o pagamento.");
            }
            
            caixaAberto = MovimentoCaixaUtils.addPagamento(caixaAberto, movimentacaoSaida.getFormaPagamento(), movimentacaoSaida.getTotal());
            caixaAberto = movimentoCaixaRepository.save(caixaAberto);

            // The statement entry carries the negated total together with the cash balance after
            // the deduction, so a total of 50 is logged as -50.
            movimentoCaixaExtratoRepository.save(MovimentoCaixaUtils.getExtrato(caixaAberto, movimentacaoSaida.getId(),
                    movimentacaoSaida.getTotal().multiply(new BigDecimal("-1")), caixaAberto.getValorEmCaixa(), MovimentoCaixaExtratoTipo.PAGAMENTO,
                    movimentacaoSaida.getFormaPagamento()));
        }

        if (conta != null) {
            // The account is reloaded by id so the balance is read fresh; Optional.get throws
            // NoSuchElementException if the id no longer exists.
            conta = contaRepository.findById(conta.getId()).get();
            
            conta.setSaldoAtual(conta.getSaldoAtual().subtract(movimentacaoSaida.getTotal()));
            conta = contaRepository.save(conta);

            contaExtratoRepository.save(ContaExtratoUtils.create(conta, MaximaNumber.negativa(movimentacaoSaida.getTotal()),
                    conta.getSaldoAtual(), movimentacaoSaida.getId(), ContaExtratoTipo.PAGAMENTO));
        }
        
        return movimentacaoSaida;
    }

    @Override
    @Transactional(rollbackFor = MaximaValidacaoException.class)
    public MovimentacaoSaida pagaParcela(ContaPagarParcela contaPagarParcela, MovimentacaoSaida movimentacaoSaida, 
            Boolean movimentoCaixa, Conta conta) throws MaximaValidacaoException {
        // The installment is reloaded so the excluded and settled checks and the pending amount
        // use stored values rather than whatever the caller passed.
        contaPagarParcela = contaPagarParcelaRepository.findById(contaPagarParcela.getId()).get();
        
        MovimentoCaixa caixaAberto = null;
        
        if (movimentoCaixa) {
            caixaAberto = movimentoCaixaRepository.getCaixaAberto(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1")));

            if (caixaAberto == null) {
                throw new MaximaValidacaoException("Nenhum movimento de caixa aberto.");
            }
        }
        
        if (contaPagarParcela.getExcluido()) {
            throw new MaximaValidacaoException("Parcela excluída.");
        }

        if (contaPagarParcela.isQuitado()) {
            throw new MaximaValidacaoException("Parcela com recebimento total efetuado. Não é possível efetuar recebimento.");
        }

        // New pending = pending + interest - discount - paid total; with pending 100, juros 5,
        // desconto 2 and total 103 the result is 0, while a total of 50 leaves 53.
        contaPagarParcela.setValorPendente(contaPagarParcela.getValorPendente().add(movimentacaoSaida.getJuros()).
                subtract(movimentacaoSaida.getDesconto()).subtract(movimentacaoSaida.getTotal()));

        // Overpayment is rejected: a total of 110 in the example above would give -7 and abort the
        // whole transaction.
        if (contaPagarParcela.getValorPendente().compareTo(BigDecimal.ZERO) < 0) {
            throw new MaximaValidacaoException("O valor pendente não pode ser menor que zero.");
        }

        // Only an exact zero settles the installment, stamping the payment's movement date as its
        // payment date.
        if (contaPagarParcela.getValorPendente().compareTo(BigDecimal.ZERO) == 0) {
            contaPagarParcela.setQuitado(true);
            contaPagarParcela.setDataPagamento(movimentacaoSaida.getDataMovimento());
        }

        contaPagarParcelaRepository.save(contaPagarParcela);

        movimentacaoSaida.setMovimentoCaixa(caixaAberto);
        movimentacaoSaida.setDataOperacao(LocalDateTime.now());
        movimentacaoSaida.setConta(conta);

        movimentacaoSaida = movimentacaoSaidaRepository.save(movimentacaoSaida);

        if (movimentoCaixa) {
            // The same cash balance check as in pagamentoDireto, run after the installment and
            // payment were saved, so a failure here rolls both back.
            if (!MovimentoCaixaUtils.temSaldo(caixaAberto, movimentacaoSaida.getFormaPagamento(), movimentacaoSaida.getTotal())) {
                throw new MaximaValidacaoException("Saldo em caixa insuficiente para executar o pagamento.");
            }
            
            caixaAberto = MovimentoCaixaUtils.addPagamento(caixaAberto, movimentacaoSaida.getFormaPagamento(), movimentacaoSaida.getTotal());
            caixaAberto = movimentoCaixaRepository.save(caixaAberto);

            movimentoCaixaExtratoRepository.save(MovimentoCaixaUtils.getExtrato(caixaAberto, movimentacaoSaida.getId(),
                    movimentacaoSaida.getTotal().multiply(new BigDecimal("-1")), caixaAberto.getValorEmCaixa(), MovimentoCaixaExtratoTipo.PAGAMENTO,
                    movimentacaoSaida.getFormaPagamento()));
        }
        
        if (conta != null) {
            conta = contaRepository.findById(conta.getId()).get();
            
            conta.setSaldoAtual(conta.getSaldoAtual().subtract(movimentacaoSaida.getTotal()));
            conta = contaRepository.save(conta);

            contaExtratoRepository.save(ContaExtratoUtils.create(conta, MaximaNumber.negativa(movimentacaoSaida.getTotal()),
                    conta.getSaldoAtual(), movimentacaoSaida.getId(), ContaExtratoTipo.PAGAMENTO));
        }
        
        return movimentacaoSaida;
    }

    @Override
    @Transactional(rollbackFor = MaximaValidacaoException.class)
    public void estorna(MovimentacaoSaida movimentacaoSaida) throws MaximaValidacaoException {
        // The payment is reloaded so the reversal flag and linked cash session, account and
        // installment come from the stored record.
        movimentacaoSaida = movimentacaoSaidaRepository.findById(movimentacaoSaida.getId()).get();
        
        if (movimentacaoSaida.getEstornada()) {
            throw new MaximaValidacaoException("Recebimento estornado anteriormente.");
        }

        if (movimentacaoSaida.getMovimentoCaixa() != null) {
            MovimentoCaixa caixa = movimentoCaixaRepository.findById(movimentacaoSaida.getMovimentoCaixa().getId()).get();

            // Cash is credited back only while the session is still open; for a closed session no
            // cash change or cash statement entry is written, though the account and installment
            // are still reversed.
            if (!caixa.getFechado()) {
                caixa = MovimentoCaixaUtils.deletePagamento(caixa, movimentacaoSaida.getFormaPagamento(), movimentacaoSaida.getTotal());
                caixa = movimentoCaixaRepository.save(caixa);

                // The reversal entry uses the positive total, the opposite sign of the entry
                // written when paying.
                movimentoCaixaExtratoRepository.save(MovimentoCaixaUtils.getExtrato(caixa, movimentacaoSaida.getId(),
                        movimentacaoSaida.getTotal(), caixa.getValorEmCaixa(), MovimentoCaixaExtratoTipo.PAGAMENTO_ESTORNO,
                        movimentacaoSaida.getFormaPagamento()));
            }
        }
        
        if (movimentacaoSaida.getConta() != null) {
            Conta conta = contaRepository.findById(movimentacaoSaida.getConta().getId()).get();
            
            // Adds the total back, the inverse of the subtraction made when paying.
            conta.setSaldoAtual(conta.getSaldoAtual().add(movimentacaoSaida.getTotal()));
            conta = contaRepository.save(conta);

            contaExtratoRepository.save(ContaExtratoUtils.create(conta, movimentacaoSaida.getTotal(), conta.getSaldoAtual(),
                    movimentacaoSaida.getId(), ContaExtratoTipo.PAGAMENTO_ESTORNO));
        }

        movimentacaoSaida.setEstornada(Boolean.TRUE);
        movimentacaoSaida.setDataEstorno(LocalDateTime.now());

        movimentacaoSaida = movimentacaoSaidaRepository.save(movimentacaoSaida);

        ContaPagarParcela parcela = contaPagarParcelaRepository.findById(movimentacaoSaida.getContaPagarParcela().getId()).get();

        parcela.setQuitado(false);
        parcela.setPagamentoEstornado(Boolean.TRUE);
        // Inverts the payment formula: pending + total + discount - interest, so 0 + 103 + 2 - 5
        // restores 100 from the earlier example.
        parcela.setValorPendente(parcela.getValorPendente().add(movimentacaoSaida.getTotal().add(movimentacaoSaida.getDesconto()).
                subtract(movimentacaoSaida.getJuros())));

        // When the payment is flagged direto, the reversed installment is also marked excluded and
        // timestamped, so pagaParcela will then refuse it.
        if (movimentacaoSaida.getDireto()) {
            parcela.setExcluido(true);
            parcela.setDataExcluido(LocalDateTime.now());
        }

        contaPagarParcelaRepository.save(parcela);
    }

    @Transactional(readOnly = true)
    @Override
    public List<MovimentacaoSaida> list() {
        return movimentacaoSaidaRepository.list();
    }

    @Override
    @Transactional(readOnly = true)
    public MovimentacaoSaida load(long id) {
        // getOne returns a lazily loaded reference, so a missing id may only fail when a field is
        // first read.
        return movimentacaoSaidaRepository.getOne(id);
    }

    @Override
    @Transactional(rollbackFor = MaximaValidacaoException.class)
    public MovimentacaoSaida save(MovimentacaoSaida movimentacaoSaida) throws MaximaValidacaoException {
        return movimentacaoSaidaRepository.save(movimentacaoSaida);
    }

    // No method-level annotation here, so the class-level transaction settings apply.
    @Override
    public void deleteById(Long id) {
        movimentacaoSaidaRepository.deleteById(id);
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentacaoSaida> pesquisa(String valor) {
        // The search text is wrapped in wildcards so the query matches it anywhere, in the style
        // of a LIKE pattern.
        return movimentacaoSaidaRepository.pesquisa("%" + valor + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentacaoSaida> lista(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento) {
        // A null payment method selects the overload that filters only by period and text.
        if (formaPagamento == null) {
            return movimentacaoSaidaRepository.lista(inicio, fim, "%" + filtro + "%");
        }
        
        return movimentacaoSaidaRepository.lista(inicio, fim, "%" + filtro + "%", formaPagamento);
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentacaoSaida> lista(LocalDate inicio, LocalDate fim, Fornecedor fornecedor) {
        if (fornecedor == null) {
            // Without a supplier, "%%" is passed as a match-anything pattern so all payments in
            // the period are listed.
            return movimentacaoSaidaRepository.lista(inicio, fim, "%%");
        }

        return movimentacaoSaidaRepository.lista(inicio, fim, fornecedor.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal total(LocalDate inicio, LocalDate fim, String filtro) {
        BigDecimal total = movimentacaoSaidaRepository.total(inicio, fim, "%" + filtro + "%");

        // A null sum from the repository is reported as zero so callers can add to it directly.
        if (total == null) {
            total = BigDecimal.ZERO;
        }
        
        return total;
    }
    
    @Override
    public List<MovimentacaoSaida> relatorio(LocalDate inicio, LocalDate fim, Fornecedor fornecedor, CentroCusto centroCusto, FormaPagamento formaPagamento) throws Exception {
        // The ids stay null when no supplier or cost centre is given, so the query receives null
        // for those filters.
        Long fornecedorId = null;
        Long centroCustoId = null;
        
        if (fornecedor != null)
            fornecedorId = fornecedor.getId();
        
        if (centroCusto != null)
            centroCustoId = centroCusto.getId();
        
        try {
            return movimentacaoSaidaRepository.relatorio(inicio, fim, fornecedorId, centroCustoId, formaPagamento);
        } catch (Exception ex) {
            // The failure is logged at SEVERE and then rethrown wrapped in a plain Exception.
            Logger.getLogger(MovimentacaoSaidaServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new Exception(ex);
        }
    }
}
