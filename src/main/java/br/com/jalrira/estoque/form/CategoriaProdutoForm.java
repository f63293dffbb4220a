package br.com.jalrira.estoque.form;

import br.com.jalrira.estoque.modelo.CategoriaProduto;

/* Categoria de produto enviada ao Maxima Food (serializada pelo Gson a partir dos campos). */
public class CategoriaProdutoForm {

    private final Long id;
    private final String nome;
    private final Boolean ativo;
    private final Boolean permiteMeioAMeio;

    public CategoriaProdutoForm(CategoriaProduto categoriaProduto) {
        this.id = categoriaProduto.getId();
        this.nome = categoriaProduto.getNome();
        this.ativo = categoriaProduto.getAtivo();
        this.permiteMeioAMeio = categoriaProduto.getPermiteMeioAMeio();
    }
}
