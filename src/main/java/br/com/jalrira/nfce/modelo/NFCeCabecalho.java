/*
 * JPA entity for an NFC-e record: a link to Empresa and an optional Cliente, number, series and
 * access key, emission and entry-exit dates, fiscal enums from the fincatto documentofiscal
 * library, tax and total amounts, submission strings and two stored XML texts. Every enum field is
 * stored by constant name. A callback before insert and update fills cpf and destinatario from the
 * client when they are null, and getValorTotalTributos sums the three tributos fields. equals and
 * hashCode are not overridden, so two loaded copies of the same row are distinct objects in
 * collections.
 */
package br.com.jalrira.nfce.modelo;

import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Empresa;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.NFFinalidade;
import com.fincatto.documentofiscal.nfe400.classes.NFIndicadorFormaPagamento;
import com.fincatto.documentofiscal.nfe400.classes.NFModalidadeFrete;
import com.fincatto.documentofiscal.nfe400.classes.NFTipo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFMeioPagamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFOperacaoConsumidorFinal;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

@Entity
public class NFCeCabecalho implements Serializable {

    /**
     * Fixed serialization id, so the stream format does not depend on a hash computed from the
     * class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert (IDENTITY), so it stays null until the row is written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Many-to-one link to Empresa; several notes may point to the same row.
     */
    @ManyToOne
    private Empresa empresa;
    /**
     * Optional client link; preencheConsumidor copies its cpf and nome into the flat fields below
     * when those are null.
     */
    @ManyToOne
    private Cliente cliente;
    /**
     * Kept as copies beside the cliente link, so the saved values remain even if the client record
     * changes later.
     */
    private String cpf;
    private String destinatario;
    /**
     * Number, series and model code are strings, so leading zeros are kept and queries order them
     * lexically, not numerically.
     */
    private String numero;
    private String serie;
    private String codigoModelo;
    private String codigoNumerico;
    /**
     * Access key and its check digit sit in separate columns; nothing in this class derives one
     * from the other.
     */
    private String chaveAcesso;
    private String digitoChaveAcesso;
    /**
     * LocalDateTime carries no zone, so these hold whatever local time the caller set.
     */
    private LocalDateTime dataEmissao;
    private LocalDateTime dataEntradaSaida;
    /**
     * A separate String for the entry-exit hour, not kept in step with dataEntradaSaida by this
     * class.
     */
    private String horaEntradaSaida;
    /**
     * EnumType.STRING stores the constant name, so renaming a library constant leaves existing
     * rows unreadable, while reordering constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    private NFTipo tipoOperacao;
    @Enumerated(EnumType.STRING)
    private NFFinalidade finalidadeEmissao;
    @Enumerated(EnumType.STRING)
    private NFTipoEmissao tipoEmissao;
    @Enumerated(EnumType.STRING)
    private NFOperacaoConsumidorFinal consumidorFinal;
    /**
     * condicaoPagamento and formaPagamento each hold one value, so this record keeps a single
     * payment indicator and a single meio.
     */
    @Enumerated(EnumType.STRING)
    private NFIndicadorFormaPagamento condicaoPagamento;
    @Enumerated(EnumType.STRING)
    private NFMeioPagamento formaPagamento;
    @Enumerated(EnumType.STRING)
    private NFModalidadeFrete modalidadeFrete;
    /**
     * Status enum from the fiscal module, also stored by name.
     */
    @Enumerated(EnumType.STRING)
    private NFeStatus statusNota;
    private String naturezaOperacao;
    /**
     * Amounts use the provider's default precision and scale, and all start null, not zero.
     */
    private BigDecimal baseCalculoIcms;
    private BigDecimal valorIcms;
    private BigDecimal baseCalculoIcmsSt;
    private BigDecimal valorIcmsSt;
    private BigDecimal valorIpi;
    private BigDecimal valorPis;
    private BigDecimal valorCofins;
    private BigDecimal valorFrete;
    private BigDecimal valorSeguro;
    private BigDecimal valorDesconto;
    private BigDecimal valorDespesasAcessorias;
    /**
     * Totals such as valorTotal are stored as given; this class does not recompute them from the
     * parts.
     */
    private BigDecimal valorTotalProdutos;
    private BigDecimal valorTotal;
    /**
     * Three optional tributos amounts; getValorTotalTributos adds those that are set.
     */
    private BigDecimal valorTributosNacional;
    private BigDecimal valorTributosEstadual;
    private BigDecimal valorTributosMunicipal;
    /**
     * Column widened to 5000 characters, versus the default length of the other text fields.
     */
    @Column(length = 5000)
    private String informacoesAddContribuinte;
    /**
     * recibo, retornoStatus and protocolo are plain strings set by the caller; no method here
     * reads them.
     */
    private String recibo;
    private String retornoStatus;
    private String protocolo;
    @Lob
    @Column(columnDefinition = "LONGTEXT")
    private String xmlTxt;
    /**
     * Second large text column in the same form, null until setXmlCancTxt runs.
     */
    @Lob
    @Column(columnDefinition = "LONGTEXT")
    private String xmlCancTxt;
    /**
     * Boxed flag that starts false on new instances; only setExcluida changes it.
     */
    private Boolean excluida = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Empresa getEmpresa() {
        return empresa;
    }

    public void setEmpresa(Empresa empresa) {
        this.empresa = empresa;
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

    public String getDestinatario() {
        return destinatario;
    }

    public void setDestinatario(String destinatario) {
        this.destinatario = destinatario;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getCodigoModelo() {
        return codigoModelo;
    }

    public void setCodigoModelo(String codigoModelo) {
        this.codigoModelo = codigoModelo;
    }

    public String getCodigoNumerico() {
        return codigoNumerico;
    }

    public void setCodigoNumerico(String codigoNumerico) {
        this.codigoNumerico = codigoNumerico;
    }

    public String getChaveAcesso() {
        return chaveAcesso;
    }

    public void setChaveAcesso(String chaveAcesso) {
        this.chaveAcesso = chaveAcesso;
    }

    public String getDigitoChaveAcesso() {
        return digitoChaveAcesso;
    }

    public void setDigitoChaveAcesso(String digitoChaveAcesso) {
        this.digitoChaveAcesso = digitoChaveAcesso;
    }

    public LocalDateTime getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDateTime dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public LocalDateTime getDataEntradaSaida() {
        return dataEntradaSaida;
    }

    public void setDataEntradaSaida(LocalDateTime dataEntradaSaida) {
        this.dataEntradaSaida = dataEntradaSaida;
    }

    public String getHoraEntradaSaida() {
        return horaEntradaSaida;
    }

    public void setHoraEntradaSaida(String horaEntradaSaida) {
        this.horaEntradaSaida = horaEntradaSaida;
    }

    public NFTipo getTipoOperacao() {
        return tipoOperacao;
    }

    public void setTipoOperacao(NFTipo tipoOperacao) {
        this.tipoOperacao = tipoOperacao;
    }

    public NFFinalidade getFinalidadeEmissao() {
        return finalidadeEmissao;
    }

    public void setFinalidadeEmissao(NFFinalidade finalidadeEmissao) {
        this.finalidadeEmissao = finalidadeEmissao;
    }

    public NFTipoEmissao getTipoEmissao() {
        return tipoEmissao;
    }

    public void setTipoEmissao(NFTipoEmissao tipoEmissao) {
        this.tipoEmissao = tipoEmissao;
    }

    public NFOperacaoConsumidorFinal getConsumidorFinal() {
        return consumidorFinal;
    }

    public void setConsumidorFinal(NFOperacaoConsumidorFinal consumidorFinal) {
        this.consumidorFinal = consumidorFinal;
    }

    public NFIndicadorFormaPagamento getCondicaoPagamento() {
        return condicaoPagamento;
    }

    public void setCondicaoPagamento(NFIndicadorFormaPagamento condicaoPagamento) {
        this.condicaoPagamento = condicaoPagamento;
    }

    public NFMeioPagamento getFormaPagamento() {
        return formaPagamento;
    }

    public void setFormaPagamento(NFMeioPagamento formaPagamento) {
        this.formaPagamento = formaPagamento;
    }

    public NFModalidadeFrete getModalidadeFrete() {
        return modalidadeFrete;
    }

    public void setModalidadeFrete(NFModalidadeFrete modalidadeFrete) {
        this.modalidadeFrete = modalidadeFrete;
    }

    public NFeStatus getStatusNota() {
        return statusNota;
    }

    public void setStatusNota(NFeStatus statusNota) {
        this.statusNota = statusNota;
    }

    public String getNaturezaOperacao() {
        return naturezaOperacao;
    }

    public void setNaturezaOperacao(String naturezaOperacao) {
        this.naturezaOperacao = naturezaOperacao;
    }

    public BigDecimal getBaseCalculoIcms() {
        return baseCalculoIcms;
    }

    public void setBaseCalculoIcms(BigDecimal baseCalculoIcms) {
        this.baseCalculoIcms = baseCalculoIcms;
    }

    public BigDecimal getValorIcms() {
        return valorIcms;
    }

    public void setValorIcms(BigDecimal valorIcms) {
        this.valorIcms = valorIcms;
    }

    public BigDecimal getBaseCalculoIcmsSt() {
        return baseCalculoIcmsSt;
    }

    public void setBaseCalculoIcmsSt(BigDecimal baseCalculoIcmsSt) {
        this.baseCalculoIcmsSt = baseCalculoIcmsSt;
    }

    public BigDecimal getValorIcmsSt() {
        return valorIcmsSt;
    }

    public void setValorIcmsSt(BigDecimal valorIcmsSt) {
        this.valorIcmsSt = valorIcmsSt;
    }

    public BigDecimal getValorIpi() {
        return valorIpi;
    }

    public void setValorIpi(BigDecimal valorIpi) {
        this.valorIpi = valorIpi;
    }

    public BigDecimal getValorPis() {
        return valorPis;
    }

    public void setValorPis(BigDecimal valorPis) {
        this.valorPis = valorPis;
    }

    public BigDecimal getValorCofins() {
        return valorCofins;
    }

    public void setValorCofins(BigDecimal valorCofins) {
        this.valorCofins = valorCofins;
    }

    public BigDecimal getValorFrete() {
        return valorFrete;
    }

    public void setValorFrete(BigDecimal valorFrete) {
        this.valorFrete = valorFrete;
    }

    public BigDecimal getValorSeguro() {
        return valorSeguro;
    }

    public void setValorSeguro(BigDecimal valorSeguro) {
        this.valorSeguro = valorSeguro;
    }

    public BigDecimal getValorDesconto() {
        return valorDesconto;
    }

    public void setValorDesconto(BigDecimal valorDesconto) {
        this.valorDesconto = valorDesconto;
    }

    public BigDecimal getValorDespesasAcessorias() {
        return valorDespesasAcessorias;
    }

    public void setValorDespesasAcessorias(BigDecimal valorDespesasAcessorias) {
        this.valorDespesasAcessorias = valorDespesasAcessorias;
    }

    public BigDecimal getValorTotalProdutos() {
        return valorTotalProdutos;
    }

    public void setValorTotalProdutos(BigDecimal valorTotalProdutos) {
        this.valorTotalProdutos = valorTotalProdutos;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    public BigDecimal getValorTributosNacional() {
        return valorTributosNacional;
    }

    public void setValorTributosNacional(BigDecimal valorTributosNacional) {
        this.valorTributosNacional = valorTributosNacional;
    }

    public BigDecimal getValorTributosEstadual() {
        return valorTributosEstadual;
    }

    public void setValorTributosEstadual(BigDecimal valorTributosEstadual) {
        this.valorTributosEstadual = valorTributosEstadual;
    }

    public BigDecimal getValorTributosMunicipal() {
        return valorTributosMunicipal;
    }

    public void setValorTributosMunicipal(BigDecimal valorTributosMunicipal) {
        this.valorTributosMunicipal = valorTributosMunicipal;
    }

    public String getInformacoesAddContribuinte() {
        return informacoesAddContribuinte;
    }

    public void setInformacoesAddContribuinte(String informacoesAddContribuinte) {
        this.informacoesAddContribuinte = informacoesAddContribuinte;
    }

    public String getRecibo() {
        return recibo;
    }

    public void setRecibo(String recibo) {
        this.recibo = recibo;
    }

    public String getRetornoStatus() {
        return retornoStatus;
    }

    public void setRetornoStatus(String retornoStatus) {
        this.retornoStatus = retornoStatus;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(String protocolo) {
        this.protocolo = protocolo;
    }

    public String getXmlTxt() {
        return xmlTxt;
    }

    public void setXmlTxt(String xmlTxt) {
        this.xmlTxt = xmlTxt;
    }

    public String getXmlCancTxt() {
        return xmlCancTxt;
    }

    public void setXmlCancTxt(String xmlCancTxt) {
        this.xmlCancTxt = xmlCancTxt;
    }

    public Boolean getExcluida() {
        return excluida;
    }

    public void setExcluida(Boolean excluida) {
        this.excluida = excluida;
    }

    /**
     * Sums the three tributos fields on each call; nothing caches the total, so it reflects the
     * current field values.
     */
    public BigDecimal getValorTotalTributos() {
        // Starts from ZERO and skips null parts, so a note with no tributos set yields 0 rather
        // than null.
        BigDecimal total = BigDecimal.ZERO;
        // Example: nacional 1.50, estadual null, municipal 0.25 gives 1.75; the result's scale is
        // the largest scale among the parts added.
        for (BigDecimal valor : new BigDecimal[]{valorTributosNacional, valorTributosEstadual, valorTributosMunicipal}) {
            if (valor != null) {
                total = total.add(valor);
            }
        }
        return total;
    }

    // dados do consumidor usados na pesquisa das notas
    @PrePersist
    @PreUpdate
    private void preencheConsumidor() {
        // Runs before insert and before update, and fills cpf only when it is null; a client
        // without cpf, or no client, leaves an empty string, so after the first save cpf is never
        // null.
        if (cpf == null) {
            // Because "" is not null, a cpf saved empty stays empty on later updates, even after a
            // client with a cpf is linked.
            cpf = cliente != null && cliente.getCpf() != null ? cliente.getCpf() : "";
        }
        // Same rule for destinatario: a client nome c becomes destinatario c on the first save,
        // and later renames of the client do not reach this copy.
        if (destinatario == null) {
            destinatario = cliente != null && cliente.getNome() != null ? cliente.getNome() : "";
        }
    }
}
