/*
 * Lists and searches Veiculo rows. list() returns every row ordered by name, while the filtered
 * forms keep only active vehicles and sort them by plate.
 */
package br.com.jalrira.geral.repository;

import br.com.jalrira.geral.modelo.Veiculo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface VeiculoRepository extends JpaRepository<Veiculo, Long> {

    @Query("select o from Veiculo o order by o.nome")
    public List<Veiculo> list();

    /**
     * Filters by the estado id linked to the vehicle.
     */
    @Query("select o from Veiculo o where o.ativo = true and o.estado.id = :estadoId order by o.placa")
    public List<Veiculo> list(@Param("estadoId") Long estadoId);

    @Query("select o from Veiculo o where o.ativo = true and o.nome like :valor order by o.placa")
    public List<Veiculo> pesquisa(@Param("valor") String valor);
}
