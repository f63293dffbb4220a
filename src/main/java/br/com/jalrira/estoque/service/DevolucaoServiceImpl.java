/*
 * Records product returns as VendaProduto records flagged as devolução and reverses them on
 * delete. salva validates the order against the open cash movement and the configuration, creates
 * the return and one item per order item, moves stock through baixaEstoque and, for GERAR_CREDITO,
 * changes the client's vale balance. delete marks the return excluded, reverses stock through
 * devolveEstoque and reverses the vale change. Each stock change writes a ProdutoExtrato entry
 * with the stock before and after. Both validation and general exceptions roll back everything
 * done in the call.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.DevolucaoTipo;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;
import br.com.jalrira.estoque.modelo.ProdutoExtratoTipo;
import br.com.jalrira.estoque.modelo.TipoMovimentacao;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.repository.PedidoItemRepository;
import br.com.jalrira.estoque.repository.PedidoRepository;
import br.com.jalrira.estoque.repository.ProdutoExtratoRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoItemRepository;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.estoque.utils.VendaProdutoUtils;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.repository.MovimentoCaixaRepository;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.repository.ClienteRepository;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = {MaximaException.class, MaximaValidacaoException.class})
public class DevolucaoServiceImpl implements DevolucaoService {

    // Dependencies are injected by Spring into fields.
    @Autowired
    private PedidoRepository pedidoRepository;

    @Autowired
    private PedidoItemRepository pedidoItemRepository;

    @Autowired
    private VendaProdutoRepository vendaProdutoRepository;

    @Autowired
    private VendaProdutoItemRepository vendaProdutoItemRepository;

    @Autowired
    private ClienteRepository clienteRepository;

    @Autowired
    private ConfiguracaoRepository configuracaoRepository;

    @Autowired
    private MovimentoCaixaRepository movimentoCaixaRepository;

    @Autowired
    private ProdutoRepository produtoRepository;

    @Autowired
    private ProdutoExtratoRepository produtoExtratoRepository;

    @Override
    public VendaProduto salva(Pedido pedido, DevolucaoTipo devolucaoTipo) throws MaximaValidacaoException, MaximaException {

        Configuracao conf = configuracaoRepository.load();
        // The order is reloaded by id and tagged DEVOLUCAO before validation, so validaDevolucao
        // checks the stored order.
        pedido = pedidoRepository.findById(pedido.getId()).get();
        pedido.setTipoMovimentacao(TipoMovimentacao.DEVOLUCAO);

        // Uses the cash register id from MaximaConfig; a null result is rejected in
        // validaDevolucao.
        MovimentoCaixa movimentoCaixa = movimentoCaixaRepository.getCaixaAberto(MaximaConfig.getCaixaId());

        validaDevolucao(pedido, movimentoCaixa, conf);

        VendaProdutoUtils vendaProdutoUtils = new VendaProdutoUtils();
        VendaProduto vendaProduto = vendaProdutoUtils.createVendaProduto(null, pedido, movimentoCaixa);
        // The net total is set equal to the gross total.
        vendaProduto.setTotalLiquido(vendaProduto.getTotal());
        vendaProduto.setDevolucaoTipo(devolucaoTipo);
        vendaProduto.setDevolucao(Boolean.TRUE);
        // The return is saved before its items so that each item and each extrato description can
        // refer to its id.
        vendaProduto = vendaProdutoRepository.save(vendaProduto);

        List<PedidoItem> pedidoItemLista = pedidoItemRepository.itens(pedido.getId());

        // Each saved item goes straight to baixaEstoque, so stock changes once per item in list
        // order.
        for (PedidoItem pedidoItem : pedidoItemLista) {
            VendaProdutoItem vendaProdutoItem = vendaProdutoItemRepository.save(vendaProdutoUtils.createVendaProdutoItem(null, pedidoItem, vendaProduto));
            baixaEstoque(vendaProdutoItem);
        }

        if (devolucaoTipo.equals(DevolucaoTipo.GERAR_CREDITO))
            adicionaValeCliente(vendaProduto);

        // The order is finalized only after the items, stock and credit have been processed; any
        // exception before this leaves it unfinalized after rollback.
        pedido.setFinalizado(true);
        pedidoRepository.save(pedido);

        return vendaProduto;
    }

    @Override
    public VendaProduto delete(VendaProduto vendaProduto) throws MaximaValidacaoException, MaximaException {
        // Optional.get throws NoSuchElementException when the id does not exist.
        vendaProduto = vendaProdutoRepository.findById(vendaProduto.getId()).get();

        if (vendaProduto.isExcluida())
            throw new MaximaValidacaoException("Devolução já excluída do sistema. Operação não pode ser realizada.");

        vendaProduto.setExcluida(Boolean.TRUE);
        vendaProduto.setDataExclusao(LocalDateTime.now());
        vendaProduto = vendaProdutoRepository.save(vendaProduto);
        List<VendaProdutoItem> vendaProdutoItemLista = vendaProdutoItemRepository.listaPorVenda(vendaProduto.getId());

        // Stock is restored before the vale check in removeValeCliente; if that check fails, the
        // transaction rollback also undoes these stock changes and the excluded flag.
        for (VendaProdutoItem vendaProdutoItem : vendaProdutoItemLista) {
            devolveEstoque(vendaProdutoItem);
        }

        if (vendaProduto.getDevolucaoTipo().equals(DevolucaoTipo.GERAR_CREDITO))
            removeValeCliente(vendaProduto);

        return vendaProduto;
    }

    private void adicionaValeCliente(VendaProduto vendaProduto) {
        Cliente cliente = clienteRepository.findById(vendaProduto.getCliente().getId()).get();
        // Adds the result of MaximaNumber.negativa for the return total to the client's vale; the
        // client is reloaded by id first.
        cliente.setVale(cliente.getVale().add(MaximaNumber.negativa(vendaProduto.getTotal())));
        clienteRepository.save(cliente);
    }

    private void removeValeCliente(VendaProduto vendaProduto) throws MaximaValidacaoException {
        Cliente cliente = clienteRepository.findById(vendaProduto.getCliente().getId()).get();
        // Refuses when the current vale is below the return total, for example a vale of 50
        // against a return of 80.
        if (cliente.getVale().compareTo(vendaProduto.getTotal()) < 0)
            throw new MaximaValidacaoException("Cliente não possui valor em VALE suficiente para executar essa operação.");
        cliente.setVale(cliente.getVale().subtract(MaximaNumber.negativa(vendaProduto.getTotal())));
        clienteRepository.save(cliente);
    }

    // Subtracts the item quantity from current stock and records both values in the extrato: stock
    // 10 and quantity 3 give 7, with 10 and 7 recorded. sincronizado is reset to false on each
    // change.
    private void baixaEstoque(VendaProdutoItem vendaProdutoItem) {
        Produto produto = produtoRepository.get(vendaProdutoItem.getProduto().getId());
        BigDecimal estoqueAnterior = produto.getEstoqueAtual();
        produto.setEstoqueAtual(produto.getEstoqueAtual().subtract(vendaProdutoItem.getQuantidade()));
        produto.setSincronizado(Boolean.FALSE);
        produto = produtoRepository.save(produto);
        produtoExtratoRepository.save(new ProdutoExtrato(produto, LocalDate.now(), "DEVOLUÇÃO [" + vendaProdutoItem.getVendaProduto().getId() + "]",
                MaximaNumber.negativa(vendaProdutoItem.getQuantidade()), "", estoqueAnterior, produto.getEstoqueAtual(), ProdutoExtratoTipo.DEVOLUCAO));
    }

    // Mirror of baixaEstoque: adds the quantity back and records the entry as DEVOLUCAO_DELETE, so
    // stock 7 and quantity 3 return to 10.
    private void devolveEstoque(VendaProdutoItem vendaProdutoItem) {
        Produto produto = produtoRepository.get(vendaProdutoItem.getProduto().getId());
        BigDecimal estoqueAnterior = produto.getEstoqueAtual();
        produto.setEstoqueAtual(produto.getEstoqueAtual().add(vendaProdutoItem.getQuantidade()));
        produto.setSincronizado(Boolean.FALSE);
        produto = produtoRepository.save(produto);
        produtoExtratoRepository.save(new ProdutoExtrato(produto, LocalDate.now(), "DEVOLUÇÃO [" + vendaProdutoItem.getVendaProduto().getId() + "]", vendaProdutoItem.getQuantidade(), "",
                estoqueAnterior, produto.getEstoqueAtual(), ProdutoExtratoTipo.DEVOLUCAO_DELETE));
    }

    private void validaDevolucao(Pedido pedido, MovimentoCaixa movimentoCaixa, Configuracao conf) throws MaximaValidacaoException {
        if (!pedido.getTipoMovimentacao().equals(TipoMovimentacao.DEVOLUCAO))
            throw new MaximaValidacaoException("Tipo de movimentação deve ser do tipo DEVOLUÇÃO.");
        if (pedido.getCliente() == null)
            throw new MaximaValidacaoException("Selecione o cliente para efetuar a devolução.");
        // The null client check above must run first, because this line reads the order client's
        // id. When no default client is configured, the comparison is skipped.
        if (conf.getCliente() != null && pedido.getCliente().getId().equals(conf.getCliente().getId()))
            throw new MaximaValidacaoException("O cliente selecionado não pode ser o PADRÃO CONSUMIDOR.");
        if (movimentoCaixa == null || movimentoCaixa.getFechado())
            throw new MaximaValidacaoException("Movimento de caixa fechado. Não é possível finalizar.");
    }
}
