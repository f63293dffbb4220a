/*
 * Spring Data repository for Comanda entities keyed by Long, with queries over active comandas: a
 * name search and two listings of occupied ones that differ only in their order.
 */
package br.com.jalrira.food.repository;

import br.com.jalrira.food.modelo.Comanda;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MesaRepository extends JpaRepository<Comanda, Long> {

    /**
     * Unlike the other name searches, nome goes to like unchanged, so callers must add any %
     * themselves. A plain "1" matches only the name "1".
     */
    @Query("SELECT o FROM Comanda o WHERE o.ativo = TRUE and o.nome like :nome ORDER BY o.id")
    public List<Comanda> listaPorNome(@Param("nome") String nome);

    /**
     * The cast sorts names as numbers, so "2" comes before "10", where text order would put "10"
     * first.
     */
    @Query("SELECT o FROM Comanda o WHERE o.ativo = true AND o.ocupado = true ORDER BY CAST(o.nome as integer)")
    public List<Comanda> listaComandasOcupadas();

    /**
     * Same filter as above, ordered by ultimaAlteracao, earliest first.
     */
    @Query("SELECT o FROM Comanda o WHERE o.ativo = true AND o.ocupado = true ORDER BY o.ultimaAlteracao")
    public List<Comanda> listaComandasOcupadasOrderEmissao();

}
