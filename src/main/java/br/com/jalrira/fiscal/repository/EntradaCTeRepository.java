/*
 * Spring Data repository for EntradaCTe whose annotated queries skip rows flagged excluida;
 * extending EntradaCTeRepositoryCustom lets Spring combine these with the hand-built pesquisa and
 * totalPesquisa in EntradaCTeRepositoryCustomImpl.
 */
package br.com.jalrira.fiscal.repository;

import br.com.jalrira.fiscal.modelo.EntradaCTe;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EntradaCTeRepository extends JpaRepository<EntradaCTe, Long>, EntradaCTeRepositoryCustom {

	/**
	 * BETWEEN includes both dates; rows with a null cst are left out, and results run from oldest
	 * emission to newest.
	 */
	@Query("SELECT o FROM EntradaCTe o WHERE (o.dataEmissao between :dataInicio and :dataFim) AND o.excluida = false AND o.cst is not null ORDER BY o.dataEmissao")
	List<EntradaCTe> listaSped(@Param(value = "dataInicio") LocalDate dataInicio, @Param(value = "dataFim") LocalDate dataFim);

	/**
	 * Single-result LIKE lookup: no match returns null, and several matches make Spring Data
	 * throw.
	 */
	@Query(value = "SELECT o FROM EntradaCTe o WHERE o.excluida = false AND o.chaveAcesso like :chaveAcesso")
	EntradaCTe getByChaveAcesso(@Param(value = "chaveAcesso") String chaveAcesso);
	
	/**
	 * Same period, deletion and cst filters as listaSped, grouped by emitenteCnpj.
	 */
	@Query(value = "SELECT o FROM EntradaCTe o WHERE (o.dataEmissao between :dataInicio and :dataFim) AND o.excluida = false AND o.cst is not null GROUP BY o.emitenteCnpj")
	List<EntradaCTe> listaSpedFornecedores(@Param(value = "dataInicio") LocalDate dataInicio, @Param(value = "dataFim") LocalDate dataFim);

}
