/*
 * Turns a stored order (Pedido) into a consignment record (Consignado) and keeps that record's
 * items in step with the order's items each time the order is saved again. salva is the entry
 * point: it finalizes the order, creates or refreshes the consignment header through
 * createConsignado, and then reconciles each order item against its consignment item by
 * deactivating, updating or creating it. The read methods wrap repository queries in read-only
 * transactions. delete and imprime work on an existing consignment. Any MaximaException thrown
 * inside a public method rolls back the whole transaction.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.Consignado;
import br.com.jalrira.estoque.modelo.ConsignadoItem;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.repository.ConsignadoItemRepository;
import br.com.jalrira.estoque.repository.ConsignadoRepository;
import br.com.jalrira.estoque.repository.PedidoItemRepository;
import br.com.jalrira.estoque.repository.PedidoRepository;
import br.com.jalrira.geral.modelo.Cliente;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class ConsignadoService {
	/**
	 * Supplied through the constructor; final, so they are set once per service instance.
	 */
	private final ConsignadoRepository consignadoRepository;
	private final ConsignadoItemRepository consignadoItemRepository;
	private final PedidoRepository pedidoRepository;
	private final PedidoItemRepository pedidoItemRepository;
	private final ConfiguracaoRepository configuracaoRepository;

	public ConsignadoService(ConsignadoRepository consignadoRepository, ConsignadoItemRepository consignadoItemRepository, PedidoRepository pedidoRepository, PedidoItemRepository pedidoItemRepository, ConfiguracaoRepository configuracaoRepository) {
		this.consignadoRepository = consignadoRepository;
		this.consignadoItemRepository = consignadoItemRepository;
		this.pedidoRepository = pedidoRepository;
		this.pedidoItemRepository = pedidoItemRepository;
		this.configuracaoRepository = configuracaoRepository;
	}

	/**
	 * Reloads the order by id, so only the caller's id is used; Optional.get throws
	 * NoSuchElementException when no order has that id. A non-null cliente replaces the order's
	 * client before the excluded check, but nothing is saved if the order turns out to be excluded
	 * and the exception is thrown.
	 */
	public Consignado salva(Pedido pedido, Cliente cliente) throws MaximaException {
		
		pedido =  pedidoRepository.findById(pedido.getId()).get();
		
		if(cliente != null)
			pedido.setCliente(cliente);

		if(pedido.getExcluido())
			throw new MaximaException("Aviso: Pedido excluído.\nOrçamento não finalizado.");

		// The order is finalized and saved before the consignment is built, so createConsignado
		// copies the just-saved order, including any client set above.
		pedido.setFinalizado(Boolean.TRUE);
		pedido.setUltimaAlteracao(LocalDateTime.now());
		pedido = pedidoRepository.save(pedido);

		// Looks up a consignment already tied to this order; repeated calls for the same order
		// refresh that one record instead of creating a second one.
		Consignado consignado =  consignadoRepository.getByPedido(pedido.getId());
		consignado = createConsignado(consignado, pedido);
		consignado = consignadoRepository.save(consignado);
		
		// BAIXA DOS ITENS
		List<PedidoItem> pedidoItens = pedidoItemRepository.itensAll(pedido.getId());
		
		// Each item falls into one case: excluded, edited with an existing consignment item, or
		// without one. Items that exist and are not edited are left unchanged. An edited item with
		// no consignment item skips the edit branch and is created by the NOVO branch, and its
		// editado flag stays set.
		for (PedidoItem pedidoItem : pedidoItens) {
			ConsignadoItem consignadoItem = consignadoItemRepository.getByPedidoItem(pedidoItem.getId());
			
			// EXCLUIDO?
			if(pedidoItem.getExcluido()) {
				// An excluded item only deactivates an item that is still active, so a repeated
				// save leaves its original dataExclusao in place; the continue stops an excluded
				// item from being created as new.
				if(consignadoItem != null && consignadoItem.isAtivo()) {
					consignadoItem.setAtivo(Boolean.FALSE);
					consignadoItem.setDataExclusao(LocalDateTime.now());
					consignadoItemRepository.save(consignadoItem);
				}
				continue;
			}
			
			// EDITADO?
			if(consignadoItem != null && pedidoItem.getEditado()) {
				consignadoItem.setPrecoUnitario(pedidoItem.getPrecoUnitario());
				consignadoItem.setDesconto(pedidoItem.getDesconto());
				consignadoItem.setQuantidade(pedidoItem.getQuantidade());
				consignadoItem.setPrecoTotal(pedidoItem.getPrecoTotal());
				consignadoItem.setObservacao(pedidoItem.getObservacao());
				consignadoItem = consignadoItemRepository.save(consignadoItem);
				// Clearing editado and saving the order item stops the next salva from copying the
				// same values again.
				pedidoItem.setEditado(false);
				pedidoItemRepository.save(pedidoItem);
			}
			
			// NOVO?
			if(consignadoItem == null) {
				consignadoItem = createConsignadoItem(consignadoItem, pedidoItem, consignado);
				consignadoItem = consignadoItemRepository.save(consignadoItem);
			}
		}

		return consignado;
	}

	@Transactional(readOnly = true)
	public Consignado getById(long id) {
		// Returns null rather than an empty Optional when the id is not found.
		Optional<Consignado> consignado = consignadoRepository.findById(id);
		if(!consignado.isPresent())
			return null;
		
		return consignado.get();
	}

	@Transactional(readOnly = true)
	public List<Consignado> lista(LocalDate dataInicio, LocalDate dataFinal, String filtro) {
		// Wraps the filter in % wildcards for a LIKE-style match; a null filter becomes the
		// literal text "%null%" through string concatenation.
		return consignadoRepository.lista(dataInicio, dataFinal, "%"+filtro+"%");
	}

	@Transactional(readOnly = true)
	public List<ConsignadoItem> itens(Consignado consignado) {
		return consignadoItemRepository.listaItens(consignado.getId());
	}

	/**
	 * Reuses the given consignment only when it already has an id; otherwise it starts a new one.
	 * In both cases it overwrites every listed field from the order and marks the record active
	 * and not excluded.
	 */
	private Consignado createConsignado(Consignado consignado, Pedido pedido) {

		if(consignado == null || consignado.getId() == null)
			consignado = new Consignado();
		
		consignado.setAcrescimo(pedido.getAcrescimo());
		consignado.setAtivo(Boolean.TRUE);
		consignado.setCliente(pedido.getCliente());
		consignado.setDataEmissao(pedido.getDataEmissao());
		consignado.setDataOperacao(LocalDateTime.now());
		consignado.setDesconto(pedido.getDesconto());
		consignado.setExcluida(Boolean.FALSE);
		consignado.setObservacao(pedido.getObservacao());
		consignado.setTotal(pedido.getTotal());
		consignado.setValorProdutos(pedido.getValorProdutos());
		consignado.setValorServicos(pedido.getValorServico());
		consignado.setValorPecas(pedido.getValorPecas());
		consignado.setCustoPecas(pedido.getCustoProdutos());
		consignado.setCustoServicos(pedido.getCustoServicos());
		consignado.setCustoTotal(pedido.getCustoTotal());
		consignado.setVendedor(pedido.getVendedor());
		consignado.setPedido(pedido);
		return consignado;
	}

	/**
	 * precoCusto is set at first and then overwritten by the branch below. Service products keep
	 * servicoCusto and get a zero precoCusto, and other products do the reverse, so each item
	 * carries only one kind of cost.
	 */
	private ConsignadoItem createConsignadoItem(ConsignadoItem consignadoItem, PedidoItem item, Consignado consignado) {

		if(consignadoItem == null)
			consignadoItem = new ConsignadoItem();
		
		consignadoItem.setAtivo(Boolean.TRUE);
		consignadoItem.setDataMovimento(LocalDateTime.now());
		consignadoItem.setDesconto(item.getDesconto());
		consignadoItem.setDescricao(item.getDescricao());
		consignadoItem.setNumItem(item.getNumItem());
		consignadoItem.setObservacao(item.getObservacao());
		consignadoItem.setPrecoCusto(item.getPrecoCusto());
		
		
		if(item.getProduto().getServico()){
			consignadoItem.setServicoCusto(item.getServicoCusto());
			consignadoItem.setPrecoCusto(BigDecimal.ZERO);
		}else{
			consignadoItem.setPrecoCusto(item.getPrecoCusto());
			consignadoItem.setServicoCusto(BigDecimal.ZERO);
		}
		
		consignadoItem.setPrecoTotal(item.getPrecoTotal());
		consignadoItem.setPrecoUnitario(item.getPrecoUnitario());
		consignadoItem.setProduto(item.getProduto());
		consignadoItem.setQuantidade(item.getQuantidade());
		consignadoItem.setUnidade(item.getUnidade());
		consignadoItem.setConsignado(consignado);
		consignadoItem.setPedidoItem(item);
		
		return consignadoItem;
	}

	/**
	 * Soft delete: the record is kept and flagged inactive and excluded; its items are not
	 * touched.
	 */
	public void delete(Consignado consignado) throws MaximaException {
		consignado.setAtivo(Boolean.FALSE);
		consignado.setExcluida(Boolean.TRUE);
		consignadoRepository.save(consignado);
	}

	public void imprime(Consignado consignado) throws MaximaException {

		// Reloads by id so that the flags checked are the stored ones and not those of the
		// caller's copy.
		consignado = consignadoRepository.findById(consignado.getId()).get();
		
		if(consignado.isExcluida() || consignado.getFinalizado()){
			throw new MaximaException("Orçamento excluído ou finalizado. Não pode ser impresso.");
		}

		List<ConsignadoItem> itens = consignadoItemRepository.listaItens(consignado.getId());
		Configuracao conf = configuracaoRepository.load();
		conf.getImpressoraModelo();
		
		// impressão ainda não disponível para nenhum modelo
		throw new MaximaException("Método não implementado!!!");
	}
}
