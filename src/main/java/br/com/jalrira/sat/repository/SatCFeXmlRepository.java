/*
 * Spring Data JPA repository storing a coupon's XML record, with inherited CRUD only.
 */
package br.com.jalrira.sat.repository;

import br.com.jalrira.sat.modelo.SatCFeXml;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SatCFeXmlRepository extends JpaRepository<SatCFeXml, Long> {

}
