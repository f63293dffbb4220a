/*
 * Contract for synchronizing the PDV, returning a Boolean outcome.
 */
package br.com.jalrira.administrativo.service;

public interface SincronizacaoPdvService {

    Boolean sincronizaPDV();
}
