/*
 * Repository for BaixaProduto that also extends BaixaProdutoRepositoryCustom, so Spring Data
 * routes pesquisa to BaixaProdutoRepositoryCustomImpl alongside the inherited CRUD methods.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.BaixaProduto;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BaixaProdutoRepository extends JpaRepository<BaixaProduto, Long>, BaixaProdutoRepositoryCustom {

}
