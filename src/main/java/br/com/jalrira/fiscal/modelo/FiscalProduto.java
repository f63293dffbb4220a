/*
 * Holds the tax profile of a product as a persisted entity: its NCM, the CFOP for in-state and for
 * interstate operations, the goods origin, the ICMS situation under either the Simples Nacional
 * CSOSN or the regular CST, the PIS and COFINS situations, and the rates that go with them. Apart
 * from plain accessors, its only logic is getCst, which picks whichever ICMS code is set so that a
 * list can show one column for both regimes.
 */
package br.com.jalrira.fiscal.modelo;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoImpostoTributacaoICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;
import java.io.Serializable;
import java.math.BigDecimal;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * The id is null until persist, because the IDENTITY strategy has the database assign the key in
 * the table's identity column when the row is inserted.
 */
@Entity
public class FiscalProduto implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String nome;
    private String ncm;
    private String cfop;
    private String cfopInterEstad;
    /**
     * Every enum field in this class is stored by constant name (EnumType.STRING). Reordering
     * constants in the library enum is harmless, but renaming one means rows written with the old
     * name can no longer be loaded.
     */
    @Enumerated(EnumType.STRING)
    private NFOrigem origem;
    @Enumerated(EnumType.STRING)
    private NFNotaSituacaoOperacionalSimplesNacional icmsSN;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoImpostoTributacaoICMS tributacaoICMS;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoSituacaoTributariaPIS pis;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoSituacaoTributariaCOFINS cofins;
    /**
     * The four rates have no declared scale or range, and each may be null, so code that uses them
     * in arithmetic has to handle a missing rate.
     */
    private BigDecimal aliquotaCreditoICMS;
    private BigDecimal aliquotaIVA;
    private BigDecimal aliquotaPis;
    private BigDecimal aliquotaCofins;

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

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public String getCfopInterEstad() {
        return cfopInterEstad;
    }

    public void setCfopInterEstad(String cfopInterEstad) {
        this.cfopInterEstad = cfopInterEstad;
    }

    public NFOrigem getOrigem() {
        return origem;
    }

    public void setOrigem(NFOrigem origem) {
        this.origem = origem;
    }

    public NFNotaSituacaoOperacionalSimplesNacional getIcmsSN() {
        return icmsSN;
    }

    public void setIcmsSN(NFNotaSituacaoOperacionalSimplesNacional icmsSN) {
        this.icmsSN = icmsSN;
    }

    public NFNotaInfoImpostoTributacaoICMS getTributacaoICMS() {
        return tributacaoICMS;
    }

    public void setTributacaoICMS(NFNotaInfoImpostoTributacaoICMS tributacaoICMS) {
        this.tributacaoICMS = tributacaoICMS;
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

    public BigDecimal getAliquotaCreditoICMS() {
        return aliquotaCreditoICMS;
    }

    public void setAliquotaCreditoICMS(BigDecimal aliquotaCreditoICMS) {
        this.aliquotaCreditoICMS = aliquotaCreditoICMS;
    }

    public BigDecimal getAliquotaIVA() {
        return aliquotaIVA;
    }

    public void setAliquotaIVA(BigDecimal aliquotaIVA) {
        this.aliquotaIVA = aliquotaIVA;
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

    // CST/CSOSN do ICMS exibido na lista
    public String getCst() {
        // icmsSN wins over tributacaoICMS, so a product carrying both shows the Simples Nacional
        // code. The library enum's getCodigo gives the code string, not the constant name.
        if (icmsSN != null) {
            return icmsSN.getCodigo();
        }
        // With neither field set, the result is an empty string rather than null, so a list cell
        // renders blank without a null check.
        return tributacaoICMS != null ? tributacaoICMS.getCodigo() : "";
    }
}
