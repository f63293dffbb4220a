/*
 * Immutable entry of the synchronization log shown on screen, pairing a timestamp with a
 * description; its natural order puts the newest first.
 */
package br.com.jalrira.vendasexternas.dto;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Linha do registro da tela de sincronização; as mais recentes primeiro.
 */
public class VendasExternasSincronizacaoDto implements Comparable<VendasExternasSincronizacaoDto> {

    private final LocalDateTime dataHora;
    private final String descricao;

    public VendasExternasSincronizacaoDto(LocalDateTime dataHora, String descricao) {
        this.dataHora = dataHora;
        this.descricao = descricao;
    }

    public String getDataOperacao() {
        // The format is day/month/year with a 24-hour clock, using a new formatter per call; a
        // null dataHora throws here.
        return dataHora.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
    }

    public String getDescricao() {
        return descricao;
    }

    @Override
    public int compareTo(VendasExternasSincronizacaoDto o) {
        // The operands are swapped so later times sort first; equal timestamps compare as 0 and
        // keep no further order.
        return o.dataHora.compareTo(dataHora);
    }
}
