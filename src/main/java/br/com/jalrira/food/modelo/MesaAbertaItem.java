/*
 * JPA entity that attaches a cancelled flag to a MovimentoCaixa link, with an id generated by an
 * identity column. cancelado starts false for new objects. The link is many-to-one, so several of
 * these rows may point at the same MovimentoCaixa.
 */
package br.com.jalrira.food.modelo;

import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;

@Entity
public class MesaAbertaItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private MovimentoCaixa movimentoCaixa;

    private Boolean cancelado = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MovimentoCaixa getMovimentoCaixa() {
        return movimentoCaixa;
    }

    public void setMovimentoCaixa(MovimentoCaixa movimentoCaixa) {
        this.movimentoCaixa = movimentoCaixa;
    }

    public Boolean getCancelado() {
        return cancelado;
    }

    public void setCancelado(Boolean cancelado) {
        this.cancelado = cancelado;
    }
}
