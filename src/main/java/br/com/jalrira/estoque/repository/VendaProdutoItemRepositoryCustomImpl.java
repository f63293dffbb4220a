/*
 * Builds JPQL reports over active sale items whose parent sale is not deleted and was issued
 * within an inclusive date range, returning raw Object[] rows. Each method starts from a fixed
 * SELECT and base WHERE, appends optional filters, then appends the tail holding ORDER BY and, in
 * grouped modes, GROUP BY. Only the two dates are bound as parameters; filter ids are spliced into
 * the query text. Grouped variants collapse items into one row per product, summing quantities,
 * totals, discounts and cost.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.bean.VendaProdutoItemOrderBy;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class VendaProdutoItemRepositoryCustomImpl implements VendaProdutoItemRepositoryCustom {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * agruparProdutos is unboxed, so it must not be null; orderBy is read only when
     * agruparProdutos is false and must then be non-null. In both modes indexes 0-10 are code,
     * category name, description, unit, quantity, unit price, total, discount, unit cost, service
     * cost and product id. The grouped row then has total cost at 11 and stock at 12, while the
     * ungrouped row has sale id at 11, emission date at 12 and stock at 13.
     */
    @Override
    public List<Object[]> relatorio(
            LocalDate inicio,
            LocalDate fim,
            Boolean faturado,
            Cliente cliente,
            Vendedor vendedor,
            CategoriaProduto categoriaProduto,
            Boolean agruparProdutos,
            VendaProdutoItemOrderBy orderBy
    ) {
        String hql;
        String order;

        if(agruparProdutos) {
            // Total cost sums (unit cost + service cost) times quantity per item: an item with
            // cost 2, service 1 and quantity 3 plus one with cost 4, service 0 and quantity 1 give
            // 9 + 4 = 13.
            hql = "SELECT o.produto.codigo, o.produto.categoriaProduto.nome, o.descricao, o.unidade, sum(o.quantidade), avg(o.precoUnitario), sum(o.precoTotal), sum(o.desconto), o.precoCusto, o.servicoCusto, o.produto.id, " +
                    "sum((o.precoCusto + o.servicoCusto) * o.quantidade), o.produto.estoqueAtual " +
                    "FROM VendaProdutoItem o " +
                    "WHERE (o.vendaProduto.dataEmissao between :inicio and :fim) AND o.vendaProduto.excluida = false AND o.ativo = true";

            // Grouped mode ignores orderBy and always sorts by product name.
            order = " GROUP BY o.produto.id " +
                    "ORDER BY " +
                    "o.produto.nome ASC";
        }
        else {
            hql = "SELECT o.produto.codigo, o.produto.categoriaProduto.nome, o.descricao, o.unidade, o.quantidade, o.precoUnitario, o.precoTotal, o.desconto, " +
                    "o.precoCusto, o.servicoCusto, o.produto.id, o.vendaProduto.id, o.vendaProduto.dataEmissao, o.produto.estoqueAtual " +
                    "FROM VendaProdutoItem o " +
                    "WHERE (o.vendaProduto.dataEmissao between :inicio and :fim) AND o.vendaProduto.excluida = false AND o.ativo = true";

            // DESCRICAO and MAIS_VENDIDOS both sort by product name; every other value sorts by
            // emission date, oldest first.
            if(orderBy.equals(VendaProdutoItemOrderBy.DESCRICAO) || orderBy.equals(VendaProdutoItemOrderBy.MAIS_VENDIDOS)) {
                order = " ORDER BY o.produto.nome ASC";
            }
            else {
                order = " ORDER BY " +
                        "o.vendaProduto.dataEmissao ASC";
            }
        }

        String where = "";

        // A null or false faturado adds no condition, so invoiced and uninvoiced sales both
        // appear; only true narrows to invoiced sales.
        if(faturado != null && faturado) {
            where += " AND o.vendaProduto.faturado = true ";
        }

        if(cliente != null) {
            where += " AND o.vendaProduto.cliente.id = " + cliente.getId() + " ";
        }

        // A seller matches either on the item itself or on the parent sale, so an item sold by
        // another seller on this seller's sale is still included.
        if(vendedor != null) {
            where += " AND (o.vendedor.id = " + vendedor.getId() + " or o.vendaProduto.vendedor.id = " + vendedor.getId() + ")";
        }

        if(categoriaProduto != null) {
            where += " AND o.produto.categoriaProduto.id = " + categoriaProduto.getId() + " ";
        }

        // where goes between the base query and order because order may begin with GROUP BY, which
        // has to follow every WHERE condition.
        return entityManager.createQuery(hql + where + order)
                .setParameter("inicio", inicio)
                .setParameter("fim", fim)
                .getResultList();
    }

    /**
     * Always grouped per product and sorted by category name, then product name; unlike relatorio,
     * columns 8 and 9 are averages over the group's items.
     */
    @Override
    public List<Object[]> relatorioAgrupado(
            LocalDate inicio,
            LocalDate fim,
            Boolean faturado,
            Vendedor vendedor
    ) {
        String hql = "SELECT o.produto.codigo, o.produto.categoriaProduto.nome, o.descricao, o.unidade, sum(o.quantidade), avg(o.precoUnitario), sum(o.precoTotal), sum(o.desconto), avg(o.precoCusto), avg(o.servicoCusto), o.produto.id, " +
                "sum((o.precoCusto + o.servicoCusto) * o.quantidade), o.produto.estoqueAtual " +
                "FROM VendaProdutoItem o " +
                "WHERE (o.vendaProduto.dataEmissao between :inicio and :fim) AND o.vendaProduto.excluida = false AND o.ativo = true";

        String order = " GROUP BY o.produto.id " +
                "ORDER BY " +
                "o.produto.categoriaProduto.nome, o.produto.nome ASC";

        String where = "";

        if(faturado != null && faturado) {
            where += " AND o.vendaProduto.faturado = true ";
        }

        if(vendedor != null) {
            where += " AND (o.vendedor.id = " + vendedor.getId() + " or o.vendaProduto.vendedor.id = " + vendedor.getId() + ")";
        }

        return entityManager.createQuery(hql + where + order)
                .setParameter("inicio", inicio)
                .setParameter("fim", fim)
                .getResultList();
    }

    /**
     * Same as relatorioAgrupado with a client filter in place of the seller filter; row layout and
     * sort order are identical.
     */
    @Override
    public List<Object[]> relatorioAgrupadoCliente(
            LocalDate inicio,
            LocalDate fim,
            Boolean faturado,
            Cliente cliente
    ) {
        String hql = "SELECT o.produto.codigo, o.produto.categoriaProduto.nome, o.descricao, o.unidade, sum(o.quantidade), avg(o.precoUnitario), sum(o.precoTotal), sum(o.desconto), avg(o.precoCusto), avg(o.servicoCusto), o.produto.id, " +
                "sum((o.precoCusto + o.servicoCusto) * o.quantidade), o.produto.estoqueAtual " +
                "FROM VendaProdutoItem o " +
                "WHERE (o.vendaProduto.dataEmissao between :inicio and :fim) AND o.vendaProduto.excluida = false AND o.ativo = true";

        String order = " GROUP BY o.produto.id " +
                "ORDER BY " +
                "o.produto.categoriaProduto.nome, o.produto.nome ASC";

        String where = "";

        if(faturado != null && faturado) {
            where += " AND o.vendaProduto.faturado = true ";
        }

        if(cliente != null) {
            where += " AND (o.vendaProduto.cliente.id = " + cliente.getId() + ")";
        }

        return entityManager.createQuery(hql + where + order)
                .setParameter("inicio", inicio)
                .setParameter("fim", fim)
                .getResultList();
    }

}
