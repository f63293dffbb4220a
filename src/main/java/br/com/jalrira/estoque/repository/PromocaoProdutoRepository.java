/*
 * Finds a product's promotion entry, considering only entries whose promotion is active.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.PromocaoProduto;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PromocaoProdutoRepository extends JpaRepository<PromocaoProduto, Long> {

    /**
     * Null when none matches; Spring Data throws if the product belongs to several active
     * promotions.
     */
    @Query("SELECT o FROM PromocaoProduto o WHERE o.promocao.ativo = true AND o.produto.id = :produtoId")
    PromocaoProduto get(@Param("produtoId") Long produtoId);

}
