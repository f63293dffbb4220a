/*
 * Builds sale, sale-line, receivable and cash-entry objects from an order (Pedido) by copying its
 * fields and stamping the current clock. The class keeps no state of its own. createVendaProduto
 * turns an order into a finalized, unbilled sale. createVendaProdutoItem,
 * createVendaProdutoItemCombo and createVendaProdutoCombo map each order item onto that sale, and
 * the combo-item variant scales a composition sub-product by the item quantity. createContaReceber
 * builds the receivable header from a sale that already has an id, createContaReceberParcela
 * splits each billing entry into installments, and createMovimentacaoEntrada records one
 * installment as a cash entry.
 */
package br.com.jalrira.estoque.utils;

import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.ProdutoComposicao;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoCombo;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.modelo.ContaReceber;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class VendaProdutoUtils {

	/**
	 * Discount, interest and account balance start at zero, and the movement date is the
	 * installment's due date, not today. The payment form is read back from the condition just
	 * copied onto rec, so an installment without a condition throws NullPointerException.
	 */
	public MovimentacaoEntrada createMovimentacaoEntrada(ContaReceberParcela crp, MovimentoCaixa movimentoCaixa) {
		MovimentacaoEntrada rec = new MovimentacaoEntrada();
		
		rec.setCliente(crp.getCliente());
		rec.setCondicaoPagamento(crp.getCondicaoPagamento());
		rec.setContaReceberParcela(crp);
		rec.setDataEmissao(crp.getDataEmissao());
		rec.setSaldoConta(BigDecimal.ZERO);
		rec.setDataMovimento(crp.getDataVencimento());
		rec.setDataOperacao(LocalDateTime.now());
		rec.setDesconto(BigDecimal.ZERO);
		rec.setEstornada(Boolean.FALSE);
		rec.setFormaPagamento(rec.getCondicaoPagamento().getFormaPagamento());
		rec.setHistorico(crp.getHistorico());
		rec.setJuros(BigDecimal.ZERO);
		rec.setMovimentoCaixa(movimentoCaixa);
		rec.setTotal(crp.getValor());
		rec.setValor(crp.getValor());
		rec.setValorLiquido(crp.getValorLiquido());
		
		return rec;
	}
	
	/**
	 * Fills the combo passed in, or a new one when it is null, with the order item's own values.
	 */
	public VendaProdutoCombo createVendaProdutoCombo(VendaProdutoCombo vendaProdutoCombo, PedidoItem item, VendaProduto vendaProduto) {		
		
		if(vendaProdutoCombo == null) { vendaProdutoCombo = new VendaProdutoCombo(); }
		
		vendaProdutoCombo.setDataMovimento(LocalDateTime.now());
		vendaProdutoCombo.setDesconto(item.getDesconto());
		vendaProdutoCombo.setDescricao(item.getDescricao());		
		vendaProdutoCombo.setObservacao(item.getObservacao());		

		// Service products put their cost in servicoCusto and zero precoCusto; goods do the
		// reverse, so only one cost field carries the item's cost.
		if(item.getProduto().getServico()) {
			vendaProdutoCombo.setServicoCusto(item.getServicoCusto());		
			vendaProdutoCombo.setPrecoCusto(BigDecimal.ZERO);		
		} else {
			vendaProdutoCombo.setPrecoCusto(item.getPrecoCusto());		
			vendaProdutoCombo.setServicoCusto(BigDecimal.ZERO);
		}

		vendaProdutoCombo.setPrecoTotal(item.getPrecoTotal());		
		vendaProdutoCombo.setPrecoUnitario(item.getPrecoUnitario());
		vendaProdutoCombo.setProduto(item.getProduto());
		vendaProdutoCombo.setQuantidade(item.getQuantidade());
		vendaProdutoCombo.setUnidade(item.getUnidade());
		vendaProdutoCombo.setVendaProduto(vendaProduto);	
		vendaProdutoCombo.setVendedor(item.getVendedor());

		return vendaProdutoCombo;
	}
	
	/**
	 * Builds one sale line for a sub-product of a combo, so price, cost, product and unit come
	 * from the composition entry rather than from the order item.
	 */
	public VendaProdutoItem createVendaProdutoItemCombo(VendaProdutoItem vendaProdutoItem, PedidoItem item, VendaProduto vendaProduto, ProdutoComposicao produtoComposicao) {
		
		if(vendaProdutoItem == null) { vendaProdutoItem = new VendaProdutoItem(); }
		
		vendaProdutoItem.setAtivo(Boolean.TRUE);
		vendaProdutoItem.setDataMovimento(LocalDateTime.now());
		vendaProdutoItem.setDesconto(item.getDesconto());
		vendaProdutoItem.setDescricao(produtoComposicao.getSubProduto().getNome() + " (COMBO)");
		vendaProdutoItem.setNumItem(item.getNumItem());		
		vendaProdutoItem.setObservacao(item.getObservacao());
		// The service-or-goods test is made on the sub-product, not on the combo product sold.
		if(produtoComposicao.getSubProduto().getServico()) {
			vendaProdutoItem.setServicoCusto(produtoComposicao.getPrecoCusto());	
			vendaProdutoItem.setPrecoCusto(BigDecimal.ZERO);		
		} else {
			vendaProdutoItem.setPrecoCusto(produtoComposicao.getPrecoCusto());	
			vendaProdutoItem.setServicoCusto(BigDecimal.ZERO);		
		}
		// Totals and quantities are scaled by the order item quantity, but the unit price is not.
		// For example, composition quantity 2, valorTotal 5.00 and item quantity 3 give quantidade
		// 6 and precoTotal 15.00.
		vendaProdutoItem.setPrecoTotal(produtoComposicao.getValorTotal().multiply(item.getQuantidade()));
		vendaProdutoItem.setPrecoUnitario(produtoComposicao.getValorUnitario());
		vendaProdutoItem.setProduto(produtoComposicao.getSubProduto());
		vendaProdutoItem.setQuantidade(produtoComposicao.getQuantidade().multiply(item.getQuantidade()));
		// Takes the unit's sigla, whereas the plain item copies the order item's unit directly.
		vendaProdutoItem.setUnidade(produtoComposicao.getUnidade().getSigla());
		vendaProdutoItem.setVendaProduto(vendaProduto);	
		vendaProdutoItem.setPedidoItem(item);	
		vendaProdutoItem.setBrinde(item.getBrinde());
		vendaProdutoItem.setVendedor(item.getVendedor());
		
		return vendaProdutoItem;
	}
	
	/**
	 * Unlike the combo variant, this copies freight and takes description, totals and unit
	 * straight from the order item.
	 */
	public VendaProdutoItem createVendaProdutoItem(VendaProdutoItem vendaProdutoItem, PedidoItem item, VendaProduto vendaProduto) {
		
		if(vendaProdutoItem == null) { vendaProdutoItem = new VendaProdutoItem(); }
		
		vendaProdutoItem.setAtivo(Boolean.TRUE);
		vendaProdutoItem.setDataMovimento(LocalDateTime.now());		
		vendaProdutoItem.setDesconto(item.getDesconto());
		vendaProdutoItem.setFrete(item.getFrete());
		vendaProdutoItem.setDescricao(item.getDescricao());
		vendaProdutoItem.setNumItem(item.getNumItem());		
		vendaProdutoItem.setObservacao(item.getObservacao());

		if(item.getProduto().getServico()) {
			vendaProdutoItem.setServicoCusto(item.getServicoCusto());		
			vendaProdutoItem.setPrecoCusto(BigDecimal.ZERO);		
		} else {
			vendaProdutoItem.setPrecoCusto(item.getPrecoCusto());		
			vendaProdutoItem.setServicoCusto(BigDecimal.ZERO);		
		}
		vendaProdutoItem.setPrecoTotal(item.getPrecoTotal());
		vendaProdutoItem.setPrecoUnitario(item.getPrecoUnitario());
		vendaProdutoItem.setProduto(item.getProduto());
		vendaProdutoItem.setQuantidade(item.getQuantidade());
		vendaProdutoItem.setUnidade(item.getUnidade());
		vendaProdutoItem.setVendaProduto(vendaProduto);	
		vendaProdutoItem.setPedidoItem(item);
		vendaProdutoItem.setVendedor(item.getVendedor());
		vendaProdutoItem.setBrinde(item.getBrinde());

		return vendaProdutoItem;
	}
	
	public VendaProduto createVendaProduto(VendaProduto venda, Pedido pedido, MovimentoCaixa movimentoCaixa) {
		// A sale that is null or has no id is replaced by a new object, and only then are the
		// emission date and hour set. A sale that already has an id keeps its original emission
		// date and hour while every other field below is overwritten from the order.
		if(venda == null || venda.getId() == null) { 
			venda = new VendaProduto(); 
			venda.setDataEmissao(LocalDate.now());
			venda.setHora(MaximaDate.getHoraAtual());
		}

		venda.setAcrescimo(pedido.getAcrescimo());
		venda.setAtivo(Boolean.TRUE);
		venda.setCliente(pedido.getCliente());
		venda.setDataOperacao(LocalDateTime.now());
		venda.setDesconto(pedido.getDesconto());
		venda.setExcluida(Boolean.FALSE);
		// Every sale built here is marked active, finalized, not excluded and not yet billed.
		venda.setFaturado(Boolean.FALSE);
		venda.setFinalizada(Boolean.TRUE);
		venda.setMovimentoCaixa(movimentoCaixa);
		venda.setObservacao(pedido.getObservacao());
		venda.setPedido(pedido);
		venda.setTotal(pedido.getTotal());
		venda.setValorFrete(pedido.getFrete());
		venda.setValorProdutos(pedido.getValorProdutos());
		venda.setValorServico(pedido.getValorServico());
		venda.setValorPecas(pedido.getValorPecas());
		venda.setVendedor(pedido.getVendedor());
		venda.setCustoProdutos(pedido.getCustoProdutos());
		venda.setCustoServicos(pedido.getCustoServicos());
		venda.setCustoTotal(pedido.getCustoTotal());
		venda.setValorDevolucao(pedido.getValorDevolucao());
		venda.setDevolucao(pedido.getDevolucao());

		return venda;
	}
	
	public List<ContaReceberParcela> createContaReceberParcela(ContaReceber contaReceber, List<VendaProdutoFaturamento> faturamentos, BigDecimal troco){
		List<ContaReceberParcela> parcelas		= new ArrayList<ContaReceberParcela>();
		
		// Each billing entry produces its own run of installments, all appended to one list. An
		// empty list of entries returns an empty list.
		for(VendaProdutoFaturamento fat : faturamentos) {
			CondicaoRecebimento condicaoRecebimento = fat.getCondicaoRecebimento();

			//-- Carrega parcelas
			LocalDate hoje 	= LocalDate.now();
			// Each installment is rounded to two decimals with HALF_EVEN, so 100.00 over 3 gives
			// 33.33. A condition with zero installments makes the division throw
			// ArithmeticException.
			BigDecimal valorParcela = fat.getValorRecebimento().divide(new BigDecimal(condicaoRecebimento.getParcelas()), 2, RoundingMode.HALF_EVEN);
			for(int numParcela = 1; numParcela <= condicaoRecebimento.getParcelas(); numParcela++) {
				ContaReceberParcela parcela = new ContaReceberParcela();

				parcela.setCliente(contaReceber.getCliente());
				parcela.setCentroCusto(contaReceber.getCentroCusto());
				parcela.setCondicaoPagamento(fat.getCondicaoRecebimento());
				parcela.setContaReceber(contaReceber);
				parcela.setDataOperacao(LocalDateTime.now());
				parcela.setDataEmissao(LocalDateTime.now());
				LocalDate 		vencimento;
				// With a fixed day, installment n falls due n months after today (plusMonths
				// clamps to the month's last day). Otherwise it falls due diasParaEntrada plus
				// (n-1) intervals later: for example, 30 days and an interval of 30 give 30, 60
				// and 90 days.
				if(condicaoRecebimento.getFixarDia()) {
					vencimento = hoje.plusMonths(numParcela);
				} else {
					vencimento = hoje.plusDays(condicaoRecebimento.getDiasParaEntrada() + ((numParcela-1) * condicaoRecebimento.getIntervaloEntreParcelas()));
				}
				parcela.setDataVencimento(vencimento);
				parcela.setExcluido(Boolean.FALSE);
				parcela.setFormaPagamento(condicaoRecebimento.getFormaPagamento());
				parcela.setHistorico(contaReceber.getHistorico());
				parcela.setNumeroParcela(String.valueOf(numParcela) + "/" + condicaoRecebimento.getParcelas());
				BigDecimal valorContaReceber = valorParcela;
				// Only the first installment receives the adjustment that
				// MaximaNumber.diferencaSomatoriaParcleas returns for the entry total and the
				// installment count.
				if(numParcela == 1) {
					BigDecimal diferenca = MaximaNumber.diferencaSomatoriaParcleas(fat.getValorRecebimento(), new BigDecimal(condicaoRecebimento.getParcelas()));
					System.out.println("== Diferenca: " + diferenca);
					valorContaReceber = valorParcela.add(diferenca);
				}

				// The fee rate is multiplied in directly, so 0.03 removes 3%: 33.33 becomes 33.33
				// - 0.9999 = 32.3301. No rounding is applied, so the scale grows.
				if(condicaoRecebimento.getTaxaRecebimentoPercentual().compareTo(BigDecimal.ZERO) > 0) {
					valorContaReceber = valorContaReceber.subtract(valorContaReceber.multiply(condicaoRecebimento.getTaxaRecebimentoPercentual()));
				}
				parcela.setValor(valorContaReceber);
				parcela.setValorLiquido(valorContaReceber);
				// valorOriginal holds the whole billing entry amount, not this installment's
				// share.
				parcela.setValorOriginal(fat.getValorRecebimento());			
				// For conditions marked as received, the installment is settled at once: zero
				// pending and a payment date equal to its due date.
				if(condicaoRecebimento.getRecebido()) {
					parcela.setQuitado(true);
					parcela.setValorPendente(BigDecimal.ZERO);
					parcela.setDataPagamento(vencimento);
				} else {
					parcela.setQuitado(false);
					parcela.setValorPendente(valorContaReceber);
				}

				parcelas.add(parcela);
			}
		}
		return parcelas;
	}
	
	/**
	 * The sale must already have an id, since it is used in the history text and the note number;
	 * a null id throws NullPointerException. For id 42 the history reads "VENDA [ 42 ]" and the
	 * note number "42".
	 */
	public ContaReceber createContaReceber(VendaProduto vendaProduto, CentroCusto centroCusto) {
		//-- Carrega a ContaReceber
		ContaReceber contaReceber = new ContaReceber();

		contaReceber.setCentroCusto(centroCusto);
		contaReceber.setCliente(vendaProduto.getCliente());
		contaReceber.setDataDocumento(vendaProduto.getDataEmissao());
		contaReceber.setHistorico("VENDA [ " + vendaProduto.getId() + " ]");
		contaReceber.setNumeroNota(vendaProduto.getId().toString());
		
		return contaReceber;
	}
}
