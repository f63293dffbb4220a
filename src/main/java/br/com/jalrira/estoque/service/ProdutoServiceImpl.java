/*
 * Spring service that manages products. Saving checks that the barcode and entry code are not used
 * by another product. It then persists the product with its compositions, ingredients, photos or
 * size variants, and writes a stock ledger entry (ProdutoExtrato) when the product is new or its
 * stock is set by hand. Most other methods are read-only lookups, searches and reports that
 * delegate to repositories, sometimes reshaping rows into report beans. The only state is the
 * injected repositories, so each method stands alone, with no required call order.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.controller.ImportacaoProdutoDto;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.bean.ProdutoExtratoDto;
import br.com.jalrira.estoque.bean.ProdutoInventarioBean;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoComposicao;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;
import br.com.jalrira.estoque.modelo.ProdutoExtratoTipo;
import br.com.jalrira.estoque.modelo.ProdutoFornecedor;
import br.com.jalrira.estoque.modelo.ProdutoFoto;
import br.com.jalrira.estoque.modelo.ProdutoIngrediente;
import br.com.jalrira.estoque.modelo.ProdutoMva;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.relatorio.bean.RelatorioInventarioBean;
import br.com.jalrira.estoque.repository.CategoriaProdutoRepository;
import br.com.jalrira.estoque.repository.EntradaProdutoItemRepository;
import br.com.jalrira.estoque.repository.ProdutoComposicaoRepository;
import br.com.jalrira.estoque.repository.ProdutoExtratoRepository;
import br.com.jalrira.estoque.repository.ProdutoFornecedorRepository;
import br.com.jalrira.estoque.repository.ProdutoFotoRepository;
import br.com.jalrira.estoque.repository.ProdutoIngredienteRepository;
import br.com.jalrira.estoque.repository.ProdutoMvaRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.estoque.repository.UnidadeRepository;
import br.com.jalrira.estoque.repository.VendaProdutoItemRepository;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a Spring transaction. Besides unchecked exceptions, a thrown
 * MaximaException or MaximaValidacaoException also rolls back every write made so far in that
 * call. Methods marked readOnly override this class-level setting.
 */
@Service
@Transactional(rollbackFor = {MaximaException.class, MaximaValidacaoException.class})
public class ProdutoServiceImpl implements ProdutoService {

	// Repositories are field-injected by Spring, so they are null if the class is built with new
	// outside the container.
	@Autowired
	private ProdutoMvaRepository produtoMvaRepository;
	@Autowired
	private ProdutoRepository produtoRepository;
	@Autowired
	private ProdutoExtratoRepository produtoExtratoRepository;
	@Autowired
	private ProdutoComposicaoRepository produtoComposicaoRepository;
	@Autowired
	private ProdutoIngredienteRepository produtoIngredienteRepository;
	@Autowired
	private ProdutoFotoRepository produtoFotoRepository;
	@Autowired
	private VendaProdutoRepository vendaProdutoRepository;
	@Autowired
	private CategoriaProdutoRepository categoriaProdutoRepository;
	@Autowired
	private UnidadeRepository unidadeRepository;
	@Autowired
	private VendaProdutoItemRepository vendaProdutoItemRepository;
	@Autowired
	private ProdutoFornecedorRepository produtoFornecedorRepository;
	// Used only by atualizaFornecedor, to find the suppliers that appear on each product's entry
	// items.
	@Autowired
	private EntradaProdutoItemRepository entradaProdutoItemRepository;
	
	// novoPrecoVenda is a percentage added to the stored price. For example, 10.00 with 15 gives
	// 10.00*15/100 = 1.50 (scale 2, HALF_EVEN), so the new price is 11.50; a negative percentage
	// lowers the price.
	@Override
	public void alteraPreco(List<Produto> produtos, BigDecimal novoPrecoVenda) throws MaximaException {
		for(Produto produto : produtos) {
			// Only the id of each passed object is used; the stored row is reloaded. get() throws
			// NoSuchElementException when the id no longer exists, rolling back the whole batch.
			produto = produtoRepository.findById(produto.getId()).get();
			BigDecimal novoPreco = produto.getPrecoVenda().add(produto.getPrecoVenda().multiply(novoPrecoVenda).divide(new BigDecimal(100),
					2, RoundingMode.HALF_EVEN));
			produto.setPrecoVenda(novoPreco);
			produto.setUltimaAlteracao(LocalDateTime.now());
			produtoRepository.save(produto);
		}
	}
	
	
	// An existing barcode rejects the import. The category and unit are always the records with id
	// 1, so they must exist or get() throws.
	@Override
	public Produto importa(ImportacaoProdutoDto produtoDto) throws MaximaException {
		Produto produtoJaCadastrado = produtoRepository.getByCodigoBarras(produtoDto.getCodigo());
		if(produtoJaCadastrado != null) {
			throw new MaximaException("== Produto já cadastrado ==");
		}
		CategoriaProduto categoriaProduto = categoriaProdutoRepository.findById(1L).get();
		Unidade unidade = unidadeRepository.findById(1L).get();
		Produto produto = produtoDto.converter(categoriaProduto, unidade);
		return produtoRepository.save(produto);
	}

	@Override
	public Produto save(Produto produto) throws MaximaException {
		return produtoRepository.save(produto);
	}
	
	// Both uniqueness checks reject a code held by another product. A new product (null id) with a
	// taken code always fails; an edited product fails only when the holder has a different id.
	@Override
	public Produto salva(Produto produto, List<ProdutoComposicao> subProdutos, List<ProdutoIngrediente> ingredientes,
						 ProdutoFoto foto, ProdutoFoto foto2) throws MaximaException {
		produto.setUltimaAlteracao(LocalDateTime.now());
		
		Produto existe = produtoRepository.getByCodigoBarras(produto.getCodigo());
		if(existe != null) {
			if(produto.getId() == null) {
				throw new MaximaException("Código já cadastrado para outro produto.");
			}else {
				if(!produto.getId().equals(existe.getId())) {
					throw new MaximaException("Código já cadastrado para outro produto.");
				}
			}
		}
		
		if(produto.getCodigoEntrada() != null && !produto.getCodigoEntrada().isEmpty()) {
			// getByCodigoEntrada returns null when the code matches zero rows or more than one. So
			// only a code held by exactly one other product is rejected here.
			existe = getByCodigoEntrada(produto.getCodigoEntrada());
			System.out.println("== EXISTE: "+existe);
			if(existe != null) {
				if(produto.getId() == null) {
					throw new MaximaException("Código de entrada já cadastrado para outro produto.");
				}else {
					if(!produto.getId().equals(existe.getId())) {
						throw new MaximaException("Código de entrada já cadastrado para outro produto.");
					}
				}
			}
		}

		// When editing with MaximaConfig.getAlteraEstoque() false, the stock is overwritten with
		// the stored value, so a form cannot change stock through this path. When that setting is
		// true, produtoNovo stays true even for an existing product, so the ledger entry below is
		// written on that edit as well.
		Boolean produtoNovo = true;
		if(produto.getId() != null && !MaximaConfig.getAlteraEstoque()) {
			produtoNovo = false;
			Produto produtoEstoque = produtoRepository.findById(produto.getId()).get();
			produto.setEstoqueAtual(produtoEstoque.getEstoqueAtual());
		}

		// The flag is cleared on every save, marking the product as changed since the last sync.
		produto.setSincronizado(false);
		produto =  produtoRepository.save(produto);
		
		if(produtoNovo) {
			// The opening ledger entry uses the new id as document, zero as previous stock and the
			// current stock as both quantity and resulting stock. For example, a product saved
			// with 12 units records 0 → 12 with quantity 12.
			ProdutoExtrato extrato = new ProdutoExtrato(produto, LocalDate.now(), String.valueOf(produto.getId()), 
					produto.getEstoqueAtual(), "NOVO", BigDecimal.ZERO, produto.getEstoqueAtual(), ProdutoExtratoTipo.CADASTRO);
			produtoExtratoRepository.save(extrato);
		}
		
		// Compositions are replaced only when a non-empty list arrives: existing rows for the
		// product are deleted and each item is re-linked and saved. A null or empty list leaves
		// stored compositions untouched, and ingredients below follow the same rule.
		if(subProdutos != null && !subProdutos.isEmpty()) {
			produtoComposicaoRepository.delete(produto.getId());
			for(ProdutoComposicao sub : subProdutos) {
				sub.setProduto(produto);
				produtoComposicaoRepository.save(sub);
			}
		}
		if(ingredientes != null && !ingredientes.isEmpty()) {
			produtoIngredienteRepository.delete(produto.getId());
			for(ProdutoIngrediente ing : ingredientes) {
				ing.setProduto(produto);
				produtoIngredienteRepository.save(ing);
			}
		}
		// The first photo is always stored as principal and the second as non-principal. Either
		// may be null and is then skipped; older photo rows are not deleted here.
		if(foto != null) {
			foto.setProduto(produto);
			foto.setPrincipal(true);
			produtoFotoRepository.save(foto);
		}
		if(foto2 != null) {
			foto2.setPrincipal(false);
			foto2.setProduto(produto);
			produtoFotoRepository.save(foto2);
		}
		
		return produto;
	}
	
	// This variant saves a product that has size children. It always sets porTamanho. Unlike the
	// other salva, it restores stored stock on every edit, regardless of MaximaConfig.
	@Override
	public Produto salva(Produto produto, List<Produto> subProdutosTamanho) throws MaximaException {
		produto.setUltimaAlteracao(LocalDateTime.now());
		produto.setPorTamanho(Boolean.TRUE);
		
		Produto existe = produtoRepository.getByCodigoBarras(produto.getCodigo());
		if(existe != null) {
			if(produto.getId() == null) {
				throw new MaximaException("Código já cadastrado para outro produto.");
			}else {
				if(!produto.getId().equals(existe.getId())) {
					throw new MaximaException("Código já cadastrado para outro produto.");
				}
			}
		}
		
		if(produto.getCodigoEntrada() != null && !produto.getCodigoEntrada().isEmpty()) {
			existe = getByCodigoEntrada(produto.getCodigoEntrada());
			System.out.println("== EXISTE: "+existe);
			if(existe != null) {
				if(produto.getId() == null) {
					throw new MaximaException("Código de entrada já cadastrado para outro produto.");
				}else {
					if(!produto.getId().equals(existe.getId())) {
						throw new MaximaException("Código de entrada já cadastrado para outro produto.");
					}
				}
			}
		}
		
		Boolean produtoNovo = true;
		if(produto.getId() != null) {
			produtoNovo = false;
			Produto produtoEstoque = produtoRepository.findById(produto.getId()).get();
			produto.setEstoqueAtual(produtoEstoque.getEstoqueAtual());
		}
		
		produto.setSincronizado(false);
		produto =  produtoRepository.save(produto);
		
		if(produtoNovo) {
			ProdutoExtrato extrato = new ProdutoExtrato(produto, LocalDate.now(), String.valueOf(produto.getId()), 
					produto.getEstoqueAtual(), "NOVO", BigDecimal.ZERO, produto.getEstoqueAtual(), ProdutoExtratoTipo.CADASTRO);
			produtoExtratoRepository.save(extrato);
		}
		
		// Each size child is linked to the saved parent and renamed to the parent name plus the
		// upper-cased size description. For example, parent "Camisa" with size "m" becomes "Camisa
		// ( M )". Children are saved directly, without the code checks applied to the parent.
		if(subProdutosTamanho != null && !subProdutosTamanho.isEmpty()) {
			for(Produto sub : subProdutosTamanho) {
				sub.setProdutoPaiTamanho(produto);
				sub.setNome(sub.getProdutoPaiTamanho().getNome() + " ( " + sub.getCategoriaProdutoTamanho().getDescricao().toUpperCase() + " )");
				produtoRepository.save(sub);
			}
		}
		return produto;
	}

	// Removal is a soft delete: the row is reloaded, marked inactive and unsynced, and kept.
	@Override
	public Produto remove(Produto produto) throws MaximaException {
		produto = produtoRepository.findById(produto.getId()).get();
		produto.setAtivo(false);
		produto.setSincronizado(false);
		produto = produtoRepository.save(produto);
		// When the removed product is a size child, its parent is deactivated as well.
		if(produto.getProdutoPaiTamanho() != null) {
			Produto produtoTamanho = produto.getProdutoPaiTamanho();
			produtoTamanho.setAtivo(false);
			produtoTamanho.setSincronizado(false);
			produtoRepository.save(produtoTamanho);
		}
		return produto;
	}

	@Override
	@Transactional(readOnly = true)
	public Produto getByCodigoBarras(String codigo) {
		return produtoRepository.getByCodigoBarras(codigo);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Produto> listaPorCodigoBarras(String codigo) {
		return produtoRepository.listaPorCodigoDeBarras(codigo);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Produto> getByCodigoInterno(String codigo) {
		return produtoRepository.getByCodigoInterno(codigo);
	}

	@Override
	@Transactional(readOnly = true)
	public Produto getByCodigoEntrada(String codigo) {
		List<Produto> retorno = produtoRepository.getByCodigoEntrada(codigo);
		// A null or empty result also yields null, so callers cannot tell "none" from "several" by
		// the return value.
		if(retorno != null && !retorno.isEmpty()) {
			// more than one product with the same code is treated as not found
			if(retorno.size() > 1) {
				return null;
			}else {
				return retorno.get(0);
			}
		}else {
			return null;
		}
	}

	// The filter may hold two parts separated by ';'. The first is wrapped in '%' for a LIKE
	// match, and the second is passed as is. For example, "arroz;5" gives "%arroz%" and "5";
	// "arroz;" gives "%arroz%" and "" because split drops trailing empty parts. A null or empty
	// filter gives "%%" and "", matching every name.
	@Override
	@Transactional(readOnly = true)
	public List<Produto> pesquisa(String filtro) {
		String valor1 = "";
		String valor2 = "";
		if(filtro  != null && !filtro.isEmpty()) {
			if(filtro.contains(";")) {
				String[] valores = filtro.split(";");
				valor1 = valores[0];
				if(valores.length > 1) {
					valor2 = valores[1];
				}
			} else {
				valor1 = filtro;
			}
		}
		return produtoRepository.pesquisa("%"+valor1+"%", valor2);
	}

	// Exact code matches are tried before the general search. With getProdutoPesquisaTodos false,
	// a barcode hit or any internal-code hits are returned alone. With it true, a barcode hit is
	// kept and the general search results are appended after it. Internal-code hits return at once
	// in both modes.
	@Override
	@Transactional(readOnly = true)
	public List<Produto> pesquisa(CategoriaProduto categoriaProduto, Boolean ativo, Boolean estoquePositivo, Boolean servico, String filtro) {
		List<Produto> list = new ArrayList<Produto>();

		Boolean pesquisaTodos = MaximaConfig.getProdutoPesquisaTodos();
		if(!pesquisaTodos) {
			if(filtro  != null && !filtro.isEmpty()) {
				Produto produto = produtoRepository.getByCodigoBarras(filtro);
				if(produto != null) {
					list.add(produto);
					return list;
				}else {
					List<Produto> produtos = produtoRepository.getByCodigoInterno(filtro);
					if(produtos != null && !produtos.isEmpty()) {
						list.addAll(produtos);
						return list;
					}
				}
			}
		}else {
			if(filtro  != null && !filtro.isEmpty()) {
				Produto produto = produtoRepository.getByCodigoBarras(filtro);
				if(produto != null) {
					list.add(produto);
				} else{
					List<Produto> produtos = produtoRepository.getByCodigoInterno(filtro);
					if(produtos != null && !produtos.isEmpty()) {
						list.addAll(produtos);
						return list;
					}
				}
			}
		}
		
		// This uses the same ';' split as pesquisa(String). The first part is passed without added
		// '%' wildcards here, so the repository query decides how it matches.
		String valor1 = "";
		String valor2 = "";
		if(filtro  != null && !filtro.isEmpty()) {
			if(filtro.contains(";")) {
				String[] valores = filtro.split(";");
				valor1 = valores[0];
				if(valores.length > 1) {
					valor2 = valores[1];
				}
			} else {
				valor1 = filtro;
			}
		}
		
		List<Produto> produtos = produtoRepository.pesquisa(categoriaProduto, ativo, estoquePositivo, servico, valor1, valor2);
		list.addAll(produtos);
		return list;
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<ProdutoComposicao> listaProdutosCombo(Produto produto) {
		return produtoComposicaoRepository.lista(produto.getId());
	}

	@Override
	@Transactional(readOnly = true)
	public List<RelatorioInventarioBean> relatorioInventario(CategoriaProduto categoriaProduto) {
		// The arguments are in repository order (category, estoquePositivo, estoqueMinimo,
		// descricao): positive stock only, no minimum-stock filter, empty description.
		List<Produto> produtos = produtoRepository.relatorioListaProduto(categoriaProduto, true, false, "");
		List<RelatorioInventarioBean> lista = new ArrayList<RelatorioInventarioBean>();
		produtos.stream().map(p -> {
			RelatorioInventarioBean bean = new RelatorioInventarioBean();
			bean.setCodigo(p.getCodigo());
			bean.setProduto(p.getNome().toUpperCase());
			bean.setUnidade(p.getUnidade().getSigla());
			bean.setEstoque(p.getEstoqueAtual());
			bean.setValorUnitario(p.getUltimoCusto());
			// Total cost is stock times last cost, with no rounding. For example, 3 × 2.50 = 7.50.
			// A null last cost throws NullPointerException.
			bean.setCustoTotal(bean.getEstoque().multiply(p.getUltimoCusto()));
			bean.setCategoria(p.getCategoriaProduto().getNome());
			return bean;
		}).forEachOrdered(bean -> {
			lista.add(bean);
		});
		return lista;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Produto> relatorioLista(CategoriaProduto categoriaProduto, Boolean estoqueMinimo, Boolean estoquePositivo,
			String descricao) {
		return produtoRepository.relatorioListaProduto(categoriaProduto, estoquePositivo, estoqueMinimo, descricao);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Produto> relatorioEstoqueBaixo(CategoriaProduto categoriaProduto) {
		return produtoRepository.relatorioEstoqueBaixo(categoriaProduto);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Produto> relatorioTabelaPreco(CategoriaProduto categoriaProduto, Boolean orderCodigo) {
		return produtoRepository.relatorioTabelaPreco(categoriaProduto, orderCodigo);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Produto> listaSped() {
		return produtoRepository.listaSped();
	}
	
	// Stock is taken from the ledger entry that produtoExtratoRepository.inventario returns for
	// each product and date, not from the product's current stock. That costs one query per
	// product, and every product is loaded through pesquisa("%%", "").
	@Override
	@Transactional(readOnly = true)
	public List<ProdutoInventarioBean> listaInventario(LocalDate dataEstoque) {
		List<Produto> produtos =  produtoRepository.pesquisa("%%", "");
		List<ProdutoInventarioBean> retorno = new ArrayList<ProdutoInventarioBean>();
		produtos.stream().map(p -> {
			ProdutoExtrato extrato = produtoExtratoRepository.inventario(dataEstoque, p);
			return extrato;
		}).filter(extrato -> ((extrato!= null) && (extrato.getEstoqueAtual().compareTo(BigDecimal.ZERO) > 0)))
				.map(extrato -> {
					ProdutoInventarioBean bean = new ProdutoInventarioBean();
					// The inventory code is "P" followed by the database id, not the product's own
					// code.
					bean.setCodigo("P" + extrato.getProduto().getId().toString());
					bean.setCusto(extrato.getProduto().getUltimoCusto());
					bean.setDescricao(extrato.getProduto().getNome());
					bean.setEstoque(extrato.getEstoqueAtual());
					// The line total is rounded to 2 places HALF_EVEN. For example, 2.345 × 3 =
					// 7.035 becomes 7.04.
					bean.setTotalItem(bean.getCusto().multiply(bean.getEstoque()).
								setScale(2, RoundingMode.HALF_EVEN));
					bean.setUnidade(extrato.getProduto().getUnidade().getSigla());
					bean.setProduto(extrato.getProduto());
					return bean;
				}).forEachOrdered(bean -> {
					retorno.add(bean);
				});
		return retorno;
	}
	
	// The proposal is the highest id plus one, left-padded with zeros to 4 characters. The loop
	// then steps forward past any value already used as a barcode. For example, last id 41 gives
	// "0042", or "0043" if "0042" is taken. An empty table returns "0001" without checking.
	@Override
	@Transactional(readOnly = true)
	public String geraCodigo() {
		Produto produto = produtoRepository.ultimoId();
		if(produto == null) {
			return "0001";
		}
		Long codigo = produto.getId() + 1;
		int tamanho = 4;
		String codigoTxt = MaximaUtils.completaEsquerda(codigo.toString(), "0", tamanho);
		
		Boolean existeProduto = true;
		while(existeProduto) {
			Produto produtoExiste = produtoRepository.getByCodigoBarras(codigoTxt);
			if(produtoExiste == null) {
				existeProduto = false;
			}else {
				codigo += 1;
				codigoTxt = MaximaUtils.completaEsquerda(codigo.toString(), "0", tamanho);
			}
		}
		
		return codigoTxt;
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Produto> lista(CategoriaProduto categoriaProduto, Boolean estoquePositivo) {
		return produtoRepository.lista(categoriaProduto, estoquePositivo);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Produto> listaBalanca() {
		return produtoRepository.listaBalanca();
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Produto> listaTodos() {
		return produtoRepository.listaTodos();
	}
	
	// A null or unsaved product yields an empty mutable list instead of a query.
	@Override
	@Transactional(readOnly = true)
	public List<ProdutoIngrediente> listaIngredientes(Produto produto) {
		if(produto != null && produto.getId() != null) {
			return produtoIngredienteRepository.listaPorProduto(produto.getId());
		}else {
			return new ArrayList<ProdutoIngrediente>();
		}
	}
	

	// Unlike the other lookups in this class, a missing id gives null rather than throwing.
	@Override
	@Transactional(readOnly = true)
	public Produto getById(long id) {
		Optional<Produto> produto = produtoRepository.findById(id);
		if(produto.isPresent()) {
			return produto.get();
		}else {
			return null;
		}
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Produto> listaProdutosTamanhos(Produto produtoPai) {
		System.out.println("produtopai****"+produtoPai.getId());
		return produtoRepository.listaProdutosTamanhos(produtoPai.getId());
	}
	

	@Override
	@Transactional(readOnly = true)
	public List<Produto> listaSincronizar() {
		return produtoRepository.sincronizar();
	}

	@Override
	@Transactional(readOnly = true)
	public List<Produto> listaVendasExternas() {
		return produtoRepository.listaAplicativo();
	}

	// Display order is assigned from the list position, starting at 1. For example, [C, A, B]
	// saves C=1, A=2, B=3. Each product is reloaded by id, so only ids and their order matter, and
	// other edited fields on the passed objects are not saved.
	@Override
	public void salvaListaOrdenada(List<Produto> produtos) throws MaximaException {
		int count = 1;
		for(Produto produto : produtos) {
			System.out.println("== produto estoque: "+produto.getEstoqueAtual());
			produto = produtoRepository.findById(produto.getId()).get();
			System.out.println("== produto estoque: "+produto.getEstoqueAtual());
			produto.setOrdem(count);
			produtoRepository.save(produto);
			count += 1;
		}
	}

	@Override
	@Transactional(readOnly = true)
	public List<Produto> getListaOrdenada() {
		return produtoRepository.listaOrdenado();
	}
	
	// A null id returns null without querying; getFoto below follows the same rule.
	@Override
	@Transactional(readOnly = true)
	public ProdutoFoto getFotoPrincipal(Long produtoId) {
		if(produtoId == null) {
			return null;
		}
		return produtoFotoRepository.getPrincipal(produtoId);
	}
	
	@Override
	@Transactional(readOnly = true)
	public ProdutoFoto getFoto(Long produtoId) {
		if(produtoId == null) {
			return null;
		}
		return produtoFotoRepository.getFoto(produtoId);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<VendaProduto> listarVendas(Produto produto) {
		return vendaProdutoRepository.vendasPorProduto(produto.getId());
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<VendaProdutoItem> listarVendaItens(Produto produto) {
		return vendaProdutoItemRepository.vendasPorProduto(produto.getId());
	}
	
	// The stock is set to an absolute value, not adjusted by a delta. The ledger entry records
	// quantity zero, the previous and new stock, and type BALANCO. For example, changing 10 to 7
	// records anterior 10 and atual 7.
	@Override
	public void atualizaEstoque(Produto produto, BigDecimal estoque) {
		produto = produtoRepository.findById(produto.getId()).get();
		BigDecimal estoqueAnterior = produto.getEstoqueAtual();
		produto.setEstoqueAtual(estoque);
		produto.setUltimaAlteracao(LocalDateTime.now());
		produto = produtoRepository.save(produto);
		
		ProdutoExtrato produtoExtrato = new ProdutoExtrato(produto, LocalDate.now(), "ALTERAÇÃO DE ESTOQUE MANUAL", 
				BigDecimal.ZERO, "", estoqueAnterior, produto.getEstoqueAtual(),  ProdutoExtratoTipo.BALANCO);
		produtoExtratoRepository.save(produtoExtrato);
	}

	// Each ledger row becomes a DTO with the movement date formatted by MaximaDate.getData and the
	// product name in upper case. Rows keep the order given by listaPorProduto.
	@Override
	@Transactional(readOnly = true)
	public List<ProdutoExtratoDto> extratoProduto(Long produtoId) {
		List<ProdutoExtrato> listaProdutoExtrato = produtoExtratoRepository.listaPorProduto(produtoId);
		List<ProdutoExtratoDto> retorno = new ArrayList<ProdutoExtratoDto>();
		for(ProdutoExtrato extrato : listaProdutoExtrato) {
			ProdutoExtratoDto dto = new ProdutoExtratoDto();
			dto.setDataEmissao(MaximaDate.getData(extrato.getDataMovimento()));
			dto.setCodigo(extrato.getProduto().getCodigo());
			dto.setProduto(extrato.getProduto().getNome().toUpperCase());
			dto.setOperacao(extrato.getTipoOperacao());
			dto.setEstoqueAtual(extrato.getEstoqueAtual());
			dto.setQuantidade(extrato.getQuantidade());
			dto.setEstoqueAnterior(extrato.getEstoqueAnterior());
			retorno.add(dto);
		}
		return retorno;
	}

	// The lookup uses the product id and the state's id. A missing row becomes a MaximaException,
	// which rolls back an enclosing writing transaction.
	@Override
	@Transactional(readOnly = true)
	public ProdutoMva getMva(Long produtoId, Estado estado) throws MaximaException {
		return produtoMvaRepository.get(produtoId, estado.getId())
				.orElseThrow(() -> new MaximaException("Configuração de MVA/IVa não encontrada na tabela do banco de dados."));
	}


	// For every product in id order, one ProdutoFornecedor row is created for each supplier found
	// on its entry items. The code does not look up existing links before saving.
	@Override
	@org.springframework.transaction.annotation.Transactional(readOnly = false)
	public void atualizaFornecedor() {
		List<Produto> produtos = produtoRepository.findAll( Sort.by("id")  );
		for( Produto produto : produtos ) {
			List<Fornecedor> fornecedores = entradaProdutoItemRepository.listaFornecedorPorProduto( produto.getId() );
			for( Fornecedor forn : fornecedores ) {
				ProdutoFornecedor pf = new ProdutoFornecedor();
				pf.setProduto( produto );
				pf.setFornecedor( forn );			
				produtoFornecedorRepository.save( pf );
			}
		}
	}
		
}
