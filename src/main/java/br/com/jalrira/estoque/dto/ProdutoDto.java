package br.com.jalrira.estoque.dto;

/**
 * Retorno do servidor de vendas externas após sincronizar um produto (JSON lido pelo Gson).
 */
public class ProdutoDto {

    private Long id;
    private String uuid;
    private String nome;
    private Boolean vendasExternas;

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getNome() {
        return nome;
    }

    public boolean getVendasExternas() {
        return Boolean.TRUE.equals(vendasExternas);
    }
}
