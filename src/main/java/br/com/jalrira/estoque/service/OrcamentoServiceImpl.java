/*
 * Turns a Pedido into an Orcamento and keeps the two in step. salva reloads the Pedido, marks it
 * finalized, then creates or refreshes the Orcamento found for it, and mirrors each PedidoItem
 * into an OrcamentoItem found through getByPedidoItem, so a repeated call updates existing mirrors
 * instead of adding new ones. Deletion only flips flags on the row. Printing reloads the
 * Orcamento, rejects excluded or finalized ones, and sends it either to a report view or to a text
 * printer, depending on the printer model in the stored Configuracao.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.ImpressoraModelo;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaImpressao;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.modelo.OrcamentoItem;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.printer.OrcamentoPrinter;
import br.com.jalrira.estoque.report.OrcamentoReport;
import br.com.jalrira.estoque.repository.OrcamentoItemRepository;
import br.com.jalrira.estoque.repository.OrcamentoRepository;
import br.com.jalrira.estoque.repository.PedidoItemRepository;
import br.com.jalrira.estoque.repository.PedidoRepository;
import br.com.jalrira.geral.modelo.Cliente;

import java.math.BigDecimal;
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
 * Spring rolls back by default only on unchecked exceptions and errors. Naming these two types
 * makes a thrown MaximaException or MaximaValidacaoException undo the writes as well. Read methods
 * override this with readOnly.
 */
@Service
@Transactional(rollbackFor = {MaximaException.class, MaximaValidacaoException.class})
public class OrcamentoServiceImpl implements OrcamentoService {

    @Autowired
    private OrcamentoRepository orcamentoRepository;
    @Autowired
    private OrcamentoItemRepository orcamentoItemRepository;
    @Autowired
    private PedidoRepository pedidoRepository;
    @Autowired
    private PedidoItemRepository pedidoItemRepository;
    @Autowired
    private ConfiguracaoRepository configuracaoRepository;
    
    @Override
    public Orcamento salva(Pedido pedido, Cliente cliente) throws MaximaException {
        // Reloads by id, so only the id of the argument matters and the caller's other field
        // values are replaced by the stored row. Optional.get throws NoSuchElementException when
        // no Pedido has that id.
        pedido = pedidoRepository.findById(pedido.getId()).get();
        // A null cliente keeps whatever Cliente the stored Pedido already has.
        if (cliente != null) {
            pedido.setCliente(cliente);
        }
        // Checked before any save, so an excluded Pedido leaves nothing written.
        if (pedido.getExcluido()) {
            throw new MaximaException("Aviso: Pedido excluído.\nOrçamento não finalizado.");
        }

        // The Pedido is finalized and saved first, so createOrcamento copies from the saved
        // Pedido, including the new Cliente.
        pedido.setFinalizado(Boolean.TRUE);
        pedido.setUltimaAlteracao(LocalDateTime.now());
        pedido = pedidoRepository.save(pedido);


        // When an Orcamento with an id already exists for this Pedido, createOrcamento reuses it.
        // Finalizing the same Pedido twice therefore refreshes that one Orcamento.
        Orcamento orcamento = orcamentoRepository.getByPedido(pedido.getId());
        orcamento = createOrcamento(orcamento, pedido);
        orcamento = orcamentoRepository.save(orcamento);

        // The loop expects excluded PedidoItem rows among these, because it deactivates their
        // mirrored OrcamentoItem.
        List<PedidoItem> pedidoItens = pedidoItemRepository.itensAll(pedido.getId());

        // Each PedidoItem takes one path. An excluded one deactivates an active mirror and stops.
        // An edited one with a mirror copies prices and quantity and then clears editado. One
        // without a mirror gets a new one. An existing mirror that is neither excluded nor edited
        // only gets its descricao refreshed.
        for (PedidoItem pedidoItem : pedidoItens) {
            OrcamentoItem orcamentoItem = orcamentoItemRepository.getByPedidoItem(pedidoItem.getId());
            if (orcamentoItem != null) {
                // Runs for every existing mirror, excluded ones included, before the other
                // branches.
                orcamentoItem.setDescricao(pedidoItem.getDescricao());
            }
            if (pedidoItem.getExcluido()) {
                // The isAtivo check keeps an already deactivated mirror's first dataExclusao from
                // being overwritten by later calls.
                if (orcamentoItem != null && orcamentoItem.isAtivo()) {
                    orcamentoItem.setAtivo(Boolean.FALSE);
                    orcamentoItem.setDataExclusao(LocalDateTime.now());
                    orcamentoItemRepository.save(orcamentoItem);
                }
                // An excluded PedidoItem never gets a new OrcamentoItem, even when none exists
                // yet.
                continue;
            }
            if (orcamentoItem != null && pedidoItem.getEditado()) {
                orcamentoItem.setPrecoUnitario(pedidoItem.getPrecoUnitario());
                orcamentoItem.setDesconto(pedidoItem.getDesconto());
                orcamentoItem.setQuantidade(pedidoItem.getQuantidade());
                orcamentoItem.setPrecoTotal(pedidoItem.getPrecoTotal());
                orcamentoItem.setObservacao(pedidoItem.getObservacao());
                orcamentoItem = orcamentoItemRepository.save(orcamentoItem);
                // Clearing editado means the next salva skips this price copy unless the item is
                // edited again.
                pedidoItem.setEditado(Boolean.FALSE);
                pedidoItemRepository.save(pedidoItem);
            }
            // Also reached by edited items that had no mirror. They are built from scratch, and
            // their editado flag stays as it was.
            if (orcamentoItem == null) {
                orcamentoItem = createOrcamentoItem(orcamentoItem, pedidoItem, orcamento);
                orcamentoItem = orcamentoItemRepository.save(orcamentoItem);
            }
        }
        return orcamento;
    }

    // Returns null, rather than throwing, when no row has the id.
    @Override
    @Transactional(readOnly = true)
    public Orcamento getById(long id) {
        Optional<Orcamento> orcamento = orcamentoRepository.findById(id);
        if (!orcamento.isPresent()) {
            return null;
        }
        return orcamento.get();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Orcamento> lista(LocalDate dataInicio, LocalDate dataFinal, String filtro) {
        // Wraps the filter in % on both sides, so "ana" is passed as "%ana%". A null filtro
        // becomes the text "%null%".
        return orcamentoRepository.lista(dataInicio, dataFinal, "%" + filtro + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public List<OrcamentoItem> itens(Orcamento orcamento) {
        // Only the id of the argument is used.
        return orcamentoItemRepository.listaItens(orcamento.getId());
    }

    // Copies the Pedido header into the Orcamento and forces ativo true and excluida false. An
    // Orcamento that was soft-deleted comes back active when it passes through here.
    private Orcamento createOrcamento(Orcamento orcamento, Pedido pedido) {
        // An Orcamento without an id is treated as absent and replaced by a new object.
        if (orcamento == null || orcamento.getId() == null) {
            orcamento = new Orcamento();
        }
        orcamento.setAcrescimo(pedido.getAcrescimo());
        orcamento.setAtivo(Boolean.TRUE);
        orcamento.setCliente(pedido.getCliente());
        orcamento.setDataEmissao(pedido.getDataEmissao());
        // dataOperacao is the moment of this save, while dataEmissao comes from the Pedido.
        orcamento.setDataOperacao(LocalDateTime.now());
        orcamento.setDesconto(pedido.getDesconto());
        orcamento.setExcluida(Boolean.FALSE);
        orcamento.setObservacao(pedido.getObservacao());
        orcamento.setTotal(pedido.getTotal());
        orcamento.setValorProdutos(pedido.getValorProdutos());
        // Pedido's valorServico feeds valorServicos here. Its custoProdutos feeds custoPecas two
        // lines down.
        orcamento.setValorServicos(pedido.getValorServico());
        orcamento.setValorPecas(pedido.getValorPecas());
        orcamento.setCustoPecas(pedido.getCustoProdutos());
        orcamento.setCustoServicos(pedido.getCustoServicos());
        orcamento.setCustoTotal(pedido.getCustoTotal());
        
        orcamento.setVendedor(pedido.getVendedor());
        orcamento.setPedido(pedido);

        return orcamento;
    }

    // Builds a new active OrcamentoItem from a PedidoItem. It is linked both to the Orcamento and
    // to the source PedidoItem.
    private OrcamentoItem createOrcamentoItem(OrcamentoItem orcamentoItem, PedidoItem item, Orcamento orcamento) {
        if (orcamentoItem == null) {
            orcamentoItem = new OrcamentoItem();
        }
        orcamentoItem.setAtivo(Boolean.TRUE);
        orcamentoItem.setDataMovimento(LocalDateTime.now());
        orcamentoItem.setDesconto(item.getDesconto());
        orcamentoItem.setDescricao(item.getDescricao());
        orcamentoItem.setNumItem(item.getNumItem());
        orcamentoItem.setObservacao(item.getObservacao());
        orcamentoItem.setPrecoCusto(item.getPrecoCusto());
        // Splits cost by product type and overrides the precoCusto set above. For example, a
        // service item with servicoCusto 30 ends with servicoCusto 30 and precoCusto 0. A
        // non-service item keeps its precoCusto and gets servicoCusto 0.
        if (item.getProduto().getServico()) {
            orcamentoItem.setServicoCusto(item.getServicoCusto());
            orcamentoItem.setPrecoCusto(BigDecimal.ZERO);
        } else {
            orcamentoItem.setPrecoCusto(item.getPrecoCusto());
            orcamentoItem.setServicoCusto(BigDecimal.ZERO);
        }        
        orcamentoItem.setPrecoTotal(item.getPrecoTotal());
        orcamentoItem.setPrecoUnitario(item.getPrecoUnitario());
        orcamentoItem.setProduto(item.getProduto());
        orcamentoItem.setQuantidade(item.getQuantidade());
        orcamentoItem.setUnidade(item.getUnidade());
        orcamentoItem.setOrcamento(orcamento);
        orcamentoItem.setPedidoItem(item);

        return orcamentoItem;
    }

    // Soft delete: the row stays, marked inactive and excluded. createOrcamento sets both flags
    // back if it is later given this Orcamento.
    @Override
    public void delete(Orcamento orcamento) throws MaximaException {
        orcamento.setAtivo(Boolean.FALSE);
        orcamento.setExcluida(Boolean.TRUE);
        // Saves the caller's object as given, so any other field changes on it are persisted too.
        orcamentoRepository.save(orcamento);
    }

    @Override
    @Transactional(readOnly = true)
    public void imprime(Orcamento orcamento) throws MaximaException {
        // Reloads so the flags are checked against stored state rather than the caller's copy. It
        // throws NoSuchElementException for an unknown id.
        orcamento = orcamentoRepository.findById(orcamento.getId()).get();
        // getFinalizado is read from the Orcamento, not from the Pedido that salva finalizes.
        if (orcamento.isExcluida() || orcamento.getFinalizado()) {
            throw new MaximaException("Orçamento excluído ou finalizado. Não pode ser impresso.");
        }
        List<OrcamentoItem> orcamentoItemLista = orcamentoItemRepository.listaItens(orcamento.getId());
        Configuracao conf = configuracaoRepository.load();
        ImpressoraModelo impressoraModelo = conf.getImpressoraModelo();
        // An A4 model opens the report view and returns. Every other model is rendered as text and
        // sent to the printer.
        if (impressoraModelo.equals(ImpressoraModelo.A4)) {
            new OrcamentoReport(configuracaoRepository.load()).visualiza(orcamento, orcamentoItemLista);
            return;
        }
        String textoImprime = OrcamentoPrinter.modeloMaior(orcamento, orcamentoItemLista, conf);
        try {
            new MaximaImpressao(conf).printText(textoImprime);
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(VendaProdutoServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException(ex.getMessage());
        }
    }
}
