package br.com.jalrira.geral.dto;

/**
 * Município como o servidor de vendas externas o devolve (sincronização e cliente dos pedidos).
 */
public class MunicipioDto {

    private String uuid;
    private String nome;

    public String getUuid() {
        return uuid;
    }

    public String getNome() {
        return nome;
    }
}
