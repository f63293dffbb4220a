/*
 * Spring Data JPA repository for NFC-e number voidings, with only the inherited CRUD methods.
 */
package br.com.jalrira.nfce.repository;

import br.com.jalrira.nfce.modelo.NFCeInutilizacao;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NFCeInutilizacaoRepository extends JpaRepository<NFCeInutilizacao, Long> {

}
