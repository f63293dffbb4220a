/*
 * JPA entity for one line of a sale. It links to the sale, an optional order item, the product and
 * the seller, and it stores quantity, prices, discount, freight, line total, unit costs,
 * timestamps and two flags. Derived getters compute the product cost, service cost and gross value
 * through multiplica, which rounds each result to cents. Display getters return "" instead of null
 * when the product or seller is absent, and VendaProdutoPrinter reads these getters to lay out
 * each receipt line.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.geral.modelo.Vendedor;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class VendaProdutoItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private VendaProduto vendaProduto;
    @ManyToOne
    private PedidoItem pedidoItem;
    @ManyToOne
    private Produto produto;
    @ManyToOne
    private Vendedor vendedor;
    private Integer numItem;
    private String descricao;
    private String unidade;
    private String observacao;
    /**
     * Quantity and unit price keep four decimals in the column (e.g. 2.5000 units at 3.1250),
     * while the products that multiplica returns are cut to two.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal precoUnitario = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal frete = BigDecimal.ZERO;
    /**
     * Stored as given: no method here derives it from quantity, price, discount or freight, and
     * the receipt prints this value as the line total.
     */
    private BigDecimal precoTotal = BigDecimal.ZERO;
    /**
     * Unit costs also keep four decimals; getCustoTotalProdutos and getCustoTotalServicos multiply
     * them by quantidade.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal precoCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal servicoCusto = BigDecimal.ZERO;
    private LocalDateTime dataMovimento;
    private LocalDateTime dataExclusao;
    /**
     * Both flags start with non-null values, but as Boolean objects a setter can still make them
     * null.
     */
    private Boolean ativo = Boolean.TRUE;
    private Boolean brinde = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public VendaProduto getVendaProduto() {
        return vendaProduto;
    }

    public void setVendaProduto(VendaProduto vendaProduto) {
        this.vendaProduto = vendaProduto;
    }

    public PedidoItem getPedidoItem() {
        return pedidoItem;
    }

    public void setPedidoItem(PedidoItem pedidoItem) {
        this.pedidoItem = pedidoItem;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Vendedor getVendedor() {
        return vendedor;
    }

    public void setVendedor(Vendedor vendedor) {
        this.vendedor = vendedor;
    }

    public Integer getNumItem() {
        return numItem;
    }

    public void setNumItem(Integer numItem) {
        this.numItem = numItem;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getPrecoUnitario() {
        return precoUnitario;
    }

    public void setPrecoUnitario(BigDecimal precoUnitario) {
        this.precoUnitario = precoUnitario;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getFrete() {
        return frete;
    }

    public void setFrete(BigDecimal frete) {
        this.frete = frete;
    }

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }

    public void setPrecoTotal(BigDecimal precoTotal) {
        this.precoTotal = precoTotal;
    }

    public BigDecimal getPrecoCusto() {
        return precoCusto;
    }

    public void setPrecoCusto(BigDecimal precoCusto) {
        this.precoCusto = precoCusto;
    }

    public BigDecimal getServicoCusto() {
        return servicoCusto;
    }

    public void setServicoCusto(BigDecimal servicoCusto) {
        this.servicoCusto = servicoCusto;
    }

    public LocalDateTime getDataMovimento() {
        return dataMovimento;
    }

    public void setDataMovimento(LocalDateTime dataMovimento) {
        this.dataMovimento = dataMovimento;
    }

    public LocalDateTime getDataExclusao() {
        return dataExclusao;
    }

    public void setDataExclusao(LocalDateTime dataExclusao) {
        this.dataExclusao = dataExclusao;
    }

    public Boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public Boolean getBrinde() {
        return brinde;
    }

    public void setBrinde(Boolean brinde) {
        this.brinde = brinde;
    }

    /** Custo das mercadorias do item (custo unitario x quantidade). */
    public BigDecimal getCustoTotalProdutos() {
        return multiplica(precoCusto, quantidade);
    }

    /** Custo dos servicos do item (custo unitario x quantidade). */
    public BigDecimal getCustoTotalServicos() {
        return multiplica(servicoCusto, quantidade);
    }

    /**
     * Adds two amounts that are each already rounded to cents, so the result can differ by a cent
     * from rounding the combined cost once. For example, 0.125 + 0.125 gives 0.12 + 0.12 = 0.24,
     * not 0.25.
     */
    public BigDecimal getCustoTotal() {
        return getCustoTotalProdutos().add(getCustoTotalServicos());
    }

    public String getDescricaoCompleta() {
        // A blank or whitespace-only note is ignored. Otherwise the trimmed note goes in
        // parentheses, so "PARAFUSO" with note " 10MM " gives "PARAFUSO (10MM)".
        if (observacao == null || observacao.trim().isEmpty()) {
            return descricao;
        }
        return descricao + " (" + observacao.trim() + ")";
    }

    /** Valor bruto do item: quantidade x preco unitario. */
    public BigDecimal getPrecoTotalBruto() {
        // Gross value from price and quantity only; desconto and frete are not applied here.
        return multiplica(precoUnitario, quantidade);
    }

    public Boolean getServico() {
        // Returns false when there is no product or its flag is null, so the result is never null.
        return produto != null && Boolean.TRUE.equals(produto.getServico());
    }

    public String getCodigoProduto() {
        // Returns "" when no product is linked; otherwise returns the product's own code as it is.
        return produto == null ? "" : produto.getCodigo();
    }

    public String getFuncionario() {
        // Seller name, or "" when the item has no seller.
        return vendedor == null ? "" : vendedor.getNome();
    }

    /**
     * Serves all three derived amounts. A null on either side gives zero; otherwise the product is
     * rounded to two decimals with HALF_EVEN, so 0.1250 x 1 becomes 0.12 and 0.1350 x 1 becomes
     * 0.14.
     */
    private static BigDecimal multiplica(BigDecimal valor, BigDecimal quantidade) {
        if (valor == null || quantidade == null) {
            return BigDecimal.ZERO;
        }
        return valor.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
    }
}
