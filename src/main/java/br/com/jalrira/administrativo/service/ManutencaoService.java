/*
 * Declares a single no-argument operation, atualizaBD, with no result or checked exception.
 */
package br.com.jalrira.administrativo.service;

public interface ManutencaoService {

	void atualizaBD();
}
