/*
 * Links two sales, one in the role agrupado and another in the role novo, together with the time
 * of the operation. Both links are many-to-one, so the same sale can appear in several rows in
 * either role.
 */
package br.com.jalrira.estoque.modelo;

import java.io.Serializable;
import java.time.LocalDateTime;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class VendaProdutoAgrupado implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private VendaProduto agrupado;
    @ManyToOne
    private VendaProduto novo;
    /**
     * The class does not set this automatically; it stays null until a caller assigns it.
     */
    private LocalDateTime dataOperacao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public VendaProduto getAgrupado() {
        return agrupado;
    }

    public void setAgrupado(VendaProduto agrupado) {
        this.agrupado = agrupado;
    }

    public VendaProduto getNovo() {
        return novo;
    }

    public void setNovo(VendaProduto novo) {
        this.novo = novo;
    }

    public LocalDateTime getDataOperacao() {
        return dataOperacao;
    }

    public void setDataOperacao(LocalDateTime dataOperacao) {
        this.dataOperacao = dataOperacao;
    }
}
