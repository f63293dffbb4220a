/*
 * Spring Data repository for Entregador keyed by Long, adding a name search filtered by the active
 * flag.
 */
package br.com.jalrira.food.repository;

import br.com.jalrira.delivery.modelo.Entregador;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EntregadorRepository extends JpaRepository<Entregador, Long> {

    /**
     * The name is wrapped in % on both sides, so "an" matches "Ana" and "Juliano". Results come
     * back in id order, not name order.
     */
    @Query("SELECT o FROM Entregador o WHERE o.ativo = :ativo and o.nome like %:nome% ORDER BY o.id")
    public List<Entregador> listaPorNome(@Param("nome") String nome, @Param("ativo") boolean ativo);

}
