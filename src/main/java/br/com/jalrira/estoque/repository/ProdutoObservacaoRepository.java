/*
 * Repository for ProdutoObservacao that exposes only the CRUD and paging methods inherited from
 * JpaRepository.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.ProdutoObservacao;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProdutoObservacaoRepository extends JpaRepository<ProdutoObservacao, Long> {


}
