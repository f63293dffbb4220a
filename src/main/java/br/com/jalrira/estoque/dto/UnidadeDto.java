package br.com.jalrira.estoque.dto;

/**
 * Retorno do servidor de vendas externas após sincronizar uma unidade (JSON lido pelo Gson).
 */
public class UnidadeDto {

    private Long id;
    private String uuid;
    private String nome;

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getNome() {
        return nome;
    }
}
