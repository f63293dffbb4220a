/*
 * Spring Data JPA queries over Produto, combined with the runtime-built queries of
 * ProdutoRepositoryCustom, with Spring supplying the implementation of both. Most lookups return
 * only active products. The like parameters are bound exactly as given, so callers add any %
 * wildcards themselves.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.Produto;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProdutoRepository extends JpaRepository<Produto, Long>, ProdutoRepositoryCustom {


    @Query("select o from Produto o order by o.id")
    List<Produto> listaTodos();

    /**
     * Same ordering as listaTodos, but the Pageable limits the result to one page of products
     * sorted by id.
     */
    @Query("select o from Produto o order by o.id")
    List<Produto> lista(Pageable pageable);

    @Query("select o from Produto o where o.ativo = true order by o.nome")
    List<Produto> listaAtivos();

    @Query("select o from Produto o where o.ativo = true order by o.ordem, o.id")
    List<Produto> listaOrdenado();


    /**
     * Returns one product: Spring Data gives null when nothing matches and throws when several
     * active products match, whereas listaPorCodigoDeBarras returns every match.
     */
    @Query("SELECT o FROM Produto o WHERE o.ativo = true AND o.codigo like :codigo")
    Produto getByCodigoBarras(@Param("codigo") String codigoBarras);

    @Query("SELECT o FROM Produto o WHERE o.ativo = true AND o.codigo like :codigo")
    List<Produto> listaPorCodigoDeBarras(@Param("codigo") String codigoBarras);

    @Query("SELECT o FROM Produto o WHERE o.ativo = true AND o.codigoEntrada like :codigo")
    List<Produto> getByCodigoEntrada(@Param("codigo") String codigoEntrada);

    @Query("SELECT o FROM Produto o WHERE o.ativo = true AND o.referencia like :codigo ORDER BY o.nome")
    List<Produto> getByCodigoInterno(@Param("codigo") String codigoInterno);

    /**
     * valor is matched against the name and codigo against both barcode and reference, so the
     * caller can pass a different pattern for each.
     */
    @Query("SELECT o FROM Produto o WHERE o.ativo = true AND (o.nome like :valor or o.codigo like :codigo or o.referencia like :codigo) ORDER BY o.nome")
    List<Produto> pesquisa(@Param("valor") String valor, @Param("codigo") String codigo);

    @Query("SELECT o FROM Produto o WHERE o.ativo = true AND o.balanca = true ORDER BY o.nome")
    List<Produto> listaBalanca();



    /**
     * Products whose sincronizado is null count as not yet synchronized.
     */
    @Query("SELECT o FROM Produto o WHERE o.sincronizado = false or o.sincronizado is null ORDER BY o.id")
    List<Produto> sincronizar();

    @Query("SELECT o FROM Produto o WHERE o.ativo = true ORDER BY o.nome")
    List<Produto> listaSped();

    @Query("SELECT o FROM Produto o ORDER BY o.id")
    List<Produto> manutencao(Pageable pageable);

    @Query("SELECT o FROM Produto o WHERE o.produtoPaiTamanho.id =:produtoPaiId and ativo = true ORDER BY o.id")
    List<Produto> listaProdutosTamanhos(@Param("produtoPaiId") Long produtoPaiId);
    
    /**
     * Unlike most lookups here, this one does not filter on ativo.
     */
    @Query("SELECT o FROM Produto o WHERE o.vendasExternas = TRUE ORDER BY o.id")
    List<Produto> listaAplicativo();

    @Query("SELECT o FROM Produto o WHERE o.uuid like :uuid")
    Produto get(@Param("uuid") String uuid);

    @Query("SELECT o FROM Produto o WHERE o.id = :id")
    Produto get(@Param("id") long id);

}
