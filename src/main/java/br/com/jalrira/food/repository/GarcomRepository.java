/*
 * Spring Data repository for Garcon keyed by Long, adding a name search filtered by the active
 * flag.
 */
package br.com.jalrira.food.repository;

import br.com.jalrira.food.modelo.Garcon;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GarcomRepository extends JpaRepository<Garcon, Long> {

    /**
     * The name is wrapped in % on both sides, so "jo" matches any name containing it. Inactive
     * waiters are returned by passing ativo false, in id order.
     */
    @Query("SELECT o FROM Garcon o WHERE o.ativo = :ativo and o.nome like %:nome% ORDER BY o.id")
    public List<Garcon> listaPorNome(@Param("nome") String nome, @Param("ativo") boolean ativo);

}
