/*
 * Records stock handed from general inventory to a seller, and reverses it. salva saves the launch
 * header. For each item it then saves the item, creates or updates the seller's product row,
 * subtracts the quantity from the general product and writes one movement record on each side.
 * Finally it stores the summed item totals on the header. delete replays the stored items with
 * every sign flipped and flags items and header as excluded instead of removing them. Class-level
 * @Transactional keeps all the saves of one call in a single transaction.
 */
package br.com.jalrira.vendasexternas.service;

import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;
import br.com.jalrira.estoque.modelo.ProdutoExtratoTipo;
import br.com.jalrira.estoque.repository.ProdutoExtratoRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.vendasexternas.modelo.VendedorProduto;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoExtrato;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoExtratoTipo;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoLancamento;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoLancamentoItem;
import br.com.jalrira.vendasexternas.repository.VendedorProdutoExtratoRepository;
import br.com.jalrira.vendasexternas.repository.VendedorProdutoLancamentoItemRepository;
import br.com.jalrira.vendasexternas.repository.VendedorProdutoLancamentoRepository;
import br.com.jalrira.vendasexternas.repository.VendedorProdutoRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class VendedorProdutoLancamentoServiceImpl implements VendedorProdutoLancamentoService {

  @Autowired private VendedorProdutoLancamentoRepository vendedorProdutoLancamentoRepository;
  @Autowired private VendedorProdutoLancamentoItemRepository itemRepository;
  @Autowired private VendedorProdutoRepository vendedorProdutoRepository;
  @Autowired private ProdutoRepository produtoRepository;
  @Autowired private ProdutoExtratoRepository produtoExtratoRepository;
  @Autowired private VendedorProdutoExtratoRepository vendedorProdutoExtratoRepository;
  
  /**
   * Read-only transaction, since this only delegates to a repository query.
   */
  @Override
  @Transactional(readOnly = true)
  public List<VendedorProdutoLancamento> list() {
    return vendedorProdutoLancamentoRepository.list();
  }

  /**
   * Ao salvar o lançamento, para cada item:
   *  - Atualiza os preços de custo e de venda do produto para o vendedor
   *  - Atualiza o estoque do produto
   *  - Atualiza o estoque do produto para o vendedor
   *  - Gera um extrato de produto
   *  - Gera um extrato de produto para o vendedor
   */
  @Override
  public VendedorProdutoLancamento salva(VendedorProdutoLancamento lancamento, List<VendedorProdutoLancamentoItem> itens) {
    // The header is saved before the loop so each item links to the persisted instance; it is
    // saved again at the end once the total is known.
    lancamento = vendedorProdutoLancamentoRepository.save(lancamento);
    BigDecimal total = BigDecimal.ZERO;
    for (VendedorProdutoLancamentoItem item : itens) {
      item.setLancamento(lancamento);
      item = itemRepository.save(item);
      // Sums each saved item's precoTotal; items of 30.00 and 12.50 give a valorTotal of 42.50.
      total = total.add(item.getPrecoTotal());
      // Previous seller stock for the movement record; stays zero when the seller has no row yet
      // for this product.
      BigDecimal estoqueVendedor = BigDecimal.ZERO;
      
      //Atualiza o estoque do produto do vendedor
      VendedorProduto vendedorProduto = vendedorProdutoRepository.get(lancamento.getVendedor().getId(), item.getProduto().getId());
      // No row means this product is being launched to this seller for the first time, so stock
      // starts at the item quantity; otherwise it grows, e.g. 5 on hand plus 3 launched gives 8.
      if (vendedorProduto == null) {
        vendedorProduto = new VendedorProduto();
        vendedorProduto.setEstoqueAtual(item.getQuantidade());
      } else {
        estoqueVendedor = vendedorProduto.getEstoqueAtual();
        vendedorProduto.setEstoqueAtual(vendedorProduto.getEstoqueAtual().add(item.getQuantidade()));
      }
      // Descriptive fields are recopied from the product on every launch, and minimum stock is
      // reset to zero each time.
      vendedorProduto.setCategoria(item.getProduto().getCategoriaProduto().getNome());
      vendedorProduto.setDescontoPermitido(item.getProduto().getDescontoPermitido());
      vendedorProduto.setDescricao(item.getProdutoDescricao());
      vendedorProduto.setEstoqueMinimo(BigDecimal.ZERO);
      vendedorProduto.setProduto(item.getProduto());
      vendedorProduto.setUnidade(item.getProduto().getUnidade().getSigla());
      vendedorProduto.setCodigo(item.getProduto().getCodigo());
      vendedorProduto.setVendedor(lancamento.getVendedor());
      // The latest launch's unit and suggested prices overwrite the seller's cost and sale prices,
      // with no averaging over earlier launches.
      vendedorProduto.setPrecoCusto(item.getPrecoUnitario());
      vendedorProduto.setPrecoVenda(item.getPrecoSugerido());
      vendedorProduto.setUltimaAlteracao(LocalDateTime.now());
      vendedorProduto.setSincronizado(false);
      vendedorProduto = vendedorProdutoRepository.save(vendedorProduto);
      
      //Retira do estoque geral
      Produto produto = produtoRepository.getByCodigoBarras(item.getProduto().getCodigo());
      BigDecimal estoqueAnterior = produto.getEstoqueAtual();
      produto.setEstoqueAtual(produto.getEstoqueAtual().subtract(item.getQuantidade()));
      produto = produtoRepository.save(produto);
      
      //Deixa a quantidade salva negativa
      ProdutoExtrato extrato = new ProdutoExtrato(produto,
              LocalDate.now(),
              "VPL" + vendedorProduto.getId(),
              item.getQuantidade().multiply(new BigDecimal("-1")),
              "ADD",
              estoqueAnterior,
              produto.getEstoqueAtual(),
              ProdutoExtratoTipo.VENDEDOR);
      produtoExtratoRepository.save(extrato);

      //Gera o extrato do vendedor
      VendedorProdutoExtrato vendedorProdutoExtrato = new VendedorProdutoExtrato(lancamento.getVendedor(),
              produto,
              LocalDate.now(),
              VendedorProdutoExtratoTipo.LANCAMENTO,
              item.getQuantidade(),
              "LANÇAMENTO",
              estoqueVendedor,
              vendedorProduto.getEstoqueAtual());
      vendedorProdutoExtratoRepository.save(vendedorProdutoExtrato);
    }
    lancamento.setValorTotal(total);
    lancamento = vendedorProdutoLancamentoRepository.save(lancamento);
    return lancamento;
  }
  @Override
  public void delete(VendedorProdutoLancamento lancamento) {
    // Items are reloaded by launch id, so the reversal uses the stored quantities rather than
    // anything the caller holds.
    List<VendedorProdutoLancamentoItem> itens = itemRepository.list(lancamento.getId());
    for (VendedorProdutoLancamentoItem item : itens) {
      item.setExcluido(Boolean.TRUE);
      item = itemRepository.save(item);
      // Seller stock falls by the item quantity, e.g. 8 minus 3 leaves 5; the prices copied during
      // salva stay unchanged.
      VendedorProduto vendedorProduto = vendedorProdutoRepository.get(lancamento.getVendedor().getId(), item.getProduto().getId());
      BigDecimal estoqueVendedor = vendedorProduto.getEstoqueAtual();
      vendedorProduto.setEstoqueAtual(vendedorProduto.getEstoqueAtual().subtract(item.getQuantidade()));
      vendedorProduto.setUltimaAlteracao(LocalDateTime.now());
      vendedorProduto.setSincronizado(false);
      vendedorProdutoRepository.save(vendedorProduto);
      // The general product is found through the item's own product code field and gets the
      // quantity back, e.g. 17 plus 3 restores 20.
      Produto produto = produtoRepository.getByCodigoBarras(item.getProdutoCodigo());
      BigDecimal estoqueAnterior = produto.getEstoqueAtual();
      produto.setEstoqueAtual(produto.getEstoqueAtual().add(item.getQuantidade()));
      produto = produtoRepository.save(produto);
      // Signs mirror salva: this movement is positive with reference VPLD plus the seller product
      // id, while the seller movement below is negative.
      ProdutoExtrato extrato = new ProdutoExtrato(produto, LocalDate.now(), "VPLD" + vendedorProduto.getId(), item.getQuantidade(), "DEL", estoqueAnterior, produto.getEstoqueAtual(), ProdutoExtratoTipo.VENDEDOR);
      produtoExtratoRepository.save(extrato);
      VendedorProdutoExtrato vendedorProdutoExtrato = new VendedorProdutoExtrato(lancamento.getVendedor(),
              produto,
              LocalDate.now(),
              VendedorProdutoExtratoTipo.LANCAMENTO_DELETE,
              item.getQuantidade().multiply(new BigDecimal("-1")),
              "DELETE LANÇAMENTO",
              estoqueVendedor,
              vendedorProduto.getEstoqueAtual());
      vendedorProdutoExtratoRepository.save(vendedorProdutoExtrato);
    }
    // The header, like each item, is only flagged as excluded and saved.
    lancamento.setExcluido(Boolean.TRUE);
    vendedorProdutoLancamentoRepository.save(lancamento);
  }
}
