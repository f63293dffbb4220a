/*
 * Contract for looking up a Promocao by its codigo string.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.estoque.modelo.Promocao;

public interface PromocaoService {

	Promocao getByCodigo(String codigo);
}
