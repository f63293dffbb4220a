/*
 * Spring Data JPA repository storing the cancellation XML linked to a coupon, with inherited CRUD
 * only.
 */
package br.com.jalrira.sat.repository;

import br.com.jalrira.sat.modelo.SatCFeXmlCancelamento;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SatCFeXmlCancelamentoRepository extends JpaRepository<SatCFeXmlCancelamento, Long> {

}
