/*
 * Implements the custom order searches as JPQL. Each method builds its query from a fixed
 * date-and-name clause, adds flag conditions that depend on the arguments, and binds the same
 * three parameters.
 */
package br.com.jalrira.vendasexternas.repository;

import br.com.jalrira.vendasexternas.modelo.PedidoVendaExterna;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class PedidoVendaExternaRepositoryCustomImpl implements PedidoVendaExternaRepositoryCustom {

    /**
     * The container injects a shared EntityManager that is bound to the current persistence
     * context.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<PedidoVendaExterna> pesquisa(LocalDate inicio, LocalDate fim, Boolean confirmado, Boolean excluido, String filtro) {

        // The filtro argument is wrapped in % wildcards, so it matches as a substring of either
        // the client's name or the seller's name. The single :filtro parameter serves both LIKE
        // tests.
        String hql = "SELECT o FROM PedidoVendaExterna o WHERE (o.dataPedido between :inicio and :fim) and" +
                " (o.cliente.nome like :filtro or o.vendedor.nome like :filtro)";

        String where = "";
        // When confirmado is true, no condition is added, so confirmed and unconfirmed orders are
        // both returned. When it is null or false, only unconfirmed orders are returned.
        if (confirmado == null || !confirmado) where += " AND o.confirmado = false ";
        // When excluido is true, only excluded orders are returned. When it is null or false, only
        // orders that are not excluded are returned, so the two kinds are never mixed.
        if (excluido != null && excluido) where += " AND o.excluido = true ";
        else where += " AND o.excluido = false ";

        // Within the same dataPedido, the higher id comes first.
        String orderBy = " ORDER BY o.dataPedido DESC, o.id DESC";

        return entityManager.createQuery(hql + where + orderBy)
                .setParameter("inicio", inicio)
                .setParameter("fim", fim)
                .setParameter("filtro", "%" + filtro + "%")
                .getResultList();
    }

    @Override
    public BigDecimal totalPesquisa(LocalDate inicio, LocalDate fim, Boolean confirmado, Boolean excluido, String filtro) {

        String hql = "SELECT SUM(o.total) FROM PedidoVendaExterna o WHERE (o.dataPedido between :inicio and :fim) and" +
                " (o.cliente.nome like :filtro or o.vendedor.nome like :filtro)";

        // This uses the same flag rules as pesquisa, so the total covers exactly the listed
        // orders. The two methods must be changed together.
        String where = "";
        if (confirmado == null || !confirmado) where += " AND o.confirmado = false ";
        if (excluido != null && excluido) where += " AND o.excluido = true ";
        else where += " AND o.excluido = false ";

        // JPQL SUM yields null when no row matches, so callers can receive null instead of zero.
        return (BigDecimal) entityManager.createQuery(hql + where)
                .setParameter("inicio", inicio)
                .setParameter("fim", fim)
                .setParameter("filtro", "%" + filtro + "%")
                .getSingleResult();
    }
}
