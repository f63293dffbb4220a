package br.com.jalrira.vendasexternas.dto;

import br.com.jalrira.estoque.dto.ProdutoDto;
import br.com.jalrira.geral.dto.VendedorDto;

/**
 * Estoque do produto com o vendedor, como o servidor de vendas externas o devolve na sincronização.
 */
public class VendedorProdutoDto {

    private VendedorDto vendedor;
    private ProdutoDto produto;

    public VendedorDto getVendedor() {
        return vendedor;
    }

    public ProdutoDto getProduto() {
        return produto;
    }
}
