/*
 * Keeps, for each destination state, an interstate ICMS rate and an in-state ICMS rate, as a
 * persisted entity with a database-generated id.
 */
package br.com.jalrira.fiscal.modelo;

import com.fincatto.documentofiscal.DFUnidadeFederativa;
import java.io.Serializable;
import java.math.BigDecimal;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity
public class GrupoICMS implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    // UF do destinatário: GrupoICMSRepository.get(DFUnidadeFederativa) compara o.estado com a UF
    @Enumerated(EnumType.STRING)
    private DFUnidadeFederativa estado;
    /**
     * Both rates are stored as given, with no declared scale, and the entity itself does not
     * choose between them. No unique constraint is declared on estado, so a lookup by state can
     * match more than one row.
     */
    private BigDecimal icmsInterEstadual;
    private BigDecimal icmsIntraEstadual;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DFUnidadeFederativa getEstado() {
        return estado;
    }

    public void setEstado(DFUnidadeFederativa estado) {
        this.estado = estado;
    }

    public BigDecimal getIcmsInterEstadual() {
        return icmsInterEstadual;
    }

    public void setIcmsInterEstadual(BigDecimal icmsInterEstadual) {
        this.icmsInterEstadual = icmsInterEstadual;
    }

    public BigDecimal getIcmsIntraEstadual() {
        return icmsIntraEstadual;
    }

    public void setIcmsIntraEstadual(BigDecimal icmsIntraEstadual) {
        this.icmsIntraEstadual = icmsIntraEstadual;
    }
}
