/*
 * Records and settles point-of-sale sales that are built from stored orders. `salva` turns a
 * `Pedido` into a `VendaProduto`, syncing sale items with order items, adjusting product stock
 * with a `ProdutoExtrato` line per movement, and booking product trade-ins as an `EntradaProduto`.
 * `faturamento` then attaches payments: it updates the open cash movement, creates the receivable
 * and its installments, and draws down customer credit. `delete`, `deleteFaturamento` and `agrupa`
 * undo, reverse or merge sales. Read-only helpers wrap repository queries, map report rows into
 * beans and send receipts to a report viewer or a text printer.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.ImpressoraModelo;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaImpressao;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.delivery.modelo.Entregador;
import br.com.jalrira.estoque.bean.VendaProdutoItemBean;
import br.com.jalrira.estoque.bean.VendaProdutoItemOrderBy;
import br.com.jalrira.estoque.bean.VendasCategoriasBean;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.estoque.modelo.EntradaProdutoItem;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.PedidoStatus;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoComposicao;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;
import br.com.jalrira.estoque.modelo.ProdutoExtratoTipo;
import br.com.jalrira.estoque.modelo.TipoMovimentacao;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoAgrupado;
import br.com.jalrira.estoque.modelo.VendaProdutoComprovanteTipo;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.modelo.VendaProdutoTipo;
import br.com.jalrira.estoque.modelo.VendaProdutoTipoEmissao;
import br.com.jalrira.estoque.printer.VendaProdutoPrinter;
import br.com.jalrira.estoque.relatorio.bean.RelatorioVendaProdutoPorDiaBean;
import br.com.jalrira.estoque.relatorio.dto.VendaProdutoGraficoDto;
import br.com.jalrira.estoque.report.VendaProdutoReport;
import br.com.jalrira.estoque.repository.EntradaProdutoItemRepository;
import br.com.jalrira.estoque.repository.EntradaProdutoRepository;
import br.com.jalrira.estoque.repository.OrcamentoRepository;
import br.com.jalrira.estoque.repository.PedidoItemRepository;
import br.com.jalrira.estoque.repository.PedidoRepository;
import br.com.jalrira.estoque.repository.ProdutoComposicaoRepository;
import br.com.jalrira.estoque.repository.ProdutoExtratoRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoAgrupadoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoComboRepository;
import br.com.jalrira.estoque.repository.VendaProdutoFaturamentoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoItemRepository;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.estoque.utils.VendaProdutoUtils;
import br.com.jalrira.financeiro.bean.MovimentoCaixaItemVendidoBean;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.modelo.ContaReceber;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaExtratoTipo;
import br.com.jalrira.financeiro.repository.ContaReceberParcelaRepository;
import br.com.jalrira.financeiro.repository.ContaReceberRepository;
import br.com.jalrira.financeiro.repository.MovimentacaoEntradaRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaExtratoRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaRepository;
import br.com.jalrira.financeiro.utils.MovimentoCaixaUtils;
import br.com.jalrira.food.modelo.Comanda;
import br.com.jalrira.food.repository.MesaRepository;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.repository.ClienteRepository;
import br.com.jalrira.geral.repository.FornecedorRepository;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;
import br.com.jalrira.vendasexternas.repository.PedidoVendaExternaRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring does not roll back on checked exceptions by default, so `rollbackFor` lists the two
 * checked exception types thrown here. A `MaximaException` raised late, such as the total check at
 * the end of `salva`, then undoes the stock, receivable and cash writes made earlier in the same
 * call. Methods with no annotation of their own, such as `totalLista`, run in this read-write
 * transaction.
 */
@Service
@Transactional(rollbackFor = {MaximaException.class, MaximaValidacaoException.class})
public class VendaProdutoServiceImpl implements VendaProdutoService {

    @Autowired
    private VendaProdutoRepository vendaProdutoRepository;

    @Autowired
    private VendaProdutoItemRepository vendaProdutoItemRepository;

    @Autowired
    private ClienteRepository clienteRepository;

    @Autowired
    private ContaReceberRepository contaReceberRepository;

    @Autowired
    private ContaReceberParcelaRepository contaReceberParcelaRepository;

    @Autowired
    private PedidoRepository pedidoRepository;

    @Autowired
    private PedidoItemRepository pedidoItemRepository;

    @Autowired
    private MovimentoCaixaRepository movimentoCaixaRepository;

    @Autowired
    private MovimentoCaixaExtratoRepository movimentoCaixaExtratoRepository;

    @Autowired
    private ProdutoRepository produtoRepository;

    @Autowired
    private ProdutoComposicaoRepository produtoComposicaoRepository;

    @Autowired
    private ProdutoExtratoRepository produtoExtratoRepository;

    @Autowired
    private ConfiguracaoRepository configuracaoRepository;

    @Autowired
    private MovimentacaoEntradaRepository movimentacaoEntradaRepository;

    @Autowired
    private VendaProdutoAgrupadoRepository vendaProdutoAgrupadoRepository;

    @Autowired
    private VendaProdutoFaturamentoRepository vendaProdutoFaturamentoRepository;

    @Autowired
    private VendaProdutoComboRepository vendaProdutoComboRepository;

    @Autowired
    private PedidoVendaExternaRepository pedidoVendaExternaRepository;

    // Receives whole deletions of sales flagged as returns. `delete` hands those sales over here
    // instead of reversing them itself.
    @Autowired
    private DevolucaoService devolucaoService;

    @Autowired
    private MesaRepository mesaRepository;

    @Autowired
    private OrcamentoRepository orcamentoRepository;

    @Autowired
    private EntradaProdutoRepository entradaProdutoRepository;

    @Autowired
    private EntradaProdutoItemRepository entradaProdutoItemRepository;

    @Autowired
    private FornecedorRepository fornecedorRepository;

    // Used to save, list and delete the trade-in `EntradaProduto` linked to a sale. Trade-in items
    // are re-saved through this service rather than through the plain repositories.
    @Autowired
    private EntradaProdutoService entradaProdutoService;
    
    // Returns null rather than throwing when no sale has the id, so callers must check for null.
    @Override
    @Transactional(readOnly = true)
    public VendaProduto getById(Long id) {
        Optional<VendaProduto> vendaProduto = vendaProdutoRepository.findById(id);
        if (!vendaProduto.isPresent()) {
            return null;
        }

        return vendaProduto.get();
    }

    // Looks up the sale built from the given order id, or whatever the repository returns when
    // none exists. `fechamentoPDV` and `salva` use the same query to detect a sale already created
    // for an order.
    @Override
    @Transactional(readOnly = true)
    public VendaProduto getByPedido(Long pedidoId) {
        return vendaProdutoRepository.getByPedido(pedidoId);
    }

    // Passes the cash register id straight to the repository. `imprimeUltimaVenda` calls the same
    // query with null.
    @Override
    @Transactional(readOnly = true)
    public VendaProduto getUltima(Long caixaId) {
        return vendaProdutoRepository.getUltima(caixaId);
    }

    // Page 0 of size 1 keeps at most one row of the repository's ordering. An empty page becomes
    // null.
    @Override
    @Transactional(readOnly = true)
    public VendaProduto getUltimaMovimentoCaixa(Long movimentoCaixaId) {
        List<VendaProduto> lista = vendaProdutoRepository.getUltimaUpdate(movimentoCaixaId, PageRequest.of(0, 1));
        if (lista.isEmpty()) {
            return null;
        }
        return lista.get(0);
    }

    // Dereferences `contaReceber` to get its id, so the argument must not be null.
    @Override
    @Transactional(readOnly = true)
    public VendaProduto getByContaReceber(ContaReceber contaReceber) {
        return vendaProdutoRepository.getByContaReceber(contaReceber.getId());
    }

    /**
     * Fechamento e faturamento. Chamado do frente de caixa (PDV)
     *
     * @param pedido
     * @param cliente
     * @param condicaoRecebimento
     * @param valorRecebimento
     * @param troco
     * @return
     * @throws MaximaException
     */
    @Override
    public VendaProduto fechamentoPDV(Pedido pedido, Cliente cliente, CondicaoRecebimento condicaoRecebimento, BigDecimal valorRecebimento, BigDecimal troco) throws MaximaException {

        // Builds or updates the sale and moves stock first. Settlement only runs on the saved
        // sale, and both run inside the caller's transaction.
        VendaProduto vendaProduto = this.salva(pedido, cliente, TipoMovimentacao.PEDIDO_VENDA);

        // Wraps the single payment in a one-element list so it can reuse the multi-payment
        // `faturamento`.
        List<VendaProdutoFaturamento> recebimentos = new ArrayList<>();
        VendaProdutoFaturamento fat = new VendaProdutoFaturamento();
        fat.setCondicaoRecebimento(condicaoRecebimento);
        fat.setDataEmissao(LocalDateTime.now());
        // Entry date is the sale's emission date, while the record's own emission is the current
        // moment.
        fat.setDataEntrada(vendaProduto.getDataEmissao());
        fat.setHistorico("");
        // Change is taken off here only when the condition does not permit change. `faturamento`
        // subtracts it only when the condition does permit it, so the change comes off exactly
        // once. Example: received 50, change 10, sale total 40. With `permiteTroco` false this
        // line sets 40. With it true, `faturamento` sets 40. Either way the sum matches the total
        // check.
        if (troco != null && troco.compareTo(BigDecimal.ZERO) > 0 && !condicaoRecebimento.getPermiteTroco()) {
            valorRecebimento = valorRecebimento.subtract(troco);
        }
        fat.setValor(valorRecebimento);
        fat.setVendaProduto(vendaProduto);
        // Stores the change on the payment even when it was already subtracted above.
        fat.setValorTroco(troco);

        recebimentos.add(fat);

        // Replaces the local reference with the sale that `faturamento` reloads and saves, so the
        // caller sees `totalLiquido`, the receivable and the change.
        vendaProduto = this.faturamento(vendaProduto, recebimentos, troco);

        return vendaProduto;
    }

    /**
     * Fechamento e faturamento. Chamado do frente de caixa (PDV)
     *
     * @param pedido
     * @param cliente
     * @param recebimentos
     * @param troco
     * @return
     * @throws MaximaException
     */
    @Override
    public VendaProduto fechamentoPDV(Pedido pedido, Cliente cliente, List<VendaProdutoFaturamento> recebimentos, BigDecimal troco) throws MaximaException {
        
        // Refuses early when the order already has a sale that is billed, deleted or inactive.
        // `faturamento` checks the same states again on the reloaded sale.
        VendaProduto vendaExiste = vendaProdutoRepository.getByPedido(pedido.getId());
        if (vendaExiste != null) {
            if (vendaExiste.isFaturado()) {
                throw new MaximaException("AVISO: Venda já faturada.");
            }
            
            if (vendaExiste.isExcluida() || (!vendaExiste.isAtivo())) {
                throw new MaximaException("AVSO: Venda excluída.");
            }
        }                 

        // Unlike the single-payment overload, the payments arrive fully built. Any change is
        // applied inside `faturamento`, only to conditions that permit it.
        VendaProduto vendaProduto = this.salva(pedido, cliente, TipoMovimentacao.PEDIDO_VENDA);

        vendaProduto = this.faturamento(vendaProduto, recebimentos, troco);

        return vendaProduto;
    }

    // Closes the order into a sale but writes no payments. The sale is flagged billed with zero
    // net value on the returned entity, with no repository save call made in this method.
    @Override
    public VendaProduto fechamentoSemFaturamento(Pedido pedido, Cliente cliente) throws MaximaException {
        VendaProduto vendaProduto = this.salva(pedido, cliente, TipoMovimentacao.PEDIDO_VENDA);
        vendaProduto.setFaturado(Boolean.TRUE);
        vendaProduto.setDataFaturamento(LocalDate.now());
        vendaProduto.setTotalLiquido(BigDecimal.ZERO);
        return vendaProduto;
    }

    @Override
    public VendaProduto salva(Pedido pedido, Cliente cliente, TipoMovimentacao tipoMovimentacao) throws MaximaException {

        // Configuration is read once and reused for the negative-stock rule and the
        // default-customer check below.
        Configuracao conf = configuracaoRepository.load();

        // Reloads the order from the database so the persisted state drives the rest of the
        // method. Only the passed customer overrides it. The `Optional` is unwrapped with `get`,
        // so an unknown id throws.
        pedido = pedidoRepository.findById(pedido.getId()).get();
        if (cliente != null) {
            pedido.setCliente(cliente);
        }
        // A deleted order cannot be closed. The sale's own deleted flag is checked separately
        // below.
        if (pedido.getExcluido()) {
            throw new MaximaException("Aviso: Pedido excluído.\nVenda não finalizada.");
        }

        // The register id comes from the `caixa_id` property, with `"1"` as the fallback. Only an
        // open movement of that register may receive sales, and `faturamento` and `agrupa` look it
        // up the same way.
        MovimentoCaixa movimentoCaixa = movimentoCaixaRepository.getCaixaAberto(
                Long.parseLong(
                        MaximaConfig.getInstance().getProperty("caixa_id", "1")
                )
        );
        if (movimentoCaixa == null) {
            throw new MaximaException("Aviso: Nenhum movimento de caixa aberto.");
        }

        // A quote tied to this order is marked finished and linked to the sale further down.
        Orcamento orcamento = orcamentoRepository.getByPedido(pedido.getId());
        if (orcamento != null) {
            orcamento.setFinalizado(true);
            orcamento = orcamentoRepository.save(orcamento);
        }

        // Conditional sales need a real customer. A null customer, or the default customer from
        // configuration, is rejected.
        if (tipoMovimentacao.equals(TipoMovimentacao.CONDICIONAL)
                && (cliente == null || cliente.getId().equals(conf.getCliente().getId()))) {
            throw new MaximaException("Operação não permitida para o cliente informado.");
        }
        // The helper builds sale, combo, item, receivable and entry records from order data. A
        // fresh instance is used per call.
        VendaProdutoUtils vendaProdutoUtils = new VendaProdutoUtils();

        // The order is marked finalized and saved before the sale is built, so the sale references
        // the updated order.
        pedido.setFinalizado(Boolean.TRUE);
        pedido.setUltimaAlteracao(LocalDateTime.now());
        pedido.setTipoMovimentacao(tipoMovimentacao);
        pedido = pedidoRepository.save(pedido);

        // An existing sale for this order is reused, which makes repeated closes of the same order
        // update one sale instead of creating another.
        VendaProduto vendaProduto = vendaProdutoRepository.getByPedido(pedido.getId());
        if (vendaProduto != null && vendaProduto.isExcluida()) {
            throw new MaximaException("Aviso: Pedido excluído.\nVenda não finalizada.");
        }

        // When `vendaProduto` is null the helper creates a new sale; otherwise it fills in the
        // existing one from the order and cash movement.
        vendaProduto = vendaProdutoUtils.createVendaProduto(vendaProduto, pedido, movimentoCaixa);
        // Sets the sale type from the movement type. Consigned and conditional keep their type. A
        // sale that was conditional and is now closed under another type becomes a direct sale
        // dated today, and its emission date moves to today.
        if (tipoMovimentacao.equals(TipoMovimentacao.CONSIGNADO)) {
            vendaProduto.setTipo(VendaProdutoTipo.CONSIGNADO);
        } else if (tipoMovimentacao.equals(TipoMovimentacao.CONDICIONAL)) {
            vendaProduto.setDataEmissao(pedido.getDataEmissao());
            vendaProduto.setTipo(VendaProdutoTipo.CONDICIONAL);
        } else if (vendaProduto.getTipo() != null && vendaProduto.getTipo().equals(VendaProdutoTipo.CONDICIONAL)) {
            vendaProduto.setTipo(VendaProdutoTipo.VENDA_DIRETA);
            vendaProduto.setDataEmissao(LocalDate.now());
        }
        
        vendaProduto.setPedido(pedido);
        // A sale from a table tab gets the tab's name in its note, and the `Comanda` is reloaded
        // and marked unoccupied so the table can take new orders.
        if (pedido.getComanda() != null) {
            vendaProduto.setObservacao("COMANDA: " + pedido.getComanda().getNome());
            Comanda comanda = mesaRepository.findById(pedido.getComanda().getId()).get();
            comanda.setOcupado(Boolean.FALSE);
            mesaRepository.save(comanda);
        }
        vendaProduto.setOrcamento(orcamento);
        // Saved here so the sale has an id before item and stock records quote it in their
        // `"VENDA[id]"` reference.
        vendaProduto = vendaProdutoRepository.save(vendaProduto);

        // Walks every order item, including deleted ones, so removals, edits and additions since
        // the last close are all carried into the sale.
        List<PedidoItem> pedidoItens = pedidoItemRepository.itensAll(pedido.getId());
        for (PedidoItem pedidoItem : pedidoItens) {
            System.out.println("=== venda produto entrada: ");
            // Normal path when `getDino()` is false or the item is not a trade. Trade items under
            // `getDino()` go to the entry branch below.
            if (!MaximaConfig.getDino() || !pedidoItem.getTroca()) {
                // item venda normal
                VendaProdutoItem vendaProdutoItem = vendaProdutoItemRepository.getByPedidoItem(pedidoItem.getId());
                // A deleted order item whose sale item is still active gets its stock put back and
                // its sale item deactivated. A deleted item that never reached the sale is
                // skipped.
                if (pedidoItem.getExcluido()) {
                    // excluiu o item no pedido
                    if (vendaProdutoItem != null
                            && vendaProdutoItem.isAtivo()) {

                        Produto produto = produtoRepository.findById(vendaProdutoItem.getProduto().getId()).get();
                        // With negative stock disallowed in configuration and the product flagged
                        // `isEstoqueNegativo`, the removal is refused when current stock compares
                        // below the negated item quantity.
                        if (!conf.getPermiteEstoqueNegativo() && produto.isEstoqueNegativo()
                                && produto.getEstoqueAtual().compareTo(vendaProdutoItem.getQuantidade().negate()) < 0) {
                            throw new MaximaException("AVISO: Produto: " + produto.getNome() + "\nEstoque insuficiente!");
                        }
                        BigDecimal estoqueAnterior = produto.getEstoqueAtual();
                        // Stock rises by the sold quantity. The extrato below records before and
                        // after values, for example 8 before plus 2 returned gives 10 after.
                        produto.setEstoqueAtual(produto.getEstoqueAtual().add(vendaProdutoItem.getQuantidade()));
                        // Clearing `sincronizado` marks the product as changed; the same is done
                        // after every stock change in this class.
                        produto.setSincronizado(Boolean.FALSE);
                        produto = produtoRepository.save(produto);

                        ProdutoExtrato produtoExtrato = new ProdutoExtrato(
                                produto,
                                LocalDate.now(),
                                "VENDA[" + vendaProduto.getId() + "]",
                                vendaProdutoItem.getQuantidade(),
                                "",
                                estoqueAnterior,
                                produto.getEstoqueAtual(),
                                ProdutoExtratoTipo.VENDA_DIRETA_DELETE_ITEM
                        );
                        produtoExtratoRepository.save(produtoExtrato);

                        // The sale item is soft-deleted with a timestamp rather than removed, so
                        // it stays linked to its order item.
                        vendaProdutoItem.setAtivo(Boolean.FALSE);
                        vendaProdutoItem.setDataExclusao(LocalDateTime.now());
                        vendaProdutoItemRepository.save(vendaProdutoItem);
                    }
                } else {
                    // Stays null when the quantity did not change, so price-only edits write no
                    // stock movement.
                    BigDecimal quantidadeDiferenca = null;
                    // Only order items flagged `editado` that already have a sale item are applied
                    // here. Order items without a sale item fall through to the new-item branch.
                    if (vendaProdutoItem != null && pedidoItem.getEditado()) {
                        // editou o item no pedido
                        if (vendaProdutoItem.getQuantidade().compareTo(pedidoItem.getQuantidade()) != 0) {
                            // Two branches set the difference. When the sale had more than the
                            // order, for example sale 5 and order 2, this gives 2 - 5 = -3, and
                            // subtracting -3 below returns 3 units to stock. When the sale had
                            // fewer, the value comes from `MaximaNumber.negativa` of sale minus
                            // order.
                            if (vendaProdutoItem.getQuantidade().compareTo(pedidoItem.getQuantidade()) < 0) {
                                quantidadeDiferenca = MaximaNumber.negativa(vendaProdutoItem.getQuantidade().subtract(pedidoItem.getQuantidade()));
                            } else {
                                quantidadeDiferenca = pedidoItem.getQuantidade().subtract(vendaProdutoItem.getQuantidade());
                            }
                        }
                        // Copies seller, prices, discount, quantity, total and note from the order
                        // item, so the sale item mirrors the order after the edit.
                        vendaProdutoItem.setVendedor(pedidoItem.getVendedor());
                        vendaProdutoItem.setPrecoUnitario(pedidoItem.getPrecoUnitario());
                        vendaProdutoItem.setDesconto(pedidoItem.getDesconto());
                        vendaProdutoItem.setQuantidade(pedidoItem.getQuantidade());
                        vendaProdutoItem.setPrecoTotal(pedidoItem.getPrecoTotal());
                        vendaProdutoItem.setObservacao(pedidoItem.getObservacao());
                        vendaProdutoItem = vendaProdutoItemRepository.save(vendaProdutoItem);

                        // Clearing `editado` keeps a later close from applying the same edit
                        // twice.
                        pedidoItem.setEditado(Boolean.FALSE);
                        pedidoItemRepository.save(pedidoItem);

                        // Stock changes only when the quantity changed. The extrato quantity goes
                        // through `MaximaNumber.negativa`, and the type marks it as an edit.
                        if (quantidadeDiferenca != null) {
                            Produto produto = produtoRepository.findById(vendaProdutoItem.getProduto().getId()).get();
                            BigDecimal estoqueAnterior = produto.getEstoqueAtual();
                            produto.setEstoqueAtual(produto.getEstoqueAtual().subtract(quantidadeDiferenca));
                            produto.setUltimaVenda(LocalDate.now());
                            produto.setSincronizado(Boolean.FALSE);
                            produto = produtoRepository.save(produto);

                            ProdutoExtrato produtoExtrato = new ProdutoExtrato(
                                    produto,
                                    LocalDate.now(),
                                    "VENDA[" + vendaProduto.getId() + "]",
                                    MaximaNumber.negativa(quantidadeDiferenca),
                                    "",
                                    estoqueAnterior,
                                    produto.getEstoqueAtual(),
                                    ProdutoExtratoTipo.VENDA_DIRETA_EDITA_ITEM
                            );
                            produtoExtratoRepository.save(produtoExtrato);
                        }
                    }
                    // No sale item is linked to this order item yet. The product's stock drops by
                    // the order quantity and an extrato line of type `VENDA_DIRETA` is written.
                    if (vendaProdutoItem == null) {
                        // novo item
                        Produto produto = produtoRepository.findById(pedidoItem.getProduto().getId()).get();
                        BigDecimal estoqueAnterior = produto.getEstoqueAtual();
                        produto.setEstoqueAtual(produto.getEstoqueAtual().subtract(pedidoItem.getQuantidade()));
                        produto.setUltimaVenda(LocalDate.now());
                        produto.setSincronizado(false);
                        produto = produtoRepository.save(produto);

                        ProdutoExtrato produtoExtrato = new ProdutoExtrato(
                                produto,
                                LocalDate.now(),
                                "VENDA[" + vendaProduto.getId() + "]",
                                MaximaNumber.negativa(pedidoItem.getQuantidade()),
                                "",
                                estoqueAnterior,
                                produto.getEstoqueAtual(),
                                ProdutoExtratoTipo.VENDA_DIRETA
                        );
                        produtoExtratoRepository.save(produtoExtrato);

                        // A combo writes a combo record and one sale item per composition entry,
                        // each with its own stock decrease. No sale item is created for the combo
                        // product itself, although its own stock was already lowered above.
                        if (pedidoItem.getProduto().getCombo()) {
                            vendaProdutoComboRepository.save(vendaProdutoUtils.createVendaProdutoCombo(null, pedidoItem, vendaProduto));

                            List<ProdutoComposicao> subProdutos = produtoComposicaoRepository.lista(pedidoItem.getProduto().getId());

                            for (ProdutoComposicao produtoComposicao : subProdutos) {

                                // Resets the variable so the helper receives null and builds a new
                                // item for each component instead of reusing the previous one.
                                vendaProdutoItem = null;

                                vendaProdutoItem = vendaProdutoUtils.createVendaProdutoItemCombo(vendaProdutoItem, pedidoItem, vendaProduto, produtoComposicao);
                                vendaProdutoItem = vendaProdutoItemRepository.save(vendaProdutoItem);

                                // The component's product comes from the saved item, and stock
                                // drops by the item quantity the helper computed for that
                                // component.
                                produto = produtoRepository.findById(vendaProdutoItem.getProduto().getId()).get();
                                estoqueAnterior = produto.getEstoqueAtual();
                                produto.setEstoqueAtual(produto.getEstoqueAtual().subtract(vendaProdutoItem.getQuantidade()));
                                produto.setUltimaVenda(LocalDate.now());
                                produto.setSincronizado(Boolean.FALSE);
                                produto = produtoRepository.save(produto);

                                produtoExtrato = new ProdutoExtrato(
                                        produto,
                                        LocalDate.now(),
                                        "VENDA[" + vendaProduto.getId() + "]",
                                        MaximaNumber.negativa(vendaProdutoItem.getQuantidade()),
                                        "",
                                        estoqueAnterior,
                                        produto.getEstoqueAtual(),
                                        ProdutoExtratoTipo.VENDA_DIRETA
                                );
                                produtoExtratoRepository.save(produtoExtrato);

                            }
                        } else {
                            // A non-combo item becomes one sale item built from the order item.
                            vendaProdutoItem = vendaProdutoUtils.createVendaProdutoItem(vendaProdutoItem, pedidoItem, vendaProduto);
                            vendaProdutoItem = vendaProdutoItemRepository.save(vendaProdutoItem);
                        }

                    }
                }

            } else {
                // lancamento de entrada referente a troca de produto
                EntradaProduto entradaProduto = null;
                // Trade items run under `getDino()`. When the sale already has an entry, an entry
                // item for the same product is updated instead of creating a new one. A deleted
                // order item marks the matching entry item excluded, and the whole entry is
                // re-saved through `EntradaProdutoService`.
                if (vendaProduto.getEntradaProduto() != null) {
                    entradaProduto = vendaProduto.getEntradaProduto();
                    List<EntradaProdutoItem> entradaItens = entradaProdutoItemRepository.lista(vendaProduto.getEntradaProduto().getId());
                    boolean existe = false;
                    for (EntradaProdutoItem item : entradaItens) {
                        if (item.getProduto().getId().equals(pedidoItem.getProduto().getId())) {
                            if (pedidoItem.getExcluido()) {
                                item.setExcluido(Boolean.TRUE);
                            }
                            existe = true;
                            break;
                        }
                    }
                    if (existe) {
                        entradaProduto = entradaProdutoService.salva(entradaProduto, entradaItens);
                        // `continue` skips the new-entry logic below, so a product already in the
                        // entry is not booked twice.
                        continue;
                    }
                }

                // A new trade entry needs a customer CPF, because the customer is looked up or
                // registered as a supplier by that number.
                if ((!pedidoItem.getExcluido() || entradaProduto != null) && MaximaConfig.getDino()) {

                    if (cliente.getCpf() == null || cliente.getCpf().isEmpty()) {
                        throw new MaximaException("Cpf não informado no cadastro do cliente. Preenchimento obrigatório para venda com troca.");
                    }

                    // Only negative quantities are booked as returned goods. A trade item with
                    // quantity zero or above passes the CPF check but writes nothing here.
                    if (pedidoItem.getQuantidade().compareTo(BigDecimal.ZERO) < 0) {

                        if (entradaProduto == null) {
                            entradaProduto = new EntradaProduto();
                        }

                        // Creates the entry when none exists and sets its header: no cost update,
                        // zero discount, expense and freight, the current dates, and the open cash
                        // movement.
                        entradaProduto.setAtualizarCusto(Boolean.FALSE);
                        entradaProduto.setDataEmissao(LocalDate.now());
                        entradaProduto.setDataOperacao(LocalDateTime.now());
                        entradaProduto.setDesconto(BigDecimal.ZERO);
                        entradaProduto.setDespesa(BigDecimal.ZERO);
                        entradaProduto.setExcluida(Boolean.FALSE);
                        entradaProduto.setFrete(BigDecimal.ZERO);
                        entradaProduto.setHistorico("");
                        entradaProduto.setHistoricoDespesa("");
                        entradaProduto.setMovimentoCaixa(movimentoCaixa);

                        // The supplier is found by the customer's CPF. When none matches, one is
                        // created from the customer's data; otherwise the first match is used.
                        List<Fornecedor> fornecedores = fornecedorRepository.getByCnpj(cliente.getCpf());
                        Fornecedor fornecedor;
                        if (fornecedores.isEmpty()) {
                            fornecedor = fornecedorRepository.save(new Fornecedor().converter(cliente));
                        } else {
                            fornecedor = fornecedores.get(0);
                        }
                        entradaProduto.setFornecedor(fornecedor);

                        // The order item's total is negative for a trade, so multiplying by -1
                        // adds a positive amount. Example: a total of -30 raises the entry's total
                        // and product value by 30.
                        entradaProduto.setTotal(entradaProduto.getTotal().add(pedidoItem.getPrecoTotal().multiply(new BigDecimal("-1"))));
                        entradaProduto.setValorProdutos(entradaProduto.getValorProdutos().add(pedidoItem.getPrecoTotal().multiply(new BigDecimal("-1"))));

                        // Builds one entry item with positive quantity, unit cost and total cost,
                        // each flipped from the order item's negative values. For example,
                        // quantity -1 becomes 1.
                        EntradaProdutoItem entradaItem = new EntradaProdutoItem();
                        entradaItem.setAtivo(Boolean.TRUE);
                        entradaItem.setCodigoBarras(pedidoItem.getCodigo());
                        entradaItem.setDataOperacao(LocalDate.now());
                        entradaItem.setDesconto(BigDecimal.ZERO);
                        entradaItem.setDescricao(pedidoItem.getDescricao());
                        entradaItem.setExcluido(Boolean.FALSE);
                        entradaItem.setNumItem(1);
                        entradaItem.setPrecoCusto(pedidoItem.getPrecoTotal().multiply(new BigDecimal("-1")));
                        entradaItem.setPrecoVenda(pedidoItem.getProduto().getPrecoVenda());
                        entradaItem.setProduto(pedidoItem.getProduto());
                        entradaItem.setQuantidade(pedidoItem.getQuantidade().multiply(new BigDecimal("-1")));
                        entradaItem.setReferencia(pedidoItem.getProduto().getReferencia());
                        entradaItem.setTotalCusto(pedidoItem.getPrecoTotal().multiply(new BigDecimal("-1")));
                        entradaItem.setUnidade(pedidoItem.getUnidade());

                        // The entry must be saved before its item so the item can reference it.
                        // The sale is then re-saved with the entry attached, which lets later
                        // trade items reuse it.
                        entradaProduto = entradaProdutoRepository.save(entradaProduto);

                        entradaItem.setEntradaProduto(entradaProduto);
                        entradaProdutoItemRepository.save(entradaItem);
                        vendaProduto.setEntradaProduto(entradaProduto);
                        vendaProduto = vendaProdutoRepository.save(vendaProduto);

                        // Stock rises by the returned quantity, for example -1 times -1 adds 1.
                        // The extrato keeps the order item's negative quantity and the type for a
                        // deleted item.
                        Produto produto = produtoRepository.findById(pedidoItem.getProduto().getId()).get();
                        if (!conf.getPermiteEstoqueNegativo() && produto.isEstoqueNegativo()
                                && produto.getEstoqueAtual().compareTo(pedidoItem.getQuantidade()) < 0) {
                            throw new MaximaException("AVISO: Produto: " + produto.getNome() + "\nEstoque insuficiente!");
                        }
                        BigDecimal estoqueAnterior = produto.getEstoqueAtual();
                        produto.setEstoqueAtual(produto.getEstoqueAtual().add(pedidoItem.getQuantidade().multiply(new BigDecimal("-1"))));
                        produto.setSincronizado(Boolean.FALSE);
                        produto = produtoRepository.save(produto);

                        ProdutoExtrato produtoExtrato = new ProdutoExtrato(
                                produto,
                                LocalDate.now(),
                                "VENDA[" + vendaProduto.getId() + "]",
                                pedidoItem.getQuantidade(),
                                "",
                                estoqueAnterior,
                                produto.getEstoqueAtual(),
                                ProdutoExtratoTipo.VENDA_DIRETA_DELETE_ITEM
                        );
                        produtoExtratoRepository.save(produtoExtrato);
                    }
                }
            }
        }

        // After all items are processed, the sale total must equal the sum of `precoTotal` over
        // the items the repository lists for the sale. A mismatch throws, and the rollback rule
        // undoes every write made in this call.
        List<VendaProdutoItem> itens = vendaProdutoItemRepository.listaPorVenda(vendaProduto.getId());
        BigDecimal totalProdutos = BigDecimal.ZERO;
        for (VendaProdutoItem item : itens) {
            System.out.println("== ITEM: " + item.getPrecoUnitario() + "  |  " + item.getQuantidade() + "  |  " + item.getPrecoTotal());
            totalProdutos = totalProdutos.add(item.getPrecoTotal());
        }
        System.out.println("==== total venda: " + vendaProduto.getTotal());
        if (vendaProduto.getTotal().compareTo(totalProdutos) != 0) {
            throw new MaximaException("O valor total da venda não confere com o valor da soma dos produtos.");
        }

        return vendaProduto;
    }

    /**
     * Envia a venda (pedido) para status de entrega
     *
     * @param pedido
     * @param cliente
     * @param tipoMovimentacao
     * @param entregador
     * @return
     * @throws MaximaException
     */
    @Override
    public VendaProduto salva(Pedido pedido, Cliente cliente, TipoMovimentacao tipoMovimentacao, Entregador entregador) throws MaximaException {

        // A courier is required, and nothing is written before this check.
        if (entregador == null) {
            throw new MaximaException("Informe o entregador.");
        }

        System.out.println("== Salvar venda em entrega ==");
        pedido = pedidoRepository.findById(pedido.getId()).get();
        pedido.setPedidoStatus(PedidoStatus.EM_ENTREGA);
        pedido.setEntregador(entregador);
        pedido = pedidoRepository.save(pedido);

        return this.salva(pedido, cliente, tipoMovimentacao);
    }

    @Override
    public VendaProduto faturamento(VendaProduto vendaProduto, List<VendaProdutoFaturamento> faturamentos, BigDecimal troco) throws MaximaException {
        // The sale is reloaded so the billed and deleted checks use stored state, not the caller's
        // copy.
        vendaProduto = vendaProdutoRepository.findById(vendaProduto.getId()).get();
        if (vendaProduto.isFaturado()) {
            throw new MaximaException("AVISO: Venda já faturada.");
        }
        if (vendaProduto.isExcluida() || (!vendaProduto.isAtivo())) {
            throw new MaximaException("AVSO: Venda excluída.");
        }
        // At least one payment is required.
        if (faturamentos == null || faturamentos.isEmpty()) {
            throw new MaximaException("AVISO: Nenhum recebimento informado.");
        }

        // Payments are booked into the open movement of the configured register, found the same
        // way as in `salva`.
        MovimentoCaixa movimentoCaixa = movimentoCaixaRepository.getCaixaAberto(
                Long.parseLong(
                        MaximaConfig.getInstance().getProperty("caixa_id", "1")
                )
        );

        if (movimentoCaixa == null) {
            throw new MaximaException("Nenhum movimento de caixa aberto.\nVenda não pode ser faturada.");
        }

        // Settlement needs the configuration and its cost center, which is passed to the
        // receivable below.
        Configuracao conf = configuracaoRepository.load();
        if (conf == null) {
            throw new MaximaException("Não foi possível carregar a tabela de configurações.\nVenda não pode ser faturada.");
        }

        if (conf.getCentroCusto() == null) {
            throw new MaximaException("Centro de custo não configurado.\nVenda não pode ser faturada.");
        }

        // The billed flag is set on the loaded sale now, but it is only saved at the end. A later
        // exception rolls the transaction back.
        vendaProduto.setFaturado(Boolean.TRUE);
        vendaProduto.setDataFaturamento(LocalDate.now());
        BigDecimal somaFaturamento = BigDecimal.ZERO;

        // Adiciona recebimento ao movimento de caixa
        for (VendaProdutoFaturamento fat : faturamentos) {
            // Change comes off only payments whose condition permits change, for example 100
            // received with 20 change stores 80. With several such payments, each one has the full
            // change subtracted.
            if (troco != null && troco.compareTo(BigDecimal.ZERO) > 0) {
                if (fat.getCondicaoRecebimento().getPermiteTroco()) {
                    fat.setValor(fat.getValor().subtract(troco));
                }
            }

            System.out.println("==== fat: " + fat.getCondicaoRecebimento().getNome()+": "+fat.getValor() + " | " + fat.getValorRecebimento());
            
            // Each payment is linked to the sale and saved. Its value, after the change is taken
            // off, adds to the sum that is checked against the sale total.
            fat.setVendaProduto(vendaProduto);
            fat = vendaProdutoFaturamentoRepository.save(fat);

            somaFaturamento = somaFaturamento.add(fat.getValor());

            // The cash movement is updated with `getValorRecebimento`, not with the net
            // `getValor`. The condition decides through `getAdicionarValorCaixa` whether the
            // amount counts as cash in the register.
            movimentoCaixa = movimentoCaixaRepository.save(MovimentoCaixaUtils.addRecebimento(
                    movimentoCaixa, 
                    fat.getCondicaoRecebimento().getFormaPagamento(), 
                    fat.getValorRecebimento(), 
                    true,
                    fat.getCondicaoRecebimento().getAdicionarValorCaixa()
            ));
        }

        // A sale carrying a return value adds it to the movement's returns. `deleteFaturamento`
        // subtracts the same amount.
        if (vendaProduto.getValorDevolucao().compareTo(BigDecimal.ZERO) != 0) {
            movimentoCaixa.setDevolucoes(movimentoCaixa.getDevolucoes().add(vendaProduto.getValorDevolucao()));
            movimentoCaixa = movimentoCaixaRepository.save(movimentoCaixa);
        }

        // The sum of payment values must equal the sale total. Example: total 40, with payments of
        // 25 and 15, passes, while 25 and 10 throws and rolls back the payments already saved.
        if (vendaProduto.getTotal().compareTo(somaFaturamento) != 0) {
            throw new MaximaException("AVISO: Soma dos valores recebidos diferente do valor total da venda.");
        }

        VendaProdutoUtils vendaProdutoUtils = new VendaProdutoUtils();

        // Cria conta a receber
        ContaReceber contaReceber = vendaProdutoUtils.createContaReceber(vendaProduto, conf.getCentroCusto());
        // One receivable per sale, tied to the configured cost center. Its installments come from
        // the payments and the change.
        contaReceber = contaReceberRepository.save(contaReceber);

        // Cria parcelas da conta a receber
        List<ContaReceberParcela> parcelas = vendaProdutoUtils.createContaReceberParcela(contaReceber, faturamentos, troco);

        // Accumulates each installment's net value. The sum becomes the sale's `totalLiquido`.
        BigDecimal valorLiquido = BigDecimal.ZERO;

        for (ContaReceberParcela crp : parcelas) {

            // For promissory notes, the customer's limit minus what they already owe must cover
            // the installment. Example: limit 500 and owed 450 leave 50, so an installment of 100
            // throws, and the message shows the formatted 50. With a limit of zero or less, or
            // nothing left, the message shows "0,00".
            if (crp.getCondicaoPagamento().getFormaPagamento().equals(FormaPagamento.PROMISSORIA)) {

                // The repository can return null when the customer owes nothing, and null is
                // treated as zero.
                BigDecimal valorDevido = contaReceberParcelaRepository.valorPendentePorCliente(vendaProduto.getCliente().getId());
                if (valorDevido == null) {
                    valorDevido = BigDecimal.ZERO;
                }

                BigDecimal saldoDisponivel = vendaProduto.getCliente().getLimite().subtract(valorDevido);
                if (saldoDisponivel.compareTo(crp.getTotal()) < 0) {
                    BigDecimal limiteDisponivel = vendaProduto.getCliente().getLimite();
                    String saldo = "[" + "0,00" + "]";
                    if (limiteDisponivel.compareTo(BigDecimal.ZERO) > 0) {
                        limiteDisponivel = limiteDisponivel.subtract(valorDevido);
                        if (limiteDisponivel.compareTo(BigDecimal.ZERO) > 0) {
                            saldo = "[" + MaximaNumber.formataNumero(limiteDisponivel) + "]";
                        }
                    }
                    throw new MaximaException("Cliente não possui limite suficiente para compra na promissória" + saldo + ".");
                }

            }

            // For store-credit payments, the order's trade value is negated. A positive result
            // means this sale has a trade-in that must cover the installment, and no customer
            // balance changes. Otherwise the customer's stored credit must cover it and is reduced
            // by the installment's net value.
            if (crp.getCondicaoPagamento().getFormaPagamento().equals(FormaPagamento.VALECOMPRA)) {
                crp.setValeTroca(Boolean.TRUE);
                BigDecimal valorTroca = vendaProduto.getPedido().getValorTroca().multiply(new BigDecimal("-1"));

                if (valorTroca.compareTo(BigDecimal.ZERO) > 0) {
                    if (valorTroca.compareTo(crp.getValorLiquido()) < 0) {
                        throw new MaximaException("Cliente não possui vale troca neste valor.");
                    }
                } else {

                    if (vendaProduto.getCliente().getVale().compareTo(crp.getValorLiquido()) < 0) {
                        throw new MaximaException("Cliente não possui vale troca neste valor.");
                    }

                    // The customer is reloaded before the subtraction, so the decrease is applied
                    // to the stored balance, not to the copy attached to the sale.
                    Cliente cliente = clienteRepository.findById(vendaProduto.getCliente().getId()).get();
                    cliente.setVale(cliente.getVale().subtract(crp.getValorLiquido()));
                    clienteRepository.save(cliente);
                }
            }

            // Bonus payments must be covered by the customer's bonus balance, which is then
            // reduced by the installment's net value. `deleteFaturamento` adds it back.
            if (crp.getCondicaoPagamento().getFormaPagamento().equals(FormaPagamento.BONUS)) {
                crp.setBonus(Boolean.TRUE);
                if (vendaProduto.getCliente().getBonus().compareTo(crp.getValorLiquido()) < 0) {
                    throw new MaximaException("Cliente não possui bônus neste valor.");
                }

                Cliente cliente = clienteRepository.findById(vendaProduto.getCliente().getId()).get();
                cliente.setBonus(cliente.getBonus().subtract(crp.getValorLiquido()));
                clienteRepository.save(cliente);
            }

            // Saved before its net value is summed and before a cash entry references it.
            crp = contaReceberParcelaRepository.save(crp);

            valorLiquido = valorLiquido.add(crp.getValorLiquido());

            // Only paid installments become cash entries with an extrato line of type `VENDA`.
            // Bonus and store-credit installments are skipped, since no money enters the register.
            if (crp.isQuitado()) {
                // lançamento de recebimento
                if (!crp.getBonus() && !crp.getValeTroca()) {
                    MovimentacaoEntrada rec = vendaProdutoUtils.createMovimentacaoEntrada(crp, movimentoCaixa);
                    rec = movimentacaoEntradaRepository.save(rec);

                    movimentoCaixaExtratoRepository.save(MovimentoCaixaUtils.getExtrato(movimentoCaixa,
                            rec.getId(),
                            rec.getValorLiquido(),
                            movimentoCaixa.getValorEmCaixa(),
                            MovimentoCaixaExtratoTipo.VENDA,
                            rec.getFormaPagamento()
                    ));
                }
            }

        }

        // Net value, receivable and change are written in the final save, together with the billed
        // flag set above.
        vendaProduto.setTotalLiquido(valorLiquido);
        vendaProduto.setContaReceber(contaReceber);
        vendaProduto.setTroco(troco);
        vendaProduto = vendaProdutoRepository.save(vendaProduto);

        return vendaProduto;
    }

    /**
     * Agrupa as vendas informadas em uma venda nova.
     *
     * @param vendas (Lista de Vendas)
     * @return Venda - (Retorna a venda nova que recebeu os itens das demais).
     * @throws MaximaException
     */
    @Override
    public VendaProduto agrupa(List<VendaProduto> vendas) throws MaximaException {
        if (vendas == null || vendas.size() < 2) {
            throw new MaximaException("Selecione ao menos duas vendas para agrupas.");
        }

        // Customer, CPF and emission date are taken from the first sale in the list. The CPF line
        // dereferences that sale's customer, so the first sale needs one.
        VendaProduto novo = new VendaProduto();
        novo.setAtivo(Boolean.TRUE);
        novo.setCliente(vendas.get(0).getCliente());
        novo.setCpf(vendas.get(0).getCliente().getCpf());
        novo.setDataEmissao(vendas.get(0).getDataEmissao());
        novo.setDataOperacao(LocalDateTime.now());
        novo.setExcluida(Boolean.FALSE);
        novo.setFaturado(Boolean.FALSE);
        novo.setMovimentoCaixa(movimentoCaixaRepository.getCaixaAberto(
                Long.parseLong(
                        MaximaConfig.getInstance().getProperty("caixa_id", "1")
                ))
        );
        novo.setObservacao("");
        novo.setTipo(VendaProdutoTipo.VENDA_DIRETA);
        novo.setTipoEmissao(VendaProdutoTipoEmissao.PEDIDO_VENDA);

        // Saved empty first, so the copied items can reference the new sale's id.
        novo = vendaProdutoRepository.save(novo);

        BigDecimal total = BigDecimal.ZERO;
        BigDecimal produtos = BigDecimal.ZERO;
        BigDecimal pecas = BigDecimal.ZERO;
        BigDecimal servicos = BigDecimal.ZERO;
        BigDecimal desconto = BigDecimal.ZERO;
        BigDecimal custoProdutos = BigDecimal.ZERO;
        BigDecimal custoServicos = BigDecimal.ZERO;
        BigDecimal custoTotal = BigDecimal.ZERO;

        // Item numbers restart at 1 and run across all merged sales. Example: two items in the
        // first sale and three in the second become 1 to 5.
        Integer numItem = 1;

        for (VendaProduto venda : vendas) {

            total = total.add(venda.getTotal());
            produtos = produtos.add(venda.getValorProdutos());
            pecas = pecas.add(venda.getValorPecas());
            servicos = servicos.add(venda.getValorServico());
            desconto = desconto.add(venda.getDesconto());
            custoProdutos = custoProdutos.add(venda.getCustoProdutos());
            custoServicos = custoServicos.add(venda.getCustoServicos());
            custoTotal = custoTotal.add(venda.getCustoTotal());

            List<VendaProdutoItem> itens = vendaProdutoItemRepository.listaPorVenda(venda.getId());
            // Each item is copied with its active flag, exclusion date, prices, product and
            // seller. Inactive items therefore come along still inactive.
            for (VendaProdutoItem item : itens) {
                VendaProdutoItem novoItem = new VendaProdutoItem();
                novoItem.setAtivo(item.isAtivo());
                novoItem.setDataExclusao(item.getDataExclusao());
                novoItem.setDataMovimento(item.getDataMovimento());
                novoItem.setDesconto(item.getDesconto());
                novoItem.setDescricao(item.getDescricao());
                novoItem.setNumItem(numItem);
                novoItem.setObservacao(item.getObservacao());
                novoItem.setPrecoCusto(item.getPrecoCusto());
                novoItem.setPrecoTotal(item.getPrecoTotal());
                novoItem.setPrecoUnitario(item.getPrecoUnitario());
                novoItem.setProduto(item.getProduto());
                novoItem.setQuantidade(item.getQuantidade());
                novoItem.setUnidade(item.getUnidade());
                novoItem.setVendaProduto(novo);
                novoItem.setVendedor(item.getVendedor());

                vendaProdutoItemRepository.save(novoItem);

                numItem++;
            }

            // Marca a venda agrupada
            venda.setExcluida(Boolean.TRUE);
            // The source sale is marked deleted and grouped, and the link record lets a merged
            // sale be traced to its origin.
            venda.setAgrupado(Boolean.TRUE);
            venda = vendaProdutoRepository.save(venda);
            VendaProdutoAgrupado agrupado = new VendaProdutoAgrupado();
            agrupado.setAgrupado(venda);
            agrupado.setDataOperacao(LocalDateTime.now());
            agrupado.setNovo(novo);
            vendaProdutoAgrupadoRepository.save(agrupado);

        }

        // Header totals and costs are the sums of the source sales and are written in one final
        // save.
        novo.setDesconto(desconto);
        novo.setTotal(total);
        novo.setValorProdutos(produtos);
        novo.setValorPecas(pecas);
        novo.setValorServico(servicos);

        novo.setCustoProdutos(custoProdutos);
        novo.setCustoServicos(custoServicos);
        novo.setCustoTotal(custoTotal);

        return vendaProdutoRepository.save(novo);
    }

    // Removing a sale may take one of several paths. Sales owned by an external order are refused,
    // and returns are handed to `DevolucaoService`. Billed sales have their settlement reversed
    // first; the sale is then soft-deleted, every item's stock is returned, and any trade-in entry
    // is deleted.
    @Override
    public VendaProduto delete(VendaProduto vendaProduto) throws MaximaException {
        vendaProduto = vendaProdutoRepository.findById(vendaProduto.getId()).get();
        // Deleted or inactive sales cannot be deleted again.
        if (vendaProduto.isExcluida() || (!vendaProduto.isAtivo())) {
            throw new MaximaException("Venda já deletada.\nNão é possível continuar.");
        }

        if (pedidoVendaExternaRepository.getByVenda(vendaProduto.getId()) != null) {
            throw new MaximaException("AVISO: Venda referente a um pedido externo.\nExclusão deve ser feita através do módulo de pedidos.");
        }

        // A return sale is fully handled by the return service, and its validation exception is
        // rewrapped as a `MaximaException`.
        if (vendaProduto.getDevolucao()) {
            try {
                return devolucaoService.delete(vendaProduto);
            } catch (MaximaValidacaoException ex) {
                throw new MaximaException(ex.getMessage());
            }
        }

        // The reversal is called with `deleteVenda` true, so it keeps the billed flags while it
        // undoes receivables, cash and credit.
        if (vendaProduto.isFaturado()) {
            // estorna o faturamento
            this.deleteFaturamento(vendaProduto, true);
        }

        vendaProduto.setExcluida(Boolean.TRUE);
        vendaProduto.setDataExclusao(LocalDateTime.now());
        vendaProduto = vendaProdutoRepository.save(vendaProduto);

        // Stock goes back for every item the repository lists, each with a `VENDA_DIRETA_DELETE`
        // extrato line. Example: stock 3 with a sold quantity of 2 becomes 5.
        List<VendaProdutoItem> itens = vendaProdutoItemRepository.listaPorVenda(vendaProduto.getId());
        for (VendaProdutoItem item : itens) {
            Produto produto = produtoRepository.findById(item.getProduto().getId()).get();
            BigDecimal estoqueAnterior = produto.getEstoqueAtual();
            produto.setEstoqueAtual(produto.getEstoqueAtual().add(item.getQuantidade()));
            produto.setSincronizado(Boolean.FALSE);
            produto = produtoRepository.save(produto);

            ProdutoExtrato produtoExtrato = new ProdutoExtrato(
                    produto,
                    LocalDate.now(),
                    "VENDA[" + vendaProduto.getId() + "]",
                    item.getQuantidade(),
                    "",
                    estoqueAnterior,
                    produto.getEstoqueAtual(),
                    ProdutoExtratoTipo.VENDA_DIRETA_DELETE
            );
            produtoExtratoRepository.save(produtoExtrato);
        }
        
        // The trade-in entry is deleted through its service.
        if (vendaProduto.getEntradaProduto() != null) {
            entradaProdutoService.delete(vendaProduto.getEntradaProduto());
        }

        return vendaProduto;
    }

    // Reverses a sale's settlement. Installments are marked deleted, their amounts come off the
    // cash movement, store credit and bonus are given back, cash entries are reversed, and the
    // return value is subtracted. With `deleteVenda` false the sale also goes back to unbilled
    // with zero net value.
    @Override
    public VendaProduto deleteFaturamento(VendaProduto vendaProduto, Boolean deleteVenda) throws MaximaException {
        vendaProduto = vendaProdutoRepository.findById(vendaProduto.getId()).get();
        // Requires an active, undeleted and billed sale.
        if (vendaProduto.isExcluida() || (!vendaProduto.isAtivo())) {
            throw new MaximaException("Venda já deletada.\nNão é possível continuar.");
        }

        if (!vendaProduto.isFaturado()) {
            throw new MaximaException("Venda não faturada.\nNão é possível continuar.");
        }

        if (!deleteVenda) {
            vendaProduto.setFaturado(Boolean.FALSE);
            vendaProduto.setDataFaturamento(null);
            vendaProduto.setTotalLiquido(BigDecimal.ZERO);
        }

        vendaProduto = vendaProdutoRepository.save(vendaProduto);
        // The reversal goes to the movement the sale was recorded in, which may differ from the
        // register's open movement.
        MovimentoCaixa movimentoCaixa = vendaProduto.getMovimentoCaixa();

        if (vendaProduto.getContaReceber() != null) {
            List<ContaReceberParcela> parcelas = contaReceberParcelaRepository.listPorContaReceber(vendaProduto.getContaReceber().getId());
            for (ContaReceberParcela crp : parcelas) {

                // Installments are soft-deleted with a timestamp.
                crp.setExcluido(Boolean.TRUE);
                crp.setDataExcluido(LocalDateTime.now());

                // Without a payment condition the amount is treated as not having gone into the
                // register.
                Boolean adicionarValorAoCaixa = false;
                if (crp.getCondicaoPagamento() != null) {
                    adicionarValorAoCaixa = crp.getCondicaoPagamento().getAdicionarValorCaixa();
                }                
                // Takes the installment's net value off the movement with `deleteRecebimento`, the
                // counterpart of the `addRecebimento` call in `faturamento`.
                movimentoCaixa = movimentoCaixaRepository.save(MovimentoCaixaUtils.deleteRecebimento(
                        movimentoCaixa,
                        crp.getFormaPagamento(),
                        crp.getValorLiquido(),
                        true,
                        adicionarValorAoCaixa
                ));
                                                
                // Store credit and bonus are only given back for paid installments, and the
                // balance rises by the installment's net value.
                if (crp.isQuitado()) {

                    if (crp.getValeTroca()) {
                        Cliente cliente = clienteRepository.findById(crp.getCliente().getId()).get();
                        cliente.setVale(cliente.getVale().add(crp.getValorLiquido()));
                        clienteRepository.save(cliente);
                    }

                    if (crp.getBonus()) {
                        Cliente cliente = clienteRepository.findById(crp.getCliente().getId()).get();
                        cliente.setBonus(cliente.getBonus().add(crp.getValorLiquido()));
                        clienteRepository.save(cliente);
                    }

                    // Every cash entry tied to the receivable is marked reversed and gets an
                    // extrato line with the negated net value.
                    List<MovimentacaoEntrada> recebimentos = movimentacaoEntradaRepository.listContaReceber(vendaProduto.getContaReceber().getId());
                    for (MovimentacaoEntrada rec : recebimentos) {
                        rec.setEstornada(Boolean.TRUE);
                        rec.setDataEstorno(LocalDateTime.now());
                        rec = movimentacaoEntradaRepository.save(rec);

                        movimentoCaixaExtratoRepository.save(MovimentoCaixaUtils.getExtrato(movimentoCaixa,
                                rec.getId(),
                                MaximaNumber.negativa(rec.getValorLiquido()),
                                movimentoCaixa.getValorEmCaixa(),
                                MovimentoCaixaExtratoTipo.VENDA,
                                rec.getFormaPagamento()
                        ));
                    }
                }
            }
        }

        // Undoes the return amount that `faturamento` added to the movement.
        if (vendaProduto.getValorDevolucao().compareTo(BigDecimal.ZERO) != 0) {
            movimentoCaixa.setDevolucoes(movimentoCaixa.getDevolucoes().subtract(vendaProduto.getValorDevolucao()));
            movimentoCaixaRepository.save(movimentoCaixa);
        }

        return vendaProduto;
    }

    // Sales recorded in the given cash movement, taken from its id.
    @Override
    @Transactional(readOnly = true)
    public List<VendaProduto> listaPorMovimentoCaixa(MovimentoCaixa movimentoCaixa) {
        return vendaProdutoRepository.listaPorMovimentoCaixa(movimentoCaixa.getId());
    }

    // Sales in the given movement for the repository's unbilled query.
    @Override
    @Transactional(readOnly = true)
    public List<VendaProduto> listaPorMovimentoCaixaSemFaturar(MovimentoCaixa movimentoCaixa) {
        return vendaProdutoRepository.listaPorMovimentoCaixaSemFaturar(movimentoCaixa.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public List<VendaProdutoItem> listItens(VendaProduto vendaProduto) {
        return vendaProdutoItemRepository.listaPorVenda(vendaProduto.getId());
    }

    // A sale without a receivable has no installments, and a new empty list is returned instead of
    // querying.
    @Override
    @Transactional(readOnly = true)
    public List<ContaReceberParcela> listParcelas(VendaProduto vendaProduto) {
        if (vendaProduto.getContaReceber() == null) {
            return new ArrayList<>();
        }

        return contaReceberParcelaRepository.listPorContaReceber(vendaProduto.getContaReceber().getId());
    }

    @Override
    @Transactional(readOnly = true)
    public List<VendaProdutoFaturamento> listaFaturamentos(VendaProduto vendaProduto) {
        return vendaProdutoFaturamentoRepository.lista(vendaProduto.getId());
    }

    // Same query as `lista` with a text filter.
    @Override
    @Transactional(readOnly = true)
    public List<VendaProduto> faturadas(LocalDate inicio, LocalDate fim, String filtro) {
        return vendaProdutoRepository.lista(inicio, fim, filtro);
    }

    @Override
    @Transactional(readOnly = true)
    public List<VendaProduto> faturadas(LocalDate inicio, LocalDate fim, Cliente cliente) {
        // With no customer, `"%%"` is passed as the filter, which as a LIKE pattern matches any
        // text.
        if (cliente != null) {
            return vendaProdutoRepository.lista(inicio, fim, cliente.getId());
        } else {
            return vendaProdutoRepository.lista(inicio, fim, "%%");
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<VendaProduto> listaCondicional(String filtro) {
        // The filter is wrapped in `%` so it matches anywhere in the searched text, for example
        // "ana" becomes "%ana%".
        return vendaProdutoRepository.listaCondicional(VendaProdutoTipo.CONDICIONAL, "%" + filtro + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public List<VendaProduto> listaEmEntrega(String filtro) {
        // Same `%` wrapping, limited to orders in the in-delivery status.
        return vendaProdutoRepository.listaEmEntrega(PedidoStatus.EM_ENTREGA, "%" + filtro + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public List<VendaProduto> lista(LocalDate inicio, LocalDate fim, String filtro) {
        return vendaProdutoRepository.lista(inicio, fim, filtro);
    }

    @Override
    @Transactional(readOnly = true)
    public List<VendaProduto> emAberto(LocalDate inicio, LocalDate fim, String filtro) {
        return vendaProdutoRepository.emAberto(inicio, fim, filtro);
    }

    @Override
    @Transactional(readOnly = true)
    public List<VendaProduto> lista(LocalDate inicio, LocalDate fim, Boolean faturado, Boolean excluida, String filtro) {
        // A numeric filter is first tried as a sale id. Example: "1520" loads sale 1520 and
        // returns it alone, ignoring dates and flags. Non-numeric text, or null, raises
        // `NumberFormatException`, which is caught, and the search runs instead.
        Long vendaId = null;
        try {
            vendaId = Long.parseLong(filtro);
        } catch (NumberFormatException e) {
        }

        if (vendaId != null) {
            Optional<VendaProduto> venda = vendaProdutoRepository.findById(vendaId);
            if (venda.isPresent()) {
                List<VendaProduto> vendas = new ArrayList<>();
                vendas.add(venda.get());
                return vendas;
            }
        }

        // Runs when the filter is not a number or no sale has that id.
        return vendaProdutoRepository.pesquisa(inicio, fim, faturado, excluida, filtro);
    }

    @Override
    public BigDecimal totalLista(LocalDate inicio, LocalDate fim, Boolean faturado, Boolean excluida, String filtro) {
        // A null sum, as when the filter matches no sales, becomes zero.
        BigDecimal total = vendaProdutoRepository.totalPesquisa(inicio, fim, faturado, excluida, filtro);
        if (total == null) {
            total = BigDecimal.ZERO;
        }

        return total;
    }

    @Override
    public BigDecimal liquidoLista(LocalDate inicio, LocalDate fim, Boolean faturado, Boolean excluida, String filtro) {
        // Net-value counterpart of `totalLista`, with the same null-to-zero rule.
        BigDecimal liquido = vendaProdutoRepository.liquidoPesquisa(inicio, fim, faturado, excluida, filtro);
        if (liquido == null) {
            liquido = BigDecimal.ZERO;
        }

        return liquido;
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal total(LocalDate inicio, LocalDate fim, String filtro) {
        return vendaProdutoRepository.total(inicio, fim, filtro);
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal totalPorPeriodo(LocalDate inicio, LocalDate fim) {
        return vendaProdutoRepository.total(inicio, fim);
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal totalCondicaoPagamento(LocalDate inicio, LocalDate fim, CondicaoRecebimento condicaoRecebimento) {
        // Not implemented; any call throws `UnsupportedOperationException`.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal quantidadeCondicaoPagamento(LocalDate inicio, LocalDate fim, CondicaoRecebimento condicaoRecebimento) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    @Transactional(readOnly = true)
    public List<VendaProduto> relatorio(LocalDate inicio, LocalDate fim, Boolean faturado, Cliente cliente, Vendedor vendedor) {
        return vendaProdutoRepository.relatorio(inicio, fim, faturado, cliente, vendedor);
    }

    @Override
    @Transactional(readOnly = true)
    public List<RelatorioVendaProdutoPorDiaBean> relatorio(LocalDate inicio, LocalDate fim, Vendedor vendedor) {
        return vendaProdutoRepository.relatorio(inicio, fim, vendedor);
    }

    // Maps raw item report rows into beans by column position: 0 code, 2 product, 4 quantity, 5
    // unit price, 6 total, 7 discount, 8 product cost, 9 service cost and 10 product id. Columns
    // 11 and 12 mean different things depending on `agruparProdutos`.
    @Override
    @Transactional(readOnly = true)
    public List<VendaProdutoItemBean> relatorioProdutos(LocalDate inicio, LocalDate fim, Boolean faturado, Cliente cliente, Vendedor vendedor, CategoriaProduto categoriaProduto, Boolean agruparProdutos, VendaProdutoItemOrderBy orderBy) {
        List<Object[]> lista = null;

        lista = vendaProdutoItemRepository.relatorio(inicio, fim, faturado, cliente, vendedor, categoriaProduto, agruparProdutos, orderBy);

        List<VendaProdutoItemBean> retorno = new ArrayList<>();

        lista.stream().map(obj -> {
            // Numbers pass through `String.valueOf` into `BigDecimal`, which accepts any numeric
            // type the query returns. A null in columns 4 to 7 becomes the text "null" and fails
            // to parse.
            BigDecimal quantidade = new BigDecimal(String.valueOf(obj[4]));
            BigDecimal precoUnitario = new BigDecimal(String.valueOf(obj[5]));
            BigDecimal desconto = new BigDecimal(String.valueOf(obj[7]));

            BigDecimal valorMedio = precoUnitario;
            // Average unit value is the price minus the discount per unit, to two places with
            // half-even rounding. Example: price 10, discount 5, quantity 3 gives 5/3 = 1.67, so
            // the average is 8.33. A zero or negative quantity leaves the price unchanged and
            // avoids dividing by zero.
            if (quantidade.compareTo(BigDecimal.ZERO) > 0) {
                valorMedio = precoUnitario.subtract(desconto.divide(quantidade, 2, RoundingMode.HALF_EVEN));
            }
            
            BigDecimal total = new BigDecimal(String.valueOf(obj[6]));

            // custo
            BigDecimal custo = BigDecimal.ZERO;
            // Cost starts at zero, takes the product cost when positive, then the service cost
            // when positive. With both positive, the service cost wins.
            if (obj[8] != null) {
                BigDecimal produtoCusto = new BigDecimal(String.valueOf(obj[8]));
                if (produtoCusto.compareTo(BigDecimal.ZERO) > 0) {
                    custo = produtoCusto;
                }
            }
            if (obj[9] != null) {
                BigDecimal servicoCusto = new BigDecimal(String.valueOf(obj[9]));
                if (servicoCusto.compareTo(BigDecimal.ZERO) > 0) {
                    custo = servicoCusto;
                }
            }

            VendaProdutoItemBean bean = new VendaProdutoItemBean();
            bean.setProdutoId(Long.valueOf(obj[10].toString()));
            bean.setCodigo(String.valueOf(obj[0]));
            bean.setProduto(String.valueOf(obj[2]));
            bean.setValorMedio(valorMedio);
            bean.setQuantidade(quantidade);
            bean.setTotal(total);
            bean.setCustoUnitario(custo);

            // se for agrupar os produtos, os campos sao diferentes
            if (!agruparProdutos) {
                // In the per-sale layout, column 11 is the sale id, passed to
                // `completaZeroEsquerda` with width 6, and column 12 is the emission date
                // formatted as day/month/year.
                bean.setVendaId(MaximaUtils.completaZeroEsquerda(obj[11].toString(), 6));
                LocalDate dataEmissao = (LocalDate) obj[12];
                bean.setDataVenda(dataEmissao.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                // Total cost is unit cost times quantity at two places. Example: 4.50 times 3
                // gives 13.50. Stock is not reported in this layout and is set to zero.
                bean.setCustoTotal(custo.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN));
                bean.setEstoqueAtual(new BigDecimal(0));
            } else {
                System.out.println("=== "+String.valueOf(obj[11]));
                // In the grouped layout, column 11 holds the total cost. A null value turns into
                // the text "null", fails to parse, and is caught as zero. Column 12 is the current
                // stock.
                try {
                    bean.setCustoTotal(new BigDecimal(String.valueOf(obj[11])));
                } catch (Exception e) {
                    bean.setCustoTotal(BigDecimal.ZERO);
                }
                bean.setEstoqueAtual(new BigDecimal(String.valueOf(obj[12])));
            }

            // `forEachOrdered` keeps the beans in the query's row order.
            return bean;
        }).forEachOrdered(bean -> {
            retorno.add(bean);
        });

        return retorno;
    }

    // Same column mapping as the grouped layout of `relatorioProdutos`, filtered by seller. Column
    // 1 also supplies the category name.
    @Override
    @Transactional(readOnly = true)
    public List<VendaProdutoItemBean> relatorioProdutosAgrupados(LocalDate inicio, LocalDate fim, Boolean faturado, Vendedor vendedor) {
        List<Object[]> lista = null;

        lista = vendaProdutoItemRepository.relatorioAgrupado(inicio, fim, faturado, vendedor);

        List<VendaProdutoItemBean> retorno = new ArrayList<>();

        lista.stream().map(obj -> {
            BigDecimal quantidade = new BigDecimal(String.valueOf(obj[4]));
            BigDecimal precoUnitario = new BigDecimal(String.valueOf(obj[5]));
            BigDecimal desconto = new BigDecimal(String.valueOf(obj[7]));

            BigDecimal valorMedio = precoUnitario;
            if (quantidade.compareTo(BigDecimal.ZERO) > 0) {
                valorMedio = precoUnitario.subtract(desconto.divide(quantidade, 2, RoundingMode.HALF_EVEN));
            }
            
            BigDecimal total = new BigDecimal(String.valueOf(obj[6]));

            // custo
            BigDecimal custo = BigDecimal.ZERO;
            if (obj[8] != null) {
                BigDecimal produtoCusto = new BigDecimal(String.valueOf(obj[8]));
                if (produtoCusto.compareTo(BigDecimal.ZERO) > 0) {
                    custo = produtoCusto;
                }
            }
            if (obj[9] != null) {
                BigDecimal servicoCusto = new BigDecimal(String.valueOf(obj[9]));
                if (servicoCusto.compareTo(BigDecimal.ZERO) > 0) {
                    custo = servicoCusto;
                }
            }

            VendaProdutoItemBean bean = new VendaProdutoItemBean();
            bean.setProdutoId(Long.valueOf(obj[10].toString()));
            bean.setCodigo(String.valueOf(obj[0]));
            bean.setProduto(String.valueOf(obj[2]));
            bean.setValorMedio(valorMedio);
            bean.setQuantidade(quantidade);
            bean.setTotal(total);
            bean.setCustoUnitario(custo);
                        
            try {
                bean.setCustoTotal(new BigDecimal(String.valueOf(obj[11])));
            } catch (Exception e) {
                bean.setCustoTotal(BigDecimal.ZERO);
            }
            bean.setEstoqueAtual(new BigDecimal(String.valueOf(obj[12])));
            bean.setCategoriaNome(String.valueOf(obj[1]));
            return bean;
        }).forEachOrdered(bean -> {
            retorno.add(bean);
        });

        return retorno;
    }

    // Same mapping as `relatorioProdutosAgrupados`, but the query filters by customer instead of
    // seller.
    @Override
    @Transactional(readOnly = true)
    public List<VendaProdutoItemBean> relatorioProdutosAgrupadosCliente(LocalDate inicio, LocalDate fim, Boolean faturado, Cliente cliente) {
        List<Object[]> lista = null;

        lista = vendaProdutoItemRepository.relatorioAgrupadoCliente(inicio, fim, faturado, cliente);

        List<VendaProdutoItemBean> retorno = new ArrayList<>();

        lista.stream().map(obj -> {
            BigDecimal quantidade = new BigDecimal(String.valueOf(obj[4]));
            BigDecimal precoUnitario = new BigDecimal(String.valueOf(obj[5]));
            BigDecimal desconto = new BigDecimal(String.valueOf(obj[7]));

            BigDecimal valorMedio = precoUnitario;
            if (quantidade.compareTo(BigDecimal.ZERO) > 0) {
                valorMedio = precoUnitario.subtract(desconto.divide(quantidade, 2, RoundingMode.HALF_EVEN));
            }
            
            BigDecimal total = new BigDecimal(String.valueOf(obj[6]));

            // custo
            BigDecimal custo = BigDecimal.ZERO;
            if (obj[8] != null) {
                BigDecimal produtoCusto = new BigDecimal(String.valueOf(obj[8]));
                if (produtoCusto.compareTo(BigDecimal.ZERO) > 0) {
                    custo = produtoCusto;
                }
            }
            if (obj[9] != null) {
                BigDecimal servicoCusto = new BigDecimal(String.valueOf(obj[9]));
                if (servicoCusto.compareTo(BigDecimal.ZERO) > 0) {
                    custo = servicoCusto;
                }
            }

            VendaProdutoItemBean bean = new VendaProdutoItemBean();
            bean.setProdutoId(Long.valueOf(obj[10].toString()));
            bean.setCodigo(String.valueOf(obj[0]));
            bean.setProduto(String.valueOf(obj[2]));
            bean.setValorMedio(valorMedio);
            bean.setQuantidade(quantidade);
            bean.setTotal(total);
            bean.setCustoUnitario(custo);
                        
            try {
                bean.setCustoTotal(new BigDecimal(String.valueOf(obj[11])));
            } catch (Exception e) {
                bean.setCustoTotal(BigDecimal.ZERO);
            }
            bean.setEstoqueAtual(new BigDecimal(String.valueOf(obj[12])));
            bean.setCategoriaNome(String.valueOf(obj[1]));
            return bean;
        }).forEachOrdered(bean -> {
            retorno.add(bean);
        });

        return retorno;
    }

    
    // Prints the repository's latest sale with no register filter, and throws when there is none.
    @Override
    @Transactional(readOnly = true)
    public void imprimeUltimaVenda() throws MaximaException {
        VendaProduto venda = vendaProdutoRepository.getUltima(null);
        if (venda == null) {
            throw new MaximaException("Nenhuma venda encontrada.");
        }

        this.imprime(venda);
    }

    // Reloads the sale by id before printing, so the receipt shows stored data.
    @Override
    @Transactional(readOnly = true)
    public void imprimeVenda(VendaProduto venda) throws MaximaException {
        venda = vendaProdutoRepository.findById(venda.getId()).get();
        if (venda == null) {
            throw new MaximaException("Nenhuma venda encontrada.");
        }

        this.imprime(venda);
    }

    // Renders the service-order report with the sale's items and empty payment and installment
    // lists.
    @Override
    @Transactional(readOnly = true)
    public void imprimeOS(VendaProduto venda) throws MaximaException {
        venda = vendaProdutoRepository.findById(venda.getId()).get();
        if (venda == null) {
            throw new MaximaException("Nenhuma venda encontrada.");
        }

        String tipoJasper = "os_view.jasper";

        List<VendaProdutoItem> itens = vendaProdutoItemRepository.listaPorVenda(venda.getId());
        Configuracao conf = configuracaoRepository.load();

        VendaProdutoReport report = new VendaProdutoReport(conf);
        report.visualizaOS(venda, itens, new ArrayList<>(), new ArrayList<>(), conf);
    }

    /**
     * Imprime a venda
     *
     * @param venda
     * @throws MaximaException
     */
    private void imprime(VendaProduto venda) throws MaximaException {

        // The configured report name decides the item order. A name containing "deluxe" lists
        // items by category.
        String tipoJasper = MaximaConfig.getJasperPedido();

        List<VendaProdutoItem> itens = new ArrayList<>();

        if (tipoJasper.contains("deluxe")) {
            itens = vendaProdutoItemRepository.listaPorVendaOrderByCategoria(venda.getId());
        } else {
            itens = vendaProdutoItemRepository.listaPorVenda(venda.getId());
        }
        
        // Trade-in entry items are added as unsaved receipt lines, carrying the entry's quantity
        // and its cost prices as unit price and total with zero discount, so the receipt shows
        // what was returned.
        if (venda.getEntradaProduto() != null) {
            List<EntradaProdutoItem> entradaItens = entradaProdutoService.listItens(venda.getEntradaProduto());
            for (EntradaProdutoItem epi : entradaItens) {

                VendaProdutoItem item = new VendaProdutoItem();
                item.setProduto(epi.getProduto());
                item.setDescricao(epi.getDescricao());
                item.setQuantidade(epi.getQuantidade());                
                item.setPrecoUnitario(epi.getPrecoCusto());
                item.setPrecoTotal(epi.getTotalCusto());
                item.setDesconto(BigDecimal.ZERO);
                item.setVendaProduto(venda);

                itens.add(item);
            }
        }    
        
        itens.forEach(item -> {
            System.out.println("=== "+item.getProduto().getCategoriaProduto());
        });

        // Stays null when the sale has no receivable. The null is passed on to the report and
        // printer as is.
        List<ContaReceberParcela> parcelas = null;
        if (venda.getContaReceber() != null) {
            parcelas = contaReceberParcelaRepository.listPorContaReceber(venda.getContaReceber().getId());
        }

        List<VendaProdutoFaturamento> faturamentos = vendaProdutoFaturamentoRepository.lista(venda.getId());

        Configuracao conf = configuracaoRepository.load();

        ImpressoraModelo impressoraModelo = conf.getImpressoraModelo();

        // An A4 printer opens the report viewer and returns. Any other model receives plain text
        // from `VendaProdutoPrinter`.
        if (impressoraModelo.equals(ImpressoraModelo.A4)) {
            System.out.println("=== venda: "+venda.getTotal());
            new VendaProdutoReport(conf).visualiza(venda, itens, faturamentos, parcelas, conf);
            return;
        }

        System.out.println("=== modelo impressora: " + impressoraModelo);

        String textoImprime = "";

        // The receipt layout is chosen by the configured type. If none of the three matches, the
        // text stays empty and is still sent to the printer.
        if (conf.getVendaProdutoComprovanteTipo().equals(VendaProdutoComprovanteTipo.COMPLETO_MAIOR)) {
            textoImprime = VendaProdutoPrinter.modeloMaior(venda, itens, faturamentos, parcelas, conf);
        }
        if (conf.getVendaProdutoComprovanteTipo().equals(VendaProdutoComprovanteTipo.COMPLETO_MENOR)) {
            textoImprime = VendaProdutoPrinter.modeloMenor(venda, itens, faturamentos, parcelas, conf);
        }
        if (conf.getVendaProdutoComprovanteTipo().equals(VendaProdutoComprovanteTipo.SIMPLIFICADO)) {
            textoImprime = VendaProdutoPrinter.modeloSimplificado(venda, itens, faturamentos, parcelas, conf);
        }

        // Printer validation errors are logged and rethrown as a `MaximaException` for callers.
        try {
            MaximaImpressao maximaImpressao = new MaximaImpressao(conf);
            maximaImpressao.printText(textoImprime);
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(VendaProdutoServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException(ex.getMessage());
        }

    }

    // Each row becomes a bean from column 0 as the name and columns 1 and 2 as decimals, with the
    // fourth argument null.
    @Override
    @Transactional(readOnly = true)
    public List<VendasCategoriasBean> vendasCategorias(LocalDate dataInicio, LocalDate dataFim) {
        List<Object[]> list = vendaProdutoItemRepository.vendidosCategorias(dataInicio, dataFim);
        List<VendasCategoriasBean> retorno = new ArrayList<>();
        list.forEach((obj) -> {
            retorno.add(new VendasCategoriasBean((String) obj[0], (BigDecimal) obj[1], (BigDecimal) obj[2], null));
        });
        return retorno;
    }

    // Column 3 arrives as a `Double`, and `new BigDecimal(double)` keeps its exact binary value.
    // For example, 0.1 becomes 0.1000000000000000055511151231257827021181583404541015625. The
    // other columns are cast as they come.
    @Override
    @Transactional(readOnly = true)
    public List<MovimentoCaixaItemVendidoBean> listaProdutosPorMovimentoCaixa(MovimentoCaixa movimentoCaixa) {
        List<Object[]> list = vendaProdutoItemRepository.listaVendidos(movimentoCaixa.getId());
        List<MovimentoCaixaItemVendidoBean> retorno = new ArrayList<>();
        list.forEach((obj) -> {
            retorno.add(new MovimentoCaixaItemVendidoBean((Long) obj[0], (String) obj[1], (BigDecimal) obj[2], new BigDecimal(((Double) obj[3]).doubleValue()), (BigDecimal) obj[4], (Long) obj[5]));
        });
        return retorno;
    }

    @Override
    @Transactional(readOnly = true)
    public List<VendaProdutoGraficoDto> grafico(LocalDate inicio, LocalDate fim, Boolean faturado, Cliente cliente) {
        return vendaProdutoRepository.grafico(inicio, fim, faturado, cliente);
    }

    // Without a seller, the period query runs unfiltered; otherwise it is limited to the seller's
    // id.
    @Override
    @Transactional(readOnly = true)
    public List<Object[]> faturamentos(LocalDate inicio, LocalDate fim, Vendedor vendedor) {

        if (vendedor == null) {
            return vendaProdutoFaturamentoRepository.listaPorPeriodo(inicio, fim);
        }
        return vendaProdutoFaturamentoRepository.listaPorPeriodo(inicio, fim, vendedor.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public VendaProduto listaPdvToErp() {
        // Takes at most one sale pending synchronization, and returns null when there is none.
        List<VendaProduto> vendas = vendaProdutoRepository.listaSincronizarErp(PageRequest.of(0, 1));
        if (vendas.size()==1) {
            return vendas.get(0);
        }
        return null;
    }
    
    // For each sale emitted on a fixed day, the stored payment values are summed. When the sale
    // has exactly one payment and the sum differs from the sale total, that payment is set to the
    // total and saved. Sales with several payments are left as they are.
    @Override
    public void testeFaturamento() {
        
        LocalDate inicio = MaximaDate.convertToLocalDate("27/02/2023");
        LocalDate fim = MaximaDate.convertToLocalDate("27/02/2023");
        
        List<VendaProduto> vendas = vendaProdutoRepository.lista(inicio, fim, "%%");
        
        for (VendaProduto venda : vendas) {
            
            List<VendaProdutoFaturamento> faturamento = vendaProdutoFaturamentoRepository.lista(venda.getId());
            BigDecimal totalFat = BigDecimal.ZERO;
            for (VendaProdutoFaturamento fat : faturamento) {
                totalFat = totalFat.add(fat.getValor());
            }
            
            if (venda.getTotal().compareTo(totalFat) != 0 && faturamento.size()==1) {
                VendaProdutoFaturamento fat = faturamento.get(0);
                fat.setValor(venda.getTotal());
                vendaProdutoFaturamentoRepository.save(fat);
            }
            System.out.println(venda.getId());
        }
                
    }
    
}
