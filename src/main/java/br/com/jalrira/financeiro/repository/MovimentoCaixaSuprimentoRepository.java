/*
 * Repository for MovimentoCaixaSuprimento with only the inherited JpaRepository CRUD, paging and
 * sorting methods.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.MovimentoCaixaSuprimento;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MovimentoCaixaSuprimentoRepository extends JpaRepository<MovimentoCaixaSuprimento, Long>{

}
