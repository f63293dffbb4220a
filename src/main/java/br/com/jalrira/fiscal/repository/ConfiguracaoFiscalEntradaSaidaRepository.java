/*
 * Spring Data queries over ConfiguracaoFiscalEntradaSaida limited to rows with ativo true;
 * inactive rows are reachable only through the inherited JpaRepository methods.
 */
package br.com.jalrira.fiscal.repository;

import br.com.jalrira.fiscal.modelo.ConfiguracaoFiscalEntradaSaida;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ConfiguracaoFiscalEntradaSaidaRepository extends JpaRepository<ConfiguracaoFiscalEntradaSaida, Long> {

	@Query("SELECT o FROM ConfiguracaoFiscalEntradaSaida o WHERE o.ativo = true ORDER BY o.cfopEntrada")
	List<ConfiguracaoFiscalEntradaSaida> lista();

	/**
	 * Matched with LIKE, so a value without wildcards acts as an exact match; a second active
	 * matching row makes this single-result call fail.
	 */
	@Query("SELECT o FROM ConfiguracaoFiscalEntradaSaida o WHERE o.ativo = true AND o.cfopEntrada like :cfopEntrada")
	ConfiguracaoFiscalEntradaSaida getByCfopEntrada(@Param("cfopEntrada") String cfopEntrada);

}
