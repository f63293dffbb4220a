/*
 * Manages sales orders and their line items: opening orders, adding, editing and soft-deleting
 * items with stock and price-discount checks, cancelling orders, spreading an order-level discount
 * over items, and turning a sale or a quote into an order. Item changes follow one path: reload
 * the entity, validate it against the product and the loaded Configuracao, save the item, then
 * reload the order, rebuild its totals in atualizaPedido from the item list and save it. Item
 * numbers are positional: a new item gets the current count plus one, and deleting an item
 * renumbers the rest from 1.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaDescontoException;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.modelo.OrcamentoItem;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.PedidoStatus;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoComposicao;
import br.com.jalrira.estoque.modelo.PromocaoProduto;
import br.com.jalrira.estoque.modelo.TipoMovimentacao;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.repository.OrcamentoItemRepository;
import br.com.jalrira.estoque.repository.OrcamentoRepository;
import br.com.jalrira.estoque.repository.PedidoItemRepository;
import br.com.jalrira.estoque.repository.PedidoRepository;
import br.com.jalrira.estoque.repository.ProdutoComposicaoRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoItemRepository;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.repository.MovimentoCaixaRepository;
import br.com.jalrira.food.modelo.Comanda;
import br.com.jalrira.food.repository.MesaRepository;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Because rollback is declared for MaximaException, a validation failure thrown partway through a
 * method also undoes the writes that method already made in the same transaction.
 */
@Service
@Transactional(rollbackFor = MaximaException.class)
public class PedidoServiceImpl implements PedidoService {

    @Autowired
    private PedidoRepository pedidoRepository;
    @Autowired
    private PedidoItemRepository pedidoItemRepository;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private ProdutoRepository produtoRepository;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private VendaProdutoRepository vendaProdutoRepository;
    @Autowired
    private VendaProdutoItemRepository vendaProdutoItemRepository;

    @Autowired
    private OrcamentoRepository orcamentoRepository;

    @Autowired
    private ProdutoComposicaoRepository produtoComposicaoRepository;

    @Autowired
    private OrcamentoItemRepository orcamentoItemRepository;

    /**
     * Loads and saves Comanda entities; cancela uses it to mark the order's table as free.
     */
    @Autowired
    private MesaRepository mesaRepository;

    @Autowired
    private MovimentoCaixaRepository movimentoCaixaRepository;

    /**
     * Returns null instead of an empty Optional when the id is unknown, so callers must check for
     * null.
     */
    @Override
    @Transactional(readOnly = true)
    public Pedido getById(Long id) {
        Optional<Pedido> pedido = pedidoRepository.findById(id);
        if (!pedido.isPresent())
            return null;
        return pedido.get();
    }

    /**
     * Saves the order as given, with no validation and no recalculation of totals.
     */
    @Override
    public Pedido salva(Pedido pedido) {
        return pedidoRepository.save(pedido);
    }

    /**
     * Unlike the five-argument overload, this variant attaches no open cash movement to the order
     * and only records whether it is an exchange order. Any failure is logged and rethrown as a
     * MaximaException carrying the cause's message.
     */
    @Override
    public Pedido inicia(Vendedor vendedor, Cliente cliente, LocalDate dataEmissao, TipoMovimentacao tipoMovimentacao, String ordemCompra, Boolean comTroca) throws MaximaException {
        try {
            Pedido pedido = novo(vendedor, cliente, dataEmissao, tipoMovimentacao, ordemCompra);
            pedido.setComTroca(comTroca);
            pedido = pedidoRepository.save(pedido);
            return pedido;
        } catch (Exception e) {
            Logger.getLogger(PedidoServiceImpl.class.getSimpleName()).log(Level.SEVERE, null, e);
            throw new MaximaException("Erro: Não foi possível iniciar o pedido.\nCausa: " + e.getLocalizedMessage());
        }
    }

    @Override
    public Pedido inicia(Vendedor vendedor, Cliente cliente, LocalDate dataEmissao, TipoMovimentacao tipoMovimentacao, String ordemCompra) throws MaximaException {
        try {
            // The cash register id comes from the "caixa_id" property, defaulting to "1". A
            // non-numeric value throws NumberFormatException. That exception, and the
            // MaximaException below, are both caught by the generic handler and rewrapped with the
            // "Não foi possível iniciar" prefix.
            MovimentoCaixa movimentoCaixa = movimentoCaixaRepository.getCaixaAberto(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1")));
            if (movimentoCaixa == null) {
                throw new MaximaException("Aviso: Nenhum movimento de caixa aberto.");
            }
            Pedido pedido = novo(vendedor, cliente, dataEmissao, tipoMovimentacao, ordemCompra);
            pedido.setMovimentoCaixa(movimentoCaixa);
            pedido = pedidoRepository.save(pedido);
            return pedido;
        } catch (Exception e) {
            Logger.getLogger(PedidoServiceImpl.class.getSimpleName()).log(Level.SEVERE, null, e);
            throw new MaximaException("Erro: Não foi possível iniciar o pedido.\nCausa: " + e.getLocalizedMessage());
        }
    }

    /**
     * Validates the requested line against the product and the configuration, creates the item via
     * novoItem, then recomputes and saves the order totals. Validation failures are thrown before
     * anything is written.
     */
    @Override
    public Pedido addItem(Pedido pedido, Vendedor vendedor, Produto produto, BigDecimal quantidade,
                          BigDecimal precoUnitario, BigDecimal desconto, String  observacao, Boolean brinde, Boolean troca)
            throws MaximaException {
        try {
            // Reloads the order so the deletion check uses persisted state. An unknown id makes
            // get() throw, and that is turned into a MaximaException.
            pedido = pedidoRepository.findById(pedido.getId()).get();
        } catch (Exception e) {
            throw new MaximaException("Erro: Não foi possível recuperar os dados do pedido.\nCausa: " + e.getLocalizedMessage());
        }

        if (pedido.getExcluido()) {
            throw new MaximaException("Aviso: Pedido já excluído.");
        }

        if (desconto == null) {
            desconto = BigDecimal.ZERO;
        }

        // The line total is quantity times unit price, rounded to 2 places with HALF_EVEN, minus
        // the absolute discount. For example, 3 × 1.335 = 4.005 rounds to 4.00, and a 0.50
        // discount leaves 3.50.
        BigDecimal totalItem = quantidade.multiply(precoUnitario).setScale(2, RoundingMode.HALF_EVEN).subtract(desconto);

        // Reloads the product so the current stock, minimum quantity, price and discount limit are
        // used.
        produto = produtoRepository.findById(produto.getId()).get();

        // VALIDA QUANTIDADE MINIMA DE VENDAS
        if (quantidade.compareTo(BigDecimal.ZERO) > 0) {
            if (quantidade.compareTo(produto.getQuantidadeMinimaVenda()) < 0) {
                throw new MaximaException("AVISO: Quantidade mínima para venda deste produto: " + MaximaNumber.quantidadeToString(produto.getQuantidadeMinimaVenda()));
            }
        }

        Configuracao conf = configuracaoService.load();

        // VALIDA SE TEM ESTOQUE SUFICIENTE
        if (!conf.getPermiteEstoqueNegativo() && produto.isEstoqueNegativo()) {
            if (produto.getEstoqueAtual().compareTo(quantidade) < 0) {
                throw new MaximaException("AVISO: Estoque insuficiente!");
            }
        }

        // VALIDADO DESCONTO PERMITIDO
        if (quantidade.compareTo(BigDecimal.ZERO) > 0) {
            // The effective maximum discount percentage is the larger of the product's limit and
            // the configuration's current limit.
            BigDecimal descontoMaximoPermitido = produto.getDescontoPermitido();
            if (conf.getDescontoAtualPermitido().compareTo(descontoMaximoPermitido) > 0) {
                descontoMaximoPermitido = conf.getDescontoAtualPermitido();
            }

            if (desconto != null && desconto.compareTo(BigDecimal.ZERO) > 0) {
                // A positive discount is refused outright when neither the product nor the
                // configuration allows any discount.
                if (produto.getDescontoPermitido().compareTo(BigDecimal.ZERO) <= 0
                        &&
                        conf.getDescontoAtualPermitido().compareTo(BigDecimal.ZERO) <= 0) {
                    throw new MaximaException("Aviso: O valor do desconto informado não é permitido para este produto.");
                }
                // With an explicit discount, the discounted line total must not fall below the
                // catalogue total reduced by the maximum percentage. Example: precoVenda 10.00,
                // quantity 2, limit 15% gives 20.00 − 3.00 = 17.00, so a line at 10.00 each with a
                // 3.50 discount (16.50) is rejected.
                BigDecimal precoTotalCadastro = produto.getPrecoVenda().multiply(quantidade)
                        .setScale(2, RoundingMode.HALF_EVEN);
                BigDecimal valorMinimoPermitido = precoTotalCadastro.subtract
                        (
                            precoTotalCadastro.multiply(descontoMaximoPermitido)
                                .divide(new BigDecimal("100"), 2, RoundingMode.HALF_EVEN)
                        );
                if (totalItem.compareTo(valorMinimoPermitido) < 0) {
                    throw new MaximaException("AVISO: Valor unitário e/ou desconto menor que o valor permitido.");
                }
            } else {
                // Without a discount, only a unit price below the catalogue price is checked,
                // against precoVenda reduced by the limit. For 10.00 at 15%, the lowest accepted
                // unit price is 8.50.
                if (precoUnitario.compareTo(produto.getPrecoVenda()) < 0) {
                    BigDecimal valorMinimoPermitido = produto.getPrecoVenda()
                            .subtract
                            (
                                produto.getPrecoVenda().multiply(descontoMaximoPermitido)
                                    .divide(new BigDecimal("100"), 2, RoundingMode.HALF_EVEN)
                            );
                    if (precoUnitario.compareTo(valorMinimoPermitido) < 0) {
                        throw new MaximaException("AVISO: Valor unitário menor que o valor permitido.");
                    }
                }
            }
        }

        try {
            // getNumeroItem gives the next item number. novoItem zeroes the prices of gift items,
            // so a brinde line adds nothing to the totals.
            PedidoItem item = novoItem(getNumeroItem(pedido), pedido, vendedor, produto, quantidade, precoUnitario, desconto, totalItem, observacao, brinde);
            // An item is marked as an exchange only when the caller asks for it and the global
            // MaximaConfig.getDino() flag is on. atualizaPedido sums trocaDino items into
            // valorTroca instead of the product totals.
            if (troca != null && troca && MaximaConfig.getDino()) {
                item.setDescricao("(TROCA) " + item.getDescricao());
                item.setTrocaDino(true);
            }

            item = pedidoItemRepository.save(item);
            // The order is reloaded after the item is saved so the item query in atualizaPedido
            // includes the new line; the rebuilt totals are then persisted.
            return pedidoRepository.save(atualizaPedido(pedidoRepository.findById(item.getPedido().getId()).get()));
        } catch (Exception e) {
            Logger.getLogger(PedidoServiceImpl.class.getSimpleName()).log(Level.SEVERE, null, e);
            throw new MaximaException("Erro: Não foi possível adicionar o produto.\nCausa: " + e.getLocalizedMessage());
        }
    }

    /**
     * Soft-deletes the item by flagging it and stamping the deletion time, then renumbers and
     * re-totals the order. Only MaximaException is caught and rewrapped; a missing id surfaces as
     * the exception thrown by get().
     */
    @Override
    public Pedido deleteItem(PedidoItem item) throws MaximaException {
        try {
            item = pedidoItemRepository.findById(item.getId()).get();

            if (item.getExcluido()) {
                throw new MaximaException("Item já excluído do pedido.");
            }

            item.setExcluido(Boolean.TRUE);
            item.setDataExclusao(LocalDateTime.now());
            item = pedidoItemRepository.save(item);

            // REOORDENA OS ITENS
            List<PedidoItem> itens = pedidoItemRepository.itens(item.getPedido().getId());
            int numItem = 1;
            for (PedidoItem i : itens) {
                i.setNumItem(numItem);
                pedidoItemRepository.save(i);
                numItem++;
            }

            return pedidoRepository.save(atualizaPedido(pedidoRepository.findById(item.getPedido().getId()).get()));
        } catch (MaximaException e) {
            throw new MaximaException("Erro: Não foi possível excluir o produto.\nCausa: " + e.getLocalizedMessage());
        }
    }

    /**
     * Replaces the price, quantity, discount, freight, observation and vendedor of an existing
     * item and marks it as edited. The discount limit is checked as in addItem, but for any
     * quantity sign and without the minimum-quantity, stock or zero-limit checks.
     */
    @Override
    public Pedido editaItem(PedidoItem item, Vendedor vendedor, BigDecimal precoUnitario, BigDecimal quantidade, BigDecimal desconto, BigDecimal frete, String observacao) throws MaximaException {
        try {
            item = pedidoItemRepository.findById(item.getId()).get();
            if (item.getExcluido()) {
                throw new MaximaException("Item já excluído do pedido.");
            }

            if (desconto == null) {
                desconto = BigDecimal.ZERO;
            }

            if (frete == null) {
                frete = BigDecimal.ZERO;
            }

            // Only negative freight is rejected; zero passes.
            if (frete.compareTo(BigDecimal.ZERO) < 0) {
                throw new MaximaException("O valor do frete deve ser um valor maior que zero.");
            }

            // VALIDADO DESCONTO PERMITIDO
            Configuracao conf = configuracaoService.load();
            Produto produto = produtoRepository.findById(item.getProduto().getId()).get();
            BigDecimal descontoMaximoPermitido = produto.getDescontoPermitido();

            if (conf.getDescontoAtualPermitido().compareTo(descontoMaximoPermitido) > 0) {
                descontoMaximoPermitido = conf.getDescontoAtualPermitido();
            }

            // Uses the same formula as addItem; freight is deliberately left out until validation
            // is done.
            BigDecimal totalItem = quantidade.multiply(precoUnitario)
                    .setScale(2, RoundingMode.HALF_EVEN).subtract(desconto);

            if (desconto != null && desconto.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal precoTotalCadastro = produto.getPrecoVenda().multiply(quantidade)
                        .setScale(2, RoundingMode.HALF_EVEN);
                BigDecimal valorMinimoPermitido = precoTotalCadastro.subtract
                        (
                                precoTotalCadastro.multiply(descontoMaximoPermitido)
                                        .divide(new BigDecimal("100"), 2, RoundingMode.HALF_EVEN)
                        );
                if (totalItem.compareTo(valorMinimoPermitido) < 0) {
                    throw new MaximaException("AVISO: Valor unitário e/ou desconto menor que o valor permitido.");
                }
            } else {
                if (precoUnitario.compareTo(produto.getPrecoVenda()) < 0) {
                    BigDecimal valorPermitido = produto.getPrecoVenda()
                            .subtract
                            (
                                    produto.getPrecoVenda().multiply(descontoMaximoPermitido)
                                            .divide(new BigDecimal("100"), 2, RoundingMode.HALF_EVEN)
                            );
                    if (precoUnitario.compareTo(valorPermitido) < 0) {
                        throw new MaximaException("AVISO: Valor unitário menor que o valor permitido.");
                    }
                }
            }

            // Freight is added after the discount check, so it never helps a line reach its
            // minimum price. Example: a validated 17.00 plus 5.00 freight is stored as 22.00.
            totalItem = totalItem.add(frete);

            item.setVendedor(vendedor);
            item.setPrecoUnitario(precoUnitario);
            item.setQuantidade(quantidade);
            item.setDesconto(desconto);
            item.setFrete(frete);

            // The setters above have already changed the managed item. Throwing here skips the
            // save, and the transaction rollback keeps those changes from being committed.
            if (totalItem.compareTo(BigDecimal.ZERO) <= 0) {
                throw new MaximaException("AVISO: O valor total do item deve ser maior que zero.");
            }

            item.setPrecoTotal(totalItem);
            item.setObservacao(observacao);
            item.setEditado(true);

            item = pedidoItemRepository.save(item);
            return pedidoRepository.save(atualizaPedido(pedidoRepository.findById(item.getPedido().getId()).get()));
        } catch (MaximaException e) {
            throw new MaximaException(e.getLocalizedMessage());
        }
    }

    /**
     * Saves the passed instance without reloading it, so any other field changes the caller made
     * on it are persisted as well.
     */
    @Override
    public Pedido finalizaEntrega(Pedido pedido) throws MaximaException {
        pedido.setPedidoStatus(PedidoStatus.FINALIZADO);
        return pedidoRepository.save(pedido);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PedidoItem> itens(Pedido pedido) {
        return pedidoItemRepository.itens(pedido.getId());
    }

    /**
     * Soft-deletes the order, calls deletePedido for its items, removes the linked VendaProduto
     * for sales and consignment orders, and frees the order's table if it has one. A missing order
     * or an already deleted one is reported as a MaximaException.
     */
    @Override
    public void cancela(Pedido pedido) throws MaximaException {
        try {
            pedido = pedidoRepository.findById(pedido.getId()).get();
        } catch (Exception e) {
            throw new MaximaException("Erro: Não foi possível recuperar os dados do pedido.\nCausa: " + e.getLocalizedMessage());
        }

        if (pedido.getExcluido()) {
            throw new MaximaException("Aviso: Pedido já excluído.");
        }

        pedido.setExcluido(Boolean.TRUE);
        pedido.setDataExclusao(LocalDateTime.now());
        pedido = pedidoRepository.save(pedido);
        pedidoItemRepository.deletePedido(pedido.getId());

        // Only PEDIDO_VENDA and CONDICIONAL orders can have a VendaProduto to remove; a null type
        // skips this step.
        if (pedido.getTipoMovimentacao() != null) {
            if (pedido.getTipoMovimentacao().equals(TipoMovimentacao.PEDIDO_VENDA)
                    || pedido.getTipoMovimentacao().equals(TipoMovimentacao.CONDICIONAL)) {
                VendaProduto vendaProduto = vendaProdutoService.getByPedido(pedido.getId());
                if (vendaProduto != null) {
                    vendaProdutoService.delete(vendaProduto);
                }
            }
        }

        if (pedido.getComanda() != null) {
            Comanda comanda = mesaRepository.findById(pedido.getComanda().getId()).get();
            comanda.setOcupado(false);
            mesaRepository.save(comanda);
        }
    }

    /**
     * Looks up the compositions that contain the item's product and prints each sub-product's name
     * and quantity to standard output; it changes no data.
     */
    private void validaComboAdd(PedidoItem pedidoItem) {
        Produto produto = pedidoItem.getProduto();

        List<ProdutoComposicao> combos = produtoComposicaoRepository.getCombo(produto.getId());
        if (combos != null && !combos.isEmpty()) {
            for (ProdutoComposicao combo : combos) {
                // apenas lista os subprodutos de cada combo
                List<ProdutoComposicao> subProdutos = produtoComposicaoRepository.lista(combo.getProduto().getId());
                for (ProdutoComposicao sub : subProdutos) {
                    System.out.println("== SUB: " + sub.getSubProduto().getNome() + ": " + sub.getQuantidade());
                }

            }
        }
    }

    /**
     * Applies a "buy N for a fixed price" promotion to the item by setting its discount and
     * lowering its total. The promotion's quantity is N and its valor is the price of one set.
     */
    private void validaPromocaoAdd(PromocaoProduto promocaoProduto, Pedido pedido, PedidoItem pedidoItem) {
        // itens do pedido na mesma promocao
        List<PedidoItem> itensPromocao = pedidoItemRepository.itensPromocao(pedido.getId(), promocaoProduto.getPromocao().getId());
        BigDecimal quantidadeItens = BigDecimal.ZERO;
        BigDecimal totalItens = BigDecimal.ZERO;
        for (PedidoItem pi : itensPromocao) {
            // The item itself is left out of the quantity sum so its own quantity is not counted
            // twice.
            if (!pi.getId().equals(pedidoItem.getId()))
                quantidadeItens = quantidadeItens.add(pi.getQuantidade());
            totalItens = totalItens.add(pi.getPrecoTotal());
        }
        // Open units are those left over from the other items after whole sets, plus this item's
        // quantity. Example: N = 3, price per set 25.00, precoVenda 10.00, other items 2, this
        // item 4. That gives 2 % 3 + 4 = 6 open units, so 2 sets; the discount is (30.00 − 25.00)
        // × 2 = 10.00.
        BigDecimal quantidadeEmAberto = quantidadeItens.remainder(promocaoProduto.getPromocao().getQuantidade())
                .add(pedidoItem.getQuantidade());

        if (quantidadeEmAberto.compareTo(promocaoProduto.getPromocao().getQuantidade()) >= 0) {
            BigDecimal quantidadePromocoes =
                    quantidadeEmAberto.divide(promocaoProduto.getPromocao().getQuantidade(), 0, RoundingMode.DOWN);

            BigDecimal valorReal = pedidoItem.getProduto().getPrecoVenda()
                    .multiply(promocaoProduto.getPromocao().getQuantidade()).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal desconto = (valorReal.subtract(promocaoProduto.getPromocao().getValor())).multiply(quantidadePromocoes);

            pedidoItem.setDesconto(desconto);
            pedidoItem.setPrecoTotal(pedidoItem.getPrecoTotal().subtract(desconto));
            pedidoItem.setPromocao(Boolean.TRUE);
            pedidoItemRepository.save(pedidoItem);
        }
    }

    /**
     * Rebuilds every monetary total of the order from its items and returns it unsaved; callers
     * save it. The order's discount and freight become the sums of the item values, replacing what
     * was stored.
     */
    private Pedido atualizaPedido(Pedido pedido) {
        List<PedidoItem> itens = pedidoItemRepository.itens(pedido.getId());

        BigDecimal valorProdutos = BigDecimal.ZERO;
        BigDecimal valorDesconto = BigDecimal.ZERO;
        BigDecimal valorFrete = BigDecimal.ZERO;
        BigDecimal valorTotal = BigDecimal.ZERO;
        BigDecimal valorPecas = BigDecimal.ZERO;
        BigDecimal valorServico = BigDecimal.ZERO;

        BigDecimal custoProdutos = BigDecimal.ZERO;
        BigDecimal custoServicos = BigDecimal.ZERO;
        BigDecimal custoTotal = BigDecimal.ZERO;
        BigDecimal valorDevolucao = BigDecimal.ZERO;

        BigDecimal valorTroca = BigDecimal.ZERO;

        for (PedidoItem item : itens) {
            // Exchange items count only toward valorTroca and are left out of all other totals.
            if (item.getTrocaDino()) {
                System.out.println("-----buceta: " + item.getPrecoTotal());
                valorTroca = valorTroca.add(item.getPrecoTotal());
            } else {
                // Only positive-quantity items feed the gross product value, discount, freight,
                // cost and the service/parts split. The gross value is precoTotal + desconto −
                // frete; for example, 20.00 + 2.00 − 5.00 gives 17.00.
                if (item.getQuantidade().compareTo(BigDecimal.ZERO) > 0) {
                    valorProdutos = valorProdutos.add(item.getPrecoTotal().add(item.getDesconto())
                            .subtract(item.getFrete()));
                    valorDesconto = valorDesconto.add(item.getDesconto());
                    valorFrete = valorFrete.add(item.getFrete());
                    custoProdutos = custoProdutos.add(item.getCustoTotalProdutos());
                    custoServicos = custoServicos.add(item.getCustoTotalServicos());
                    custoTotal = custoTotal.add(item.getCustoTotal());

                    if (item.getProduto().getServico()) {
                        valorServico = valorServico.add(item.getPrecoTotal());
                    } else {
                        valorPecas = valorPecas.add(item.getPrecoTotal());
                    }
                }
                // Every non-exchange item adds to valorTotal, so negative-quantity lines lower it.
                // Those negative lines are also collected separately in valorDevolucao.
                valorTotal = valorTotal.add(item.getPrecoTotal());

                if (item.getQuantidade().compareTo(BigDecimal.ZERO) < 0) {
                    valorDevolucao = valorDevolucao.add(item.getPrecoTotal());
                }
            }
        }

        pedido.setFrete(valorFrete);
        pedido.setDesconto(valorDesconto);
        pedido.setValorProdutos(valorProdutos);
        pedido.setTotal(valorTotal);
        pedido.setValorServico(valorServico);
        pedido.setValorPecas(valorPecas);
        pedido.setCustoProdutos(custoProdutos);
        pedido.setCustoServicos(custoServicos);
        pedido.setCustoTotal(custoTotal);

        pedido.setValorDevolucao(valorDevolucao);

        pedido.setValorTroca(valorTroca);
        // The amount to receive is the total plus the exchange value.
        pedido.setValorReceber(pedido.getTotal().add(valorTroca));

        return pedido;
    }

    /**
     * Returns the count query result plus one, treating a null count as 0, so the first item of an
     * order is number 1.
     */
    private Integer getNumeroItem(Pedido pedido) {
        Long numeroItem = pedidoItemRepository.count(pedido.getId());
        if (numeroItem == null) {
            numeroItem = 0L;
        }
        numeroItem++;
        return numeroItem.intValue();
    }

    /**
     * Builds an unsaved item from the product. The last cost goes to precoCusto for goods or to
     * servicoCusto for services. brinde must be non-null because it is unboxed in the check below.
     */
    private PedidoItem novoItem(Integer numeroItem, Pedido pedido, Vendedor vendedor, Produto produto, BigDecimal quantidade, BigDecimal precoUnitario, BigDecimal desconto, BigDecimal totalItem, String observacao, Boolean brinde) {
        PedidoItem item = new PedidoItem();
        item.setCodigo(produto.getCodigo());
        item.setDataMovimento(LocalDateTime.now());
        item.setDescricao(produto.getNome().toUpperCase());
        item.setDesconto(desconto);
        item.setExcluido(Boolean.FALSE);
        item.setNumItem(numeroItem);
        item.setPedido(pedido);

        if (!produto.getServico()) {
            item.setPrecoCusto(produto.getUltimoCusto());
        } else {
            item.setServicoCusto(produto.getUltimoCusto());
        }

        item.setBrinde(brinde);

        // Gift items keep their quantity but carry zero unit price and zero total, and get "
        // (BRINDE)" appended to the description.
        if (item.getBrinde()) {
            item.setDescricao(item.getDescricao() + " (BRINDE)");
            item.setPrecoTotal(BigDecimal.ZERO);
            item.setPrecoUnitario(BigDecimal.ZERO);
        } else {
            item.setPrecoTotal(totalItem);
            item.setPrecoUnitario(precoUnitario);
        }
        item.setProduto(produto);
        item.setQuantidade(quantidade);
        item.setUnidade(produto.getUnidade().getSigla());
        item.setObservacao(observacao);
        item.setVendedor(vendedor);

        // A negative quantity marks the line as a return or exchange.
        if (item.getQuantidade().compareTo(BigDecimal.ZERO) < 0) {
            item.setTroca(true);
        }

        return item;
    }

    /**
     * Builds an unsaved order that is neither excluded nor finalized, with zeroed money fields, an
     * empty observation and both timestamps set to now; callers attach extra data and save it.
     */
    private Pedido novo(Vendedor vendedor, Cliente cliente, LocalDate dataEmissao, TipoMovimentacao tipoMovimentacao, String ordemCompra) {
        Pedido pedido = new Pedido();
        pedido.setAcrescimo(BigDecimal.ZERO);
        pedido.setCliente(cliente);
        pedido.setDataEmissao(dataEmissao);
        pedido.setDesconto(BigDecimal.ZERO);
        pedido.setExcluido(false);
        pedido.setFinalizado(false);
        pedido.setHora(LocalDateTime.now());
        pedido.setObservacao("");
        System.out.println("=== orderm de compra: " + ordemCompra);
        pedido.setOrdemCompra(ordemCompra);
        pedido.setTipoMovimentacao(tipoMovimentacao);
        pedido.setTotal(BigDecimal.ZERO);
        pedido.setUltimaAlteracao(LocalDateTime.now());
        pedido.setValorProdutos(BigDecimal.ZERO);
        pedido.setVendedor(vendedor);
        return pedido;
    }

    /**
     * Copies a sale into a new PEDIDO_VENDA order. The header totals are taken from the sale
     * rather than computed by atualizaPedido, and items are created without the price, stock or
     * discount checks used in addItem. Each sale item is linked to its new PedidoItem, and the
     * sale to the order.
     */
    @Override
    public Pedido create(VendaProduto vendaProduto) {
        vendaProduto = vendaProdutoRepository.findById(vendaProduto.getId()).get();
        Pedido pedido = novo(vendaProduto.getVendedor(), vendaProduto.getCliente(), vendaProduto.getDataEmissao(),
                TipoMovimentacao.PEDIDO_VENDA, "");

        pedido.setDesconto(vendaProduto.getDesconto());
        pedido.setTotal(vendaProduto.getTotal());
        pedido.setValorProdutos(vendaProduto.getValorProdutos());

        pedido = pedidoRepository.save(pedido);

        List<VendaProdutoItem> itens = vendaProdutoService.listItens(vendaProduto);
        int count = 1;
        for (VendaProdutoItem item : itens) {
            // Items are numbered 1, 2, 3… in list order and keep the sale item's stored total,
            // vendedor and gift flag.
            PedidoItem pi = novoItem(count, pedido, item.getVendedor(), item.getProduto(), item.getQuantidade(),
                    item.getPrecoUnitario(), item.getDesconto(), item.getPrecoTotal(), "", item.getBrinde());

            pi = pedidoItemRepository.save(pi);
            item.setPedidoItem(pi);
            vendaProdutoItemRepository.save(item);

            count++;
        }

        vendaProduto.setPedido(pedido);
        vendaProdutoRepository.save(vendaProduto);

        return pedido;
    }

    /**
     * Same conversion as the VendaProduto overload, but from a quote. Its items carry no vendedor
     * and are never gifts.
     */
    @Override
    public Pedido create(Orcamento orcamento) {
        orcamento = orcamentoRepository.findById(orcamento.getId()).get();
        Pedido pedido = novo(orcamento.getVendedor(), orcamento.getCliente(), orcamento.getDataEmissao(),
                TipoMovimentacao.PEDIDO_VENDA, "");

        pedido.setDesconto(orcamento.getDesconto());
        pedido.setTotal(orcamento.getTotal());
        pedido.setValorProdutos(orcamento.getValorProdutos());

        pedido = pedidoRepository.save(pedido);

        List<OrcamentoItem> itens = orcamentoItemRepository.listaItens(orcamento.getId());
        int count = 1;
        for (OrcamentoItem item : itens) {
            PedidoItem pi = novoItem(count, pedido, null, item.getProduto(), item.getQuantidade(),
                    item.getPrecoUnitario(), item.getDesconto(), item.getPrecoTotal(), "", false);

            pi = pedidoItemRepository.save(pi);
            item.setPedidoItem(pi);
            orcamentoItemRepository.save(item);

            count++;
        }

        orcamento.setPedido(pedido);
        orcamentoRepository.save(orcamento);

        return pedido;
    }

    @Override
    @Transactional(readOnly = true)
    public PedidoItem getPorNumeroItem(Integer numeroItem, Pedido pedido) {
        return pedidoItemRepository.get(numeroItem, pedido.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public PedidoItem getPorCodigoOuNumeroItem(String valor, Pedido pedido) {
        List<PedidoItem> itens = pedidoItemRepository.itens(pedido.getId());
        PedidoItem retorno = null;
        Integer numeroItem = 0;
        try {
            numeroItem = Integer.parseInt(valor);
        } catch (NumberFormatException e) {

        }
        for (PedidoItem item : itens) {
            if (item.getCodigo().equalsIgnoreCase(valor)) {
                retorno = item;
                break;
            }
        }

        if (retorno != null)
            return retorno;

        for (PedidoItem item : itens) {
            if (item.getNumItem().equals(numeroItem)) {
                retorno = item;
                break;
            }
        }

        return retorno;
    }

    @Override
    @Transactional(readOnly = true)
    public Pedido getByComanda(Comanda comanda) {
        return pedidoRepository.getByComanda(comanda.getId());
    }

    /**
     * Applies an absolute order-level discount and spreads it over the items proportionally. A
     * null discount returns the order unchanged, and an excluded order is rejected.
     */
    @Override
    public Pedido atualizaDesconto(Pedido pedido, BigDecimal desconto, Boolean permissao) throws MaximaException, MaximaDescontoException {
        pedido = pedidoRepository.getOne(pedido.getId());
        if (pedido.getExcluido()) {
            throw new MaximaException("AVISO: Pedido já excluído. Não pode ser alterado.");
        }
        if (desconto == null) return pedido;
        pedido.setDesconto(desconto);
        // The new total is valorProdutos plus freight (null counted as 0) minus the discount. The
        // order is saved before the percentage check below runs.
        pedido.setTotal(pedido.getValorProdutos()
                .add(pedido.getFrete() == null ? BigDecimal.ZERO : pedido.getFrete()).subtract(desconto));
        pedido = pedidoRepository.save(pedido);
        List<PedidoItem> itens = pedidoItemRepository.itens(pedido.getId());
        // Percentage = discount × 100 / valorProdutos, to 2 places; for example, 5.00 on 200.00
        // gives 2.50. A zero valorProdutos makes BigDecimal.divide throw ArithmeticException.
        BigDecimal percentualDesconto = desconto.multiply(new BigDecimal(100)).divide(pedido.getValorProdutos(), 2, RoundingMode.HALF_EVEN);

        // VALIDADO DESCONTO PERMITIDO
        BigDecimal descontoPermitido = configuracaoService.load().getDescontoAtualPermitido();
        // Only the configuration's limit is applied here, not each product's, and permissao = true
        // bypasses it.
        if (!permissao && percentualDesconto.compareTo(descontoPermitido) > 0) {
            throw new MaximaDescontoException("AVISO: Desconto maior que o permitido.\nOperação não pode ser realizada.");
        }

        // A single item takes the whole discount. Its total becomes unit price × quantity −
        // discount + freight, with no rounding step.
        if (itens.size() == 1) {
            PedidoItem item = itens.get(0);
            item.setDesconto(desconto);
            item.setPrecoTotal(item.getPrecoUnitario().multiply(item.getQuantidade()).subtract(desconto).add(item.getFrete()));
            item.setEditado(Boolean.TRUE);
            pedidoItemRepository.save(item);
        } else {
            BigDecimal descontoItens = BigDecimal.ZERO;
            int count = 0;

            for (PedidoItem item : itens) {
                count++;
                BigDecimal totalItem = item.getPrecoUnitario().multiply(item.getQuantidade());
                // Each item's share is computed by MaximaNumber.calculaPercentual from the item's
                // gross value and the order percentage.
                BigDecimal descontoItem = MaximaNumber.calculaPercentual(totalItem, percentualDesconto);
                descontoItens = descontoItens.add(descontoItem);
                // o ultimo item absorve a diferenca de arredondamento
                if (count == itens.size()) {
                    // Both branches add desconto − descontoItens to the last share. If the shares
                    // summed to 9.99 against 10.00, the last item gains 0.01; if they summed to
                    // 10.01, it loses 0.01.
                    if (descontoItens.compareTo(desconto) < 0) {
                        descontoItem = descontoItem.add(desconto.subtract(descontoItens));
                    } else {
                        descontoItem = descontoItem.subtract(descontoItens.subtract(desconto));
                    }
                }

                item.setDesconto(descontoItem);
                item.setPrecoTotal(totalItem.subtract(descontoItem).add(item.getFrete()));
                item.setEditado(Boolean.TRUE);
                pedidoItemRepository.save(item);
            }
        }
        // Returns the order saved above; its header totals are not rebuilt by atualizaPedido after
        // the item updates.
        return pedido;
    }
}
