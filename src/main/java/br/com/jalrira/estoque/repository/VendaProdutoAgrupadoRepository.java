/*
 * Repository with only the inherited Spring Data CRUD operations for VendaProdutoAgrupado.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.VendaProdutoAgrupado;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VendaProdutoAgrupadoRepository extends JpaRepository<VendaProdutoAgrupado, Long> {
}
