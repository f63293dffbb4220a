package br.com.jalrira.geral.dto;

/**
 * Município como o servidor de vendas externas o devolve (sincronização e cliente dos pedidos).
 */
public class MunicipioDto {

    private Long id;
    private String uuid;
    private String nome;
    private String codigoIBGE;

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getNome() {
        return nome;
    }

    public String getCodigoIBGE() {
        return codigoIBGE;
    }
}
