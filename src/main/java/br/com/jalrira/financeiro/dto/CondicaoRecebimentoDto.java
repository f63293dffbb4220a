package br.com.jalrira.financeiro.dto;

/* Condição de recebimento devolvida pela API de vendas externas após a sincronização. */
public class CondicaoRecebimentoDto {

    private String nome;

    public String getNome() {
        return nome;
    }
}
