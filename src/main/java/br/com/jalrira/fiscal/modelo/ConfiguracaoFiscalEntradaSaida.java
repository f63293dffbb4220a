/*
 * JPA entity holding one set of fiscal defaults: entry, exit and interstate-exit CFOP codes,
 * origin, CSOSN, PIS, COFINS and IPI situation codes, and the matching rates. The entity also
 * carries an active flag and a last-change timestamp. The timestamp is not meant to be set by
 * callers: the entity lifecycle callback overwrites it on every insert and update.
 */
package br.com.jalrira.fiscal.modelo;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaIPI;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

@Entity
public class ConfiguracaoFiscalEntradaSaida implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation leaves id null until the first insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * CFOP codes are plain strings, so they are stored exactly as entered, with no format check
     * here.
     */
    private String cfopEntrada;
    private String cfopSaida;
    private String cfopSaidaInterEstadual;
    /**
     * Stored as the constant name (STRING), so reordering the library enum does not change saved
     * rows, but a renamed or removed constant cannot be read back.
     */
    @Enumerated(EnumType.STRING)
    private NFOrigem origem;
    @Enumerated(EnumType.STRING)
    private NFNotaSituacaoOperacionalSimplesNacional csosn;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoSituacaoTributariaPIS pis;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoSituacaoTributariaCOFINS cofins;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoSituacaoTributariaIPI ipi;
    /**
     * The rates have no precision or scale declared, so the column takes the persistence
     * provider's default BigDecimal mapping, which may round the stored fraction.
     */
    private BigDecimal aliquotaCreditoICMS;
    private BigDecimal aliquotaPis;
    private BigDecimal aliquotaCofins;
    private BigDecimal aliquotaIpi;
    /**
     * true only for instances created in code; a loaded row with a null column leaves this null.
     */
    private Boolean ativo = true;
    /**
     * Written by registraAlteracao, so a value passed to setUltimaAlteracao before a save is
     * replaced.
     */
    private LocalDateTime ultimaAlteracao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCfopEntrada() {
        return cfopEntrada;
    }

    public void setCfopEntrada(String cfopEntrada) {
        this.cfopEntrada = cfopEntrada;
    }

    public String getCfopSaida() {
        return cfopSaida;
    }

    public void setCfopSaida(String cfopSaida) {
        this.cfopSaida = cfopSaida;
    }

    public String getCfopSaidaInterEstadual() {
        return cfopSaidaInterEstadual;
    }

    public void setCfopSaidaInterEstadual(String cfopSaidaInterEstadual) {
        this.cfopSaidaInterEstadual = cfopSaidaInterEstadual;
    }

    public NFOrigem getOrigem() {
        return origem;
    }

    public void setOrigem(NFOrigem origem) {
        this.origem = origem;
    }

    public NFNotaSituacaoOperacionalSimplesNacional getCsosn() {
        return csosn;
    }

    public void setCsosn(NFNotaSituacaoOperacionalSimplesNacional csosn) {
        this.csosn = csosn;
    }

    public NFNotaInfoSituacaoTributariaPIS getPis() {
        return pis;
    }

    public void setPis(NFNotaInfoSituacaoTributariaPIS pis) {
        this.pis = pis;
    }

    public NFNotaInfoSituacaoTributariaCOFINS getCofins() {
        return cofins;
    }

    public void setCofins(NFNotaInfoSituacaoTributariaCOFINS cofins) {
        this.cofins = cofins;
    }

    public NFNotaInfoSituacaoTributariaIPI getIpi() {
        return ipi;
    }

    public void setIpi(NFNotaInfoSituacaoTributariaIPI ipi) {
        this.ipi = ipi;
    }

    public BigDecimal getAliquotaCreditoICMS() {
        return aliquotaCreditoICMS;
    }

    public void setAliquotaCreditoICMS(BigDecimal aliquotaCreditoICMS) {
        this.aliquotaCreditoICMS = aliquotaCreditoICMS;
    }

    public BigDecimal getAliquotaPis() {
        return aliquotaPis;
    }

    public void setAliquotaPis(BigDecimal aliquotaPis) {
        this.aliquotaPis = aliquotaPis;
    }

    public BigDecimal getAliquotaCofins() {
        return aliquotaCofins;
    }

    public void setAliquotaCofins(BigDecimal aliquotaCofins) {
        this.aliquotaCofins = aliquotaCofins;
    }

    public BigDecimal getAliquotaIpi() {
        return aliquotaIpi;
    }

    public void setAliquotaIpi(BigDecimal aliquotaIpi) {
        this.aliquotaIpi = aliquotaIpi;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    /**
     * Any value set here survives only until the next persist or update of this entity.
     */
    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }

    /**
     * Runs before both insert and update, so every flush of a changed entity refreshes the
     * timestamp. LocalDateTime.now() uses the JVM's default time zone and stores no zone
     * information.
     */
    @PrePersist
    @PreUpdate
    private void registraAlteracao() {
        ultimaAlteracao = LocalDateTime.now();
    }
}
