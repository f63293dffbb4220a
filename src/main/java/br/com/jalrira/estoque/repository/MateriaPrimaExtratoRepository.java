/*
 * Spring Data repository giving the standard create, read, update and delete operations for
 * MateriaPrimaExtrato by Long id.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.MateriaPrimaExtrato;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MateriaPrimaExtratoRepository extends JpaRepository<MateriaPrimaExtrato, Long> {

}
