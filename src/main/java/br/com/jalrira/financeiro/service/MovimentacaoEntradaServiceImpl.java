/*
 * Records incoming payments against receivable installments, reverses them, and answers queries
 * and receipt printing for those payments. recebimentoDireto and recebeParcela share one tail:
 * save the payment, then add it to the open cash session and write a session statement line, then
 * add it to the chosen account's balance and write an account statement line. estorna undoes those
 * same effects from the stored payment. The open cash session is looked up by the id in the
 * "caixa_id" config property, defaulting to "1". Every write runs in a transaction, so a
 * validation exception thrown midway also undoes saves made earlier in the call.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.report.VendaProdutoReport;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.Conta;
import br.com.jalrira.financeiro.modelo.ContaExtratoTipo;
import br.com.jalrira.financeiro.modelo.ContaReceber;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaExtratoTipo;
import br.com.jalrira.financeiro.repository.ContaExtratoRepository;
import br.com.jalrira.financeiro.repository.ContaReceberParcelaRepository;
import br.com.jalrira.financeiro.repository.ContaReceberRepository;
import br.com.jalrira.financeiro.repository.ContaRepository;
import br.com.jalrira.financeiro.repository.MovimentacaoEntradaRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaExtratoRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaRepository;
import br.com.jalrira.financeiro.utils.ContaExtratoUtils;
import br.com.jalrira.financeiro.utils.MovimentoCaixaUtils;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.repository.ClienteRepository;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = {MaximaException.class, MaximaValidacaoException.class})
public class MovimentacaoEntradaServiceImpl implements MovimentacaoEntradaService {

    @Autowired
    private MovimentacaoEntradaRepository movimentacaoEntradaRepository;

    @Autowired
    private MovimentoCaixaRepository movimentoCaixaRepository;

    @Autowired
    private MovimentoCaixaExtratoRepository movimentoCaixaExtratoRepository;

    @Autowired
    private ContaReceberParcelaRepository contaReceberParcelaRepository;

    @Autowired
    private ContaReceberRepository contaReceberRepository;

    @Autowired
    private ContaRepository contaRepository;

    @Autowired
    private ContaExtratoRepository contaExtratoRepository;

    @Autowired
    private VendaProdutoRepository vendaProdutoRepository;

    @Autowired
    private ClienteRepository clienteRepository;

    @Autowired
    private ConfiguracaoRepository configuracaoRepository;

    // Saves a new receivable, its installment and the payment in one call, with optional
    // cash-session and account effects; movimentoCaixa must be non-null because it is unboxed, and
    // conta may be null to skip the account step.
    @Override
    public MovimentacaoEntrada recebimentoDireto(ContaReceber contaReceber,
                                                 ContaReceberParcela contaReceberParcela,
                                                 MovimentacaoEntrada movimentacaoEntrada,
                                                 Boolean movimentoCaixa,
                                                 Conta conta) throws MaximaValidacaoException {

        // The receivable is saved first so the installment can link to the persisted instance, and
        // the installment is saved before the payment links to it.
        contaReceber = contaReceberRepository.save(contaReceber);

        contaReceberParcela.setContaReceber(contaReceber);
        contaReceberParcela = contaReceberParcelaRepository.save(contaReceberParcela);

        MovimentoCaixa caixaAberto = null;
        // The open session is checked after the receivable and installment are saved; throwing
        // here rolls those saves back through the transaction.
        if (movimentoCaixa) {
            caixaAberto = movimentoCaixaRepository
                    .getCaixaAberto(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1")));
            if (caixaAberto == null) {
                throw new MaximaValidacaoException("Nenhum movimento de caixa aberto.");
            }
        }

        // When movimentoCaixa is false, caixaAberto is still null, so the payment is stored
        // without a cash session.
        movimentacaoEntrada.setContaReceberParcela(contaReceberParcela);
        movimentacaoEntrada.setMovimentoCaixa(caixaAberto);
        movimentacaoEntrada.setDataOperacao(LocalDateTime.now());
        movimentacaoEntrada.setConta(conta);
        // The payment must be saved before the statement steps below, because both statement lines
        // are keyed by its generated id.
        movimentacaoEntrada = movimentacaoEntradaRepository.save(movimentacaoEntrada);

        if (movimentoCaixa) {
            // The session returned by addRecebimento is saved, and the statement line records the
            // payment total together with the session's resulting valorEmCaixa, typed
            // RECEBIMENTO_EM_ABERTO.
            caixaAberto = MovimentoCaixaUtils.addRecebimento(caixaAberto,
                    movimentacaoEntrada.getFormaPagamento(),
                    movimentacaoEntrada.getTotal(),
                    false,
                    true);
            caixaAberto = movimentoCaixaRepository.save(caixaAberto);
            movimentoCaixaExtratoRepository.save(MovimentoCaixaUtils
                    .getExtrato(caixaAberto, movimentacaoEntrada.getId(),
                            movimentacaoEntrada.getTotal(),
                            caixaAberto.getValorEmCaixa(),
                            MovimentoCaixaExtratoTipo.RECEBIMENTO_EM_ABERTO,
                            movimentacaoEntrada.getFormaPagamento()));
        }

        if (conta != null) {
            // The account is reloaded by id so the current stored balance is used rather than the
            // caller's copy; get() throws NoSuchElementException if the id no longer exists.
            conta = contaRepository.findById(conta.getId()).get();

            // Example: saldoAtual 500.00 plus total 120.00 gives 620.00, and that new balance is
            // also written into the statement line.
            conta.setSaldoAtual(conta.getSaldoAtual().add(movimentacaoEntrada.getTotal()));

            conta = contaRepository.save(conta);

            contaExtratoRepository.save(ContaExtratoUtils.create(conta,
                    movimentacaoEntrada.getTotal(),
                    conta.getSaldoAtual(), movimentacaoEntrada.getId(),
                    ContaExtratoTipo.RECEBIMENTO));
        }

        return movimentacaoEntrada;
    }

    // Applies a payment to an existing installment. Checks run in this order: open cash session,
    // installment not excluded, installment not yet paid off, then customer credit for voucher or
    // bonus payments.
    @Override
    @Transactional(rollbackFor = MaximaValidacaoException.class)
    public MovimentacaoEntrada recebeParcela(ContaReceberParcela contaReceberParcela,
                                             MovimentacaoEntrada movimentacaoEntrada,
                                             Boolean movimentoCaixa,
                                             Conta conta) throws MaximaValidacaoException {
        MovimentoCaixa caixaAberto = null;
        if (movimentoCaixa) {
            caixaAberto = movimentoCaixaRepository
                    .getCaixaAberto(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1")));
            if (caixaAberto == null) {
                throw new MaximaValidacaoException("Nenhum movimento de caixa aberto.");
            }
        }

        if (contaReceberParcela.getExcluido()) {
            throw new MaximaValidacaoException("Parcela excluída.");
        }
        if (contaReceberParcela.isQuitado()) {
            throw new MaximaValidacaoException("Parcela com recebimento total efetuado. Não é possível efetuar recebimento.");
        }

        // Voucher payments draw on the customer's vale balance. Example: vale 50.00 and total
        // 80.00 is rejected; vale 100.00 and total 80.00 leaves 20.00. The payment must carry a
        // customer and a non-null payment form.
        if (movimentacaoEntrada.getFormaPagamento().equals(FormaPagamento.VALECOMPRA)) {
            Cliente cliente = clienteRepository.findById(movimentacaoEntrada.getCliente().getId()).get();
            if (cliente.getVale().compareTo(movimentacaoEntrada.getTotal()) < 0) {
                throw new MaximaValidacaoException("Cliente não possui crédito para executar essa operação.");
            }
            cliente.setVale(cliente.getVale().subtract(movimentacaoEntrada.getTotal()));

            clienteRepository.save(cliente);
        }

        // Bonus payments follow the same rule against the customer's bonus balance instead of
        // vale.
        if (movimentacaoEntrada.getFormaPagamento().equals(FormaPagamento.BONUS)) {
            Cliente cliente = clienteRepository.findById(movimentacaoEntrada.getCliente().getId()).get();
            if (cliente.getBonus().compareTo(movimentacaoEntrada.getTotal()) < 0) {
                throw new MaximaValidacaoException("Cliente não possui crédito para executar essa operação.");
            }
            cliente.setBonus(cliente.getBonus().subtract(movimentacaoEntrada.getTotal()));

            clienteRepository.save(cliente);
        }

        // New pending = pending + juros - desconto - total. Example: pending 100.00, juros 5.00,
        // desconto 0, total 105.00 gives 0.00.
        contaReceberParcela.setValorPendente(contaReceberParcela.getValorPendente()
                .add(movimentacaoEntrada.getJuros())
                .subtract(movimentacaoEntrada.getDesconto())
                .subtract(movimentacaoEntrada.getTotal()));

        // A total above what is owed, for example 110.00 in the case above giving -5.00, is
        // rejected; the transaction rollback then also undoes the customer credit already
        // deducted.
        if (contaReceberParcela.getValorPendente().compareTo(BigDecimal.ZERO) < 0) {
            throw new MaximaValidacaoException("O valor pendente não pode ser menor que zero.");
        }

        // Only an exact zero marks the installment paid, with its payment date taken from the
        // payment's dataMovimento; a positive remainder leaves it open for further partial
        // payments.
        if (contaReceberParcela.getValorPendente().compareTo(BigDecimal.ZERO) == 0) {
            contaReceberParcela.setQuitado(true);
            contaReceberParcela.setDataPagamento(movimentacaoEntrada.getDataMovimento());
        }

        contaReceberParcelaRepository.save(contaReceberParcela);

        // From here the steps match recebimentoDireto: link the payment to the session and
        // account, save it, then apply the cash and account effects using its id.
        movimentacaoEntrada.setMovimentoCaixa(caixaAberto);
        movimentacaoEntrada.setConta(conta);
        movimentacaoEntrada.setDataOperacao(LocalDateTime.now());
        movimentacaoEntrada = movimentacaoEntradaRepository.save(movimentacaoEntrada);

        if (movimentoCaixa) {
            caixaAberto = MovimentoCaixaUtils.addRecebimento(caixaAberto,
                    movimentacaoEntrada.getFormaPagamento(),
                    movimentacaoEntrada.getTotal(),
                    false,
                    true);
            caixaAberto = movimentoCaixaRepository.save(caixaAberto);
            movimentoCaixaExtratoRepository.save(MovimentoCaixaUtils
                    .getExtrato(caixaAberto, movimentacaoEntrada.getId(),
                            movimentacaoEntrada.getTotal(),
                            caixaAberto.getValorEmCaixa(),
                            MovimentoCaixaExtratoTipo.RECEBIMENTO_EM_ABERTO,
                            movimentacaoEntrada.getFormaPagamento()));
        }

        // The account is credited with the payment total, not with the net of interest and
        // discount.
        if (conta != null) {
            conta = contaRepository.findById(conta.getId()).get();

            conta.setSaldoAtual(conta.getSaldoAtual().add(movimentacaoEntrada.getTotal()));

            conta = contaRepository.save(conta);

            contaExtratoRepository.save(ContaExtratoUtils.create(conta,
                    movimentacaoEntrada.getTotal(),
                    conta.getSaldoAtual(), movimentacaoEntrada.getId(),
                    ContaExtratoTipo.RECEBIMENTO));
        }

        return movimentacaoEntrada;
    }

    // Marks each installment as fully paid with zero pending, whatever its prior state, and saves
    // a BOLETO payment for it. It does not touch the cash session, account balances or customer
    // credit. An empty list does nothing.
    @Override
    public void recebimentoEmLote(List<ContaReceberParcela> parcelas) throws MaximaValidacaoException {
        for (ContaReceberParcela contaReceberParcela : parcelas) {
            contaReceberParcela.setValorPendente(BigDecimal.ZERO);
            contaReceberParcela.setQuitado(true);

            contaReceberParcela = contaReceberParcelaRepository.save(contaReceberParcela);

            // The payment is built from the installment returned by save, so it links to the
            // persisted instance.
            MovimentacaoEntrada movimentacaoEntrada = create(contaReceberParcela);
            movimentacaoEntradaRepository.save(movimentacaoEntrada);
        }
    }

    // Reverses a payment, working from the stored record rather than the caller's object so that
    // its fields are current. A payment already reversed is rejected, which stops its effects from
    // being undone twice.
    @Override
    @Transactional(rollbackFor = MaximaValidacaoException.class)
    public void estorna(MovimentacaoEntrada movimentacaoEntrada) throws MaximaValidacaoException {
        movimentacaoEntrada = movimentacaoEntradaRepository.findById(movimentacaoEntrada.getId()).get();

        if (movimentacaoEntrada.getEstornada()) {
            throw new MaximaValidacaoException("Recebimento estornado anteriormente.");
        }

        vendaProdutoRepository.getByContaReceber(movimentacaoEntrada.getContaReceberParcela().getContaReceber().getId());

        // The cash effect is undone only while the session is still open; for a closed session the
        // cash figures stay as they are, but the rest of the reversal still runs.
        if (movimentacaoEntrada.getMovimentoCaixa() != null) {
            MovimentoCaixa caixa = movimentoCaixaRepository
                    .findById(movimentacaoEntrada.getMovimentoCaixa().getId()).get();
            if (!caixa.getFechado()) {
                caixa = MovimentoCaixaUtils.deleteRecebimento(caixa, movimentacaoEntrada.getFormaPagamento(),
                        movimentacaoEntrada.getTotal(), false, true);
                caixa = movimentoCaixaRepository.save(caixa);

                // The statement line carries the negated total, for example 120.00 becomes
                // -120.00, typed RECEBIMENTO_ESTORNO.
                movimentoCaixaExtratoRepository.save(MovimentoCaixaUtils
                        .getExtrato(caixa, movimentacaoEntrada.getId(),
                                movimentacaoEntrada.getTotal().multiply(new BigDecimal("-1")),
                                caixa.getValorEmCaixa(),
                                MovimentoCaixaExtratoTipo.RECEBIMENTO_ESTORNO,
                                movimentacaoEntrada.getFormaPagamento()));
            }
        }

        // The account is debited by the payment total and a statement line is written with the
        // negated amount under the same RECEBIMENTO type used when crediting.
        if (movimentacaoEntrada.getConta() != null) {
            Conta conta = contaRepository.findById(movimentacaoEntrada.getConta().getId()).get();

            conta.setSaldoAtual(conta.getSaldoAtual().subtract(movimentacaoEntrada.getTotal()));
            conta = contaRepository.save(conta);

            contaExtratoRepository.save(ContaExtratoUtils.create(conta,
                    MaximaNumber.negativa(movimentacaoEntrada.getTotal()),
                    conta.getSaldoAtual(), movimentacaoEntrada.getId(),
                    ContaExtratoTipo.RECEBIMENTO));
        }

        // Voucher and bonus payments return the total to the customer's matching balance, the
        // inverse of the deductions in recebeParcela.
        if (movimentacaoEntrada.getFormaPagamento().equals(FormaPagamento.VALECOMPRA)) {
            Cliente cliente = clienteRepository
                    .findById(movimentacaoEntrada.getCliente().getId()).get();
            cliente.setVale(cliente.getVale().add(movimentacaoEntrada.getTotal()));

            clienteRepository.save(cliente);
        }

        if (movimentacaoEntrada.getFormaPagamento().equals(FormaPagamento.BONUS)) {
            Cliente cliente = clienteRepository
                    .findById(movimentacaoEntrada.getCliente().getId()).get();
            cliente.setBonus(cliente.getBonus().add(movimentacaoEntrada.getTotal()));

            clienteRepository.save(cliente);
        }

        // The payment is flagged as reversed and timestamped before the installment is reopened.
        movimentacaoEntrada.setEstornada(Boolean.TRUE);
        movimentacaoEntrada.setDataEstorno(LocalDateTime.now());
        movimentacaoEntrada = movimentacaoEntradaRepository.save(movimentacaoEntrada);

        ContaReceberParcela parcela = contaReceberParcelaRepository
                .findById(movimentacaoEntrada.getContaReceberParcela().getId()).get();
        parcela.setQuitado(false);
        parcela.setRecebimentoEstornado(Boolean.TRUE);

        // Inverse of recebeParcela: pending + total + desconto - juros. Example: pending 0.00,
        // total 105.00, desconto 0, juros 5.00 gives 100.00, the amount owed before the payment.
        parcela.setValorPendente(parcela.getValorPendente()
                .add(movimentacaoEntrada.getTotal().add(movimentacaoEntrada.getDesconto())
                        .subtract(movimentacaoEntrada.getJuros())));

        // For a payment flagged direto, the installment is also marked excluded, so recebeParcela
        // will afterwards refuse it.
        if (movimentacaoEntrada.getDireto()) {
            parcela.setExcluido(true);
            parcela.setDataExcluido(LocalDateTime.now());
        }

        contaReceberParcelaRepository.save(parcela);
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentacaoEntrada> list() {
        return movimentacaoEntradaRepository.list();
    }

    @Override
    @Transactional(readOnly = true)
    public MovimentacaoEntrada load(long id) {
        // getOne returns a lazy reference, so a missing id surfaces only when the entity's state
        // is first read.
        return movimentacaoEntradaRepository.getOne(id);
    }

    @Override
    @Transactional(rollbackFor = MaximaValidacaoException.class)
    public MovimentacaoEntrada save(MovimentacaoEntrada movimentacaoEntrada) throws MaximaValidacaoException {
        // Persists the payment as given, without any of the installment, cash, account or credit
        // side effects of the receiving methods.
        return movimentacaoEntradaRepository.save(movimentacaoEntrada);
    }

    @Override
    public void deleteById(Long id) {
        // Sem efeito.
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentacaoEntrada> pesquisa(String valor) {
        // The search text is wrapped in % wildcards for a LIKE match anywhere in the searched
        // fields.
        return movimentacaoEntradaRepository.pesquisa("%" + valor + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentacaoEntrada> lista(LocalDate inicio, LocalDate fim, Cliente cliente) {
        // With no customer, the "%%" pattern is passed so the query is not narrowed by customer;
        // otherwise the customer's id is used.
        if (cliente == null) {
            return movimentacaoEntradaRepository.lista(inicio, fim, "%%");
        }
        return movimentacaoEntradaRepository.lista(inicio, fim, cliente.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentacaoEntrada> relatorio(LocalDate inicio, LocalDate fim, Cliente cliente,
                                               CentroCusto centroCusto,
                                               FormaPagamento formaPagamento) {
        // The filters are passed through unchanged, so any handling of null filters is left to the
        // repository query.
        return movimentacaoEntradaRepository.relatorio(
                inicio, fim, cliente, centroCusto, formaPagamento);
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentacaoEntrada> lista(LocalDate inicio, LocalDate fim, String filtro) {
        // The free-text filter is wrapped in % wildcards, matching anywhere.
        return movimentacaoEntradaRepository.lista(inicio, fim, "%" + filtro + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentacaoEntrada> lista(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento) {
        // A null payment form selects the repository overload without a payment-form condition;
        // otherwise results are also restricted to that form.
        if (formaPagamento == null) {
            return movimentacaoEntradaRepository.lista(inicio, fim, "%" + filtro + "%");
        }
        return movimentacaoEntradaRepository.lista(inicio, fim, "%" + filtro + "%", formaPagamento);
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal totalLiquido(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento) {
        // Same selection as the list query: no payment-form condition when the form is null.
        if (formaPagamento == null) {
            return movimentacaoEntradaRepository.totalLiquido(inicio, fim, "%" + filtro + "%");
        }
        return movimentacaoEntradaRepository.totalLiquido(inicio, fim, "%" + filtro + "%", formaPagamento);
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal totalBruto(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento) {
        // Same selection again, here for the gross total.
        if (formaPagamento == null) {
            return movimentacaoEntradaRepository.totalBruto(inicio, fim, "%" + filtro + "%");
        }
        return movimentacaoEntradaRepository.totalBruto(inicio, fim, "%" + filtro + "%", formaPagamento);
    }

    // Builds an unsaved payment mirroring the installment's amounts, with emission and operation
    // times set to now and the form fixed to BOLETO. valorLiquido is set to the installment total,
    // and dataMovimento is copied from the installment's dataPagamento, which recebimentoEmLote
    // does not set.
    private MovimentacaoEntrada create(ContaReceberParcela parc) {
        MovimentacaoEntrada rec = new MovimentacaoEntrada();

        rec.setCliente(parc.getCliente());
        rec.setContaReceberParcela(parc);
        rec.setDataEmissao(LocalDateTime.now());
        rec.setDataMovimento(parc.getDataPagamento());
        rec.setDataOperacao(LocalDateTime.now());
        rec.setDesconto(parc.getDesconto());
        rec.setEstornada(Boolean.FALSE);
        rec.setFormaPagamento(FormaPagamento.BOLETO);
        rec.setHistorico(parc.getHistorico());
        rec.setJuros(parc.getJuros());
        rec.setTotal(parc.getTotal());
        rec.setValor(parc.getValor());
        rec.setValorLiquido(parc.getTotal());

        return rec;
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentacaoEntrada> listaPorMovimentoCaixa(MovimentoCaixa movimentoCaixa) {
        // Matches on the session id only, so the argument must not be null.
        return movimentacaoEntradaRepository.listaPorMovimentoCaixa(movimentoCaixa.getId());
    }

    // Prints a single payment through a Jasper template, using a one-item bean data source. The
    // company name is passed in upper case, and "subrel" holds the template directory URL so the
    // report can find its subreports.
    @Override
    @Transactional(readOnly = true)
    public void imprimeComprovante(MovimentacaoEntrada recebimento) throws MaximaValidacaoException {
        try {
            Configuracao conf = configuracaoRepository.load();
            List<MovimentacaoEntrada> itens = new ArrayList<>();
            itens.add(recebimento);
            String jasper = "/jasper/financeiro/movimentacaoEntrada/recebimento-comprovante.jasper";

            Map<String, Object> params = new HashMap<>();
            params.put("EMPRESA", conf.getNomeEmpresa().toUpperCase());

            JRDataSource jrds = new JRBeanCollectionDataSource(itens);
            // The directory is resolved on the classpath through the report class, so it must be
            // packaged alongside the compiled template.
            URL web = VendaProdutoReport.class.getResource("/jasper/financeiro/movimentacaoEntrada/");
            params.put("subrel", web.toString());

            new PrintReport().showReport(jasper, jrds, params);
        } catch (JRException | ClassNotFoundException | SQLException ex) {
            Logger.getLogger(MovimentacaoEntradaServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaValidacaoException("Ops, falha ao imprimir o comprovante.");
        }
    }
}
