package br.com.jalrira.geral.dto;

/**
 * Vendedor como o servidor de vendas externas o devolve (sincronização e vendedor dos pedidos).
 * O id é o do cadastro local, enviado na sincronização.
 */
public class VendedorDto {

    private Long id;
    private String uuid;
    private String nome;
    private Boolean ativo = Boolean.TRUE;

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getNome() {
        return nome;
    }

    public Boolean getAtivo() {
        return Boolean.TRUE.equals(ativo);
    }
}
