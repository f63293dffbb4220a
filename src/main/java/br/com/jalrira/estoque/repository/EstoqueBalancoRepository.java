/*
 * Repository for EstoqueBalanco that pairs JpaRepository CRUD with the pesquisa search implemented
 * in EstoqueBalancoRepositoryCustomImpl.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EstoqueBalanco;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EstoqueBalancoRepository extends JpaRepository<EstoqueBalanco, Long>, EstoqueBalancoRepositoryCustom {

}
