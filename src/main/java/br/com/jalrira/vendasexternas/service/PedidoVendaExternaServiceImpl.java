/*
 * Runs external sales orders through their lifecycle. Confirming an order turns it into a
 * VendaProduto sale with items, stock movements and one invoicing entry. Rejecting an order only
 * changes its status. Deleting flags the order and, when it was confirmed, reverses the sale and
 * its stock. PRONTA_ENTREGA orders take stock from the seller's own VendedorProduto balance,
 * PEDIDO orders take it from the Produto balance, and each change is logged in the matching
 * extract with before and after balances. Each write operation reloads the order by id, checks its
 * flags and changes the database, and only then posts the order to the remote server through
 * MaximaWebAPI, so a failure at an earlier step means nothing is sent.
 */
package br.com.jalrira.vendasexternas.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.core.MaximaWebAPI;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;
import br.com.jalrira.estoque.modelo.ProdutoExtratoTipo;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.modelo.VendaProdutoTipoEmissao;
import br.com.jalrira.estoque.repository.ProdutoExtratoRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoFaturamentoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoItemRepository;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.financeiro.repository.ContaReceberParcelaRepository;
import br.com.jalrira.financeiro.repository.ContaReceberRepository;
import br.com.jalrira.financeiro.repository.MovimentacaoEntradaRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaRepository;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.vendasexternas.bean.PedidoItemVendaExternaBean;
import br.com.jalrira.vendasexternas.bean.PedidoVendaExternaBean;
import br.com.jalrira.vendasexternas.dto.PedidoVendaExternaDto;
import br.com.jalrira.vendasexternas.modelo.PedidoItemVendaExterna;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExterna;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExternaStatus;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExternaTipo;
import br.com.jalrira.vendasexternas.modelo.VendedorProduto;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoExtrato;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoExtratoTipo;
import br.com.jalrira.vendasexternas.repository.PedidoItemVendaExternaRepository;
import br.com.jalrira.vendasexternas.repository.PedidoVendaExternaRepository;
import br.com.jalrira.vendasexternas.repository.VendedorProdutoExtratoRepository;
import br.com.jalrira.vendasexternas.repository.VendedorProdutoRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * By default, transactions roll back on MaximaException and MaximaValidacaoException. The read
 * methods narrow this to read-only. The write methods wrap each failure inside their try blocks in
 * MaximaException, so the whole unit, stock changes included, is undone.
 */
@Service
@Transactional(rollbackFor = { MaximaException.class, MaximaValidacaoException.class })
public class PedidoVendaExternaServiceImpl implements PedidoVendaExternaService {

    // Resolved lazily; it is used only to read the login of the current user, which is stamped on
    // confirmation, rejection or deletion.
    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private PedidoVendaExternaRepository pedidoRepository;

    @Autowired
    private PedidoItemVendaExternaRepository pedidoItemRepository;

    // Per-seller stock rows, looked up by seller id and product id and moved for PRONTA_ENTREGA
    // orders.
    @Autowired
    private VendedorProdutoRepository vendedorProdutoRepository;

    @Autowired
    private MovimentoCaixaRepository movimentoCaixaRepository;

    @Autowired
    private VendaProdutoRepository vendaProdutoRepository;

    @Autowired
    private VendaProdutoItemRepository vendaProdutoItemRepository;

    @Autowired
    private CondicaoRecebimentoRepository condicaoRecebimentoRepository;

    @Autowired
    private ContaReceberRepository contaReceberRepository;

    @Autowired
    private ContaReceberParcelaRepository contaReceberParcelaRepository;

    @Autowired
    private ConfiguracaoRepository configuracaoRepository;

    @Autowired
    private VendedorProdutoExtratoRepository vendedorProdutoExtratoRepository;

    @Autowired
    private MovimentacaoEntradaRepository movimentacaoEntradaRepository;

    @Autowired
    private VendaProdutoFaturamentoRepository vendaProdutoFaturamentoRepository;

    // Central product stock, looked up by product uuid and moved for PEDIDO orders.
    @Autowired
    private ProdutoRepository produtoRepository;

    @Autowired
    private ProdutoExtratoRepository produtoExtratoRepository;

    // Invoices a confirmed sale through faturamento, and exclui calls its deleteFaturamento to
    // undo invoicing.
    @Autowired
    private VendaProdutoService vendaProdutoService;

   
    @Override
    @Transactional(readOnly = true)
    public PedidoVendaExterna get(Long id) {
        // Returns null rather than an empty Optional when no order has this id, so callers must
        // test for null.
        Optional<PedidoVendaExterna> pedido = this.pedidoRepository.findById(id);
        if (!pedido.isPresent()) {
            return null;
        }
        return pedido.get();
    }

    @Override
    @Transactional(rollbackFor = MaximaException.class)
    public PedidoVendaExterna confirma(PedidoVendaExterna pedidoVendaExterna) throws MaximaException {

        // Only the id of the argument is used. The stored order is reloaded so the checks see
        // persisted flags, and Optional.get throws NoSuchElementException before any write if the
        // id is unknown.
        pedidoVendaExterna = pedidoRepository.findById(pedidoVendaExterna.getId()).get();

        // The checks run in this order, so an order that is both confirmed and deleted reports the
        // confirmed message.
        if (pedidoVendaExterna.getConfirmado()) {
            throw new MaximaException("AVISO: Pedido de venda já confirmado.");
        }

        if (pedidoVendaExterna.getExcluido()) {
            throw new MaximaException("AVISO: Pedido de venda já excluído.");
        }

        // The constant is compared with equals on the status, so a null status passes this check.
        if (PedidoVendaExternaStatus.REJEITADA.equals(pedidoVendaExterna.getStatus())) {
            throw new MaximaException("AVISO: Pedido de venda já rejeitado.");
        }

        // An open cash movement is required because the new sale is attached to it; the lookup
        // always passes the argument 1L.
        MovimentoCaixa movimentoCaixa = this.movimentoCaixaRepository.getCaixaAberto(1L);
        if (movimentoCaixa == null) {
            throw new MaximaException("AVISO: Nenhum movimento de caixa aberto.\nVenda não pode ser confirmada.");
        }

        // orElse(null) turns an unknown payment id into the warning below instead of an exception.
        CondicaoRecebimento condicaoPagamento = this.condicaoRecebimentoRepository.findById(pedidoVendaExterna.getPagamentoId()).orElse(null);
                
        if (condicaoPagamento == null) {
            throw new MaximaException("AVISO: Nenhuma condição de pagamento informada.\nVenda não pode ser confirmada.");
        }

        Configuracao conf = this.configuracaoRepository.load();
        if (conf == null) {
            throw new MaximaException("AVISO: Não foi possível carregar a tabela de configurações.\nVenda não pode ser confirmada.");
        }

       
        // Every precondition is checked before the first write, so a failed check leaves the order
        // as it was.
        this.confirmaPedidoProntaEntrega(pedidoVendaExterna, movimentoCaixa, condicaoPagamento, conf);
        return pedidoVendaExterna;
    }

    // Handles both PRONTA_ENTREGA and PEDIDO orders. It marks the order confirmed, creates and
    // saves the sale and links it to the order. It then walks the order items, moving stock,
    // writing sale items and summing costs. Finally it stores the costs, invoices the sale and
    // notifies the remote server. Any exception, including the per-item ones thrown inside, is
    // logged and rethrown as MaximaException with the original message appended.
    private PedidoVendaExterna confirmaPedidoProntaEntrega(PedidoVendaExterna pedidoVendaExterna, MovimentoCaixa movimentoCaixa, CondicaoRecebimento condicaoRecebimento, Configuracao conf) throws MaximaException {
        try {

            // The order is marked before the sale exists; if anything later fails, the rollback
            // undoes these flags as well.
            pedidoVendaExterna.setConfirmado(true);
            pedidoVendaExterna.setHoraConfirmacao(LocalDateTime.now());
            pedidoVendaExterna.setStatus(PedidoVendaExternaStatus.CONFIRMADA);
            pedidoVendaExterna.setUsuarioConfirmacao(this.stageManager.getUsuario().getLogin());
                  

            VendaProduto vendaProduto = this.createVendaProduto(pedidoVendaExterna, movimentoCaixa, condicaoRecebimento);
            // The sale is saved first so it has an identity before the order references it and
            // before the items point to it.
            vendaProduto = this.vendaProdutoRepository.save(vendaProduto);

            pedidoVendaExterna.setVendaProduto(vendaProduto);

            // Persists the confirmation flags and the link to the sale before the items are
            // processed.
            pedidoVendaExterna = this.pedidoRepository.save(pedidoVendaExterna);

            // Items are read back from the repository by order id, not taken from the in-memory
            // order.
            List<PedidoItemVendaExterna> itens = this.pedidoItemRepository.list(pedidoVendaExterna.getId());

            // The item number starts at 1 and rises for every order item, so numItem equals the
            // item's 1-based position in the list.
            int count = 1;
            
            // Cost sums are split by the product's service flag and written to the sale after the
            // loop.
            BigDecimal custoProdutos = BigDecimal.ZERO;
            BigDecimal custoServicos = BigDecimal.ZERO;
            
            for (PedidoItemVendaExterna item : itens) {

                if (pedidoVendaExterna.getTipo().equals(PedidoVendaExternaTipo.PRONTA_ENTREGA)) {
                    
                    // The seller comes from the sale, which createVendaProduto copied from the
                    // order. A product without a row for this seller aborts the whole
                    // confirmation.
                    VendedorProduto vendedorProduto = this.vendedorProdutoRepository.get(vendaProduto.getVendedor().getId(), item.getProduto().getId());
                    if (vendedorProduto == null) {
                        throw new MaximaException("Produto: '" + item.getProduto().getNome() + "' não cadastrado para o vendedor");
                    }
                    
                    // Balance before the change, kept for the extract entry.
                    BigDecimal estoqueVendedor = vendedorProduto.getEstoqueAtual();

                    // Atualiza o estoque do vendedor
                    vendedorProduto.setEstoqueAtual(vendedorProduto.getEstoqueAtual().subtract(item.getQuantidade()));
                    vendedorProduto.setUltimaAlteracao(LocalDateTime.now());
                    // The sync flag is cleared, as on every stock row this service changes.
                    vendedorProduto.setSincronizado(false);

                    vendedorProduto = this.vendedorProdutoRepository.save(vendedorProduto);

                    VendaProdutoItem vendaProdutoItem = this.createVendaProdutoItem(item, vendaProduto, count);

                   
                    this.vendaProdutoItemRepository.save(vendaProdutoItem);

                    if (item.getProduto().getServico()) {
                        custoServicos = custoServicos.add(vendaProdutoItem.getCustoTotalServicos());
                    } else {
                        custoProdutos = custoProdutos.add(vendaProdutoItem.getCustoTotalProdutos());
                    }

                    // The extract records the movement as a negative quantity with the balances
                    // before and after. For example, a balance of 10 and a quantity of 3 give
                    // quantity -3, before 10, after 7.
                    VendedorProdutoExtrato vendedorProdutoExtrato = new VendedorProdutoExtrato(pedidoVendaExterna.getVendedor(), item.getProduto(), LocalDate.now(),
                            VendedorProdutoExtratoTipo.VENDA, item.getQuantidade().multiply(new BigDecimal("-1")),
                            "VENDA EXTERNA", estoqueVendedor, vendedorProduto.getEstoqueAtual());

                    this.vendedorProdutoExtratoRepository.save(vendedorProdutoExtrato);

                }

                // This is a separate if rather than an else. An order of any other type moves no
                // stock and creates no sale item, although count still advances.
                if (pedidoVendaExterna.getTipo().equals(PedidoVendaExternaTipo.PEDIDO)) {

                    // The product is reloaded by uuid so the balance changed is the stored one,
                    // not the copy held by the item.
                    Produto produto = this.produtoRepository.get(item.getProduto().getUuid());

                    BigDecimal estoqueProduto = produto.getEstoqueAtual();

                    // Atualiza o estoque do produto
                    produto.setEstoqueAtual(produto.getEstoqueAtual().subtract(item.getQuantidade()));
                    produto.setUltimaVenda(LocalDate.now());
                    produto.setSincronizado(false);

                    produto = this.produtoRepository.save(produto);

                    VendaProdutoItem vendaProdutoItem = this.createVendaProdutoItem(item, vendaProduto, count);

                    // Here the service flag is read from the reloaded product, while the
                    // PRONTA_ENTREGA branch reads it from the item's product.
                    if (produto.getServico()) {
                        custoServicos = custoServicos.add(vendaProdutoItem.getCustoTotalServicos());
                    } else {
                        custoProdutos = custoProdutos.add(vendaProdutoItem.getCustoTotalProdutos());
                    }
                    
                    this.vendaProdutoItemRepository.save(vendaProdutoItem);

                    // Follows the same negative-quantity, before/after pattern as the seller
                    // extract, typed VENDA_DIRETA.
                    this.produtoExtratoRepository.save(
                            new ProdutoExtrato(produto, LocalDate.now(), "VENDA EXTERNA",
                            item.getQuantidade().multiply(new BigDecimal("-1")), "VENDA EXTERNA",
                            estoqueProduto, produto.getEstoqueAtual(), ProdutoExtratoTipo.VENDA_DIRETA));
                }

                count++;

            }
            
            vendaProduto.setCustoProdutos(custoProdutos);
            vendaProduto.setCustoServicos(custoServicos);
                    
            // Total cost is products plus services; for example, 40 + 15 = 55.
            BigDecimal custo = custoProdutos.add(custoServicos);
            vendaProduto.setCustoTotal(custo);
            
            // Saved again because the costs are known only after every item has been processed.
            vendaProduto = this.vendaProdutoRepository.save(vendaProduto);
                                
            // One invoicing entry for the full sale total under the order's payment condition,
            // with zero change.
            VendaProdutoFaturamento faturamento = this.createFaturamento(condicaoRecebimento, vendaProduto);
            
            faturamento = this.vendaProdutoFaturamentoRepository.save(faturamento);

            List<VendaProdutoFaturamento> faturamentos = new ArrayList<>();
            faturamentos.add(faturamento);

            // The saved entry is passed as a one-element list with a zero third argument, and the
            // service's result replaces the local sale.
            vendaProduto = this.vendaProdutoService.faturamento(vendaProduto, faturamentos, BigDecimal.ZERO);

            // The remote notification comes last, after every local write has succeeded. An
            // exception from it is caught below, so the transaction rolls back the confirmation.
            PedidoVendaExternaDto pedidoDto = (PedidoVendaExternaDto) new MaximaWebAPI(MaximaConfig.getVendasExternasServidorUrl())
                    .enviaSincronizacaoApi(new PedidoVendaExternaDto(pedidoVendaExterna, null),
                            "api/pedidos/confirma", PedidoVendaExternaDto.class);

            return pedidoVendaExterna;

        } catch (Exception e) {
            // Each failure is logged with its stack trace and rethrown as MaximaException, which
            // the rollbackFor setting on confirma turns into a rollback of all the changes above.
            Logger.getLogger(PedidoVendaExternaServiceImpl.class.getSimpleName()).log(Level.SEVERE, null, e);
            throw new MaximaException("Erro: Não foi possível confirmar o pedido.\n" + e.getMessage());
        }
    }

    // Rejection touches no sale or stock. It sets REJEITADA, stamps the time and the user, saves,
    // and notifies the remote server. Deleted or confirmed orders are refused.
    @Override
    @Transactional(rollbackFor = MaximaException.class)
    public PedidoVendaExterna rejeita(PedidoVendaExterna pedidoVendaExterna) throws MaximaException {

        // The stored order is reloaded by id, as in confirma, so the checks below see persisted
        // flags.
        pedidoVendaExterna = this.pedidoRepository.findById(pedidoVendaExterna.getId()).get();

        if (pedidoVendaExterna.getExcluido()) {
            throw new MaximaException("Pedido de venda já EXCLUÍDO.");
        }

        if (pedidoVendaExterna.getConfirmado()) {
            throw new MaximaException("Pedido de venda já CONFIRMADO.");
        }

        try {            

            pedidoVendaExterna.setStatus(PedidoVendaExternaStatus.REJEITADA);

            // The confirmation time and user fields also record who rejected the order and when.
            pedidoVendaExterna.setHoraConfirmacao(LocalDateTime.now());
            pedidoVendaExterna.setUsuarioConfirmacao(this.stageManager.getUsuario().getLogin());

            pedidoVendaExterna = this.pedidoRepository.save(pedidoVendaExterna);

            // Sent after the save; a failure here is caught below, so the status change is rolled
            // back.
            PedidoVendaExternaDto dto = (PedidoVendaExternaDto) new MaximaWebAPI(MaximaConfig.getVendasExternasServidorUrl())
                    .enviaSincronizacaoApi(new PedidoVendaExternaDto(pedidoVendaExterna, null),
                            "api/pedidos/rejeita", PedidoVendaExternaDto.class);

            return pedidoVendaExterna;

        } catch (Exception e) {
            Logger.getLogger(PedidoVendaExternaServiceImpl.class.getSimpleName()).log(Level.SEVERE, null, e);
            throw new MaximaException("Erro: Não foi possível excluir o pedido.\n" + e.getMessage());
        }
    }

    // Soft delete: the order is only flagged. A CONFIRMADA order also has its sale uninvoiced if
    // needed and flagged deleted, and each item's stock is returned to the source it was taken
    // from on confirmation. Orders in any other status only get the flag. The remote server is
    // notified in every case.
    @Override
    @Transactional(rollbackFor = MaximaException.class)
    public void exclui(PedidoVendaExterna pedidoVendaExterna) throws MaximaException {

        pedidoVendaExterna = pedidoRepository.findById(pedidoVendaExterna.getId()).get();

        if (pedidoVendaExterna.getExcluido()) {
            throw new MaximaException("Pedido de venda já EXCLUÍDO.");
        }

        try {
            pedidoVendaExterna.setExcluido(true);
            pedidoVendaExterna.setHoraExclusao(LocalDateTime.now());
            pedidoVendaExterna.setUsuarioExclusao(this.stageManager.getUsuario().getLogin());

            pedidoVendaExterna = this.pedidoRepository.save(pedidoVendaExterna);

            // The status is read after the save, which does not change it; only confirmed orders
            // have a sale and stock movements to reverse.
            if (pedidoVendaExterna.getStatus().equals(PedidoVendaExternaStatus.CONFIRMADA)) {

                VendaProduto vendaProduto = this.vendaProdutoRepository.findById(pedidoVendaExterna.getVendaProduto().getId()).get();

                // Invoicing is undone before the sale is flagged deleted; the second argument is
                // passed as TRUE.
                if (vendaProduto.isFaturado()) {
                    this.vendaProdutoService.deleteFaturamento(vendaProduto, Boolean.TRUE);
                }

                vendaProduto.setExcluida(Boolean.TRUE);
                vendaProduto.setDataExclusao(LocalDateTime.now());

                vendaProduto = this.vendaProdutoRepository.save(vendaProduto);

                List<PedidoItemVendaExterna> itens = this.pedidoItemRepository.list(pedidoVendaExterna.getId());

                for (PedidoItemVendaExterna item : itens) {

                    if (pedidoVendaExterna.getTipo().equals(PedidoVendaExternaTipo.PRONTA_ENTREGA)) {

                        // Uses the same seller and product lookup as on confirmation, so the
                        // quantity goes back to the same row.
                        VendedorProduto vendedorProduto = this.vendedorProdutoRepository.get(vendaProduto.getVendedor().getId(), item.getProduto().getId());

                        BigDecimal estoqueVendedor = vendedorProduto.getEstoqueAtual();

                        // Atualiza o estoque do vendedor
                        vendedorProduto.setEstoqueAtual(vendedorProduto.getEstoqueAtual().add(item.getQuantidade()));
                        vendedorProduto.setUltimaAlteracao(LocalDateTime.now());
                        vendedorProduto.setSincronizado(false);

                        vendedorProduto = this.vendedorProdutoRepository.save(vendedorProduto);

                        // Reversal entry with a positive quantity. For example, a balance of 7 and
                        // a quantity of 3 give before 7, after 10, typed VENDA_DELETE.
                        VendedorProdutoExtrato vendedorProdutoExtrato = new VendedorProdutoExtrato(pedidoVendaExterna.getVendedor(), item.getProduto(), LocalDate.now(),
                                VendedorProdutoExtratoTipo.VENDA_DELETE, item.getQuantidade().multiply(new BigDecimal("1")),
                                "VENDA EXTERNA DELETE", estoqueVendedor, vendedorProduto.getEstoqueAtual());

                        this.vendedorProdutoExtratoRepository.save(vendedorProdutoExtrato);

                    }

                    if (pedidoVendaExterna.getTipo().equals(PedidoVendaExternaTipo.PEDIDO)) {

                        Produto produto = this.produtoRepository.get(item.getProduto().getUuid());

                        BigDecimal estoqueProduto = produto.getEstoqueAtual();

                        // Atualiza o estoque do produto
                        produto.setEstoqueAtual(produto.getEstoqueAtual().add(item.getQuantidade()));
                        // The last-sale date is set to today on the reversal as well.
                        produto.setUltimaVenda(LocalDate.now());
                        produto.setSincronizado(false);

                        produto = this.produtoRepository.save(produto);

                        // Typed VENDA_DIRETA_DELETE so it pairs with the VENDA_DIRETA entry
                        // written on confirmation.
                        this.produtoExtratoRepository.save(
                                new ProdutoExtrato(produto, LocalDate.now(), "VENDA EXTERNA DELETE",
                                item.getQuantidade().multiply(new BigDecimal("1")), "VENDA EXTERNA DELETE",
                                estoqueProduto, produto.getEstoqueAtual(), ProdutoExtratoTipo.VENDA_DIRETA_DELETE));
                    }

                }
            }

            // Sent for every deleted order, confirmed or not, after all local changes.
            PedidoVendaExternaDto dto = (PedidoVendaExternaDto) new MaximaWebAPI(MaximaConfig.getVendasExternasServidorUrl())
                    .enviaSincronizacaoApi(new PedidoVendaExternaDto(pedidoVendaExterna, null),
                            "api/pedidos/exclui", PedidoVendaExternaDto.class);

        } catch (Exception e) {
            Logger.getLogger(PedidoVendaExternaServiceImpl.class.getSimpleName()).log(Level.SEVERE, null, e);
            throw new MaximaException("Erro: Não foi possível excluir o pedido.\n" + e.getMessage());
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<PedidoVendaExterna> list() {
        return this.pedidoRepository.list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<PedidoItemVendaExterna> itens(PedidoVendaExterna pedido) {
        // Items are looked up by the order's id alone.
        return this.pedidoItemRepository.list(pedido.getId());
    }

    // Builds item summary beans from positional query rows, optionally filtered by seller. A null
    // seller selects the query without a seller id.
    @Override
    @Transactional(readOnly = true)
    public List<PedidoItemVendaExternaBean> listaItens(LocalDate inicio, LocalDate fim, Vendedor vendedor) {

        List<Object[]> lista;

        if (vendedor == null) {
            lista = this.pedidoItemRepository.lista(inicio, fim);
        } else {
            lista = this.pedidoItemRepository.lista(inicio, fim, vendedor.getId());
        }

        List<PedidoItemVendaExternaBean> retorno = new ArrayList<>();

        for (Object[] obj : lista) {

            PedidoItemVendaExternaBean bean = new PedidoItemVendaExternaBean();

            // Columns are read by position, so the query must return code, name, quantity, average
            // and total in this order. String.valueOf renders a null code or name as the text
            // "null".
            bean.setCodigo(String.valueOf(obj[0]));
            bean.setProduto(String.valueOf(obj[1]));
            bean.setQuantidade((BigDecimal) obj[2]);
            
            // The average arrives as a Double and must not be null, because BigDecimal.valueOf
            // unboxes it. valueOf uses the double's canonical string, so 2.5 becomes 2.5 rather
            // than a long binary expansion.
            Double valorMedio = (Double) obj[3];
            bean.setValorMedio(BigDecimal.valueOf(valorMedio));
            
            bean.setValorTotal((BigDecimal) obj[4]);
            retorno.add(bean);
        }

        return retorno;

    }

    // Builds per-order report beans, optionally filtered by seller, adding the payment name and
    // the amount already received.
    @Override
    @Transactional(readOnly = true)
    public List<PedidoVendaExternaBean> lista(LocalDate inicio, LocalDate fim, Vendedor vendedor) {

        List<PedidoVendaExterna> lista;

        if (vendedor == null) {
            lista = this.pedidoRepository.list(inicio, fim);
        } else {
            lista = this.pedidoRepository.list(inicio, fim, vendedor.getId());
        }

        List<PedidoVendaExternaBean> retorno = new ArrayList<>();

        for (PedidoVendaExterna pve : lista) {

            PedidoVendaExternaBean bean = new PedidoVendaExternaBean();

            bean.setCliente(pve.getCliente().getNome());
            bean.setDataVenda(pve.getDataPedido().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            bean.setValorTotal(pve.getTotal());
            bean.setVendedor(pve.getVendedor().getNome());
            bean.setCusto(pve.getTotalCusto());
            bean.setComissao(BigDecimal.ZERO);

            bean.setPagamentoId(pve.getPagamentoId());

            // The payment condition must exist for every listed order, because Optional.get throws
            // otherwise; its name is shown in upper case.
            bean.setPagamentoDescricao(this.condicaoRecebimentoRepository.findById(pve.getPagamentoId()).get().getNome().toUpperCase());

            if (bean.getComissao().compareTo(BigDecimal.ZERO) < 0) {
                bean.setComissao(BigDecimal.ZERO);
            }

            // Every listed order needs a sale with a receivable account, since both are
            // dereferenced here.
            List<ContaReceberParcela> parcelas = this.contaReceberParcelaRepository.listPorContaReceber(pve.getVendaProduto().getContaReceber().getId());
            BigDecimal valorRecebido = BigDecimal.ZERO;
            for (ContaReceberParcela crp : parcelas) {
                // The received amount is the sum over parcels of value minus pending value. For
                // example, parcels of 100 with 40 pending and 50 with 50 pending give 60 + 0 = 60.
                valorRecebido = valorRecebido.add(crp.getValor().subtract(crp.getValorPendente()));
            }

            bean.setValorRecebido(valorRecebido);

            retorno.add(bean);

        }

        return retorno;

    }

    @Override
    @Transactional(readOnly = true)
    public List<PedidoVendaExterna> lista(LocalDate inicio, LocalDate fim, Boolean confirmado, Boolean excluido, String filtro) {
        // Filtering, including what a null argument means, is left to the repository query.
        return this.pedidoRepository.pesquisa(inicio, fim, confirmado, excluido, filtro);
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal totalLista(LocalDate inicio, LocalDate fim, Boolean confirmado, Boolean excluido, String filtro) {
        BigDecimal total = this.pedidoRepository.totalPesquisa(inicio, fim, confirmado, excluido, filtro);
        // A null sum from the repository is reported as zero.
        if (total == null) {
            total = BigDecimal.ZERO;
        }
        return total;
    }

    // Builds the unsaved invoicing entry. Its value is the sale's total, which createVendaProduto
    // set from the order total.
    private VendaProdutoFaturamento createFaturamento(CondicaoRecebimento condicaoRecebimento, VendaProduto vendaProduto) {
        VendaProdutoFaturamento faturamento = new VendaProdutoFaturamento();
        faturamento.setCondicaoRecebimento(condicaoRecebimento);
        faturamento.setDataEmissao(LocalDateTime.now());
        faturamento.setDataEntrada(LocalDate.now());
        faturamento.setHistorico("");
        faturamento.setValor(vendaProduto.getTotal());
        faturamento.setValorTroco(BigDecimal.ZERO);
        faturamento.setVendaProduto(vendaProduto);

        return faturamento;
    }

    private VendaProdutoItem createVendaProdutoItem(PedidoItemVendaExterna item, VendaProduto vendaProduto, int numItem) {

        VendaProdutoItem vendaProdutoItem = new VendaProdutoItem();

        vendaProdutoItem.setAtivo(Boolean.TRUE);
        vendaProdutoItem.setDataMovimento(LocalDateTime.now());
        vendaProdutoItem.setDesconto(item.getDesconto());
        vendaProdutoItem.setDescricao(item.getProduto().getNome());

        vendaProdutoItem.setNumItem(numItem);
        vendaProdutoItem.setObservacao(item.getObservacao());
        
        // A service product's last cost goes to servicoCusto and a regular product's to
        // precoCusto, with the other set to zero. These feed the split cost sums in the
        // confirmation loop.
        if (item.getProduto().getServico()) {
            
            vendaProdutoItem.setPrecoCusto(BigDecimal.ZERO);
            vendaProdutoItem.setServicoCusto(item.getProduto().getUltimoCusto());
            
        } else {
            
            vendaProdutoItem.setPrecoCusto(item.getProduto().getUltimoCusto());
            vendaProdutoItem.setServicoCusto(BigDecimal.ZERO);
            
        }
        
        // Prices and quantity are copied as stored on the order item, without recalculation.
        vendaProdutoItem.setPrecoTotal(item.getValorTotal());
        vendaProdutoItem.setPrecoUnitario(item.getValorUnitario());

        vendaProdutoItem.setProduto(item.getProduto());

        vendaProdutoItem.setQuantidade(item.getQuantidade());
        // The unit is stored as its abbreviation text, so the product must have a unit.
        vendaProdutoItem.setUnidade(item.getProduto().getUnidade().getSigla());
        vendaProdutoItem.setVendaProduto(vendaProduto);

        return vendaProdutoItem;
    }
    
    
    // Builds the unsaved sale from the order header. Products, parts and the grand total all take
    // the order total and services are zero. The sale starts finalized but not invoiced, so the
    // later faturamento call can invoice it.
    private VendaProduto createVendaProduto(PedidoVendaExterna pedido, MovimentoCaixa movimentoCaixa, CondicaoRecebimento condicaoRecebimento) {

        VendaProduto vendaProduto = new VendaProduto();

        vendaProduto.setAcrescimo(BigDecimal.ZERO);
        vendaProduto.setAtivo(Boolean.TRUE);
        vendaProduto.setCliente(pedido.getCliente());
       
        // Emission and invoicing dates come from the order date, while the operation time is the
        // moment of confirmation.
        vendaProduto.setDataEmissao(pedido.getDataPedido());
        vendaProduto.setDataFaturamento(pedido.getDataPedido());
        vendaProduto.setDataOperacao(LocalDateTime.now());
        vendaProduto.setDesconto(pedido.getDesconto());
        vendaProduto.setExcluida(Boolean.FALSE);
        
        vendaProduto.setFaturado(Boolean.FALSE);
        vendaProduto.setFinalizada(Boolean.TRUE);
        vendaProduto.setHora(MaximaDate.getHoraAtual());
        vendaProduto.setMovimentoCaixa(movimentoCaixa);

        vendaProduto.setObservacao(pedido.getObservacao());

        vendaProduto.setTipoEmissao(VendaProdutoTipoEmissao.EXTERNA);
        vendaProduto.setValorProdutos(pedido.getTotal());
        vendaProduto.setValorServico(BigDecimal.ZERO);
        vendaProduto.setValorPecas(pedido.getTotal());
        vendaProduto.setTotal(pedido.getTotal());
        vendaProduto.setTroco(BigDecimal.ZERO);
        vendaProduto.setValorProdutos(pedido.getTotal());
        vendaProduto.setVendedor(pedido.getVendedor());

        return vendaProduto;
    }
 
    
}
