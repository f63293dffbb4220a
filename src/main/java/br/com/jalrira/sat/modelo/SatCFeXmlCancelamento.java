/*
 * Persists the raw cancellation XML of a CF-e SAT coupon as bytes, linked to the coupon by cfe;
 * SatCFe.getXmlCancelamento returns the linked row with the highest id.
 */
package br.com.jalrira.sat.modelo;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
public class SatCFeXmlCancelamento implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private SatCFe cfe;
    /**
     * The LONGBLOB column definition goes into generated DDL unchanged, so schema generation needs
     * a database that knows that type.
     */
    @Lob
    @Column(columnDefinition = "LONGBLOB")
    private byte[] arquivo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SatCFe getCfe() {
        return cfe;
    }

    public void setCfe(SatCFe cfe) {
        this.cfe = cfe;
    }

    public byte[] getArquivo() {
        return arquivo;
    }

    public void setArquivo(byte[] arquivo) {
        this.arquivo = arquivo;
    }
}
