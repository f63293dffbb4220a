/*
 * Header of one sale. It holds the client and seller, and links to the cash movement, order,
 * quote, receivable, stock entry and fiscal documents. It also holds the sale's kinds, several
 * dates, money totals, costs and status flags. Nearly every member is a plain accessor; the
 * transient getters at the end derive a date-time text, a profit and the linked order's Entregador
 * without changing any field. Totals are stored as set: the class never sums valorProdutos,
 * valorServico, valorFrete, acrescimo or desconto into total, so callers must keep these figures
 * consistent before saving.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.delivery.modelo.Entregador;
import br.com.jalrira.financeiro.modelo.ContaReceber;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.sat.modelo.SatCFe;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

@Entity
public class VendaProduto implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private Cliente cliente;
    /**
     * Stored independently of cliente; neither is filled from the other.
     */
    private String cpf;
    @ManyToOne
    private Vendedor vendedor;
    @ManyToOne
    private MovimentoCaixa movimentoCaixa;
    /**
     * Also the only source for getEntregador below.
     */
    @ManyToOne
    private Pedido pedido;
    @ManyToOne
    private Orcamento orcamento;
    @ManyToOne
    private ContaReceber contaReceber;
    @ManyToOne
    private EntradaProduto entradaProduto;
    /**
     * nfce and satCFe are separate links; the class allows both to be set or both to be null.
     */
    @ManyToOne
    private NFCeCabecalho nfce;
    @ManyToOne
    private SatCFe satCFe;
    /**
     * The three enums are stored by constant name, so renaming a constant breaks the match with
     * stored rows.
     */
    @Enumerated(EnumType.STRING)
    private VendaProdutoTipo tipo;
    @Enumerated(EnumType.STRING)
    private VendaProdutoTipoEmissao tipoEmissao;
    @Enumerated(EnumType.STRING)
    private DevolucaoTipo devolucaoTipo;
    private LocalDate dataEmissao;
    /**
     * The time is plain text kept next to the LocalDate emission day. getDataHora appends it
     * unchanged, so its format is whatever the caller stored.
     */
    private String hora;
    private LocalDateTime dataOperacao;
    private LocalDate dataFaturamento;
    private LocalDateTime dataExclusao;
    private String observacao;
    /**
     * These money fields declare no precision or scale, which leaves column sizing to the
     * persistence provider, unlike the four-decimal columns of the item entities. All of them
     * start at zero.
     */
    private BigDecimal acrescimo = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal valorFrete = BigDecimal.ZERO;
    private BigDecimal valorProdutos = BigDecimal.ZERO;
    private BigDecimal valorPecas = BigDecimal.ZERO;
    private BigDecimal valorServico = BigDecimal.ZERO;
    /**
     * total and totalLiquido are independent fields, and getLucro uses totalLiquido, not total.
     */
    private BigDecimal total = BigDecimal.ZERO;
    private BigDecimal totalLiquido = BigDecimal.ZERO;
    private BigDecimal troco = BigDecimal.ZERO;
    private BigDecimal custoProdutos = BigDecimal.ZERO;
    private BigDecimal custoServicos = BigDecimal.ZERO;
    /**
     * custoTotal is stored as given rather than summed from custoProdutos and custoServicos;
     * getLucro subtracts it.
     */
    private BigDecimal custoTotal = BigDecimal.ZERO;
    private BigDecimal valorDevolucao = BigDecimal.ZERO;
    /**
     * The flags are Boolean wrappers with defaults. Only finalizada has no default, so it stays
     * null until set, a third state distinct from false.
     */
    private Boolean ativo = Boolean.TRUE;
    private Boolean excluida = Boolean.FALSE;
    private Boolean faturado = Boolean.FALSE;
    private Boolean finalizada;
    private Boolean agrupado = Boolean.FALSE;
    private Boolean devolucao = Boolean.FALSE;
    private Boolean sincronizadoErp = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public Vendedor getVendedor() {
        return vendedor;
    }

    public void setVendedor(Vendedor vendedor) {
        this.vendedor = vendedor;
    }

    public MovimentoCaixa getMovimentoCaixa() {
        return movimentoCaixa;
    }

    public void setMovimentoCaixa(MovimentoCaixa movimentoCaixa) {
        this.movimentoCaixa = movimentoCaixa;
    }

    public Pedido getPedido() {
        return pedido;
    }

    public void setPedido(Pedido pedido) {
        this.pedido = pedido;
    }

    public Orcamento getOrcamento() {
        return orcamento;
    }

    public void setOrcamento(Orcamento orcamento) {
        this.orcamento = orcamento;
    }

    public ContaReceber getContaReceber() {
        return contaReceber;
    }

    public void setContaReceber(ContaReceber contaReceber) {
        this.contaReceber = contaReceber;
    }

    public EntradaProduto getEntradaProduto() {
        return entradaProduto;
    }

    public void setEntradaProduto(EntradaProduto entradaProduto) {
        this.entradaProduto = entradaProduto;
    }

    public NFCeCabecalho getNfce() {
        return nfce;
    }

    public void setNfce(NFCeCabecalho nfce) {
        this.nfce = nfce;
    }

    public SatCFe getSatCFe() {
        return satCFe;
    }

    public void setSatCFe(SatCFe satCFe) {
        this.satCFe = satCFe;
    }

    public VendaProdutoTipo getTipo() {
        return tipo;
    }

    public void setTipo(VendaProdutoTipo tipo) {
        this.tipo = tipo;
    }

    public VendaProdutoTipoEmissao getTipoEmissao() {
        return tipoEmissao;
    }

    public void setTipoEmissao(VendaProdutoTipoEmissao tipoEmissao) {
        this.tipoEmissao = tipoEmissao;
    }

    public DevolucaoTipo getDevolucaoTipo() {
        return devolucaoTipo;
    }

    public void setDevolucaoTipo(DevolucaoTipo devolucaoTipo) {
        this.devolucaoTipo = devolucaoTipo;
    }

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDate dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public LocalDateTime getDataOperacao() {
        return dataOperacao;
    }

    public void setDataOperacao(LocalDateTime dataOperacao) {
        this.dataOperacao = dataOperacao;
    }

    public LocalDate getDataFaturamento() {
        return dataFaturamento;
    }

    public void setDataFaturamento(LocalDate dataFaturamento) {
        this.dataFaturamento = dataFaturamento;
    }

    public LocalDateTime getDataExclusao() {
        return dataExclusao;
    }

    public void setDataExclusao(LocalDateTime dataExclusao) {
        this.dataExclusao = dataExclusao;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public BigDecimal getAcrescimo() {
        return acrescimo;
    }

    public void setAcrescimo(BigDecimal acrescimo) {
        this.acrescimo = acrescimo;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getValorFrete() {
        return valorFrete;
    }

    public void setValorFrete(BigDecimal valorFrete) {
        this.valorFrete = valorFrete;
    }

    public BigDecimal getValorProdutos() {
        return valorProdutos;
    }

    public void setValorProdutos(BigDecimal valorProdutos) {
        this.valorProdutos = valorProdutos;
    }

    public BigDecimal getValorPecas() {
        return valorPecas;
    }

    public void setValorPecas(BigDecimal valorPecas) {
        this.valorPecas = valorPecas;
    }

    public BigDecimal getValorServico() {
        return valorServico;
    }

    public void setValorServico(BigDecimal valorServico) {
        this.valorServico = valorServico;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getTotalLiquido() {
        return totalLiquido;
    }

    public void setTotalLiquido(BigDecimal totalLiquido) {
        this.totalLiquido = totalLiquido;
    }

    public BigDecimal getTroco() {
        return troco;
    }

    public void setTroco(BigDecimal troco) {
        this.troco = troco;
    }

    public BigDecimal getCustoProdutos() {
        return custoProdutos;
    }

    public void setCustoProdutos(BigDecimal custoProdutos) {
        this.custoProdutos = custoProdutos;
    }

    public BigDecimal getCustoServicos() {
        return custoServicos;
    }

    public void setCustoServicos(BigDecimal custoServicos) {
        this.custoServicos = custoServicos;
    }

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal;
    }

    public BigDecimal getValorDevolucao() {
        return valorDevolucao;
    }

    public void setValorDevolucao(BigDecimal valorDevolucao) {
        this.valorDevolucao = valorDevolucao;
    }

    /**
     * Returns the wrapper, so using the result directly in an if throws NullPointerException after
     * setAtivo(null). The same holds for isExcluida and isFaturado.
     */
    public Boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public Boolean isExcluida() {
        return excluida;
    }

    public void setExcluida(Boolean excluida) {
        this.excluida = excluida;
    }

    public Boolean isFaturado() {
        return faturado;
    }

    public void setFaturado(Boolean faturado) {
        this.faturado = faturado;
    }

    /**
     * Returns null when never set, and Boolean.TRUE.equals(getFinalizada()) treats that case as
     * false.
     */
    public Boolean getFinalizada() {
        return finalizada;
    }

    public void setFinalizada(Boolean finalizada) {
        this.finalizada = finalizada;
    }

    public Boolean getAgrupado() {
        return agrupado;
    }

    public void setAgrupado(Boolean agrupado) {
        this.agrupado = agrupado;
    }

    public Boolean getDevolucao() {
        return devolucao;
    }

    public void setDevolucao(Boolean devolucao) {
        this.devolucao = devolucao;
    }

    public Boolean getSincronizadoErp() {
        return sincronizadoErp;
    }

    public void setSincronizadoErp(Boolean sincronizadoErp) {
        this.sincronizadoErp = sincronizadoErp;
    }

    /** Data de emissao e hora da venda (dd/MM/yyyy HH:mm:ss). */
    @Transient
    public String getDataHora() {
        // The formatter is built on each call. A missing dataEmissao gives an empty date part
        // instead of throwing.
        String data = dataEmissao == null ? "" : dataEmissao.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // Without an hour, only the date is returned, with no trailing space. When both are
        // missing, the result is the empty string.
        if (hora == null || hora.isEmpty()) {
            return data;
        }
        // With a date and an hour such as 14:05:00, the result is the formatted day, a space and
        // that text. With no date but an hour, the result starts with a space.
        return data + " " + hora;
    }

    /** Lucro: valor liquido recebido menos o custo total. */
    @Transient
    public BigDecimal getLucro() {
        // Null amounts count as zero, so a sale with neither figure set has a profit of zero
        // rather than failing.
        BigDecimal liquido = totalLiquido == null ? BigDecimal.ZERO : totalLiquido;
        BigDecimal custo = custoTotal == null ? BigDecimal.ZERO : custoTotal;
        // Example: totalLiquido 150.00 and custoTotal 90.50 give 59.50, and a cost above the net
        // value gives a negative result. The result's scale is the larger of the two operands'
        // scales.
        return liquido.subtract(custo);
    }

    @Transient
    public Entregador getEntregador() {
        // With no linked pedido there is no Entregador. Otherwise the value comes straight from
        // the order, because this sale stores none of its own.
        return pedido == null ? null : pedido.getEntregador();
    }
}
