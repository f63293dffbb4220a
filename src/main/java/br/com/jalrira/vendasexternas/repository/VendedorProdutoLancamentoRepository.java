/*
 * Repository for VendedorProdutoLancamento entities. Its list query returns only the records whose
 * excluido flag is false, with the latest dataLancamento first.
 */
package br.com.jalrira.vendasexternas.repository;

import br.com.jalrira.vendasexternas.modelo.VendedorProdutoLancamento;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Excluded records stay in the table and are only filtered out here. The inherited findAll still
 * returns them.
 */
@Repository
public interface VendedorProdutoLancamentoRepository extends JpaRepository<VendedorProdutoLancamento, Long> {

    // Listar todos os Lançamentos não excluídos
    @Query("SELECT o FROM VendedorProdutoLancamento o WHERE o.excluido = false ORDER BY o.dataLancamento DESC")
    List<VendedorProdutoLancamento> list();
}
