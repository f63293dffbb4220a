/*
 * Lookups and listings of Ncm sorted by code, plus a bulk delete keyed on chave.
 */
package br.com.jalrira.fiscal.repository;

import br.com.jalrira.fiscal.modelo.Ncm;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NcmRepository extends JpaRepository<Ncm, Long> {

	/**
	 * Exact match on the numeric code; the primitive long parameter cannot be null.
	 */
	@Query(value = "SELECT o FROM Ncm o WHERE o.ncm = :ncm")
	Ncm getByNCM(@Param(value = "ncm") long ncm);

	@Query("SELECT o FROM Ncm o ORDER BY o.ncm")
	List<Ncm> lista();

	/**
	 * Overloads are chosen by argument type: a Long gives an exact code match, a String gives a
	 * LIKE on descricao.
	 */
	@Query("SELECT o FROM Ncm o WHERE o.ncm = :filtro ORDER BY o.ncm")
	List<Ncm> lista(@Param(value = "filtro") Long filtro);

	@Query("SELECT o FROM Ncm o WHERE o.descricao like :filtro ORDER BY o.ncm")
	List<Ncm> lista(@Param(value = "filtro") String filtro);

	/**
	 * Deletes every row whose chave differs from the argument; rows with a null chave are kept,
	 * because SQL treats a comparison with null as unknown.
	 */
	@Modifying
	@Query("DELETE FROM Ncm o WHERE o.chave <> :chave")
	void deleteChaveDiferenteDe(@Param(value = "chave") String chave);

}
