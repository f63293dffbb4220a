/*
 * Repository for MovimentoCaixaExtrato with only the inherited JpaRepository CRUD, paging and
 * sorting methods.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.MovimentoCaixaExtrato;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MovimentoCaixaExtratoRepository extends JpaRepository<MovimentoCaixaExtrato, Long>{

}
