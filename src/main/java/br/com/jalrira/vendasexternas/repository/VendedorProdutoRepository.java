package br.com.jalrira.vendasexternas.repository;

import br.com.jalrira.vendasexternas.modelo.VendedorProduto;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface VendedorProdutoRepository extends JpaRepository<VendedorProduto, Long> {

    // Buscar o saldo do produto em posse do vendedor
    @Query("SELECT o FROM VendedorProduto o WHERE o.vendedor.id = :vendedorId AND o.produto.id = :produtoId")
    VendedorProduto get(@Param("vendedorId") Long vendedorId, @Param("produtoId") Long produtoId);

    // Listar os saldos dos produtos do Vendedor selecionado
    @Query("SELECT o FROM VendedorProduto o WHERE o.vendedor.id = :vendedorId ORDER BY o.produto.nome")
    List<VendedorProduto> list(@Param("vendedorId") Long vendedorId);

    // Listar os saldos dos produtos dos vendedores
    @Query("SELECT o FROM VendedorProduto o ORDER BY o.produto.nome")
    List<VendedorProduto> lista(Pageable pageable);

    // Listar os saldos dos produtos dos vendedores que precisam ser sincronizados
    @Query("SELECT o FROM VendedorProduto o WHERE o.sincronizado is null OR o.sincronizado = false ORDER BY o.id")
    List<VendedorProduto> sincronizar();
}
