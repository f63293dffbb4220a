/*
 * JPA entity recording a CTe entry. It holds the document's identification, issuer data and
 * address, recipient, origin and destination municipality codes, service values and ICMS amounts.
 * It also has a free-text note of up to 1000 characters and a Boolean flag that defaults to false.
 * The class only stores values: no totals are derived and no field depends on another here.
 */
package br.com.jalrira.fiscal.modelo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class EntradaCTe implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation leaves id null until the first insert; equals and hashCode are not
     * overridden, so instances compare by reference.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Text, so every digit of the key is kept as given; numero and serie below are Integers and
     * drop any leading zeros.
     */
    private String chaveAcesso;
    private Integer numero;
    private Integer serie;
    /**
     * LocalDate keeps the day only; any time of day in the source is not stored.
     */
    private LocalDate dataEmissao;
    private LocalDate dataServico;
    /**
     * cfop and cst are free strings, so their content is not checked or mapped to the library
     * enums used elsewhere.
     */
    private String cfop;
    private String cst;
    /**
     * Issuer fields are copied values, not a relation to another entity, so later changes to any
     * registered party do not reach this record.
     */
    private String emitente;
    private String emitenteCnpj;
    private String emitenteIE;
    private String emitenteEndereco;
    private String emitenteNumero;
    private String emitenteComplemento;
    private String emitenteBairro;
    /**
     * A numeric municipality code; as an Integer it is null when not informed rather than zero.
     */
    private Integer emitenteCodigoIBGE;
    private String destinatario;
    private String destinatarioCnpj;
    /**
     * Origin and destination municipality codes are Integers like emitenteCodigoIBGE and may be
     * null.
     */
    private Integer codigoMunicipioOrigem;
    private Integer codigoMunicipioDestino;
    /**
     * The monetary fields declare no precision or scale, so the column uses the persistence
     * provider's default BigDecimal mapping and may round stored fractions.
     */
    private BigDecimal valor;
    private BigDecimal valorServico;
    private BigDecimal valorDesconto;
    private BigDecimal valorNaoTribuado;
    /**
     * The ICMS base, rate and amount are kept as received; nothing here checks that the amount
     * matches base times rate.
     */
    private BigDecimal baseCalculoIcms;
    private BigDecimal aliquotaIcms;
    private BigDecimal valorIcms;
    /**
     * Limits the column to 1000 characters; a longer note is rejected or cut by the database at
     * insert, depending on the database.
     */
    @Column(length = 1000)
    private String observacao;
    /**
     * The false default applies only to new instances; a row loaded with a null column sets the
     * field to null, so test it with Boolean.TRUE.equals.
     */
    private Boolean excluida = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChaveAcesso() {
        return chaveAcesso;
    }

    public void setChaveAcesso(String chaveAcesso) {
        this.chaveAcesso = chaveAcesso;
    }

    public Integer getNumero() {
        return numero;
    }

    public void setNumero(Integer numero) {
        this.numero = numero;
    }

    public Integer getSerie() {
        return serie;
    }

    public void setSerie(Integer serie) {
        this.serie = serie;
    }

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDate dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public LocalDate getDataServico() {
        return dataServico;
    }

    public void setDataServico(LocalDate dataServico) {
        this.dataServico = dataServico;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public String getCst() {
        return cst;
    }

    public void setCst(String cst) {
        this.cst = cst;
    }

    public String getEmitente() {
        return emitente;
    }

    public void setEmitente(String emitente) {
        this.emitente = emitente;
    }

    public String getEmitenteCnpj() {
        return emitenteCnpj;
    }

    public void setEmitenteCnpj(String emitenteCnpj) {
        this.emitenteCnpj = emitenteCnpj;
    }

    public String getEmitenteIE() {
        return emitenteIE;
    }

    public void setEmitenteIE(String emitenteIE) {
        this.emitenteIE = emitenteIE;
    }

    public String getEmitenteEndereco() {
        return emitenteEndereco;
    }

    public void setEmitenteEndereco(String emitenteEndereco) {
        this.emitenteEndereco = emitenteEndereco;
    }

    public String getEmitenteNumero() {
        return emitenteNumero;
    }

    public void setEmitenteNumero(String emitenteNumero) {
        this.emitenteNumero = emitenteNumero;
    }

    public String getEmitenteComplemento() {
        return emitenteComplemento;
    }

    public void setEmitenteComplemento(String emitenteComplemento) {
        this.emitenteComplemento = emitenteComplemento;
    }

    public String getEmitenteBairro() {
        return emitenteBairro;
    }

    public void setEmitenteBairro(String emitenteBairro) {
        this.emitenteBairro = emitenteBairro;
    }

    public Integer getEmitenteCodigoIBGE() {
        return emitenteCodigoIBGE;
    }

    public void setEmitenteCodigoIBGE(Integer emitenteCodigoIBGE) {
        this.emitenteCodigoIBGE = emitenteCodigoIBGE;
    }

    public String getDestinatario() {
        return destinatario;
    }

    public void setDestinatario(String destinatario) {
        this.destinatario = destinatario;
    }

    public String getDestinatarioCnpj() {
        return destinatarioCnpj;
    }

    public void setDestinatarioCnpj(String destinatarioCnpj) {
        this.destinatarioCnpj = destinatarioCnpj;
    }

    public Integer getCodigoMunicipioOrigem() {
        return codigoMunicipioOrigem;
    }

    public void setCodigoMunicipioOrigem(Integer codigoMunicipioOrigem) {
        this.codigoMunicipioOrigem = codigoMunicipioOrigem;
    }

    public Integer getCodigoMunicipioDestino() {
        return codigoMunicipioDestino;
    }

    public void setCodigoMunicipioDestino(Integer codigoMunicipioDestino) {
        this.codigoMunicipioDestino = codigoMunicipioDestino;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getValorServico() {
        return valorServico;
    }

    public void setValorServico(BigDecimal valorServico) {
        this.valorServico = valorServico;
    }

    public BigDecimal getValorDesconto() {
        return valorDesconto;
    }

    public void setValorDesconto(BigDecimal valorDesconto) {
        this.valorDesconto = valorDesconto;
    }

    public BigDecimal getValorNaoTribuado() {
        return valorNaoTribuado;
    }

    public void setValorNaoTribuado(BigDecimal valorNaoTribuado) {
        this.valorNaoTribuado = valorNaoTribuado;
    }

    public BigDecimal getBaseCalculoIcms() {
        return baseCalculoIcms;
    }

    public void setBaseCalculoIcms(BigDecimal baseCalculoIcms) {
        this.baseCalculoIcms = baseCalculoIcms;
    }

    public BigDecimal getAliquotaIcms() {
        return aliquotaIcms;
    }

    public void setAliquotaIcms(BigDecimal aliquotaIcms) {
        this.aliquotaIcms = aliquotaIcms;
    }

    public BigDecimal getValorIcms() {
        return valorIcms;
    }

    public void setValorIcms(BigDecimal valorIcms) {
        this.valorIcms = valorIcms;
    }

    public String getObservacao() {
        return observacao;
    }

    /**
     * The value is not checked against the 1000-character column length until the entity is
     * written.
     */
    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Boolean getExcluida() {
        return excluida;
    }

    public void setExcluida(Boolean excluida) {
        this.excluida = excluida;
    }
}
