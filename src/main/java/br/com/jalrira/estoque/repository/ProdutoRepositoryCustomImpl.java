/*
 * Builds HQL for product searches and reports by appending optional AND clauses to a base query,
 * then runs it through the injected EntityManager. Each method joins base, filters and ORDER BY in
 * that order. Text filters are bound as parameters with % wildcards added here, while the category
 * id is written into the query string. pesquisa picks its matching style from
 * MaximaConfig.getProdutoPesquisa().
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class ProdutoRepositoryCustomImpl implements ProdutoRepositoryCustom {

    /**
     * Container-managed EntityManager injected by JPA and used by every method.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<Produto> pesquisa(CategoriaProduto categoriaProduto, Boolean ativo, Boolean estoquePositivo, Boolean servico, String filtro, String filtro2) {

        // When enabled, a name must start with filtro or contain a word starting with it: for
        // filtro "cafe", "cafe%" matches "cafeteira" and "% cafe%" matches "po de cafe", but
        // "descafeinado" is not matched. observacao only gets the prefix pattern.
        if (MaximaConfig.getProdutoPesquisa()) {
            // matches names starting with the filter or containing a word that starts with it
            String hql = "SELECT o FROM Produto o WHERE (o.nome LIKE :filtro OR o.nome like :filtroPalavra OR o.observacao LIKE :filtro) ";
            String where = "";
            // A null or empty filtro2 adds no clause, and :filtro2 is then left unbound, because
            // JPA rejects setParameter for a name the query does not contain.
            boolean temFiltro2 = filtro2 != null && !filtro2.isEmpty();
            if(temFiltro2) {
                where += " AND (o.nome LIKE :filtro2 OR o.observacao LIKE :filtro2) ";
            }
            if (categoriaProduto != null) {
                where += " AND o.categoriaProduto.id = " + categoriaProduto.getId() + "";
            }
            // A null or false ativo, estoquePositivo or servico means no restriction, not a filter
            // for false values.
            if (ativo != null && ativo) {
                where += " AND o.ativo = true ";
            }
            if (estoquePositivo != null && estoquePositivo) {
                where += " AND o.estoqueAtual > 0 ";
            }
            if (servico != null && servico) {
                where += " AND o.servico = true ";
            }

            String orderBy = " ORDER BY o.nome";
            System.out.println("== SQL FIND PRODUTO: " + hql + where + orderBy);
            Query query = entityManager.createQuery(hql + where + orderBy);
            query.setParameter("filtro", filtro + "%");
            // The space before the filter makes the match start at a word boundary inside the
            // name.
            query.setParameter("filtroPalavra", "% " + filtro + "%");
            if (temFiltro2) {
                query.setParameter("filtro2", filtro2 + "%");
            }
            return query.getResultList();
        } else {
            String hql = "SELECT o FROM Produto o WHERE (o.nome LIKE :filtro OR o.observacao LIKE :filtro) ";
            String where = "";
            boolean temFiltro2 = filtro2 != null && !filtro2.isEmpty();
            if(temFiltro2) {
                where += " AND (o.nome LIKE :filtro2 OR o.observacao LIKE :filtro2) ";
            }
            if (categoriaProduto != null) {
                where += " AND o.categoriaProduto.id = " + categoriaProduto.getId() + "";
            }
            if (ativo != null && ativo) {
                where += " AND o.ativo = true ";
            }
            if (estoquePositivo != null && estoquePositivo) {
                where += " AND o.estoqueAtual > 0 ";
            }
            if (servico != null && servico) {
                where += " AND o.servico = true ";
            }

            String orderBy = " ORDER BY o.nome";
            System.out.println("== SQL FIND PRODUTO: " + hql + where + orderBy);
            Query query = entityManager.createQuery(hql + where + orderBy);
            // Here both filters match anywhere in the text, so "cafe" also matches "descafeinado".
            query.setParameter("filtro", "%" + filtro + "%");
            if (temFiltro2) {
                query.setParameter("filtro2", "%" + filtro2 + "%");
            }
            return query.getResultList();
        }
    }


    @Override
    public List<Produto> relatorioListaProduto(CategoriaProduto categoriaProduto, Boolean emEstoque, Boolean estoqueBaixo, String descricao) {
        String hql = "SELECT o FROM Produto o WHERE o.ativo = true ";
        String where = "";
        if(categoriaProduto != null) {
            where += "  AND o.categoriaProduto.id = "+ categoriaProduto.getId();
        }
        if (emEstoque != null && emEstoque) {
            where += " AND o.estoqueAtual > 0";
        }
        // Compares each product's stock with its own minimum; with emEstoque also set, only
        // products with stock above zero but below their minimum remain.
        if (estoqueBaixo != null && estoqueBaixo) {
            where += " AND o.estoqueAtual < o.estoqueMinimo";
        }
        boolean temDescricao = descricao != null && !descricao.isEmpty();
        if(temDescricao) {
            where += " AND o.nome like :descricao";
        }
        String orderBy = " ORDER BY o.categoriaProduto.nome, o.nome";

        Query query = entityManager.createQuery(hql + where + orderBy);
        if (temDescricao) {
            query.setParameter("descricao", "%" + descricao + "%");
        }
        return query.getResultList();
    }

    @Override
    public Produto ultimoId() {

        // Sorting by id descending and keeping one row returns the newest product without loading
        // the rest.
        String hql = "SELECT o FROM Produto o ORDER BY o.id DESC";
        List<Produto> produtos = entityManager.createQuery(hql).setMaxResults(1).getResultList();

        if (produtos.isEmpty()) {
            return null;
        }

        return produtos.get(0);
    }

    @Override
    public List<Produto> lista(CategoriaProduto categoriaProduto, Boolean estoquePositivo) {
        // categoriaProduto must be non-null here, because its id is read without the null check
        // the report methods use.
        String hql = "SELECT o FROM Produto o WHERE o.ativo = TRUE and o.categoriaProduto.id = "+ categoriaProduto.getId() + "";
        String where = "";
        if (estoquePositivo != null && estoquePositivo) {
            where += " AND o.estoqueAtual > 0 ";
        }
        String orderBy = " ORDER BY o.nome";
        return entityManager.createQuery(hql + where + orderBy).getResultList();
    }

    @Override
    public List<Produto> relatorioTabelaPreco(CategoriaProduto categoriaProduto, Boolean orderCodigo) {
        String hql = "SELECT o FROM Produto o WHERE o.ativo = true ";
        String where = "";
        if(categoriaProduto != null) {
            where += "  AND o.categoriaProduto.id = "+ categoriaProduto.getId();
        }

        String orderBy = " ORDER BY o.nome";
        // orderCodigo is unboxed, so it must be non-null. Sorting by length first puts "9" before
        // "10", where plain text order would put "10" first.
        if(orderCodigo) {
            orderBy = " ORDER BY length(o.codigo), o.codigo";
        }

        return entityManager.createQuery(hql + where + orderBy).getResultList();
    }

    @Override
    public List<Produto> relatorioEstoqueBaixo(CategoriaProduto categoriaProduto) {
        // Products with a minimum of zero never appear, so only products with a configured minimum
        // can count as low.
        String hql = "SELECT o FROM Produto o WHERE o.ativo = true AND (o.estoqueMinimo > 0 AND o.estoqueAtual < o.estoqueMinimo)";
        String where = "";
        if(categoriaProduto != null) {
            where += "  AND o.categoriaProduto.id = "+ categoriaProduto.getId();
        }

        String orderBy = " ORDER BY o.categoriaProduto.nome, o.nome";


        return entityManager.createQuery(hql + where + orderBy).getResultList();
    }
}
