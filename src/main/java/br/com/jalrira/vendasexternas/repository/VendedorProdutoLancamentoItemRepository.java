/*
 * Repository for VendedorProdutoLancamentoItem entities. It adds a query that returns the items of
 * one lancamento, skipping items flagged excluido, ordered by id.
 */
package br.com.jalrira.vendasexternas.repository;

import br.com.jalrira.vendasexternas.modelo.VendedorProdutoLancamentoItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * list returns an empty list when the lancamentoId is unknown or when all of its items are
 * excluded.
 */
@Repository
public interface VendedorProdutoLancamentoItemRepository extends JpaRepository<VendedorProdutoLancamentoItem, Long> {

    // Listar itens do lançamento
    @Query("SELECT o FROM VendedorProdutoLancamentoItem o WHERE o.excluido = false AND o.lancamento.id = :lancamentoId ORDER BY o.id")
    List<VendedorProdutoLancamentoItem> list(@Param("lancamentoId") Long lancamentoId);
}
