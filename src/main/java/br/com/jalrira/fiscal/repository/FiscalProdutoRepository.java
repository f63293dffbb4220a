/*
 * Single name search over FiscalProduto; the caller supplies the full LIKE pattern, which
 * FiscalProdutoServiceImpl.list builds by wrapping the text in percent signs.
 */
package br.com.jalrira.fiscal.repository;

import br.com.jalrira.fiscal.modelo.FiscalProduto;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FiscalProdutoRepository extends JpaRepository<FiscalProduto, Long> {

	@Query("SELECT o FROM FiscalProduto o WHERE o.nome like :filtro ORDER BY o.nome")
	List<FiscalProduto> lista(@Param(value = "filtro") String filtro);

}
