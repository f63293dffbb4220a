/*
 * Spring Data repository for DepartamentoImpressora keyed by Long, adding to the inherited CRUD
 * methods one JPQL listing of active records sorted by name.
 */
package br.com.jalrira.food.repository;

import br.com.jalrira.food.modelo.DepartamentoImpressora;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DepartamentoImpressoraRepository extends JpaRepository<DepartamentoImpressora, Long> {

    @Query("SELECT o FROM DepartamentoImpressora o WHERE o.ativo = true ORDER BY o.nome")
    public List<DepartamentoImpressora> listaAtivos();
}
