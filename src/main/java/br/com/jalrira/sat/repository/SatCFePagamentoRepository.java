/*
 * Spring Data JPA repository with inherited CRUD for coupon payment entries, keyed by Long.
 */
package br.com.jalrira.sat.repository;

import br.com.jalrira.sat.modelo.SatCFePagamento;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SatCFePagamentoRepository extends JpaRepository<SatCFePagamento, Long> {

}
