/*
 * Spring Data repository for Promocao that adds a single lookup by code.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.Promocao;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PromocaoRepository extends JpaRepository<Promocao, Long> {

    /**
     * like without wildcards matches the exact code unless the caller includes % itself.
     */
    @Query("SELECT o FROM Promocao o WHERE o.codigo like :codigo")
    Promocao getByCodigo(@Param("codigo") String codigo);

}
