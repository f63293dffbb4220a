/*
 * Thin read layer over the seller product and movement repositories. Each method forwards the
 * seller's id, optionally a product id and the dates, or nothing at all, to a repository query. It
 * returns that query's list unchanged.
 */
package br.com.jalrira.vendasexternas.service;

import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.vendasexternas.modelo.VendedorProduto;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoExtrato;
import br.com.jalrira.vendasexternas.repository.VendedorProdutoExtratoRepository;
import br.com.jalrira.vendasexternas.repository.VendedorProdutoRepository;

import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class VendedorProdutoServiceImpl implements VendedorProdutoService {

  @Autowired private ProdutoRepository produtoRepository;
  @Autowired private VendedorProdutoRepository vendedorProdutoRepository;
  @Autowired private VendedorProdutoExtratoRepository extratoRepository;
  
  @Override
  public List<VendedorProduto> list(Vendedor vendedor) {
    // Reads the id directly, so a null vendedor throws NullPointerException.
    return vendedorProdutoRepository.list(vendedor.getId());
  }

  @Override
  public List<VendedorProdutoExtrato> extrato(Vendedor vendedor, Produto produto, LocalDate dataInicial, LocalDate dataFinal) {
    List<VendedorProdutoExtrato> extratoLista;
    // A null produto selects the overload without a product id, widening the result to every
    // product of the seller within the date range.
    if (produto != null)
      extratoLista = extratoRepository.extrato(vendedor.getId(), produto.getId(), dataInicial, dataFinal);
    else
      extratoLista = extratoRepository.extrato(vendedor.getId(), dataInicial, dataFinal);
    return extratoLista;
  }

  @Override
  public List<VendedorProduto> listaSincronizar() {
    // Which rows count as needing synchronization is decided entirely by the repository's
    // sincronizar query.
    return vendedorProdutoRepository.sincronizar();
  }

}
