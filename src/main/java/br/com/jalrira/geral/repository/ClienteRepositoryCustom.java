/*
 * Declares the hand-written report query that ClienteRepository inherits, which filters active
 * clients by an optional municipality and an optional seller.
 */
package br.com.jalrira.geral.repository;

import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;

import java.util.List;

public interface ClienteRepositoryCustom {

    List<Cliente> relatorio(Municipio municipio, Vendedor vendedor);
}
