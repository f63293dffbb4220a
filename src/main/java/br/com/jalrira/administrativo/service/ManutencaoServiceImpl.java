/*
 * Runs a maintenance pass over stock, sales and finance records inside one Spring transaction.
 * atualizaBD first fires several bulk repository updates, then recomputes ICMS totals on
 * raw-material entries, corrects product last costs and rebuilds sale cost figures, in that order.
 * Because sales take item costs from the product's last cost, running atualizaProdutos before
 * atualizaVendas means sales use the corrected costs. The paged loops request page after page (100
 * or 1000 rows) until a page comes back empty, and each step ends by printing a timestamped line
 * to standard output.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrimaItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.repository.EntradaMateriaPrimaItemRepository;
import br.com.jalrira.estoque.repository.EntradaMateriaPrimaRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoItemRepository;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.repository.CentroCustoRepository;
import br.com.jalrira.financeiro.repository.ContaPagarParcelaRepository;
import br.com.jalrira.financeiro.repository.ContaReceberParcelaRepository;
import br.com.jalrira.financeiro.repository.MovimentacaoEntradaRepository;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.repository.ClienteRepository;
import br.com.jalrira.geral.repository.FornecedorRepository;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaUtils;
import br.com.jalrira.vendasexternas.repository.PedidoItemVendaExternaRepository;
import br.com.jalrira.vendasexternas.repository.PedidoVendaExternaRepository;
import br.com.jalrira.vendasexternas.repository.VendedorProdutoRepository;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoImpostoTributacaoICMS;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring's class-level transaction covers every public method, and the private helpers run inside
 * the caller's transaction. The two project exceptions are added to Spring's default rollback on
 * unchecked exceptions.
 */
@Service
@Transactional(rollbackFor = {
	MaximaException.class,
	MaximaValidacaoException.class
})
public class ManutencaoServiceImpl implements ManutencaoService {

	@Autowired
	private PedidoVendaExternaRepository pedidoVendaExternaRepository;
	@Autowired
	private PedidoItemVendaExternaRepository pedidoItemVendaExternaRepository;
	@Autowired
	private FornecedorRepository fornecedorRepository;
	@Autowired
	private VendedorProdutoRepository vendedorProdutoRepository;
	@Autowired
	private ContaPagarParcelaRepository contaPagarParcelaRepository;
	@Autowired
	private ContaReceberParcelaRepository contaReceberParcelaRepository;
	@Autowired
	private VendaProdutoRepository vendaProdutoRepository;
	@Autowired
	private VendaProdutoItemRepository vendaProdutoItemRepository;
	@Autowired
	private MovimentacaoEntradaRepository movimentacaoEntradaRepository;
	@Autowired
	private CentroCustoRepository centroCustoRepository;
	@Autowired
	private EntradaMateriaPrimaRepository entradaMateriaPrimaRepository;
	@Autowired
	private EntradaMateriaPrimaItemRepository entradaMateriaPrimaItemRepository;
	@Autowired
	private ProdutoRepository produtoRepository;
	@Autowired
	private ConfiguracaoRepository configuracaoRepository;
	@Autowired
	private ClienteRepository clienteRepository;

	// Bulk updates run first, then the per-row passes. A failure in any step rolls back the whole
	// run, including the earlier bulk updates.
	@Override
	public void atualizaBD() {
		fornecedorRepository.setAtivo();
		vendaProdutoRepository.setFinalizada();
		pedidoVendaExternaRepository.setExcluido();
		movimentacaoEntradaRepository.atualizaValorLiquido();
		centroCustoRepository.setAtivos();
		atualizaMateriaPrima();
		atualizaProdutos();
		atualizaVendas();
	}

	private void atualizaMateriaPrima() {
		List<EntradaMateriaPrima> entradas = entradaMateriaPrimaRepository.manutencao();
		for (EntradaMateriaPrima emp : entradas) {
			// Only entries whose ICMS base is null, zero or negative are touched. Their base
			// becomes the goods value and their ICMS total is rebuilt from the items.
			if (emp.getBaseCalculoIcms() == null || emp.getBaseCalculoIcms().compareTo(BigDecimal.ZERO) <= 0) {
				emp.setBaseCalculoIcms(emp.getValorProdutos());
				List<EntradaMateriaPrimaItem> itens = entradaMateriaPrimaItemRepository.lista(emp.getId());
				BigDecimal valorIcms = BigDecimal.ZERO;
				for (EntradaMateriaPrimaItem i : itens) {
					BigDecimal icms = BigDecimal.ZERO;
					// Items that carry a CSOSN are switched to full-taxation CST, with the base
					// set to the item's total cost and the ICMS value set to its credit amount.
					// Each changed item is saved individually.
					if (i.getCsosn() != null) {
						i.setCst(NFNotaInfoImpostoTributacaoICMS.TRIBUTACAO_INTEGRALMENTE);
						i.setBaseCalculoIcms(i.getTotalCusto());
						i.setValorIcms(i.getValorCreditoIcms());
						i.setAliquotaIcms(i.getAliquotaIcms());
						icms = i.getValorCreditoIcms();
						entradaMateriaPrimaItemRepository.save(i);
					}
					// The total counts every item with a non-null ICMS value, not only the ones
					// converted above. For example, a converted item with credit 10, another item
					// already holding 5 and one holding null give 15.
					if (i.getValorIcms() != null) {
						valorIcms = valorIcms.add(i.getValorIcms());
					}
				}
				emp.setValorIcms(valorIcms);
				entradaMateriaPrimaRepository.save(emp);
			}
		}
		System.out.println(" === Entrada materia prima atualizada: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
	}

	private void atualizaContasReceber() {
		int tamanho = 1000;
		int cont = 0;
		Pageable pageable;
		List<ContaReceberParcela> parcelas;
		int atualizacoesContaReceber = 1;
		// The counter starts at 1 so that the loop runs at least once. The loop stops after the
		// first empty page, and sorting by id keeps page boundaries in a fixed order between
		// queries.
		while (atualizacoesContaReceber > 0) {
			pageable = PageRequest.of(cont, tamanho, Sort.by("id"));
			parcelas = contaReceberParcelaRepository.listaAtualizacoes(pageable);
			for (ContaReceberParcela crp : parcelas) {
				// Centre of cost and client are copied from the parent receivable onto each
				// instalment, which is also marked as not deleted.
				crp.setCentroCusto(crp.getContaReceber().getCentroCusto());
				crp.setCliente(crp.getContaReceber().getCliente());
				crp.setExcluido(false);
				contaReceberParcelaRepository.save(crp);
			}
			cont++;
			atualizacoesContaReceber = parcelas.size();
		}
		System.out.println(" === Contas a receber atualizadas: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
	}

	private void atualizaContasPagar() {
		Long atualizacoesContaPagar = contaPagarParcelaRepository.quantidadeAtualizacoes();
		// The count query decides whether the full list is loaded at all. With zero, only the log
		// line is printed.
		if (atualizacoesContaPagar > 0) {
			List<ContaPagarParcela> parcelas = contaPagarParcelaRepository.listaAtualizacoes();
			for (ContaPagarParcela cpp : parcelas) {
				cpp.setCentroCusto(cpp.getContaPagar().getCentroCusto());
				// When the parent payable has no supplier, the loop moves on before the supplier
				// copy and before the explicit save. The cost centre set just above stays only on
				// the in-memory instance.
				if (cpp.getContaPagar().getFornecedor() == null) {
					continue;
				}
				cpp.setFornecedor(cpp.getContaPagar().getFornecedor());
				cpp.setExcluido(false);
				contaPagarParcelaRepository.save(cpp);
			}
		}
		System.out.println(" === Contas a pagar atualizadas: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
	}

	private void atualizaProdutos() {
		int numeroProdutos = 1;
		int cont = 0;
		int size = 100;
		while (numeroProdutos > 0) {
			Pageable pageable = PageRequest.of(cont, size);
			List<Produto> produtos = produtoRepository.lista(pageable);
			for (Produto produto : produtos) {
				// A last cost above the sale price, together with a positive entry conversion
				// factor, is treated as a per-package cost and divided down to a unit cost. For
				// example, cost 120 with factor 12 gives 10.00 at scale 2 with half-even rounding.
				// A null or zero factor leaves the product unchanged.
				if (produto.getUltimoCusto().compareTo(produto.getPrecoVenda()) > 0 && produto.getFatorConversaoEntrada() != null
						&& produto.getFatorConversaoEntrada().compareTo(BigDecimal.ZERO) > 0) {
					produto.setUltimoCusto(produto.getUltimoCusto().divide(produto.getFatorConversaoEntrada(), 2, RoundingMode.HALF_EVEN)
							.setScale(2, RoundingMode.HALF_EVEN));
					produtoRepository.save(produto);
				}
			}
			numeroProdutos = produtos.size();
			cont++;
		}
		System.out.println(" === Produtos atualizadas: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
	}

	private void atualizaVendas() {
		int size = 100;
		int cont = 0;
		Pageable pageable;
		List<VendaProduto> vendas;
		long numeroVendas = 1;
		while (numeroVendas > 0) {
			pageable = PageRequest.of(cont, size);
			// The date passed to the query is parsed from the fixed string "01/01/2000". Paging
			// works the same way as in the other loops, with 100 sales per page.
			vendas = vendaProdutoRepository.listaAtualizacao(MaximaDate.convertToLocalDate("01/01/2000"), pageable);
			for (VendaProduto venda : vendas) {
				// A sale is recomputed only when its product cost is missing or is not below its
				// product value.
				if (venda.getCustoProdutos() == null || venda.getCustoProdutos().compareTo(venda.getValorProdutos()) >= 0) {
					BigDecimal custoProdutos = BigDecimal.ZERO;
					BigDecimal custoServicos = BigDecimal.ZERO;
					BigDecimal custoTotal = BigDecimal.ZERO;
					BigDecimal valorPecas = BigDecimal.ZERO;
					BigDecimal valorServicos = BigDecimal.ZERO;

					List<VendaProdutoItem> itens = vendaProdutoItemRepository.listaPorVenda(venda.getId());
					for (VendaProdutoItem item : itens) {
						// Goods items get the product's last cost whenever their cost is missing,
						// not positive, or above the product's sale price, and their service cost
						// is zeroed. Service items do the reverse. The item's total price then
						// adds to parts or services accordingly.
						if (!item.getProduto().getServico()) {
							if (item.getPrecoCusto() == null || item.getPrecoCusto().compareTo(BigDecimal.ZERO) <= 0
									|| item.getPrecoCusto().compareTo(item.getProduto().getPrecoVenda()) > 0) {
								item.setPrecoCusto(item.getProduto().getUltimoCusto());
							}
							item.setServicoCusto(BigDecimal.ZERO);
							valorPecas = valorPecas.add(item.getPrecoTotal());
						} else {
							if (item.getServicoCusto() == null || item.getServicoCusto().compareTo(BigDecimal.ZERO) <= 0) {
								item.setServicoCusto(item.getProduto().getUltimoCusto());
							}
							item.setPrecoCusto(BigDecimal.ZERO);
							valorServicos = valorServicos.add(item.getPrecoTotal());
						}

						// Both costs can still be null here if the product's last cost was null.
						// Zero is stored instead, so no null cost is saved.
						if (item.getServicoCusto() == null) {
							item.setServicoCusto(BigDecimal.ZERO);
						}
						if (item.getPrecoCusto() == null) {
							item.setPrecoCusto(BigDecimal.ZERO);
						}
						// The instance returned by save is flushed before its totals are read. The
						// three sums then come from the saved item.
						item = vendaProdutoItemRepository.save(item);
						vendaProdutoItemRepository.flush();

						custoTotal = custoTotal.add(item.getCustoTotal());
						custoProdutos = custoProdutos.add(item.getCustoTotalProdutos());
						custoServicos = custoServicos.add(item.getCustoTotalServicos());
					}

					venda.setCustoProdutos(custoProdutos);
					venda.setCustoServicos(custoServicos);
					venda.setCustoTotal(custoTotal);
					// Parts and service values are filled from the item sums only when they are
					// null or zero. An existing non-zero value is kept.
					if (venda.getValorPecas() == null || venda.getValorPecas().compareTo(BigDecimal.ZERO) == 0) {
						venda.setValorPecas(valorPecas);
					}
					if (venda.getValorServico() == null || venda.getValorServico().compareTo(BigDecimal.ZERO) == 0) {
						venda.setValorServico(valorServicos);
					}
					venda = vendaProdutoRepository.save(venda);
					vendaProdutoRepository.flush();
					// Sales whose rebuilt cost is still above their total have their id printed,
					// but they remain saved.
					if (venda.getCustoTotal().compareTo(venda.getTotal()) > 0) {
						System.out.println("== venda: " + venda.getId());
					}
				}
			}
			cont++;
			numeroVendas = vendas.size();
		}
		System.out.println(" === Vendas atualizadas: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
	}

	// Creates clients from a semicolon-separated text file at a fixed path. Each accepted line
	// holds exactly six fields, and field 0 is not read.
	private void importa() {
		try {
			BufferedReader buffRead = new BufferedReader(new FileReader("C:/Maxima/clientes.txt"));
			String linha = "";
			int cont = 0;
			Configuracao conf = configuracaoRepository.load();
			while (true) {
				linha = buffRead.readLine();
				// Reading stops at end of file or at the first empty line, even if more lines
				// follow.
				if (linha == null || linha.isEmpty()) {
					break;
				}
				String[] dados = linha.split(";");
				// Lines with any other number of fields are skipped without a message.
				if (dados.length == 6) {
					String nome = dados[1];
					String endereco = dados[2];
					String numero = dados[3];
					String bairro = dados[4];
					String fone = dados[5];
					// Name, address, number and phone are required, while the district may be
					// empty.
					if (nome.isEmpty() || endereco.isEmpty() || numero.isEmpty() || fone.isEmpty()) {
						continue;
					} else {
						Cliente cliente = new Cliente();
						cliente.setAtivo(Boolean.TRUE);
						cliente.setBairro(MaximaUtils.getText(bairro.toUpperCase()));
						cliente.setCpf("");
						cliente.setDataCadastro(LocalDate.now());
						cliente.setEndereco(MaximaUtils.getText(endereco.toUpperCase()));
						// Every imported client gets an empty CPF, a credit limit of 300, today's
						// date and the municipality of the configured invoicing company.
						cliente.setLimite(new BigDecimal(300));
						cliente.setMunicipio(conf.getEmpresaNFe().getMunicipio());
						cliente.setNegativado(Boolean.FALSE);
						cliente.setNome(MaximaUtils.getText(nome.toUpperCase()));
						cliente.setNumero(MaximaUtils.getText(numero.toUpperCase()));
						cliente.setTelefone(MaximaUtils.getText(fone));
						cliente = clienteRepository.save(cliente);
						System.out.println(cliente.getId() + ": " + cliente.getNome());
						cont++;
					}
				}

			}
			buffRead.close();
			System.out.println("Total = " + cont);
		} catch (FileNotFoundException ex) {
			// Both I/O failures are logged at SEVERE and not rethrown, so the method returns
			// normally and the transaction does not roll back on them.
			Logger.getLogger(ManutencaoServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(ManutencaoServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
