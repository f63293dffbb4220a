/*
 * Declares lookup, open and filtered listings, total, creation from a header plus parcels, soft
 * removal, guarded edit and a report over ContaPagarParcela records.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface ContaPagarParcelaService {

    ContaPagarParcela load(Long id);

    List<ContaPagarParcela> listEmAberto();

    List<ContaPagarParcela> lista(LocalDate inicio, LocalDate fim, String filtro);

    /**
     * Passing a null formaPagamento gives the same result as the three-argument overload.
     */
    List<ContaPagarParcela> lista(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento);

    BigDecimal total(LocalDate inicio, LocalDate fim, String filtro);

    /**
     * Creates one ContaPagar header from these fields and stores every given parcel under it.
     * Fornecedor is required.
     */
    void add(Fornecedor fornecedor, CentroCusto centroCusto, LocalDate dataEmissao,
            String numeroNota, List<ContaPagarParcela> parcelas) throws MaximaValidacaoException;

    void remove(ContaPagarParcela contaPagarParcela) throws MaximaValidacaoException;

    ContaPagarParcela salvaEdicao(ContaPagarParcela contaPagarParcela) throws MaximaValidacaoException;

    List<ContaPagarParcela> relatorio(LocalDate inicio, LocalDate fim, Fornecedor fornecedor, CentroCusto centroCusto, FormaPagamento formaPagamento);
}
