/*
 * Manages a cash-register session (MovimentoCaixa) from opening to closing and builds its reports:
 * withdrawals (sangria), top-ups (suprimento), sales counts and averages, receipts by payment
 * method, and the printed closing report. Opening, sangria and suprimento each save their data,
 * keep the session's running totals current and add an extract row with the amount and the
 * resulting balance, so the extract reads as a ledger of the session. The only state is the
 * injected repositories. The class-level @Transactional runs each public call in one transaction,
 * and the query methods mark it read-only. imprime collects figures from the other query methods
 * and passes them to MovimentoCaixaPrinter.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.repository.CategoriaProdutoRepository;
import br.com.jalrira.estoque.repository.EntradaProdutoRepository;
import br.com.jalrira.estoque.repository.PedidoItemRepository;
import br.com.jalrira.estoque.repository.PedidoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoFaturamentoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoItemRepository;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.financeiro.bean.MovimentoCaixaItemVendidoBean;
import br.com.jalrira.financeiro.bean.MovimentoCaixaRecebimentoBean;
import br.com.jalrira.financeiro.modelo.Caixa;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaExtratoTipo;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaSangria;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaSuprimento;
import br.com.jalrira.financeiro.printer.MovimentoCaixaPrinter;
import br.com.jalrira.financeiro.repository.MovimentacaoEntradaRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaExtratoRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaSangriaRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaSuprimentoRepository;
import br.com.jalrira.financeiro.utils.MovimentoCaixaUtils;
import br.com.jalrira.food.repository.MesaAbertaItemRepository;
import br.com.jalrira.food.repository.MesaAbertaRepository;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean with a class-wide transaction, so the several saves inside sangria or
 * suprimento belong to the same transaction.
 */
@Service
@Transactional
public class MovimentoCaixaServiceImpl implements MovimentoCaixaService {

    @Autowired
    private MovimentoCaixaRepository movimentoCaixaRepository;

    @Autowired
    private MovimentoCaixaExtratoRepository extratoRepository;

    @Autowired
    private MovimentoCaixaSangriaRepository sangriaRepository;

    @Autowired
    private MovimentoCaixaSuprimentoRepository suprimentoRepository;

    @Autowired
    private VendaProdutoFaturamentoRepository vendaProdutoFaturamentoRepository;

    @Autowired
    private VendaProdutoRepository vendaProdutoRepository;

    @Autowired
    private VendaProdutoItemRepository vendaProdutoItemRepository;

    @Autowired
    private MovimentacaoEntradaRepository movimentacaoEntradaRepository;

    /**
     * This field has the same name as its type. In the call inside imprime, Java resolves that
     * name to this field, because a variable takes precedence over a type when a name could mean
     * either.
     */
    @Autowired
    private CategoriaProdutoRepository CategoriaProdutoRepository;

    @Autowired
    private ConfiguracaoRepository configuracaoRepository;

    @Autowired
    private EntradaProdutoRepository entradaProdutoRepository;

    @Autowired
    private MesaAbertaRepository mesaAbertaRepository;

    @Autowired
    private MesaAbertaItemRepository mesaAbertaItemRepository;

    @Autowired
    private PedidoRepository pedidoRepository;

    @Autowired
    private PedidoItemRepository pedidoItemRepository;

    /**
     * Opens a session. It refuses when the same Caixa already has an open session, then saves the
     * session and records an ABERTURA extract in DINHEIRO. The extract holds the opening balance
     * and the current amount in the drawer.
     */
    @Override
    public MovimentoCaixa inicia(MovimentoCaixa movimentoCaixa) throws MaximaException {
        // verifica se o caixa já está aberto
        MovimentoCaixa caixaAberto = getCaixaAberto(movimentoCaixa.getCaixa().getId());
        if (caixaAberto != null) {
            throw new MaximaException("AVISO: O caixa já está aberto.");
        }

        // The session is saved first so that its generated id exists for the extract row built
        // next.
        movimentoCaixa = movimentoCaixaRepository.save(movimentoCaixa);
        extratoRepository.save(
                MovimentoCaixaUtils.getExtrato(
                    movimentoCaixa,
                    movimentoCaixa.getId(),
                    movimentoCaixa.getSaldoAbertura(),
                    movimentoCaixa.getValorEmCaixa(),
                    MovimentoCaixaExtratoTipo.ABERTURA,
                    FormaPagamento.DINHEIRO
                )
        );

        return movimentoCaixa;
    }

    /**
     * Saves the entity and writes an ABERTURA extract in the same way as inicia, but without
     * checking for an already open session. Each call adds one more extract row.
     */
    @Override
    public MovimentoCaixa save(MovimentoCaixa entity) {
        entity = movimentoCaixaRepository.save(entity);
        extratoRepository.save(
                MovimentoCaixaUtils.getExtrato(
                    entity,
                    entity.getId(),
                    entity.getSaldoAbertura(),
                    entity.getValorEmCaixa(),
                    MovimentoCaixaExtratoTipo.ABERTURA,
                    FormaPagamento.DINHEIRO
                )
        );
        return entity;
    }

    /**
     * Registers a withdrawal. It saves the MovimentoCaixaSangria, subtracts the value from the
     * session's cash and adds it to the session's sangria total, then logs an extract tied to the
     * sangria id. For example, cash 500 and value 120 leave cash at 380 and raise the sangria
     * total by 120. The extract gets the value passed through MaximaNumber.negativa, with a
     * balance of 380.
     */
    @Override
    public MovimentoCaixaSangria sangria(MovimentoCaixa movimentoCaixa,
                                         BigDecimal valor,
                                         FormaPagamento formaPagamento,
                                         String descricao) {
        MovimentoCaixaSangria sangria = getMovimentoCaixaSangria(movimentoCaixa, valor, formaPagamento, descricao);
        sangria = sangriaRepository.save(sangria);

        // atualiza o saldo e o valor da sangria
        movimentoCaixa = movimentoCaixaRepository.findById(movimentoCaixa.getId()).get();

        movimentoCaixa.setValorEmCaixa(movimentoCaixa.getValorEmCaixa().subtract(valor));
        movimentoCaixa.setSangria(movimentoCaixa.getSangria().add(valor));
        movimentoCaixa = movimentoCaixaRepository.save(movimentoCaixa);

        // grava o extrato da sangria
        extratoRepository.save(
                MovimentoCaixaUtils.getExtrato(
                    movimentoCaixa,
                    sangria.getId(),
                    MaximaNumber.negativa(valor),
                    movimentoCaixa.getValorEmCaixa(),
                    MovimentoCaixaExtratoTipo.SANGRIA,
                    formaPagamento
                )
        );

        return sangria;
    }

    /**
     * Mirror of sangria for top-ups. The value is added to both the cash and the suprimento total,
     * and the extract stores the value unchanged. Unlike sangria, it returns the updated session
     * rather than the saved record.
     */
    @Override
    public MovimentoCaixa suprimento(MovimentoCaixa movimentoCaixa,
                                     BigDecimal valor,
                                     FormaPagamento formaPagamento,
                                     String descricao) {
        MovimentoCaixaSuprimento suprimento = getMovimentoCaixaSuprimento(movimentoCaixa, valor, formaPagamento, descricao);
        suprimento = suprimentoRepository.save(suprimento);

        // atualiza o saldo e o valor do suprimento
        movimentoCaixa = movimentoCaixaRepository.findById(movimentoCaixa.getId()).get();

        movimentoCaixa.setValorEmCaixa(movimentoCaixa.getValorEmCaixa().add(valor));
        movimentoCaixa.setSuprimento(movimentoCaixa.getSuprimento().add(valor));
        movimentoCaixa = movimentoCaixaRepository.save(movimentoCaixa);

        // grava o extrato do suprimento
        extratoRepository.save(
                MovimentoCaixaUtils.getExtrato(
                    movimentoCaixa,
                    suprimento.getId(),
                    valor,
                    movimentoCaixa.getValorEmCaixa(),
                    MovimentoCaixaExtratoTipo.SUPRIMENTO,
                    formaPagamento
                )
        );

        return movimentoCaixa;
    }

    /**
     * Saves the entity as it is. No extract row is written, unlike save.
     */
    @Override
    public MovimentoCaixa update(MovimentoCaixa entity) {
        return movimentoCaixaRepository.save(entity);
    }

    @Override
    public void delete(MovimentoCaixa entity) {
        movimentoCaixaRepository.delete(entity);
    }

    @Override
    public void delete(Long id) {
        movimentoCaixaRepository.deleteById(id);
    }

    /**
     * Optional.get throws NoSuchElementException when no session has this id.
     */
    @Override
    @Transactional(readOnly = true)
    public MovimentoCaixa find(Long id) {
        return movimentoCaixaRepository.findById(id).get();
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentoCaixa> findAll() {
        return movimentoCaixaRepository.list();
    }

    @Override
    public void deleteInBatch(List<MovimentoCaixa> movimentoCaixas) {
        movimentoCaixaRepository.deleteInBatch(movimentoCaixas);
    }

    /**
     * Returns whatever the repository query finds for this caixa id. inicia treats a non-null
     * result as "already open".
     */
    @Override
    @Transactional(readOnly = true)
    public MovimentoCaixa getCaixaAberto(long caixaid) {
        return movimentoCaixaRepository.getCaixaAberto(caixaid);
    }

    /**
     * Closes the session by stamping the current time and setting fechado. No extract row is
     * written. Any exception from the save reaches the caller wrapped in MaximaException.
     */
    @Override
    public void finaliza(MovimentoCaixa movimentoCaixa) throws MaximaException {
        try {
            movimentoCaixa.setDataFechamento(LocalDateTime.now());
            movimentoCaixa.setFechado(Boolean.TRUE);
            movimentoCaixaRepository.save(movimentoCaixa);

        } catch (Exception e) {
            throw new MaximaException(e);

        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentoCaixa> lista(LocalDateTime dataInicio, LocalDateTime dataFim, Caixa caixa) {
        // With no Caixa selected, an empty list is returned and no query is run.
        if (caixa == null) {
            return new ArrayList<>();
        }

        return movimentoCaixaRepository.lista(dataInicio, dataFim, caixa.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public List<MovimentoCaixaItemVendidoBean> itensVendidos(MovimentoCaixa movimentoCaixa,
                                                             List<CategoriaProduto> categorias) {
        List<MovimentoCaixaItemVendidoBean> list = new ArrayList<>();

        return list;
    }

    /**
     * Sums received per payment method for the session. Each row is read as [label, BigDecimal
     * amount], and String.valueOf turns a null label into the text "null".
     */
    @Override
    @Transactional(readOnly = true)
    public List<MovimentoCaixaRecebimentoBean> lista(MovimentoCaixa movimentoCaixa) {
        List<Object[]> lista = vendaProdutoFaturamentoRepository.listaPorCaixa(movimentoCaixa.getId());
        // In food mode the result of the food-specific query replaces the standard one, although
        // the standard query has already run.
        if (MaximaConfig.menuFood()) {
            lista = vendaProdutoFaturamentoRepository.listaPorCaixaFood(movimentoCaixa.getId());
        }

        List<MovimentoCaixaRecebimentoBean> recebimentos = new ArrayList<>();
        lista.forEach(obj -> {
            recebimentos.add(
                    new MovimentoCaixaRecebimentoBean(String.valueOf(obj[0]), (BigDecimal) obj[1])
            );
        });

        return recebimentos;
    }

    /**
     * Builds an unsaved sangria linked to the session. sangria saves it.
     */
    private MovimentoCaixaSangria getMovimentoCaixaSangria(MovimentoCaixa movimentoCaixa,
                                                           BigDecimal valor,
                                                           FormaPagamento formaPagamento,
                                                           String descricao) {
        MovimentoCaixaSangria sangria = new MovimentoCaixaSangria();
        sangria.setCaixa(movimentoCaixa);
        sangria.setDescricao(descricao);
        sangria.setFormaPagamento(formaPagamento);
        sangria.setValor(valor);
        return sangria;
    }

    /**
     * Builds an unsaved suprimento linked to the session. suprimento saves it.
     */
    private MovimentoCaixaSuprimento getMovimentoCaixaSuprimento(MovimentoCaixa movimentoCaixa,
                                                                 BigDecimal valor,
                                                                 FormaPagamento formaPagamento,
                                                                 String descricao) {
        MovimentoCaixaSuprimento suprimento = new MovimentoCaixaSuprimento();
        suprimento.setCaixa(movimentoCaixa);
        suprimento.setDescricao(descricao);
        suprimento.setFormaPagamento(formaPagamento);
        suprimento.setValor(valor);
        return suprimento;
    }

    /**
     * Number of sales in the session. A null count from the repository becomes zero.
     */
    @Override
    @Transactional(readOnly = true)
    public BigDecimal quantidadeVendas(MovimentoCaixa movimentoCaixa) {
        Long quantidade = vendaProdutoRepository.quantidadeVendasPorCaixa(movimentoCaixa.getId());
        if (quantidade == null) {
            quantidade = 0L;
        }
        return BigDecimal.valueOf(quantidade);
    }

    /**
     * Number of items sold in the session. As in quantidadeVendas, a null count becomes zero.
     */
    @Override
    @Transactional(readOnly = true)
    public BigDecimal quantidadeItensVendidos(MovimentoCaixa movimentoCaixa) {
        Long quantidade = vendaProdutoItemRepository.quantidadeItensVendidos(movimentoCaixa.getId());
        if (quantidade == null) {
            quantidade = 0L;
        }
        return BigDecimal.valueOf(quantidade);
    }

    /**
     * Average sale value, returned as the repository gives it, with no null-to-zero default.
     */
    @Override
    @Transactional(readOnly = true)
    public BigDecimal ticketVendas(MovimentoCaixa movimentoCaixa) {
        return vendaProdutoRepository.ticketMedioPorCaixa(movimentoCaixa.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal ticketProdutos(MovimentoCaixa movimentoCaixa) {
        return vendaProdutoItemRepository.ticketItensVendidos(movimentoCaixa.getId());
    }

    /**
     * A non-empty description selects the filtered query. Null or "" lists every withdrawal in the
     * date range.
     */
    @Override
    @Transactional(readOnly = true)
    public List<MovimentoCaixaSangria> sangrias(LocalDateTime dataInicio, LocalDateTime dataFim, String descricao) {
        if (descricao != null && !descricao.isEmpty()) {
            return sangriaRepository.lista(dataInicio, dataFim, descricao);
        }

        return sangriaRepository.lista(dataInicio, dataFim);
    }

    /**
     * Gathers everything for the closing report and prints it. It loads the configuration and the
     * session, the receipts by method, the sales and the categories, then sets the printer's
     * totals and the cancellation figures before calling imprimeFechamentoCaixa.
     */
    @Override
    @Transactional(readOnly = true)
    public void imprime(Long movimentoCaixaId) throws MaximaValidacaoException {
        Configuracao conf = configuracaoRepository.load();
        MovimentoCaixa movimentoCaixa = movimentoCaixaRepository.findById(movimentoCaixaId).get();
        List<MovimentoCaixaRecebimentoBean> recebimentos = lista(movimentoCaixa);
        List<VendaProduto> vendas = vendaProdutoRepository.listaPorMovimentoCaixa(movimentoCaixa.getId());
        BigDecimal valorCupons = BigDecimal.ZERO;
        Integer quantidadeCupons = 0;

        // Adds up the SAT CF-e totals of the sales that have a coupon. Sales without one are not
        // counted.
        for (VendaProduto venda : vendas) {
            if (venda.getSatCFe() != null) {
                quantidadeCupons++;
                valorCupons = valorCupons.add(venda.getSatCFe().getTotal());
            }
        }

        List<CategoriaProduto> categorias = CategoriaProdutoRepository.list();
        List<MovimentacaoEntrada> recebimentosCaixa = movimentacaoEntradaRepository.listaPorMovimentoCaixa(movimentoCaixa.getId());
        List<MovimentacaoEntrada> outrosRecebimentos = new ArrayList<>();

        // Sorts the session's entries. An entry counts as a sale receipt when some sale's
        // contaReceber id matches the contaReceber of the entry's parcela and the entry's payment
        // method equals the parcela's. For example, an entry on contaReceber 7 in CARTAO with a
        // CARTAO parcela, next to a sale on contaReceber 7, is a sale. If the parcela were
        // DINHEIRO it would go to outrosRecebimentos. The nested loop costs entries × sales
        // comparisons.
        for (MovimentacaoEntrada rec : recebimentosCaixa) {
            boolean isVenda = false;

            for (VendaProduto vp : vendas) {
                if (vp.getContaReceber() != null
                    && vp.getContaReceber().getId().equals(rec.getContaReceberParcela().getContaReceber().getId())
                    && rec.getFormaPagamento().equals(rec.getContaReceberParcela().getFormaPagamento())) {
                    isVenda = true;
                    break;
                }
            }

            if (!isVenda) {
                outrosRecebimentos.add(rec);
            }
        }

        MovimentoCaixaPrinter printer = new MovimentoCaixaPrinter();
        printer.setTotalEntradaProduto(entradaProdutoRepository.totalCaixa(movimentoCaixa.getId()));
        printer.setQuantidadeVendas(quantidadeVendas(movimentoCaixa));
        printer.setTicketMedioVenda(ticketVendas(movimentoCaixa));
        printer.setQuantidadeProdutos(quantidadeItensVendidos(movimentoCaixa));
        printer.setTicketMedioProduto(ticketProdutos(movimentoCaixa));
        printer.setVendas(vendas);
        printer.setValorCupons(valorCupons);
        printer.setOutrosRecebimentos(outrosRecebimentos);

        // fechamento de caixa
        printer.setPedidosCancelados(pedidoRepository.pedidosCancelados(movimentoCaixaId));
        printer.setItensCancelados(pedidoItemRepository.listaCanceladosPorCaixa(movimentoCaixaId));
        // Cancelled comandas and comanda items exist only in food mode, so outside it the printer
        // never receives these values.
        if (MaximaConfig.menuFood()) {
            printer.setComandasCanceladas(mesaAbertaRepository.countComandasCanceladasPorCaixa(movimentoCaixaId));
            printer.setComandaItensCancelados(mesaAbertaItemRepository.countItensCanceladosPorCaixa(movimentoCaixaId));
        }

        printer.imprimeFechamentoCaixa(
                movimentoCaixa,
                recebimentos,
                categorias,
                listaProdutosPorMovimentoCaixa(movimentoCaixa),
                conf
        );
    }

    /**
     * Turns the repository rows for items sold into beans. Columns 0 and 5 are Long, 1 is String,
     * and 2 and 4 are BigDecimal.
     */
    public List<MovimentoCaixaItemVendidoBean> listaProdutosPorMovimentoCaixa(MovimentoCaixa movimentoCaixa) {
        List<Object[]> list = vendaProdutoItemRepository.listaVendidos(movimentoCaixa.getId());
        List<MovimentoCaixaItemVendidoBean> retorno = new ArrayList<>();
        list.forEach(obj -> {
            // Column 3 is a Double. A null value fails when it is unboxed. new BigDecimal(double)
            // keeps the exact binary value, so 0.1 becomes
            // 0.1000000000000000055511151231257827021181583404541015625.
            retorno.add(
                    new MovimentoCaixaItemVendidoBean(
                            (Long) obj[0],
                            (String) obj[1],
                            (BigDecimal) obj[2],
                            new BigDecimal((Double) obj[3]),
                            (BigDecimal) obj[4],
                            (Long) obj[5]
                    )
            );
        });
        return retorno;
    }

}
