/*
 * Repository for ProdutoFornecedor that adds nothing to the inherited JpaRepository methods.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.ProdutoFornecedor;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProdutoFornecedorRepository extends JpaRepository<ProdutoFornecedor, Long> {


}
