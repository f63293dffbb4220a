/*
 * Queries active Fornecedor rows by name, trade name or document, and runs one bulk update that
 * marks rows with no ativo value as active.
 */
package br.com.jalrira.geral.repository;

import br.com.jalrira.geral.modelo.Fornecedor;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FornecedorRepository extends JpaRepository<Fornecedor, Long> {

    @Query("select o from Fornecedor o where o.ativo = true and (o.nome like :valor or o.fantasia like :valor) order by o.nome")
    public List<Fornecedor> pesquisa(@Param("valor") String valor);

    /**
     * The cnpj argument is matched against the cpf field with LIKE.
     */
    @Query("select o from Fornecedor o where o.ativo = true and o.cpf like :cnpj")
    public List<Fornecedor> getByCnpj(@Param("cnpj") String cnpj);

    /**
     * Runs as a single bulk statement and does not refresh Fornecedor entities already loaded in
     * the persistence context.
     */
    @Modifying
    @Query("UPDATE Fornecedor o SET o.ativo = true WHERE o.ativo is null")
    void setAtivo();
}
