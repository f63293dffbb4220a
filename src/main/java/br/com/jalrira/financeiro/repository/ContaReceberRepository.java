/*
 * Spring Data JPA repository for ContaReceber with only the inherited JpaRepository operations,
 * keyed by a Long id.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.ContaReceber;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ContaReceberRepository extends JpaRepository<ContaReceber, Long> {

}
