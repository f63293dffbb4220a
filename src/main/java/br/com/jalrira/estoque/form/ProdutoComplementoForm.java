/*
 * Copies a product complement into a flat, immutable object whose fields become the JSON that is
 * sent. The category and unit objects are replaced by their ids.
 */
package br.com.jalrira.estoque.form;

import br.com.jalrira.estoque.modelo.ProdutoComplemento;

import java.math.BigDecimal;

/* Complemento de produto enviado ao Maxima Food (serializado pelo Gson a partir dos campos). */
public class ProdutoComplementoForm {

    private final Long id;
    private final String nome;
    private final Long categoriaProdutoId;
    private final Long unidadeId;
    private final BigDecimal precoVenda;
    private final Boolean ativo;

    public ProdutoComplementoForm(ProdutoComplemento complemento) {
        this.id = complemento.getId();
        this.nome = complemento.getNome();
        // A missing category or unit becomes a null id instead of raising an error, so incomplete
        // complements can still be serialized.
        this.categoriaProdutoId = complemento.getCategoriaProduto() == null ? null : complemento.getCategoriaProduto().getId();
        this.unidadeId = complemento.getUnidade() == null ? null : complemento.getUnidade().getId();
        this.precoVenda = complemento.getPrecoVenda();
        this.ativo = complemento.getAtivo();
    }
}
