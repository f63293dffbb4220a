/*
 * JPA entity holding a numeric code with its description, four BigDecimal rates (national,
 * imported, state, municipal) and a chave string. It has no relations to other entities, and its
 * accessors only read and write the fields.
 */
package br.com.jalrira.fiscal.modelo;

import java.io.Serializable;
import java.math.BigDecimal;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Ncm implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Stored as a Long, so leading zeros are not kept: a code such as 01012100 is stored as
     * 1012100 and must be left-padded when shown or compared as text.
     */
    private Long ncm;
    private String descricao;
    /**
     * BigDecimal keeps rates such as 13.45 exact, which double could not; each of the four rates
     * may be null when unset.
     */
    private BigDecimal aliqNac;
    private BigDecimal aliqImp;
    private BigDecimal aliqEstadual;
    private BigDecimal aliqMunicipal;
    private String chave;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getNcm() {
        return ncm;
    }

    public void setNcm(Long ncm) {
        this.ncm = ncm;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public BigDecimal getAliqNac() {
        return aliqNac;
    }

    public void setAliqNac(BigDecimal aliqNac) {
        this.aliqNac = aliqNac;
    }

    public BigDecimal getAliqImp() {
        return aliqImp;
    }

    public void setAliqImp(BigDecimal aliqImp) {
        this.aliqImp = aliqImp;
    }

    public BigDecimal getAliqEstadual() {
        return aliqEstadual;
    }

    public void setAliqEstadual(BigDecimal aliqEstadual) {
        this.aliqEstadual = aliqEstadual;
    }

    public BigDecimal getAliqMunicipal() {
        return aliqMunicipal;
    }

    public void setAliqMunicipal(BigDecimal aliqMunicipal) {
        this.aliqMunicipal = aliqMunicipal;
    }

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }
}
