package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaDescontoException;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.TipoMovimentacao;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.food.modelo.Comanda;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface PedidoService {

    /**
     * 
     * Método que retorna o pedido pelo código
     *
     * @param id
     *            Long
     *
     * @return Pedido
     */
    public Pedido getById(Long id);
    /**
     * 
     * Método que retorna um pedido para função de gerar uma venda PDV
     *
     * @param venda VendaProduto
     *
     * @return Pedido
     */
    public Pedido create(VendaProduto venda);
    /**
     * 
     * Método que retorna um pedido para fazer um orçamento
     *
     * @param orcamento Orcamento
     *
     * @return Pedido
     */
    public Pedido create(Orcamento orcamento);
    /**
     * 
     * Método que salva o pedido, para ser feito as alterações dos itens
     *
     * @param pedido Pedido
     *
     * @return Pedido
     */
    public Pedido salva(Pedido pedido);
    /**
     * 
     * Método que salva o desconto do pedido. Se for porcentagem < true> o desconto será calculado sobre o total do pedido
     *
     * @param pedido Pedido
     * @param desconto BigDecimal
     * @param isPorcentagem Boolean
     *
     * @return Pedido
     * @throws MaximaException
     * @throws MaximaDescontoException
     */
    public Pedido atualizaDesconto(Pedido pedido, BigDecimal desconto, Boolean isPorcentagem) throws MaximaException, MaximaDescontoException;
    /**
     * 
     * Método que inicia um pedido novo
     *
     * @param vendedor Vendedor
     * @param cliente Cliente
     * @param data LocalDate
     * @param tipoMovimentacao TipoMovimentacao
     * @param observacao String
     *
     * @throws MaximaException
     *
     * @return Pedido
     */
    public Pedido inicia(Vendedor vendedor, Cliente cliente, LocalDate data, TipoMovimentacao tipoMovimentacao, String observacao) throws MaximaException;
    /**
     * 
     * Método que inicia um pedido novo
     *
     * @param vendedor Vendedor
     * @param cliente Cliente
     * @param data LocalDate
     * @param tipoMovimentacao TipoMovimentacao
     * @param observacao String
     * @param isFiscal Boolean
     *
     * @throws MaximaException
     *
     * @return Pedido
     */
    public Pedido inicia(Vendedor vendedor, Cliente cliente, LocalDate data, TipoMovimentacao tipoMovimentacao, String observacao, Boolean isFiscal) throws MaximaException;
    /**
     * 
     * Método que adiciona um item, atualizando os valores de venda e atualizando o estoque dos produtos em uma venda
     *
     * @param pedido Pedido
     * @param vendedor Vendedor
     * @param produto Produto
     * @param quantidade BigDecimal
     * @param valorUnitario BigDecimal
     * @param valorDesconto BigDecimal
     * @param observacao String
     * @param baixaEstoque Boolean
     * @param aceitaVendaPrecoZerado Boolean
     *
     * @throws MaximaException
     *
     * @return Pedido
     */
    public Pedido addItem(Pedido pedido, Vendedor vendedor, Produto produto,
            BigDecimal quantidade, BigDecimal valorUnitario, BigDecimal valorDesconto, String observacao, Boolean baixaEstoque, Boolean aceitaVendaPrecoZerado) throws MaximaException;
    /**
     * 
     * Método que deleta um item de pedido, atualizando o estoque dos produtos
     *
     * @param item PedidoItem
     *
     * @throws MaximaException
     *
     * @return Pedido
     */
    public Pedido deleteItem(PedidoItem item) throws MaximaException;
    /**
     * 
     * Método que edita um item de pedido, atualizando o estoque dos produtos
     *
     * @param item PedidoItem
     * @param vendedor Vendedor
     * @param quantidade BigDecimal
     * @param precoUnitario BigDecimal
     * @param desconto BigDecimal
     * @param acrescimo BigDecimal
     * @param observacao String
     *
     * @throws MaximaException
     *
     * @return Pedido
     */
    public Pedido editaItem(PedidoItem item, Vendedor vendedor,
            BigDecimal quantidade, BigDecimal precoUnitario, BigDecimal desconto, BigDecimal acrescimo, String observacao) throws MaximaException;
    /**
     * 
     * Método que finaliza um pedido
     *
     * @param pedido Pedido
     *
     * @throws MaximaException
     *
     * @return Pedido
     */
    public Pedido finalizaEntrega(Pedido pedido) throws MaximaException;
    /**
     * 
     * Método que retorna um pedido não excluido não finalizado para uma comanda especifica
     *
     * @param comanda Comanda
     *
     * @return Pedido
     */
    public Pedido getByComanda(Comanda comanda);
    /**
     * 
     * Método que retorna uma lista de itens pertencente ao pedido
     *
     * @param p Pedido
     *
     * @return List<PedidoItem>
     */
    public List<PedidoItem> itens(Pedido p);
    /**
     * 
     * Método que retorna um item do pedido, pesquisada pelo número do item
     *
     * @param id Integer
     * @param pedido Pedido
     *
     * @return PedidoItem
     */
    public PedidoItem getPorNumeroItem(Integer id, Pedido pedido);
    /**
     * 
     * Método que retorna um item do pedido, pesquisada pelo número do item ou código de barras
     *
     * @param id String
     * @param pedido Pedido
     *
     * @return PedidoItem
     */
    public PedidoItem getPorCodigoOuNumeroItem(String id, Pedido pedido);
    /**
     * 
     * Método que cancela um pedido e a comanda.
     *
     * @param pedido Pedido
     *
     * @throws MaximaException
     */
    public void cancela(Pedido pedido)  throws MaximaException;
    
}
