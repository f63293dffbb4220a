/*
 * Product queries whose HQL is assembled at runtime from optional filters, implemented by
 * ProdutoRepositoryCustomImpl and exposed through ProdutoRepository.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;

import java.util.List;

public interface ProdutoRepositoryCustom {

    List<Produto> pesquisa(CategoriaProduto categoriaProduto, Boolean ativo, Boolean estoquePositivo, Boolean servico, String filtro, String filtro2);
    List<Produto> lista(CategoriaProduto categoriaProduto, Boolean estoquePositivo);
    
    List<Produto> relatorioListaProduto(CategoriaProduto categoriaProduto, Boolean emEstoque, Boolean estoqueBaixo, String descricao);
    List<Produto> relatorioTabelaPreco(CategoriaProduto categoriaProduto, Boolean orderCodigo);
    List<Produto> relatorioEstoqueBaixo(CategoriaProduto categoriaProduto);

    /**
     * Returns the product with the highest id, or null when none exist.
     */
    Produto ultimoId();

}
