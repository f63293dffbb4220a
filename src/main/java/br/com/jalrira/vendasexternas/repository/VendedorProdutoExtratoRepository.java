/*
 * Reads a seller's product movement records (VendedorProdutoExtrato) for a date range. Both bounds
 * are inclusive; for example, equal dataInicial and dataFinal select a single day. Results are
 * ordered by product name and then by dataMovimento, so each product's movements appear together
 * in date order. The second overload adds a product id and returns only that product's movements.
 */
package br.com.jalrira.vendasexternas.repository;

import br.com.jalrira.vendasexternas.modelo.VendedorProdutoExtrato;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Both extrato overloads have the same name, and the arguments choose between them. Three
 * arguments (seller id, start date, end date) cover every product. Four arguments add produtoId
 * before the dates.
 */
@Repository
public interface VendedorProdutoExtratoRepository extends JpaRepository<VendedorProdutoExtrato, Long> {

    // Listar Movimento de vendedor por produto no período
    @Query("SELECT o FROM VendedorProdutoExtrato o WHERE o.vendedor.id = :vendedorId AND (o.dataMovimento BETWEEN :dataInicial AND :dataFinal) ORDER BY o.produto.nome, o.dataMovimento")
    List<VendedorProdutoExtrato> extrato(@Param("vendedorId") Long vendedorId,
                                         @Param("dataInicial") LocalDate dataInicial,
                                         @Param("dataFinal") LocalDate dataFinal);

    // Listar Movimento de vendedor no período filtrando pelo produto
    @Query("SELECT o FROM VendedorProdutoExtrato o WHERE o.vendedor.id = :vendedorId AND o.produto.id = :produtoId AND (o.dataMovimento BETWEEN :dataInicial AND :dataFinal) ORDER BY o.produto.nome, o.dataMovimento")
    List<VendedorProdutoExtrato> extrato(@Param("vendedorId") Long vendedorId,
                                         @Param("produtoId") Long produtoId,
                                         @Param("dataInicial") LocalDate dataInicial,
                                         @Param("dataFinal") LocalDate dataFinal);
}
