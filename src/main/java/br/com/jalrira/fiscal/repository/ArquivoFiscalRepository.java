/*
 * Spring Data JPA queries over ArquivoFiscal that skip rows flagged excluido, matching by access
 * key or, for listings, by key or number, newest id first.
 */
package br.com.jalrira.fiscal.repository;

import br.com.jalrira.fiscal.modelo.ArquivoFiscal;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ArquivoFiscalRepository extends JpaRepository<ArquivoFiscal, Long> {

	/**
	 * The argument goes to LIKE unchanged, so matching is exact unless the caller adds wildcards
	 * such as %.
	 */
	@Query(value = "SELECT o FROM ArquivoFiscal o WHERE o.excluido = false AND o.chaveAcesso like :chaveAcesso")
	ArquivoFiscal getByChaveAcesso(@Param(value = "chaveAcesso") String chaveAcesso);

	@Query(value = "SELECT o FROM ArquivoFiscal o WHERE o.excluido = false AND (o.chaveAcesso like :filtro OR o.numero like :filtro) ORDER BY o.id DESC")
	List<ArquivoFiscal> lista(@Param(value = "filtro") String filtro);

}
