/*
 * JPA entity for a condição de recebimento: its type, payment method, installment plan and a set
 * of Boolean options. Most fields carry defaults, so a new instance has a single installment, zero
 * days to entry, zero interval, zero fee, ordem 0, is active and is not yet synchronized. Identity
 * rests on the database id alone. getTaxaRecebimentoPercentual turns the stored percentage into a
 * fraction.
 */
package br.com.jalrira.financeiro.modelo;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

@Entity
public class CondicaoRecebimento implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY key, null before persist. equals and hashCode depend on it: an unsaved instance
     * hashes as 0 and changes hash once saved, so one put in a HashSet before persisting may not
     * be found afterwards.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @NotBlank(message = "Informe o nome da condição de recebimento.")
    private String nome;

    /**
     * Stored by constant name, so renaming A_VISTA or A_PRAZO breaks existing rows.
     */
    @NotNull(message = "Selecione o tipo da condição de recebimento.")
    @Enumerated(EnumType.STRING)
    private CondicaoRecebimentoTipo tipo;

    /**
     * Also stored by constant name, and required by validation.
     */
    @NotNull(message = "Selecione a forma de pagamento.")
    @Enumerated(EnumType.STRING)
    private FormaPagamento formaPagamento;

    /**
     * Defaults to 1 and must not be null under validation.
     */
    @NotNull(message = "Informe a quantidade de parcelas.")
    private Integer parcelas = 1;

    private Integer diasParaEntrada = 0;

    private Integer intervaloEntreParcelas = 0;

    private Boolean fixarDia = Boolean.FALSE;

    private Boolean recebido = Boolean.FALSE;

    private Boolean exigirCliente = Boolean.FALSE;

    /**
     * Kept as a percentage, where 2.5 means 2.5%. Use getTaxaRecebimentoPercentual to get the
     * fraction.
     */
    private BigDecimal taxaRecebimento = BigDecimal.ZERO;

    private Boolean permiteTroco = Boolean.FALSE;

    private Integer ordem = 0;

    private Boolean adicionarValorCaixa = Boolean.FALSE;

    private Boolean permiteVendasExternas = Boolean.FALSE;

    private Boolean exibirAtalhoPdv = Boolean.FALSE;

    private Boolean emitirCupomFiscal = Boolean.FALSE;

    private Boolean ativo = Boolean.TRUE;

    /**
     * Starts false for a new condition. In this class it changes only through setSincronizado.
     */
    private Boolean sincronizado = Boolean.FALSE;

    /**
     * No default: it stays null until a caller assigns one.
     */
    private String uuid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public CondicaoRecebimentoTipo getTipo() {
        return tipo;
    }

    public void setTipo(CondicaoRecebimentoTipo tipo) {
        this.tipo = tipo;
    }

    public FormaPagamento getFormaPagamento() {
        return formaPagamento;
    }

    public void setFormaPagamento(FormaPagamento formaPagamento) {
        this.formaPagamento = formaPagamento;
    }

    public Integer getParcelas() {
        return parcelas;
    }

    public void setParcelas(Integer parcelas) {
        this.parcelas = parcelas;
    }

    public Integer getDiasParaEntrada() {
        return diasParaEntrada;
    }

    public void setDiasParaEntrada(Integer diasParaEntrada) {
        this.diasParaEntrada = diasParaEntrada;
    }

    public Integer getIntervaloEntreParcelas() {
        return intervaloEntreParcelas;
    }

    public void setIntervaloEntreParcelas(Integer intervaloEntreParcelas) {
        this.intervaloEntreParcelas = intervaloEntreParcelas;
    }

    public Boolean getFixarDia() {
        return fixarDia;
    }

    public void setFixarDia(Boolean fixarDia) {
        this.fixarDia = fixarDia;
    }

    public Boolean getRecebido() {
        return recebido;
    }

    public void setRecebido(Boolean recebido) {
        this.recebido = recebido;
    }

    public Boolean getExigirCliente() {
        return exigirCliente;
    }

    public void setExigirCliente(Boolean exigirCliente) {
        this.exigirCliente = exigirCliente;
    }

    public BigDecimal getTaxaRecebimento() {
        return taxaRecebimento;
    }

    public void setTaxaRecebimento(BigDecimal taxaRecebimento) {
        this.taxaRecebimento = taxaRecebimento;
    }

    public Boolean getPermiteTroco() {
        return permiteTroco;
    }

    public void setPermiteTroco(Boolean permiteTroco) {
        this.permiteTroco = permiteTroco;
    }

    public Integer getOrdem() {
        return ordem;
    }

    public void setOrdem(Integer ordem) {
        this.ordem = ordem;
    }

    public Boolean getAdicionarValorCaixa() {
        return adicionarValorCaixa;
    }

    public void setAdicionarValorCaixa(Boolean adicionarValorCaixa) {
        this.adicionarValorCaixa = adicionarValorCaixa;
    }

    public Boolean getPermiteVendasExternas() {
        return permiteVendasExternas;
    }

    public void setPermiteVendasExternas(Boolean permiteVendasExternas) {
        this.permiteVendasExternas = permiteVendasExternas;
    }

    public Boolean getExibirAtalhoPdv() {
        return exibirAtalhoPdv;
    }

    public void setExibirAtalhoPdv(Boolean exibirAtalhoPdv) {
        this.exibirAtalhoPdv = exibirAtalhoPdv;
    }

    public Boolean getEmitirCupomFiscal() {
        return emitirCupomFiscal;
    }

    public void setEmitirCupomFiscal(Boolean emitirCupomFiscal) {
        this.emitirCupomFiscal = emitirCupomFiscal;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public Boolean getSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(Boolean sincronizado) {
        this.sincronizado = sincronizado;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    // taxa de recebimento informada em percentual, como fração (ex.: 2,5% -> 0,025)
    public BigDecimal getTaxaRecebimentoPercentual() {
        // A null rate reads as zero, so callers get 0 instead of a NullPointerException.
        if (taxaRecebimento == null) {
            return BigDecimal.ZERO;
        }
        // Divides by 100 and keeps six decimal places, rounding half-even. For example, 1.23456789
        // gives 0.012346, and 0.00005 gives the tie 0.0000005, which rounds to 0.000000 because
        // the kept digit 0 is even.
        return taxaRecebimento.divide(new BigDecimal("100"), 6, RoundingMode.HALF_EVEN);
    }

    @Override
    public String toString() {
        return nome;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CondicaoRecebimento)) {
            return false;
        }
        // An unsaved condition (id null) equals only itself. Two saved ones are equal when their
        // ids match, regardless of name or other fields.
        return id != null && id.equals(((CondicaoRecebimento) obj).getId());
    }
}
