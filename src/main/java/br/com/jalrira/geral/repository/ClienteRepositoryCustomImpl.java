/*
 * Builds the report's JPQL text at run time, adding the municipality or seller condition only when
 * that argument is non-null. Spring Data binds this class to ClienteRepository through the Impl
 * suffix on the interface name.
 */
package br.com.jalrira.geral.repository;

import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class ClienteRepositoryCustomImpl implements ClienteRepositoryCustom {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<Cliente> relatorio(Municipio municipio, Vendedor vendedor) {
        // Only active clients are listed; with both arguments null, the result is every active
        // client ordered by name.
        String hql = "SELECT o FROM Cliente o WHERE o.ativo = TRUE ";
        if (municipio != null) {
            hql += " AND o.municipio.id = " + municipio.getId();
        }
        if (vendedor != null) {
            hql += " AND o.vendedor.id = " + vendedor.getId();
        }
        hql += " ORDER BY o.nome";
        // The untyped createQuery returns a raw list, which is returned unchecked as
        // List<Cliente>.
        return entityManager.createQuery(hql).getResultList();
    }
}
