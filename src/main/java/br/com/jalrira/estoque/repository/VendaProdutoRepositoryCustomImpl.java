/*
 * Implements the runtime-built sale queries by concatenating JPQL text from optional filters and
 * running it through the injected EntityManager. pesquisa, totalPesquisa and liquidoPesquisa share
 * the same filter logic, so a list and its totals line up only when all three get the same
 * arguments. Report methods bind only the dates as parameters and splice entity ids into the query
 * text, and aggregate results come back null when no row matches.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.relatorio.bean.RelatorioVendaProdutoPorDiaBean;
import br.com.jalrira.estoque.relatorio.dto.VendaProdutoGraficoDto;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

public class VendaProdutoRepositoryCustomImpl implements VendaProdutoRepositoryCustom {
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Newest non-deleted sale by highest id, optionally limited to one cash register reached
     * through the sale's cash movement.
     */
    @Override
    public VendaProduto getUltima(Long caixa) {
        // setMaxResults(1) keeps getSingleResult from failing on many rows; an empty result raises
        // NoResultException, caught below to return null.
        try {
            if(caixa == null) {
                return (VendaProduto) entityManager.createQuery("SELECT o FROM VendaProduto o WHERE o.excluida = FALSE ORDER BY o.id DESC")
                        .setMaxResults(1)
                        .getSingleResult();
            } else {
                return (VendaProduto) entityManager.createQuery("SELECT o FROM VendaProduto o WHERE o.excluida = FALSE AND o.movimentoCaixa.caixa.id = :caixaId ORDER BY o.id DESC")
                        .setParameter("caixaId", caixa)
                        .setMaxResults(1)
                        .getSingleResult();
            }
        }
        catch(NoResultException e) {
            return null;
        }
    }

    @Override
    public List<VendaProduto> pesquisa(LocalDate inicio, LocalDate fim, Boolean faturado, Boolean excluida, String filtro) {
        String hql = "SELECT o FROM VendaProduto o WHERE (o.dataEmissao between :inicio and :fim) and o.cliente.nome like :filtro";

        String where = "";

        // Null or false faturado restricts to uninvoiced sales, while true adds no faturado
        // condition and lists both, the reverse of the report methods below.
        if(faturado == null || !faturado) {
            where += " AND o.faturado = false ";
        }

        // Only true shows deleted sales; null and false both show non-deleted ones.
        if(excluida != null && excluida) {
            where += " AND o.excluida = true ";
        }
        else {
            where += " AND o.excluida = false ";
        }

        String orderBy = " ORDER BY o.dataEmissao DESC, o.id DESC";

        // The filter is wrapped in %, so any part of the client name matches; a null filtro
        // becomes the literal text null inside the pattern.
        return entityManager.createQuery(hql + where + orderBy)
                .setParameter("inicio", inicio)
                .setParameter("fim", fim)
                .setParameter("filtro", "%" + filtro + "%")
                .getResultList();
    }

    /**
     * Same filters as pesquisa, summing total; returns null rather than zero when no sale matches.
     */
    @Override
    public BigDecimal totalPesquisa(LocalDate inicio, LocalDate fim, Boolean faturado, Boolean excluida, String filtro) {
        String hql = "SELECT SUM(o.total) FROM VendaProduto o WHERE (o.dataEmissao between :inicio and :fim) and o.cliente.nome like :filtro";

        String where = "";

        if(faturado == null || !faturado) {
            where += " AND o.faturado = false ";
        }

        if(excluida != null && excluida) {
            where += " AND o.excluida = true ";
        }
        else {
            where += " AND o.excluida = false ";
        }

        return (BigDecimal) entityManager.createQuery(hql + where)
                .setParameter("inicio", inicio)
                .setParameter("fim", fim)
                .setParameter("filtro", "%" + filtro + "%")
                .getSingleResult();
    }

    @Override
    public BigDecimal liquidoPesquisa(LocalDate inicio, LocalDate fim, Boolean faturado, Boolean excluida, String filtro) {
        // Adds finalizada = true, so sales whose finalizada is null or false are left out of the
        // net sum even though pesquisa lists them.
        String hql = "SELECT SUM(o.totalLiquido) FROM VendaProduto o WHERE o.finalizada = true AND (o.dataEmissao between :inicio and :fim) and o.cliente.nome like :filtro";

        String where = "";

        if(faturado == null || !faturado) {
            where += " AND o.faturado = false ";
        }

        if(excluida != null && excluida) {
            where += " AND o.excluida = true ";
        }
        else {
            where += " AND o.excluida = false ";
        }

        return (BigDecimal) entityManager.createQuery(hql + where)
                .setParameter("inicio", inicio)
                .setParameter("fim", fim)
                .setParameter("filtro", "%" + filtro + "%")
                .getSingleResult();
    }

    @Override
    public List<VendaProduto> relatorio(
            LocalDate inicio,
            LocalDate fim,
            Boolean faturado,
            Cliente cliente,
            Vendedor vendedor
    ) {
        String hql = "SELECT o FROM VendaProduto o WHERE (o.dataEmissao between :inicio and :fim) AND o.excluida = false ";

        String where = "";

        // Here faturado works the other way: true restricts to invoiced sales, null or false adds
        // nothing.
        if(faturado != null && faturado) {
            where += " AND o.faturado = true ";
        }

        if(cliente != null) {
            where += " AND o.cliente.id = " + cliente.getId() + " ";
        }

        if(vendedor != null) {
            where += " AND o.vendedor.id = " + vendedor.getId() + " ";
        }

        // Newest day first, then by client name within a day.
        String orderBy = " ORDER BY o.dataEmissao DESC, o.cliente.nome";

        return entityManager.createQuery(hql + where + orderBy)
                .setParameter("inicio", inicio)
                .setParameter("fim", fim)
                .getResultList();
    }

    /**
     * Yields one bean per emission date that has non-deleted sales, in ascending date order; days
     * without sales are absent. With no faturado filter, invoiced and uninvoiced sales are summed
     * together.
     */
    @Override
    public List<RelatorioVendaProdutoPorDiaBean> relatorio(LocalDate inicio, LocalDate fim, Vendedor vendedor) {
        String hql = "SELECT o.dataEmissao, sum(o.total), sum(o.totalLiquido) FROM VendaProduto o WHERE (o.dataEmissao between :inicio and :fim) AND o.excluida = false ";

        String where = "";

        if(vendedor != null) {
            where += " AND o.vendedor.id = " + vendedor.getId() + " ";
        }

        String orderBy = " GROUP BY o.dataEmissao ORDER BY o.dataEmissao";

        List<Object[]> retorno = entityManager.createQuery(hql + where + orderBy)
                .setParameter("inicio", inicio)
                .setParameter("fim", fim)
                .getResultList();

        List<RelatorioVendaProdutoPorDiaBean> lista = new ArrayList<>();

        retorno.forEach(obj -> {
            // Columns follow the SELECT: 0 date, 1 total sum, 2 net sum; the net sum is null when
            // every totalLiquido of that day is null.
            BigDecimal total = (BigDecimal) obj[1];
            BigDecimal liquido = (BigDecimal) obj[2];

            lista.add(new RelatorioVendaProdutoPorDiaBean((LocalDate) obj[0], total, liquido));
        });

        return lista;
    }

    /**
     * Math.random lies in [0, 1), so the result runs from min inclusive to max exclusive: min 5,
     * max 10 with 0.99 gives 9.95, cast down to 9.
     */
    public int getRandomNumber(int min, int max) {
        return (int) ((Math.random() * (max - min)) + min);
    }

    @Override
    public List<VendaProdutoGraficoDto> grafico(LocalDate inicio, LocalDate fim, Boolean faturado, Cliente cliente) {
        // The constructor expression builds each DTO inside the query, so no Object[] conversion
        // is needed as in the per-day report.
        String hql = "SELECT new br.com.jalrira.estoque.relatorio.dto.VendaProdutoGraficoDto(o.dataEmissao, sum(o.total)) " +
                "FROM VendaProduto o WHERE (o.dataEmissao between :inicio and :fim) AND o.excluida = false ";

        String where = "";

        if(faturado != null && faturado) {
            where += " AND o.faturado = true ";
        }

        if(cliente != null) {
            where += " AND o.cliente.id = " + cliente.getId() + " ";
        }

        // One DTO per date that has sales, oldest first.
        String orderBy = " GROUP BY o.dataEmissao ORDER BY o.dataEmissao ASC";

        return entityManager.createQuery(hql + where + orderBy)
                .setParameter("inicio", inicio)
                .setParameter("fim", fim)
                .getResultList();
    }
}
