/*
 * Declares the operations on raw-material entries (EntradaMateriaPrima) and their items: lookup by
 * id or access key, saving a header together with its item list, delete, filtered listing with a
 * matching total, queries over a date range that feed SPED fiscal records, and a report on entry
 * items.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.bean.EntradaProdutoItemOrderBy;
import br.com.jalrira.estoque.bean.RelatorioEntradaProdutoItemBean;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrimaItem;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.fiscal.sped.bean.BlocoCRegistro190;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface EntradaMateriaPrimaService {

    EntradaMateriaPrima getById(Long idCount);

    EntradaMateriaPrima getByChaveAcesso(String chaveAcesso);

    /**
     * The items are passed separately from the header and saved with it.
     */
    EntradaMateriaPrima salva(EntradaMateriaPrima compra, List<EntradaMateriaPrimaItem> compraItens) throws MaximaException;

    EntradaMateriaPrima delete(EntradaMateriaPrima compra) throws MaximaException;

    List<EntradaMateriaPrimaItem> itens(EntradaMateriaPrima compra);

    List<EntradaMateriaPrima> lista(LocalDate dataInicio, LocalDate dataFim, Boolean excluido, String filtro);

    /**
     * Takes the same four filters as lista, so the total matches that listing.
     */
    BigDecimal totalLista(LocalDate dataInicio, LocalDate dataFim, Boolean excluido, String filtro);

    List<EntradaMateriaPrima> listaSped(LocalDate dataInicio, LocalDate dataFim);

    List<EntradaMateriaPrimaItem> listSpedItens(EntradaMateriaPrima entradaMateriaPrima);

    List<Fornecedor> listaSpedFornecedores(LocalDate dataInicio, LocalDate dataFim);

    List<String> listaSpedTipoUnidades(LocalDate dataInicio, LocalDate dataFim);

    List<MateriaPrima> listaSpedMateriaPrima(LocalDate dataInicio, LocalDate dataFim);

    /**
     * Builds the C190 register records for a single entry.
     */
    List<BlocoCRegistro190> listaSpedRegistro190(EntradaMateriaPrima entradaNotaFiscal);

    BigDecimal valorIcmsSped(LocalDate dataInicio, LocalDate dataFim);

    List<RelatorioEntradaProdutoItemBean> relatorioProdutos(LocalDate dataInicio, LocalDate dataFim, Fornecedor fornecedor, Boolean excluida, EntradaProdutoItemOrderBy orderBy);
}
