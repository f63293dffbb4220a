/*
 * Covers seller queries: login lookup, active lists and searches, sellers with a login for
 * external sales or company stock, and the set pending synchronisation.
 */
package br.com.jalrira.geral.repository;

import br.com.jalrira.geral.modelo.Vendedor;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface VendedorRepository extends JpaRepository<Vendedor, Long> {

    /**
     * Exact login match among active sellers; returns null if none match and raises an error if
     * several do.
     */
    @Query("select o from Vendedor o where o.ativo = true and o.login = :login")
    Vendedor getByLogin(@Param("login") String login);

    @Query("select o from Vendedor o where o.ativo = true order by o.nome")
    List<Vendedor> list();

    @Query("select o from Vendedor o where o.ativo = true and o.nome like :valor order by o.nome")
    List<Vendedor> pesquisa(@Param("valor") String valor);

    /**
     * Sellers without a login are never selected, whatever their sincronizado value.
     */
    @Query("select o from Vendedor o where (o.sincronizado is null or o.sincronizado = false) and (o.login is not null) order by o.nome")
    List<Vendedor> sincronizar();

    /**
     * Unlike list(), this paged form includes inactive sellers.
     */
    @Query("select o from Vendedor o order by o.nome")
    public List<Vendedor> list(Pageable pageable);

    @Query("select o from Vendedor o where o.login is not null order by o.nome")
    public List<Vendedor> listaVendasExternas();

    @Query("select o from Vendedor o where o.login is not null and o.estoqueEmpresa = true order by o.nome")
    public List<Vendedor> listaEstoqueEmpresa();

    @Query("select count(o.id) from Vendedor o")
    public long count();

    /**
     * The uuid is used as a LIKE pattern, so any wildcard characters in it widen the match.
     */
    @Query("select o from Vendedor o where o.uuid like :uuid")
    public Vendedor get(@Param("uuid") String uuid);

    /**
     * Takes a primitive id, so null cannot be passed; returns null when no row has that id.
     */
    @Query("select o from Vendedor o where o.id = :id")
    public Vendedor get(@Param("id") long id);

}
