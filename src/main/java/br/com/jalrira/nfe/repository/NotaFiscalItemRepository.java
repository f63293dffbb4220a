/*
 * Spring Data repository for invoice line items (NFeDetalhe), used for listing, bulk deletion and
 * reports. Most queries reach the header through nfeCabecalho and keep lines whose status equals
 * the autorizada argument and whose dataEmissao falls in a date range. Several methods return
 * Object[] rows, which callers must read by column position.
 */
package br.com.jalrira.nfe.repository;

import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.fiscal.modelo.NFeDetalhe;
import br.com.jalrira.fiscal.modelo.NFeStatus;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NotaFiscalItemRepository extends JpaRepository<NFeDetalhe, Long> {

    @Query("SELECT o FROM NFeDetalhe o WHERE o.nfeCabecalho.id = :nfeId ORDER BY o.numeroItem")
    List<NFeDetalhe> listaProdutos(@Param("nfeId") Long nfeId);

    /**
     * Grouping by unidadeComercial returns each unit once. BETWEEN includes both dataInicio and
     * dataFim.
     */
    @Query("SELECT o.unidadeComercial FROM NFeDetalhe o WHERE (o.nfeCabecalho.statusNota = :autorizada ) AND (o.nfeCabecalho.dataEmissao between :dataInicio and :dataFim) GROUP BY o.unidadeComercial")
    List<String> listaTipoUnidade(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada);

    /**
     * Grouping by produto.id returns each product at most once, however many lines it appears on.
     */
    @Query("SELECT o.produto FROM NFeDetalhe o WHERE (o.nfeCabecalho.statusNota = :autorizada ) AND (o.nfeCabecalho.dataEmissao between :dataInicio and :dataFim) GROUP BY o.produto.id")
    List<Produto> listaProduto(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada);

    /**
     * Gives one row per cstIcms/cfop/aliquotaIcms trio of the header, with columns 0–2 for that
     * trio. Columns 3–9 are the sums of valorTotal, baseCalculoIcms, valorIcms, baseCalculoIcmsSt,
     * valorIcmsSt, valorBrutoProdutos minus baseCalculoIcms, and valorIpi. Example: gross 100 and
     * 50 with bases 80 and 50 give column 8 = 20.
     */
    @Query("SELECT cstIcms, cfop, aliquotaIcms, sum(o.valorTotal), sum(o.baseCalculoIcms), sum(o.valorIcms), sum(o.baseCalculoIcmsSt), sum(o.valorIcmsSt), sum(o.valorBrutoProdutos - o.baseCalculoIcms), sum(o.valorIpi)  FROM NFeDetalhe o WHERE o.nfeCabecalho.id = :nfeId GROUP BY o.cstIcms, o.cfop, o.aliquotaIcms")
    List<Object[]> listaSpedRegistro190(@Param("nfeId") Long nfeId);

    /**
     * Bulk delete of one header's lines that bypasses the persistence context.
     */
    @Modifying
    @Query("DELETE FROM NFeDetalhe o WHERE o.nfeCabecalho.id = :nfeId")
    void deleteItens(@Param("nfeId") Long nfeId);

    /**
     * A line must match both the PIS code and the COFINS code exactly.
     */
    @Query("SELECT o FROM NFeDetalhe o WHERE (o.nfeCabecalho.statusNota = :autorizada ) AND (o.nfeCabecalho.dataEmissao between :dataInicio and :dataFim) AND (o.cstPis = :pis AND o.cstCofins = :cofins) ORDER BY o.produto.nome, o.nfeCabecalho.dataEmissao")
    List<NFeDetalhe> monofasicos(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada, @Param("pis") String pis, @Param("cofins") String cofins);

    @Query("SELECT o FROM NFeDetalhe o WHERE (o.nfeCabecalho.statusNota = :autorizada ) AND (o.nfeCabecalho.dataEmissao between :dataInicio and :dataFim) ORDER BY o.produto.nome, o.nfeCabecalho.dataEmissao")
    List<NFeDetalhe> relatorio(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada);

    /**
     * Uses the same filter and order as relatorio. Columns are name, quantity, unit price, line
     * total, emission date and header numero.
     */
    @Query("SELECT o.produto.nome, o.quantidadeComercial, o.valorUnitarioComercial, o.valorTotal, o.nfeCabecalho.dataEmissao, o.nfeCabecalho.numero  FROM NFeDetalhe o WHERE (o.nfeCabecalho.statusNota = :autorizada ) AND (o.nfeCabecalho.dataEmissao between :dataInicio and :dataFim) ORDER BY o.produto.nome, o.nfeCabecalho.dataEmissao")
    List<Object[]> relatorioBean(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada);

    /**
     * Gives one row per product: name, total quantity, average unit price and summed total. The
     * average is unweighted, so lines at 10×1 and 20×3 give 15, not 17.5.
     */
    @Query("SELECT o.produto.nome, sum(o.quantidadeComercial), avg(o.valorUnitarioComercial), sum(o.valorTotal)  FROM NFeDetalhe o WHERE (o.nfeCabecalho.statusNota = :autorizada ) AND (o.nfeCabecalho.dataEmissao between :dataInicio and :dataFim) GROUP BY o.produto.id ORDER BY o.produto.nome, o.nfeCabecalho.dataEmissao")
    List<Object[]> relatorioArupadoBean(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("autorizada") NFeStatus autorizada);

}
