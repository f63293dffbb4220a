/*
 * Persists one line of an order, pointing at its Pedido, the Produto sold and a Vendedor. It keeps
 * its own codigo, descricao and unidade text along with quantity, prices, costs and several flags.
 * Most members just read or store fields. The computed getters derive line costs by multiplying
 * each unit cost by quantidade through multiplica, which turns a null operand into zero and rounds
 * to two decimals; getCustoTotal then adds the two results. getDescricaoCompleta and
 * getQuantidadeFormatada build display text from the stored fields.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.utils.MaximaNumber;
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
public class PedidoItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The link runs from item to order only: Pedido has no collection of items, so the items of an
     * order are reached from this side.
     */
    @ManyToOne
    private Pedido pedido;
    @ManyToOne
    private Produto produto;
    @ManyToOne
    private Vendedor vendedor;
    private Integer numItem;
    private String codigo;
    private String descricao;
    private String unidade;
    private String observacao;
    /**
     * quantidade, precoUnitario, precoCusto and servicoCusto are declared with scale 4, while
     * desconto, frete and precoTotal use the provider's default column definition.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal precoUnitario = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal frete = BigDecimal.ZERO;
    /**
     * precoTotal is a stored value: no method here derives it from quantidade, precoUnitario,
     * desconto or frete, so it changes only through setPrecoTotal.
     */
    private BigDecimal precoTotal = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal precoCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal servicoCusto = BigDecimal.ZERO;
    private LocalDateTime dataMovimento;
    private LocalDateTime dataExclusao;
    /**
     * The flag getters below return these wrappers unchanged, so a null passed to a setter comes
     * back as null.
     */
    private Boolean excluido = Boolean.FALSE;
    private Boolean editado = Boolean.FALSE;
    private Boolean brinde = Boolean.FALSE;
    private Boolean promocao = Boolean.FALSE;
    private Boolean troca = Boolean.FALSE;
    private Boolean trocaDino = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Pedido getPedido() {
        return pedido;
    }

    public void setPedido(Pedido pedido) {
        this.pedido = pedido;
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

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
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

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }

    public Boolean getEditado() {
        return editado;
    }

    public void setEditado(Boolean editado) {
        this.editado = editado;
    }

    public Boolean getBrinde() {
        return brinde;
    }

    public void setBrinde(Boolean brinde) {
        this.brinde = brinde;
    }

    public Boolean getPromocao() {
        return promocao;
    }

    public void setPromocao(Boolean promocao) {
        this.promocao = promocao;
    }

    public Boolean getTroca() {
        return troca;
    }

    public void setTroca(Boolean troca) {
        this.troca = troca;
    }

    public Boolean getTrocaDino() {
        return trocaDino;
    }

    public void setTrocaDino(Boolean trocaDino) {
        this.trocaDino = trocaDino;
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
     * Adds two amounts already rounded to two decimals, so the result can differ from rounding
     * once. With precoCusto 0.125, servicoCusto 0.125 and quantidade 1, each part rounds half-even
     * to 0.12, giving a total of 0.24 rather than 0.25.
     */
    public BigDecimal getCustoTotal() {
        return getCustoTotalProdutos().add(getCustoTotalServicos());
    }

    /**
     * A null or blank observacao leaves the plain descricao. Otherwise the trimmed note is
     * appended in parentheses, so descricao Pizza with observacao " sem cebola " gives "Pizza (sem
     * cebola)".
     */
    public String getDescricaoCompleta() {
        if (observacao == null || observacao.trim().isEmpty()) {
            return descricao;
        }
        return descricao + " (" + observacao.trim() + ")";
    }

    /**
     * Passes the stored quantidade as is, including null if a setter stored one; all formatting is
     * decided by MaximaNumber.quantidadeToString.
     */
    public String getQuantidadeFormatada() {
        return MaximaNumber.quantidadeToString(quantidade);
    }

    /**
     * A null unit cost or quantity yields ZERO instead of throwing, so neither cost getter returns
     * null. The product is rounded HALF_EVEN to scale 2: 1.2345 times 3 is 3.7035 and becomes
     * 3.70.
     */
    private static BigDecimal multiplica(BigDecimal valor, BigDecimal quantidade) {
        if (valor == null || quantidade == null) {
            return BigDecimal.ZERO;
        }
        return valor.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
    }
}
