/*
 * Queries over Contador limited to active rows, plus a bulk update that marks as active every row
 * whose ativo is still null.
 */
package br.com.jalrira.fiscal.repository;

import br.com.jalrira.fiscal.modelo.Contador;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ContadorRepository extends JpaRepository<Contador, Long> {

	@Query(value = "select o from Contador o where o.ativo = true and o.nome like :valor order by o.nome")
	List<Contador> pesquisa(@Param(value = "valor") String valor);
	
	/**
	 * Compares the argument against the cpf attribute and returns a list, so the service can
	 * detect duplicates.
	 */
	@Query(value = "select o from Contador o where o.ativo = true and o.cpf like :cnpj")
	List<Contador> getByCnpj(@Param(value = "cnpj") String cnpj);
	
	/**
	 * Bulk JPQL update that bypasses the persistence context, so Contador instances already loaded
	 * keep their old ativo value.
	 */
	@Modifying
	@Query("UPDATE Contador o SET o.ativo = true WHERE o.ativo is null")
	void setAtivo();

}
