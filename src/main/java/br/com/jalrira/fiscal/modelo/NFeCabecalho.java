/*
 * Represents an NF-e header as a persisted entity: the issuing company, customer, carrier and
 * vehicle, numbering and access-key data, dates, operation and payment settings, tax and value
 * totals, transport volume data, a billing summary, referenced coupons, nProt and the XML.
 * NFeDetalhe, NFeCobranca and NFeDestinatario each point back here through a many-to-one link, and
 * this class holds no reference to them. Its one piece of logic is a lifecycle callback that fills
 * destinatario from the customer's name before the row is written.
 */
package br.com.jalrira.fiscal.modelo;

import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Empresa;
import br.com.jalrira.geral.modelo.Transportadora;
import br.com.jalrira.geral.modelo.Veiculo;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.NFFinalidade;
import com.fincatto.documentofiscal.nfe400.classes.NFIndicadorFormaPagamento;
import com.fincatto.documentofiscal.nfe400.classes.NFModalidadeFrete;
import com.fincatto.documentofiscal.nfe400.classes.NFTipo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFMeioPagamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFOperacaoConsumidorFinal;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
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

/**
 * The id is assigned by the database when persist runs the insert, so a new header has a null id
 * until then. Items, installments and recipient rows that reference this header need it persisted
 * first, because none of their links cascade.
 */
@Entity
public class NFeCabecalho implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The four many-to-one links point at shared master records. No cascade is declared, so saving
     * or deleting a header never saves or deletes the company, customer, carrier or vehicle. JPA
     * fetches many-to-one links eagerly by default, so they load together with the header.
     */
    @ManyToOne
    private Empresa empresa;
    @ManyToOne
    private Cliente cliente;
    @ManyToOne
    private Transportadora transportadora;
    @ManyToOne
    private Veiculo veiculo;
    /**
     * When left null, this is derived from cliente by the callback below. Once it holds any value,
     * even an empty string, later changes to cliente no longer update it.
     */
    private String destinatario;
    /**
     * Numero, serie, model, numeric code and access key are held as text, so leading zeros are
     * kept, and nothing here checks their length or digits.
     */
    private String numero;
    private String serie;
    private String codigoModelo;
    private String codigoNumerico;
    /**
     * The check digit is stored apart from chaveAcesso, and nothing here recomputes it or compares
     * it with the key.
     */
    private String chaveAcesso;
    private String digitoChaveAcesso;
    /**
     * The dates are LocalDate values with no time part. The entry/exit time is kept separately as
     * free text in horaEntradaSaida, and no format is enforced on it.
     */
    private LocalDate dataEmissao;
    private LocalDate dataEntradaSaida;
    private String horaEntradaSaida;
    /**
     * All enum fields, including statusNota, are stored by constant name, so renaming a constant
     * breaks loading of rows written with the old name.
     */
    @Enumerated(EnumType.STRING)
    private NFTipo tipoOperacao;
    @Enumerated(EnumType.STRING)
    private NFFinalidade finalidadeEmissao;
    @Enumerated(EnumType.STRING)
    private NFTipoEmissao tipoEmissao;
    @Enumerated(EnumType.STRING)
    private NFOperacaoConsumidorFinal consumidorFinal;
    @Enumerated(EnumType.STRING)
    private NFIndicadorFormaPagamento condicaoPagamento;
    @Enumerated(EnumType.STRING)
    private NFMeioPagamento formaPagamento;
    @Enumerated(EnumType.STRING)
    private NFModalidadeFrete modalidadeFrete;
    @Enumerated(EnumType.STRING)
    private NFeStatus statusNota;
    private String naturezaOperacao;
    /**
     * The tax and value totals have no default and start null, except valorIpiDev. Code that adds
     * into them has to seed the null ones first, because BigDecimal.add cannot be called on null.
     */
    private BigDecimal baseCalculoIcms;
    private BigDecimal valorIcms;
    private BigDecimal baseCalculoIcmsSt;
    private BigDecimal valorIcmsSt;
    private BigDecimal valorIpi;
    /**
     * Starts at zero, so a header saved without a valorIpiDev amount stores 0 rather than null.
     */
    private BigDecimal valorIpiDev = BigDecimal.ZERO;
    private BigDecimal valorPis;
    private BigDecimal valorCofins;
    private BigDecimal valorFrete;
    private BigDecimal valorSeguro;
    private BigDecimal valorDesconto;
    private BigDecimal valorDespesasAcessorias;
    private BigDecimal valorTotalProdutos;
    private BigDecimal valorTotal;
    /**
     * The lengths of 5000 and 2000 apply when the schema is generated from these mappings. Text
     * longer than that is not trimmed here.
     */
    @Column(length = 5000)
    private String informacoesAddContribuinte;
    @Column(length = 2000)
    private String informacoesAddFisco;
    /**
     * The quantity and both weights keep four decimal places and up to 15 digits before the point.
     * For example, a gross weight of 12.5 is stored as 12.5000.
     */
    private String transpEspecie;
    @Column(precision = 19, scale = 4)
    private BigDecimal transpQuantidade;
    @Column(precision = 19, scale = 4)
    private BigDecimal transpPesoBruto;
    @Column(precision = 19, scale = 4)
    private BigDecimal transpPesoLiquido;
    /**
     * Nothing here ties faturaValorLiquido to faturaValorOriginal minus faturaValorDesconto, so
     * each of the three holds whatever was set.
     */
    private String faturaNumero;
    private BigDecimal faturaValorOriginal;
    private BigDecimal faturaValorDesconto;
    private BigDecimal faturaValorLiquido;
    /**
     * The coupon reference fields are independent strings, and any or all of them may stay null.
     */
    private String cupomSatRef;
    private String cupomECF;
    private String cupomCOO;
    private String nProt;
    /**
     * The XML text is stored inline as a LOB with a LONGTEXT column definition, which schema
     * generation accepts only on databases that know that type. xmlFile is a separate, unrelated
     * string.
     */
    @Lob
    @Column(columnDefinition = "LONGTEXT")
    private String xmlTxt;
    private String xmlFile;
    /**
     * Both flags start false on a new header, but as boxed Booleans they can still be set to null,
     * so tests such as Boolean.TRUE.equals(...) avoid an unboxing NullPointerException. Setting
     * excluida deletes nothing in this class.
     */
    private Boolean importada = false;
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

    public Transportadora getTransportadora() {
        return transportadora;
    }

    public void setTransportadora(Transportadora transportadora) {
        this.transportadora = transportadora;
    }

    public Veiculo getVeiculo() {
        return veiculo;
    }

    public void setVeiculo(Veiculo veiculo) {
        this.veiculo = veiculo;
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

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDate dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public LocalDate getDataEntradaSaida() {
        return dataEntradaSaida;
    }

    public void setDataEntradaSaida(LocalDate dataEntradaSaida) {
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

    public BigDecimal getValorIpiDev() {
        return valorIpiDev;
    }

    public void setValorIpiDev(BigDecimal valorIpiDev) {
        this.valorIpiDev = valorIpiDev;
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

    public String getInformacoesAddContribuinte() {
        return informacoesAddContribuinte;
    }

    public void setInformacoesAddContribuinte(String informacoesAddContribuinte) {
        this.informacoesAddContribuinte = informacoesAddContribuinte;
    }

    public String getInformacoesAddFisco() {
        return informacoesAddFisco;
    }

    public void setInformacoesAddFisco(String informacoesAddFisco) {
        this.informacoesAddFisco = informacoesAddFisco;
    }

    public String getTranspEspecie() {
        return transpEspecie;
    }

    public void setTranspEspecie(String transpEspecie) {
        this.transpEspecie = transpEspecie;
    }

    public BigDecimal getTranspQuantidade() {
        return transpQuantidade;
    }

    public void setTranspQuantidade(BigDecimal transpQuantidade) {
        this.transpQuantidade = transpQuantidade;
    }

    public BigDecimal getTranspPesoBruto() {
        return transpPesoBruto;
    }

    public void setTranspPesoBruto(BigDecimal transpPesoBruto) {
        this.transpPesoBruto = transpPesoBruto;
    }

    public BigDecimal getTranspPesoLiquido() {
        return transpPesoLiquido;
    }

    public void setTranspPesoLiquido(BigDecimal transpPesoLiquido) {
        this.transpPesoLiquido = transpPesoLiquido;
    }

    public String getFaturaNumero() {
        return faturaNumero;
    }

    public void setFaturaNumero(String faturaNumero) {
        this.faturaNumero = faturaNumero;
    }

    public BigDecimal getFaturaValorOriginal() {
        return faturaValorOriginal;
    }

    public void setFaturaValorOriginal(BigDecimal faturaValorOriginal) {
        this.faturaValorOriginal = faturaValorOriginal;
    }

    public BigDecimal getFaturaValorDesconto() {
        return faturaValorDesconto;
    }

    public void setFaturaValorDesconto(BigDecimal faturaValorDesconto) {
        this.faturaValorDesconto = faturaValorDesconto;
    }

    public BigDecimal getFaturaValorLiquido() {
        return faturaValorLiquido;
    }

    public void setFaturaValorLiquido(BigDecimal faturaValorLiquido) {
        this.faturaValorLiquido = faturaValorLiquido;
    }

    public String getCupomSatRef() {
        return cupomSatRef;
    }

    public void setCupomSatRef(String cupomSatRef) {
        this.cupomSatRef = cupomSatRef;
    }

    public String getCupomECF() {
        return cupomECF;
    }

    public void setCupomECF(String cupomECF) {
        this.cupomECF = cupomECF;
    }

    public String getCupomCOO() {
        return cupomCOO;
    }

    public void setCupomCOO(String cupomCOO) {
        this.cupomCOO = cupomCOO;
    }

    /**
     * The accessors getnProt and setnProt give the JavaBeans property name nProt. Renaming them to
     * getNProt would turn the property into NProt and break expressions that refer to nProt.
     */
    public String getnProt() {
        return nProt;
    }

    public void setnProt(String nProt) {
        this.nProt = nProt;
    }

    public String getXmlTxt() {
        return xmlTxt;
    }

    public void setXmlTxt(String xmlTxt) {
        this.xmlTxt = xmlTxt;
    }

    public String getXmlFile() {
        return xmlFile;
    }

    public void setXmlFile(String xmlFile) {
        this.xmlFile = xmlFile;
    }

    public Boolean getImportada() {
        return importada;
    }

    public void setImportada(Boolean importada) {
        this.importada = importada;
    }

    public Boolean getExcluida() {
        return excluida;
    }

    public void setExcluida(Boolean excluida) {
        this.excluida = excluida;
    }

    // nome do destinatário usado na pesquisa das notas
    @PrePersist
    @PreUpdate
    private void preencheDestinatario() {
        // Runs before the insert and before an update is flushed. The null check keeps any value
        // already present, so a destinatario set explicitly, or derived on the first save, is
        // never overwritten.
        if (destinatario == null) {
            // A missing customer, or a customer with no name, yields an empty string rather than
            // null. For example, a null cliente gives "", and a cliente whose getNome returns
            // "Loja Central" gives "Loja Central".
            destinatario = cliente != null && cliente.getNome() != null ? cliente.getNome() : "";
        }
    }
}
