/*
 * Queries invoice headers by emission date range, for listings, totals and tax sums. Every between
 * filter includes both end dates. The SUM methods return null rather than zero when no row
 * matches, so callers must handle that case. Listing queries skip headers marked excluida; the
 * SPED queries filter on status and operation type instead.
 */
package br.com.jalrira.nfe.repository;

import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Estado;

import com.fincatto.documentofiscal.nfe400.classes.NFTipo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NotaFiscalRepository extends JpaRepository<NFeCabecalho, Long> {

    /**
     * The casts make series matching and ordering numeric, so number 10 sorts above 9 rather than
     * below it as text would. The Pageable caps the rows, so a page of size one yields only the
     * highest number in the series.
     */
    @Query("select o.numero from NFeCabecalho o where cast(o.serie as int) = :serie and o.excluida = false order by cast(o.numero as int) desc")
    public List<String> getUltimoNumero(@Param("serie") Integer serie, Pageable pageable);

    /**
     * The filter is matched with LIKE exactly as given, so the caller supplies any wildcards.
     * Newest emission dates come first.
     */
    @Query("SELECT o FROM NFeCabecalho o WHERE o.excluida = false AND (o.dataEmissao between :inicio and :fim) and o.destinatario like :filtro  ORDER BY o.dataEmissao DESC, o.numero DESC")
    List<NFeCabecalho> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

    /**
     * Uses the same filter as lista, so this sum matches that listing's rows.
     */
    @Query("SELECT SUM(o.valorTotal) FROM NFeCabecalho o WHERE o.excluida = false AND (o.dataEmissao between :inicio and :fim) and o.destinatario like :filtro")
    BigDecimal total(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

    @Query("SELECT o FROM NFeCabecalho o WHERE (o.statusNota = :autorizada and o.tipoOperacao = :tipoOperacao) AND (o.dataEmissao between :dataInicio and :dataFim) order by o.dataEmissao")
    List<NFeCabecalho> listaSped(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada, @Param("tipoOperacao") NFTipo tipoOperacao);

    /**
     * Grouping by client id returns each client once, however many authorized notes it has in the
     * range.
     */
    @Query("SELECT o.cliente FROM NFeCabecalho o WHERE (o.statusNota = :autorizada) AND (o.dataEmissao between :dataInicio and :dataFim) GROUP BY o.cliente.id")
    List<Cliente> listaSpedClientes(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada);

    @Query("SELECT sum(o.valorTotal) FROM NFeCabecalho o WHERE (o.statusNota = :autorizada  and o.tipoOperacao = :tipoOperacao) AND (o.dataEmissao between :dataInicio and :dataFim)")
    BigDecimal valorNotasSped(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada, @Param("tipoOperacao") NFTipo tipoOperacao);

    @Query("SELECT sum(o.valorIcms) FROM NFeCabecalho o WHERE (o.statusNota = :autorizada  and o.tipoOperacao = :tipoOperacao) AND (o.dataEmissao between :dataInicio and :dataFim)")
    BigDecimal valorIcmsSped(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada, @Param("tipoOperacao") NFTipo tipoOperacao);

    @Query("SELECT sum(o.valorIcmsSt) FROM NFeCabecalho o WHERE (o.statusNota = :autorizada  and o.tipoOperacao = :tipoOperacao) AND (o.dataEmissao between :dataInicio and :dataFim)")
    BigDecimal valorIcmsStSped(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada, @Param("tipoOperacao") NFTipo tipoOperacao);

    /**
     * The path through cliente, municipio and estado is joined as an inner join, so notes without
     * a client or municipality are left out of the sum.
     */
    @Query("SELECT sum(o.valorIcmsSt) FROM NFeCabecalho o WHERE o.cliente.municipio.estado.sigla = :uf AND (o.statusNota = :autorizada  and o.tipoOperacao = :tipoOperacao) AND (o.dataEmissao between :dataInicio and :dataFim)")
    BigDecimal valorUfIcmsStSped(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("uf") String uf, @Param("autorizada") NFeStatus autorizada, @Param("tipoOperacao") NFTipo tipoOperacao);

    /**
     * Returns each state once among authorized notes with ICMS-ST above zero, whatever their
     * operation type.
     */
    @Query("SELECT o.cliente.municipio.estado FROM NFeCabecalho o WHERE (o.statusNota = :autorizada ) AND (o.dataEmissao between :dataInicio and :dataFim) AND o.valorIcmsSt > 0 GROUP BY o.cliente.municipio.estado.id")
    List<Estado> listaUfIcmsStSped(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada);

    /**
     * Like lista but filtered by status instead of recipient text.
     */
    @Query("SELECT o FROM NFeCabecalho o WHERE o.excluida = false AND (o.dataEmissao between :inicio and :fim) and o.statusNota = :autorizada  ORDER BY o.dataEmissao DESC, o.numero DESC")
    List<NFeCabecalho> autorizadas(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("autorizada") NFeStatus autorizada);

    /**
     * Covers every client; the overload below narrows the same query to one client id.
     */
    @Query("SELECT o FROM NFeCabecalho o WHERE o.excluida = false AND (o.dataEmissao between :inicio and :fim) ORDER BY o.dataEmissao DESC, o.numero DESC")
    List<NFeCabecalho> relatorio(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim);
    
    @Query("SELECT o FROM NFeCabecalho o WHERE o.excluida = false AND (o.dataEmissao between :inicio and :fim) and o.cliente.id = :clienteId ORDER BY o.dataEmissao DESC, o.numero DESC")
    List<NFeCabecalho> relatorio(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("clienteId") Long clienteId);
}
