/*
 * Persists one issued CF-e SAT coupon as a JPA entity: header data copied from the coupon, the
 * cash movement it belongs to, totals and status flags. The authorized and cancellation XML files
 * live in separate entities that point back here through their cfe field, and this class reads
 * them through two inverse one-to-many lists ordered by id. Only the XML lists can be navigated
 * from here; items and payments link to the coupon from their own side.
 */
package br.com.jalrira.sat.modelo;

import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

@Entity
public class SatCFe implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Many coupons may share one cash movement, and the foreign key lives in this table.
     */
    @ManyToOne
    private MovimentoCaixa movimentoCaixa;
    private String chaveAcesso;
    private String numeroCupom;
    private String numeroSerie;
    private String numeroCaixa;
    private LocalDate dataEmissao;
    private String horaEmissao;
    private String cnpjEmitente;
    private String ieEmitente;
    private String cnpjSoftwareHouse;
    /**
     * Widened to 1000 characters, while every other String column here keeps the persistence
     * provider's default length, so long signature text fits only in this field.
     */
    @Column(length = 1000)
    private String chaveAssinada;
    private String cpfCnpjDest;
    private String nomeConsumidor;
    private BigDecimal valorProdutos;
    private BigDecimal total;
    /**
     * Both flags start false on new objects, but as Boolean wrappers they read null for rows whose
     * column is null, so compare with Boolean.TRUE.equals rather than unboxing.
     */
    private Boolean avulso = false;
    private Boolean cancelado = false;
    /**
     * Inverse side: the link is written by setting cfe on each SatCFeXml, not by adding to this
     * list, and ordering by id makes the last element the one with the highest id.
     */
    @OneToMany(mappedBy = "cfe")
    @OrderBy("id")
    private List<SatCFeXml> xmls = new ArrayList<>();
    /**
     * Same mapping for cancellation XMLs; both lists start empty, so the getters below return null
     * instead of failing on an instance not yet saved.
     */
    @OneToMany(mappedBy = "cfe")
    @OrderBy("id")
    private List<SatCFeXmlCancelamento> xmlsCancelamento = new ArrayList<>();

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

    public String getChaveAcesso() {
        return chaveAcesso;
    }

    public void setChaveAcesso(String chaveAcesso) {
        this.chaveAcesso = chaveAcesso;
    }

    public String getNumeroCupom() {
        return numeroCupom;
    }

    public void setNumeroCupom(String numeroCupom) {
        this.numeroCupom = numeroCupom;
    }

    public String getNumeroSerie() {
        return numeroSerie;
    }

    public void setNumeroSerie(String numeroSerie) {
        this.numeroSerie = numeroSerie;
    }

    public String getNumeroCaixa() {
        return numeroCaixa;
    }

    public void setNumeroCaixa(String numeroCaixa) {
        this.numeroCaixa = numeroCaixa;
    }

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDate dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public String getHoraEmissao() {
        return horaEmissao;
    }

    public void setHoraEmissao(String horaEmissao) {
        this.horaEmissao = horaEmissao;
    }

    public String getCnpjEmitente() {
        return cnpjEmitente;
    }

    public void setCnpjEmitente(String cnpjEmitente) {
        this.cnpjEmitente = cnpjEmitente;
    }

    public String getIeEmitente() {
        return ieEmitente;
    }

    public void setIeEmitente(String ieEmitente) {
        this.ieEmitente = ieEmitente;
    }

    public String getCnpjSoftwareHouse() {
        return cnpjSoftwareHouse;
    }

    public void setCnpjSoftwareHouse(String cnpjSoftwareHouse) {
        this.cnpjSoftwareHouse = cnpjSoftwareHouse;
    }

    public String getChaveAssinada() {
        return chaveAssinada;
    }

    public void setChaveAssinada(String chaveAssinada) {
        this.chaveAssinada = chaveAssinada;
    }

    public String getCpfCnpjDest() {
        return cpfCnpjDest;
    }

    public void setCpfCnpjDest(String cpfCnpjDest) {
        this.cpfCnpjDest = cpfCnpjDest;
    }

    public String getNomeConsumidor() {
        return nomeConsumidor;
    }

    public void setNomeConsumidor(String nomeConsumidor) {
        this.nomeConsumidor = nomeConsumidor;
    }

    public BigDecimal getValorProdutos() {
        return valorProdutos;
    }

    public void setValorProdutos(BigDecimal valorProdutos) {
        this.valorProdutos = valorProdutos;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public Boolean getAvulso() {
        return avulso;
    }

    public void setAvulso(Boolean avulso) {
        this.avulso = avulso;
    }

    public Boolean getCancelado() {
        return cancelado;
    }

    public void setCancelado(Boolean cancelado) {
        this.cancelado = cancelado;
    }

    // XML autorizado do cupom (gravado em SatCFeXml)
    public SatCFeXml getXml() {
        // Takes the element with the highest id, so when several XML rows point at this coupon the
        // one with the largest id wins; an empty list gives null.
        return xmls.isEmpty() ? null : xmls.get(xmls.size() - 1);
    }

    // XML do cancelamento, se o cupom foi cancelado
    public SatCFeXmlCancelamento getXmlCancelamento() {
        // Same rule: the highest id wins, and null when no cancellation XML is linked.
        return xmlsCancelamento.isEmpty() ? null : xmlsCancelamento.get(xmlsCancelamento.size() - 1);
    }
}
