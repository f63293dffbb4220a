package br.com.jalrira.geral.dto;

/**
 * Estado (UF) como o servidor de vendas externas devolve na sincronização.
 */
public class EstadoDto {

    private Long id;
    private String uuid;
    private String nome;
    private String sigla;

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getNome() {
        return nome;
    }

    public String getSigla() {
        return sigla;
    }
}
