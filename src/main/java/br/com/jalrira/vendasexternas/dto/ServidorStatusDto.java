package br.com.jalrira.vendasexternas.dto;

/**
 * Resposta do servidor de vendas externas em api/status.
 */
public class ServidorStatusDto {

    private Boolean sucesso;

    public Boolean getSucesso() {
        return Boolean.TRUE.equals(sucesso);
    }
}
