/*
 * Copies a product into a flat, immutable object whose fields become the JSON that is sent. Scalar
 * values are taken as they are, and the category and unit are reduced to their ids.
 */
package br.com.jalrira.estoque.form;

import br.com.jalrira.estoque.modelo.Produto;

import java.math.BigDecimal;

/* Produto enviado ao Maxima Food (serializado pelo Gson a partir dos campos). */
public class ProdutoForm {

    private final Long id;
    private final String codigo;
    private final String nome;
    private final String observacao;
    private final String composicao;
    private final Long categoriaProdutoId;
    private final Long unidadeId;
    private final BigDecimal precoVenda;
    private final Boolean ativo;
    private final Boolean destaque;
    private final Integer ordem;

    public ProdutoForm(Produto produto) {
        this.id = produto.getId();
        this.codigo = produto.getCodigo();
        this.nome = produto.getNome();
        this.observacao = produto.getObservacao();
        this.composicao = produto.getComposicao();
        // Null checks keep a product without a category or unit serializable, with null ids,
        // instead of failing in the constructor.
        this.categoriaProdutoId = produto.getCategoriaProduto() == null ? null : produto.getCategoriaProduto().getId();
        this.unidadeId = produto.getUnidade() == null ? null : produto.getUnidade().getId();
        this.precoVenda = produto.getPrecoVenda();
        // ativo is read through isAtivo while the other flags use get accessors. Both end up as
        // Boolean fields in the output.
        this.ativo = produto.isAtivo();
        this.destaque = produto.getDestaque();
        this.ordem = produto.getOrdem();
    }
}
