package br.com.jalrira.geral.dto;

/**
 * Estado (UF) como o servidor de vendas externas o devolve na sincronização.
 */
public class EstadoDto {

    private String nome;

    public String getNome() {
        return nome;
    }
}
