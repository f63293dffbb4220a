/*
 * Persists the header of a stock count: when it ran, a free-text history, the user who ran it,
 * whether other products are to be zeroed, and its deletion status. EstoqueBalancoProduto lines
 * refer back here, while this header keeps no list of them. No method reads or changes the flags;
 * they are stored as set.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.administrativo.modelo.Usuario;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
public class EstoqueBalanco implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database generates the key on insert, so it is null before the first flush.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * dataOperacao keeps only the day and horaOperacao a full date-time; they are set
     * independently, and nothing keeps them on the same day.
     */
    private LocalDate dataOperacao;
    private LocalDateTime horaOperacao;
    private String historico;
    @ManyToOne
    private Usuario usuario;
    /**
     * zerarEstoqueOutrosProdutos starts false; the class records the choice but does no zeroing
     * itself.
     */
    private Boolean zerarEstoqueOutrosProdutos = false;
    /**
     * excluido and dataExclusao are independent fields, so marking one does not set the other.
     */
    private Boolean excluido = false;
    private LocalDateTime dataExclusao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LocalDate getDataOperacao() {
        return dataOperacao;
    }

    public void setDataOperacao(LocalDate dataOperacao) {
        this.dataOperacao = dataOperacao;
    }

    public LocalDateTime getHoraOperacao() {
        return horaOperacao;
    }

    public void setHoraOperacao(LocalDateTime horaOperacao) {
        this.horaOperacao = horaOperacao;
    }

    public String getHistorico() {
        return historico;
    }

    public void setHistorico(String historico) {
        this.historico = historico;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public Boolean getZerarEstoqueOutrosProdutos() {
        return zerarEstoqueOutrosProdutos;
    }

    public void setZerarEstoqueOutrosProdutos(Boolean zerarEstoqueOutrosProdutos) {
        this.zerarEstoqueOutrosProdutos = zerarEstoqueOutrosProdutos;
    }

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }

    public LocalDateTime getDataExclusao() {
        return dataExclusao;
    }

    public void setDataExclusao(LocalDateTime dataExclusao) {
        this.dataExclusao = dataExclusao;
    }
}
