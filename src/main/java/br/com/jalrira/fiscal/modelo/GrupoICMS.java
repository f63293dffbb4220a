package br.com.jalrira.fiscal.modelo;

import br.com.jalrira.geral.modelo.Estado;
import java.io.Serializable;
import java.math.BigDecimal;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class GrupoICMS implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private Estado estado;
    private BigDecimal icmsInterEstadual;
    private BigDecimal icmsIntraEstadual;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Estado getEstado() {
        return estado;
    }

    public void setEstado(Estado estado) {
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
