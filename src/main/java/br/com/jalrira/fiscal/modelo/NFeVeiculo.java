/*
 * JPA entity tying a vehicle to one NFeCabecalho. It keeps a link to a Veiculo record plus its own
 * plate, uf and antt columns, so those values stay on the row even if the linked Veiculo is later
 * edited or the link is null.
 */
package br.com.jalrira.fiscal.modelo;

import br.com.jalrira.geral.modelo.Veiculo;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class NFeVeiculo implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private NFeCabecalho nfeCabecalho;
    /**
     * Many-to-one link to a registered Veiculo; the strings below are separate columns and are not
     * copied from it by this class.
     */
    @ManyToOne
    private Veiculo veiculo;
    private String placa;
    private String uf;
    private String antt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public NFeCabecalho getNfeCabecalho() {
        return nfeCabecalho;
    }

    public void setNfeCabecalho(NFeCabecalho nfeCabecalho) {
        this.nfeCabecalho = nfeCabecalho;
    }

    public Veiculo getVeiculo() {
        return veiculo;
    }

    public void setVeiculo(Veiculo veiculo) {
        this.veiculo = veiculo;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getAntt() {
        return antt;
    }

    public void setAntt(String antt) {
        this.antt = antt;
    }
}
