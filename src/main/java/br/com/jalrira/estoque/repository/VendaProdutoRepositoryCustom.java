/*
 * Declares the sale queries built at runtime from optional filters, implemented by
 * VendaProdutoRepositoryCustomImpl and exposed through VendaProdutoRepository.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.relatorio.bean.RelatorioVendaProdutoPorDiaBean;
import br.com.jalrira.estoque.relatorio.dto.VendaProdutoGraficoDto;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface VendaProdutoRepositoryCustom {
    /**
     * caixa is a cash register id; null means any register, and the result is null when no sale
     * exists.
     */
    VendaProduto getUltima(Long caixa);
    List<VendaProduto> pesquisa(LocalDate inicio, LocalDate fim, Boolean faturado, Boolean excluida, String filtro);
    BigDecimal totalPesquisa(LocalDate inicio, LocalDate fim, Boolean faturado, Boolean excluida, String filtro);
    BigDecimal liquidoPesquisa(LocalDate inicio, LocalDate fim, Boolean faturado, Boolean excluida, String filtro);
    List<VendaProduto> relatorio(LocalDate inicio,
                                 LocalDate fim,
                                 Boolean faturado,
                                 Cliente cliente,
                                 Vendedor vendedor);
    /**
     * Overloads relatorio with per-day totals instead of sale entities; the two differ only by
     * parameter list.
     */
    List<RelatorioVendaProdutoPorDiaBean> relatorio(LocalDate inicio, LocalDate fim, Vendedor vendedor);
    List<VendaProdutoGraficoDto> grafico(LocalDate inicio, LocalDate fim, Boolean faturado, Cliente cliente);
}
