/*
 * JPA entity for a bank account set up to issue boletos. It holds the bank, agency, account,
 * agreement number, carteira and nosso número, with validation messages on the required fields.
 * Identity follows the database id alone: equals and hashCode use only id. As a result, two
 * distinct unsaved instances (id null) are never equal, while each instance always equals itself.
 * toString formats the account for display.
 */
package br.com.jalrira.financeiro.modelo;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

@Entity
public class BancoBoleto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert (IDENTITY strategy), so it is null until the entity is
     * persisted. Because equals and hashCode use it, the hash of an instance changes when it is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the enum constant's name, so renaming a BancoTipo constant breaks existing rows.
     */
    @NotNull(message = "Selecione o banco.")
    @Enumerated(EnumType.STRING)
    private BancoTipo bancoTipo;

    @NotBlank(message = "Informe a agência.")
    private String agencia;

    /**
     * Optional: unlike agencia, it carries no validation constraint.
     */
    private String agenciaDigito;

    @NotBlank(message = "Informe a conta.")
    private String conta;

    /**
     * Optional. When null, toString leaves out the account digit.
     */
    private String contaDigito;

    @NotBlank(message = "Informe o número do convênio.")
    private String numeroConvenio;

    private String carteira;

    private String nossoNumero;

    /**
     * New accounts start active.
     */
    private Boolean ativo = Boolean.TRUE;

    private LocalDateTime ultimaAlteracao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BancoTipo getBancoTipo() {
        return bancoTipo;
    }

    public void setBancoTipo(BancoTipo bancoTipo) {
        this.bancoTipo = bancoTipo;
    }

    public String getAgencia() {
        return agencia;
    }

    public void setAgencia(String agencia) {
        this.agencia = agencia;
    }

    public String getAgenciaDigito() {
        return agenciaDigito;
    }

    public void setAgenciaDigito(String agenciaDigito) {
        this.agenciaDigito = agenciaDigito;
    }

    public String getConta() {
        return conta;
    }

    public void setConta(String conta) {
        this.conta = conta;
    }

    public String getContaDigito() {
        return contaDigito;
    }

    public void setContaDigito(String contaDigito) {
        this.contaDigito = contaDigito;
    }

    public String getNumeroConvenio() {
        return numeroConvenio;
    }

    public void setNumeroConvenio(String numeroConvenio) {
        this.numeroConvenio = numeroConvenio;
    }

    public String getCarteira() {
        return carteira;
    }

    public void setCarteira(String carteira) {
        this.carteira = carteira;
    }

    public String getNossoNumero() {
        return nossoNumero;
    }

    public void setNossoNumero(String nossoNumero) {
        this.nossoNumero = nossoNumero;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }

    @Override
    public String toString() {
        // Example: with bancoTipo SANTANDER, agencia 1234, conta 5678 and contaDigito 9, this
        // returns "Santander - AG 1234 - C/C 5678-9". With contaDigito null, the "-9" part is
        // dropped. A null bancoTipo, agencia or conta prints as the text null.
        return bancoTipo + " - AG " + agencia + " - C/C " + conta + (contaDigito == null ? "" : "-" + contaDigito);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BancoBoleto)) {
            return false;
        }
        // An unsaved instance (id null) equals only itself. Two saved instances are equal when
        // their ids match, whatever their other fields hold.
        return id != null && id.equals(((BancoBoleto) obj).getId());
    }
}
