package br.com.jalrira.estoque.form;

import br.com.jalrira.estoque.modelo.Unidade;

/* Unidade enviada ao Maxima Food (serializada pelo Gson a partir dos campos). */
public class UnidadeForm {

    private final Long id;
    private final String nome;
    private final String sigla;
    private final Boolean ativo;

    public UnidadeForm(Unidade unidade) {
        this.id = unidade.getId();
        this.nome = unidade.getNome();
        this.sigla = unidade.getSigla();
        this.ativo = unidade.getAtivo();
    }
}
