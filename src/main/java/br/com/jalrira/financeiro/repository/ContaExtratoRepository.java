/*
 * Spring Data JPA repository for ContaExtrato with only the inherited JpaRepository operations,
 * keyed by a Long id.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.ContaExtrato;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ContaExtratoRepository extends JpaRepository<ContaExtrato, Long> {

}
