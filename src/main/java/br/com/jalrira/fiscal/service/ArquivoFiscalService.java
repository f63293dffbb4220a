/*
 * Contract for saving, deleting, fetching by id or access key, and filtering ArquivoFiscal
 * records.
 */
package br.com.jalrira.fiscal.service;

import br.com.jalrira.fiscal.modelo.ArquivoFiscal;

import java.util.List;

public interface ArquivoFiscalService {

	ArquivoFiscal salva(ArquivoFiscal arquivoFiscal);

	void delete(ArquivoFiscal arquivoFiscal);

	ArquivoFiscal getByChaveAcesso(String chaveAcesso);

	ArquivoFiscal getById(Long arquivoId);

	List<ArquivoFiscal> lista(String filtro);

}
