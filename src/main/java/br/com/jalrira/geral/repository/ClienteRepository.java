/*
 * Declares the JPQL lookups for Cliente rows, most of them limited to ativo = true and matched
 * with LIKE, where the caller must supply any wildcards. Spring Data generates the implementation
 * and adds relatorio from ClienteRepositoryCustom.
 */
package br.com.jalrira.geral.repository;

import br.com.jalrira.geral.modelo.Cliente;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ClienteRepository extends JpaRepository<Cliente, Long>, ClienteRepositoryCustom {
    /**
     * The pattern is matched against the client name, not the city; the municipality name is used
     * only for ordering.
     */
    @Query("select o from Cliente o where o.ativo = true and o.nome like :valor order by o.municipio.nome")
    List<Cliente> listaPorCidades(@Param("valor") String valor);

    @Query("select o from Cliente o where o.ativo = true and o.cpf like :valor")
    List<Cliente> listaPorCpf(@Param("valor") String cpf);

    /**
     * One pattern is tested against name, cpf and municipality name, so '%12%' returns any active
     * client with 12 in any of the three.
     */
    @Query("select o from Cliente o where o.ativo = true and (o.nome like :valor or o.cpf like :valor"
            + " or o.municipio.nome like :valor) order by o.nome")
    List<Cliente> pesquisa(@Param("valor") String valor);

    /**
     * Only the name is matched here, and the municipality id must be equal.
     */
    @Query("select o from Cliente o where o.municipio.id = :municipioId and o.ativo = true and o.nome like :valor order by o.nome")
    List<Cliente> pesquisa(@Param("valor") String valor, @Param("municipioId") Long municipioId);

    @Query("select o from Cliente o where o.nome like :valor order by o.nome")
    List<Cliente> pesquisaTodos(@Param("valor") String valor);

    @Query("select o from Cliente o where o.municipio.id = :municipioId and o.nome like :valor order by o.nome")
    List<Cliente> pesquisaTodos(@Param("valor") String valor, @Param("municipioId") Long municipioId);

    /**
     * Mes is compared with the month of the birth date, so 3 lists active clients born in March,
     * ordered by day and then by name.
     */
    @Query("SELECT o FROM Cliente o WHERE o.ativo = true AND month(o.dataNascimento) = :mes ORDER BY day(o.dataNascimento), o.nome")
    List<Cliente> listaDeAniversariantes(@Param("mes") int mes);

    /**
     * Picks clients that have a seller and whose sincronizado flag is null or false;
     * ClienteServiceImpl.save resets that flag to false.
     */
    @Query("select o from Cliente o where o.vendedor.id is not null and (o.sincronizado is null or o.sincronizado = false) "
            + "order by o.nome")
    List<Cliente> sincronizar();

    /**
     * Returns null when no uuid matches; Spring Data raises an error if more than one row does.
     */
    @Query("select o from Cliente o where o.uuid = :uuid")
    Cliente get(@Param("uuid") String uuid);

}
