package br.com.jalrira.fiscal.service;

import br.com.jalrira.fiscal.modelo.EntradaCTe;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Contract for saving, soft-deleting and finding EntradaCTe records, a filtered list with its
 * value total, and the period listings named Sped.
 */
public interface EntradaCTeService {

	EntradaCTe salva(EntradaCTe entradaCTe);

	void delete(EntradaCTe entradaCTe);

	EntradaCTe getByChaveAcesso(String chaveAcesso);

	EntradaCTe getById(Long entradaId);

	List<EntradaCTe> lista(LocalDate dataInicio, LocalDate dataFim, Boolean excluida, String filtro);

	/**
	 * Totals the same filters as lista, so a list and its sum can be shown together.
	 */
	BigDecimal totalLista(LocalDate dataInicio, LocalDate dataFim, Boolean excluida, String filtro);

	List<EntradaCTe> listaEmitenteSped(LocalDate dataInicio, LocalDate dataFim);

	List<EntradaCTe> listaSped(LocalDate dataInicio, LocalDate dataFim);

}
