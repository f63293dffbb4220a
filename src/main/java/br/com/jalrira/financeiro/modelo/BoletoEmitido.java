/*
 * JPA entity recording one issued boleto. It links to the receivable installment and to the
 * client, and it has its own columns for bank account data, nosso número, document number, dates,
 * value and client address. The e-mail and remessa flags both start false.
 */
package br.com.jalrira.financeiro.modelo;

import br.com.jalrira.geral.modelo.Cliente;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

@Entity
public class BoletoEmitido implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many-to-one: several boletos may reference the same installment, and nothing here limits
     * that to one.
     */
    @ManyToOne
    private ContaReceberParcela contaReceberParcela;

    /**
     * Reference to the client, separate from the cliente* text columns below, which hold their own
     * values.
     */
    @ManyToOne
    private Cliente cliente;

    /**
     * Persisted by constant name, as in BancoBoleto, so renaming a BancoTipo constant affects
     * stored rows.
     */
    @Enumerated(EnumType.STRING)
    private BancoTipo bancoTipo;

    private String agencia;

    private String agenciaDigito;

    private String conta;

    private String contaDigito;

    private String carteira;

    private String numeroConvenio;

    /**
     * Kept apart from its check digit, which lives in nossoNumeroDigito. Both are text, so leading
     * zeros are preserved.
     */
    private String nossoNumero;

    private String nossoNumeroDigito;

    private String numeroDocumento;

    private LocalDate dataEmissao;

    private LocalDate dataVencimento;

    /**
     * Starts at zero rather than null for a new boleto; setValor can still store null.
     */
    private BigDecimal valor = BigDecimal.ZERO;

    /**
     * Client data columns stored on the boleto row itself. Being separate columns, they do not
     * change when the linked Cliente is edited.
     */
    private String clienteNome;

    private String clienteCnpj;

    private String clienteEndereco;

    private String clienteNumero;

    private String clienteBairro;

    private String clienteCep;

    private String clienteMunicipio;

    private String clienteUF;

    /**
     * Starts false, so a new boleto is unmarked until setEmail(true) is called.
     */
    private Boolean email = Boolean.FALSE;

    /**
     * Starts false, like email, and only changes through setRemessa.
     */
    private Boolean remessa = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ContaReceberParcela getContaReceberParcela() {
        return contaReceberParcela;
    }

    public void setContaReceberParcela(ContaReceberParcela contaReceberParcela) {
        this.contaReceberParcela = contaReceberParcela;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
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

    public String getCarteira() {
        return carteira;
    }

    public void setCarteira(String carteira) {
        this.carteira = carteira;
    }

    public String getNumeroConvenio() {
        return numeroConvenio;
    }

    public void setNumeroConvenio(String numeroConvenio) {
        this.numeroConvenio = numeroConvenio;
    }

    public String getNossoNumero() {
        return nossoNumero;
    }

    public void setNossoNumero(String nossoNumero) {
        this.nossoNumero = nossoNumero;
    }

    public String getNossoNumeroDigito() {
        return nossoNumeroDigito;
    }

    public void setNossoNumeroDigito(String nossoNumeroDigito) {
        this.nossoNumeroDigito = nossoNumeroDigito;
    }

    public String getNumeroDocumento() {
        return numeroDocumento;
    }

    public void setNumeroDocumento(String numeroDocumento) {
        this.numeroDocumento = numeroDocumento;
    }

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDate dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public LocalDate getDataVencimento() {
        return dataVencimento;
    }

    public void setDataVencimento(LocalDate dataVencimento) {
        this.dataVencimento = dataVencimento;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public String getClienteNome() {
        return clienteNome;
    }

    public void setClienteNome(String clienteNome) {
        this.clienteNome = clienteNome;
    }

    public String getClienteCnpj() {
        return clienteCnpj;
    }

    public void setClienteCnpj(String clienteCnpj) {
        this.clienteCnpj = clienteCnpj;
    }

    public String getClienteEndereco() {
        return clienteEndereco;
    }

    public void setClienteEndereco(String clienteEndereco) {
        this.clienteEndereco = clienteEndereco;
    }

    public String getClienteNumero() {
        return clienteNumero;
    }

    public void setClienteNumero(String clienteNumero) {
        this.clienteNumero = clienteNumero;
    }

    public String getClienteBairro() {
        return clienteBairro;
    }

    public void setClienteBairro(String clienteBairro) {
        this.clienteBairro = clienteBairro;
    }

    public String getClienteCep() {
        return clienteCep;
    }

    public void setClienteCep(String clienteCep) {
        this.clienteCep = clienteCep;
    }

    public String getClienteMunicipio() {
        return clienteMunicipio;
    }

    public void setClienteMunicipio(String clienteMunicipio) {
        this.clienteMunicipio = clienteMunicipio;
    }

    public String getClienteUF() {
        return clienteUF;
    }

    public void setClienteUF(String clienteUF) {
        this.clienteUF = clienteUF;
    }

    public Boolean getEmail() {
        return email;
    }

    public void setEmail(Boolean email) {
        this.email = email;
    }

    public Boolean getRemessa() {
        return remessa;
    }

    public void setRemessa(Boolean remessa) {
        this.remessa = remessa;
    }
}
