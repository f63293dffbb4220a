/*
 * Spring Data JPA repository for NFC-e headers. It finds the last number used for a series and
 * status, and lists notes filtered by issue date and customer.
 */
package br.com.jalrira.nfce.repository;

import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NFCeRepository extends JpaRepository<NFCeCabecalho, Long> {

    /**
     * Number and series are cast to int so the ordering is numeric: "10" sorts above "9", which
     * string order would reverse. Deleted notes are excluded, and a Pageable of size 1 returns
     * only the highest number.
     */
    @Query("select o.numero from NFCeCabecalho o where cast(o.serie as int) = :serie and o.excluida = false and o.statusNota = :statusNota order by cast(o.numero as int) desc")
    List<String> getUltimoNumero(@Param("serie") Integer serie, @Param("statusNota") NFeStatus statusNota, Pageable pageable);

    /**
     * Both LIKE patterns are used as given, so any wildcards must be in the arguments. A row
     * matches when either field matches, and BETWEEN includes both dates.
     */
    @Query("select o from NFCeCabecalho o where o.excluida = false and (o.dataEmissao between :dataInicio and :dataFim) and (o.cpf like :cpf or o.destinatario like :destinatario) order by cast(o.numero as int) desc")
    List<NFCeCabecalho> lista(@Param("dataInicio") LocalDateTime dataInicio,
                              @Param("dataFim") LocalDateTime dataFim,
                              @Param("cpf") String cpf,
                              @Param("destinatario") String destinatario);

}
