/*
 * Declares issuing and removing boletos in batches, the list pending remessa, and date-and-text
 * filtered listings with their total value.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.financeiro.modelo.BoletoEmitido;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface BoletoEmitidoService {

    List<BoletoEmitido> add(List<BoletoEmitido> boletos);

    void delete(List<BoletoEmitido> boletos) throws MaximaException;

    List<BoletoEmitido> remessa();

    List<BoletoEmitido> lista(LocalDate inicio, LocalDate fim, String filtro);

    BigDecimal total(LocalDate inicio, LocalDate fim, String filtro);
}
