/*
 * Repository with only the inherited Spring Data CRUD operations for VendaProdutoCombo.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.VendaProdutoCombo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VendaProdutoComboRepository extends JpaRepository<VendaProdutoCombo, Long> {

}
