/*
 * JPA entity for a client, holding identity data, a main address, a separate delivery address with
 * its own municipality, a Vendedor link, three money amounts, status flags and synchronization
 * fields. Two methods build one-line address texts from the main address fields only, trimming
 * each part and skipping blank ones; neither reads the delivery fields. The money columns start at
 * zero for new objects, ativo starts true and the other flags start false. It defines no equals or
 * hashCode, so instances compare by reference.
 */
package br.com.jalrira.geral.modelo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Cliente implements Serializable {

    /**
     * The database assigns this on insert, and it stays null until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Boolean ativo = Boolean.TRUE;

    private String nome;

    private String fantasia;

    private String cpf;

    private String rg;

    private LocalDate dataNascimento;

    private LocalDate dataCadastro;

    private String telefone;

    private String celular1;

    private String celular2;

    private String email;

    private String endereco;

    private String numero;

    private String bairro;

    private String complemento;

    private String cep;

    /**
     * This is the main-address municipality. getEnderecoCompleto reads its name and its state's
     * abbreviation.
     */
    @ManyToOne
    private Municipio municipio;

    /**
     * The delivery address fields are stored apart from the main ones, and neither address method
     * in this class uses them.
     */
    private String entregaEndereco;

    private String entregaEnderecoNumero;

    private String entregaEnderecoBairro;

    private String entregaEnderecoComplemento;

    private String entregaEnderecoCep;

    /**
     * This is a separate link, so the delivery city can differ from municipio.
     */
    @ManyToOne
    private Municipio entregaMunicipio;

    @ManyToOne
    private Vendedor vendedor;

    /**
     * Precision 15 with scale 2 allows up to 13 digits before the decimal point and 2 after it,
     * for example 9999999999999.99. The same sizing applies to vale and bonus.
     */
    @Column(precision = 15, scale = 2)
    private BigDecimal limite = BigDecimal.ZERO;

    @Column(precision = 15, scale = 2)
    private BigDecimal vale = BigDecimal.ZERO;

    @Column(precision = 15, scale = 2)
    private BigDecimal bonus = BigDecimal.ZERO;

    /**
     * Stored as a Boolean but read through isNegativado, which returns a primitive.
     */
    private Boolean negativado = Boolean.FALSE;

    private String obsNegativado;

    /**
     * Declared with a length of 2000, longer than the JPA default of 255 used by the other text
     * columns.
     */
    @Column(length = 2000)
    private String observacao;

    private Boolean tabela2 = Boolean.FALSE;

    private Boolean contribuinteIcms = Boolean.FALSE;

    /**
     * Starts false for clients created with the default constructor. ClienteDto.converter sets it
     * to true.
     */
    private Boolean sincronizado = Boolean.FALSE;

    /**
     * Nothing in this class generates this value. ClienteDto.converter copies it from the received
     * data.
     */
    private String uuid;

    private LocalDateTime ultimaAlteracao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getFantasia() {
        return fantasia;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getRg() {
        return rg;
    }

    public void setRg(String rg) {
        this.rg = rg;
    }

    public LocalDate getDataNascimento() {
        return dataNascimento;
    }

    public void setDataNascimento(LocalDate dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    public LocalDate getDataCadastro() {
        return dataCadastro;
    }

    public void setDataCadastro(LocalDate dataCadastro) {
        this.dataCadastro = dataCadastro;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getCelular1() {
        return celular1;
    }

    public void setCelular1(String celular1) {
        this.celular1 = celular1;
    }

    public String getCelular2() {
        return celular2;
    }

    public void setCelular2(String celular2) {
        this.celular2 = celular2;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public Municipio getMunicipio() {
        return municipio;
    }

    public void setMunicipio(Municipio municipio) {
        this.municipio = municipio;
    }

    public String getEntregaEndereco() {
        return entregaEndereco;
    }

    public void setEntregaEndereco(String entregaEndereco) {
        this.entregaEndereco = entregaEndereco;
    }

    public String getEntregaEnderecoNumero() {
        return entregaEnderecoNumero;
    }

    public void setEntregaEnderecoNumero(String entregaEnderecoNumero) {
        this.entregaEnderecoNumero = entregaEnderecoNumero;
    }

    public String getEntregaEnderecoBairro() {
        return entregaEnderecoBairro;
    }

    public void setEntregaEnderecoBairro(String entregaEnderecoBairro) {
        this.entregaEnderecoBairro = entregaEnderecoBairro;
    }

    public String getEntregaEnderecoComplemento() {
        return entregaEnderecoComplemento;
    }

    public void setEntregaEnderecoComplemento(String entregaEnderecoComplemento) {
        this.entregaEnderecoComplemento = entregaEnderecoComplemento;
    }

    public String getEntregaEnderecoCep() {
        return entregaEnderecoCep;
    }

    public void setEntregaEnderecoCep(String entregaEnderecoCep) {
        this.entregaEnderecoCep = entregaEnderecoCep;
    }

    public Municipio getEntregaMunicipio() {
        return entregaMunicipio;
    }

    public void setEntregaMunicipio(Municipio entregaMunicipio) {
        this.entregaMunicipio = entregaMunicipio;
    }

    public Vendedor getVendedor() {
        return vendedor;
    }

    public void setVendedor(Vendedor vendedor) {
        this.vendedor = vendedor;
    }

    public BigDecimal getLimite() {
        return limite;
    }

    public void setLimite(BigDecimal limite) {
        this.limite = limite;
    }

    public BigDecimal getVale() {
        return vale;
    }

    public void setVale(BigDecimal vale) {
        this.vale = vale;
    }

    public BigDecimal getBonus() {
        return bonus;
    }

    public void setBonus(BigDecimal bonus) {
        this.bonus = bonus;
    }

    public String getObsNegativado() {
        return obsNegativado;
    }

    public void setObsNegativado(String obsNegativado) {
        this.obsNegativado = obsNegativado;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Boolean getTabela2() {
        return tabela2;
    }

    public void setTabela2(Boolean tabela2) {
        this.tabela2 = tabela2;
    }

    public Boolean getContribuinteIcms() {
        return contribuinteIcms;
    }

    public void setContribuinteIcms(Boolean contribuinteIcms) {
        this.contribuinteIcms = contribuinteIcms;
    }

    public Boolean getSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(Boolean sincronizado) {
        this.sincronizado = sincronizado;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }

    /**
     * Both null and false give false, so callers need no null check.
     */
    public boolean isNegativado() {
        return Boolean.TRUE.equals(negativado);
    }

    public void setNegativado(Boolean negativado) {
        this.negativado = negativado;
    }

    // endereço em uma linha: rua, número complemento - bairro - cidade/UF
    public String getEnderecoCompleto() {
        // Starts from the trimmed street, or from empty text when the street is null. It then
        // appends each later part only when that part has non-blank text. For example, street '
        // Rua A ', number '10', complement 'apto 2', neighbourhood 'Centro' and city 'Cidade' in
        // state 'SP' give 'Rua A, 10 apto 2 - Centro - Cidade/SP'.
        StringBuilder texto = new StringBuilder(endereco == null ? "" : endereco.trim());
        // With no street but number '10', the text begins with ', 10'.
        if (numero != null && !numero.trim().isEmpty()) {
            texto.append(", ").append(numero.trim());
        }
        if (complemento != null && !complemento.trim().isEmpty()) {
            texto.append(" ").append(complemento.trim());
        }
        if (bairro != null && !bairro.trim().isEmpty()) {
            texto.append(" - ").append(bairro.trim());
        }
        // The city is appended whenever a municipality is set, with no blank check, so a null city
        // name appears as the text null. The abbreviation is added only when the municipality has
        // a state.
        if (municipio != null) {
            texto.append(" - ").append(municipio.getNome());
            if (municipio.getEstado() != null) {
                texto.append("/").append(municipio.getEstado().getSigla());
            }
        }
        // When every part is null or blank, the result is an empty string, not null.
        return texto.toString();
    }

    // coluna da lista de clientes: rua, número - bairro
    public String getEnderecoNumeroBairro() {
        // Follows the same steps as getEnderecoCompleto but leaves out the complement and the
        // city. For example, 'Rua A', '10' and 'Centro' give 'Rua A, 10 - Centro', and a blank
        // neighbourhood gives just 'Rua A, 10'.
        StringBuilder texto = new StringBuilder(endereco == null ? "" : endereco.trim());
        if (numero != null && !numero.trim().isEmpty()) {
            texto.append(", ").append(numero.trim());
        }
        if (bairro != null && !bairro.trim().isEmpty()) {
            texto.append(" - ").append(bairro.trim());
        }
        return texto.toString();
    }

    /**
     * Returns the name unchanged, which may be null.
     */
    @Override
    public String toString() {
        return nome;
    }
}
