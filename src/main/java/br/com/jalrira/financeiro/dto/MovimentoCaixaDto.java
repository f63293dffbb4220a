package br.com.jalrira.financeiro.dto;

/* Movimento de caixa devolvido pelo ERP após a sincronização: id é o código no ERP. */
public class MovimentoCaixaDto {

    private Long id;

    public Long getId() {
        return id;
    }
}
