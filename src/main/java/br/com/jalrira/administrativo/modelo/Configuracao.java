/*
 * Persists the application's settings as a single JPA entity: company identity, sale and stock
 * rules, labels and printers, boleto and cash-movement printing, SAT, NF-e and certificate data,
 * e-mail sending, and comanda options. Each Boolean flag starts as false, and its getter returns
 * Boolean.TRUE.equals(field), so a null that comes from a NULL column or from a setter reads as
 * false. The other getters return their fields unchanged, null included, except
 * getImpressoraModelo, which substitutes A4. Enum settings are stored by constant name.
 * senEmailValido combines the four e-mail fields into a single readiness check.
 */
package br.com.jalrira.administrativo.modelo;

import br.com.jalrira.core.ImpressoraModelo;
import br.com.jalrira.estoque.core.ProdutoEtiquetaModelo;
import br.com.jalrira.estoque.modelo.VendaProdutoComprovanteA4Tipo;
import br.com.jalrira.estoque.modelo.VendaProdutoComprovanteTipo;
import br.com.jalrira.financeiro.modelo.BancoBoleto;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.fiscal.modelo.Contador;
import br.com.jalrira.food.modelo.DepartamentoImpressora;
import br.com.jalrira.food.modelo.TipoPrecoPizza;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Empresa;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Configuracao implements Serializable {

    /**
     * Assigned by the database identity column on insert, so it is null on a new instance until
     * that instance is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Empresa empresaNFe;

    /**
     * Free-text company data kept in this row. Nothing here copies it from or to empresaNFe, so
     * the two can differ.
     */
    private String nomeEmpresa;

    private String telefoneEmpresa;

    private String cnpjEmpresa;

    @ManyToOne
    private Cliente cliente;

    @ManyToOne
    private CentroCusto centroCusto;

    /**
     * Starts as false so a newly built configuration saves false instead of NULL. A row loaded
     * with a NULL column still sets the field to null, and the getter maps that back to false.
     */
    private Boolean bloqueaPrecoVenda = Boolean.FALSE;

    /**
     * Precision 15 with scale 2 allows 13 integer digits and 2 decimals, for example
     * 1234567890123.45. The field starts at zero, but the setter accepts null and the getter
     * returns it as is.
     */
    @Column(precision = 15, scale = 2)
    private BigDecimal descontoAtualPermitido = BigDecimal.ZERO;

    private Boolean permiteEstoqueNegativo = Boolean.FALSE;

    /**
     * Stored as the constant's name. Reordering the enum's constants is harmless, but renaming one
     * leaves existing rows holding a value that no longer maps to a constant.
     */
    @Enumerated(EnumType.STRING)
    private VendaProdutoComprovanteTipo vendaProdutoComprovanteTipo;

    @Enumerated(EnumType.STRING)
    private VendaProdutoComprovanteA4Tipo vendaProdutoComprovanteA4Tipo;

    @Column(length = 4000)
    private String vendaProdutoComprovanteReciboEntrega;

    private String senhaFechamentoCaixa;

    private String cancelamentoSenha;

    private Boolean exigirMotivoCancelamento = Boolean.FALSE;

    private String produtoDiretorioFoto;

    private Boolean alteraPrecoVenda = Boolean.FALSE;

    private Boolean produtoFiscal = Boolean.FALSE;

    private Boolean exibirEstoquePositivo = Boolean.FALSE;

    private Boolean fixarMargemProduto = Boolean.FALSE;

    @Enumerated(EnumType.STRING)
    private ProdutoEtiquetaModelo produtoEtiquetaModelo;

    /**
     * Three decimal places here, for example 12.500, unlike the two of descontoAtualPermitido. It
     * starts at zero and, like that field, passes null through unchanged.
     */
    @Column(precision = 15, scale = 3)
    private BigDecimal etiquetaParcelas = BigDecimal.ZERO;

    /**
     * Null is a valid stored value; the two getters for this field differ only in how they expose
     * it.
     */
    @Enumerated(EnumType.STRING)
    private ImpressoraModelo impressoraModelo;

    private String impressoraPorta;

    private String impressoraEtiqueta;

    private String impressoraCaixaSpooler;

    @ManyToOne
    private BancoBoleto bancoBoleto;

    private Boolean fixarDataRecebimento = Boolean.FALSE;

    private Boolean movimentoCaixaImprimeProdutos = Boolean.FALSE;

    private Boolean movimentoCaixaImprimeVendas = Boolean.FALSE;

    private Boolean movimentoCaixaImprimeOutrosRecebimentos = Boolean.FALSE;

    private String caminhoNFeEntrada;

    private Boolean entradaProdutoCaixa = Boolean.FALSE;

    private Boolean entradaAlteraValores = Boolean.FALSE;

    private String satCnpjSoftwareHouse;

    private String satSenha;

    private String caminhoSAT;

    @Column(length = 1000)
    private String satChaveAssinada;

    @ManyToOne
    private Contador contador;

    private String caminhoNFe;

    private String pastaCTe;

    private String nfeNaturezaOperacao;

    @Column(length = 2000)
    private String infContNfe;

    private Boolean exibirImpostoIBPT = Boolean.FALSE;

    private String aliasCertificado;

    private String senhaCertificado;

    private String emailHost;

    /**
     * Kept as text, so senEmailValido only checks that it is not blank; a value such as "abc"
     * passes that check.
     */
    private String emailPorta;

    private String email;

    private String emailSenha;

    private Boolean comandaExibirOcupadas = Boolean.FALSE;

    private Boolean comandaFechamentoImpresso = Boolean.FALSE;

    /**
     * May be null; no getter in this class substitutes a default for it.
     */
    @ManyToOne
    private DepartamentoImpressora comandaImpressoraTransferencia;

    private Boolean foodExigirAutorizacao = Boolean.FALSE;

    private Boolean deliveryImprimirCaixa = Boolean.FALSE;

    @Enumerated(EnumType.STRING)
    private TipoPrecoPizza tipoPrecoPizza;

    private Boolean imprimirItemIndividual = Boolean.FALSE;

    private String mensagemComandaIndividual;

    private Boolean imprimirComanda = Boolean.FALSE;

    private Boolean agruparItensImpressao = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Empresa getEmpresaNFe() {
        return empresaNFe;
    }

    public void setEmpresaNFe(Empresa empresaNFe) {
        this.empresaNFe = empresaNFe;
    }

    public String getNomeEmpresa() {
        return nomeEmpresa;
    }

    public void setNomeEmpresa(String nomeEmpresa) {
        this.nomeEmpresa = nomeEmpresa;
    }

    public String getTelefoneEmpresa() {
        return telefoneEmpresa;
    }

    public void setTelefoneEmpresa(String telefoneEmpresa) {
        this.telefoneEmpresa = telefoneEmpresa;
    }

    public String getCnpjEmpresa() {
        return cnpjEmpresa;
    }

    public void setCnpjEmpresa(String cnpjEmpresa) {
        this.cnpjEmpresa = cnpjEmpresa;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public CentroCusto getCentroCusto() {
        return centroCusto;
    }

    public void setCentroCusto(CentroCusto centroCusto) {
        this.centroCusto = centroCusto;
    }

    public Boolean getBloqueaPrecoVenda() {
        // Boolean.TRUE.equals turns both null and false into false, so a flag saved as NULL reads
        // as off and callers never unbox a null. Every Boolean getter in this class follows the
        // same pattern.
        return Boolean.TRUE.equals(bloqueaPrecoVenda);
    }

    public void setBloqueaPrecoVenda(Boolean bloqueaPrecoVenda) {
        // Accepts null; the getter still answers false for it.
        this.bloqueaPrecoVenda = bloqueaPrecoVenda;
    }

    public BigDecimal getDescontoAtualPermitido() {
        // No fallback: returns null if setDescontoAtualPermitido(null) was called or if the column
        // is NULL.
        return descontoAtualPermitido;
    }

    public void setDescontoAtualPermitido(BigDecimal descontoAtualPermitido) {
        this.descontoAtualPermitido = descontoAtualPermitido;
    }

    public Boolean getPermiteEstoqueNegativo() {
        return Boolean.TRUE.equals(permiteEstoqueNegativo);
    }

    public void setPermiteEstoqueNegativo(Boolean permiteEstoqueNegativo) {
        this.permiteEstoqueNegativo = permiteEstoqueNegativo;
    }

    public VendaProdutoComprovanteTipo getVendaProdutoComprovanteTipo() {
        return vendaProdutoComprovanteTipo;
    }

    public void setVendaProdutoComprovanteTipo(VendaProdutoComprovanteTipo vendaProdutoComprovanteTipo) {
        this.vendaProdutoComprovanteTipo = vendaProdutoComprovanteTipo;
    }

    public VendaProdutoComprovanteA4Tipo getVendaProdutoComprovanteA4Tipo() {
        return vendaProdutoComprovanteA4Tipo;
    }

    public void setVendaProdutoComprovanteA4Tipo(VendaProdutoComprovanteA4Tipo vendaProdutoComprovanteA4Tipo) {
        this.vendaProdutoComprovanteA4Tipo = vendaProdutoComprovanteA4Tipo;
    }

    public String getVendaProdutoComprovanteReciboEntrega() {
        return vendaProdutoComprovanteReciboEntrega;
    }

    public void setVendaProdutoComprovanteReciboEntrega(String vendaProdutoComprovanteReciboEntrega) {
        this.vendaProdutoComprovanteReciboEntrega = vendaProdutoComprovanteReciboEntrega;
    }

    public String getSenhaFechamentoCaixa() {
        return senhaFechamentoCaixa;
    }

    public void setSenhaFechamentoCaixa(String senhaFechamentoCaixa) {
        this.senhaFechamentoCaixa = senhaFechamentoCaixa;
    }

    public String getCancelamentoSenha() {
        return cancelamentoSenha;
    }

    public void setCancelamentoSenha(String cancelamentoSenha) {
        this.cancelamentoSenha = cancelamentoSenha;
    }

    public Boolean getExigirMotivoCancelamento() {
        return Boolean.TRUE.equals(exigirMotivoCancelamento);
    }

    public void setExigirMotivoCancelamento(Boolean exigirMotivoCancelamento) {
        this.exigirMotivoCancelamento = exigirMotivoCancelamento;
    }

    public String getProdutoDiretorioFoto() {
        return produtoDiretorioFoto;
    }

    public void setProdutoDiretorioFoto(String produtoDiretorioFoto) {
        this.produtoDiretorioFoto = produtoDiretorioFoto;
    }

    public Boolean getAlteraPrecoVenda() {
        return Boolean.TRUE.equals(alteraPrecoVenda);
    }

    public void setAlteraPrecoVenda(Boolean alteraPrecoVenda) {
        this.alteraPrecoVenda = alteraPrecoVenda;
    }

    public Boolean getProdutoFiscal() {
        return Boolean.TRUE.equals(produtoFiscal);
    }

    public void setProdutoFiscal(Boolean produtoFiscal) {
        this.produtoFiscal = produtoFiscal;
    }

    public Boolean getExibirEstoquePositivo() {
        return Boolean.TRUE.equals(exibirEstoquePositivo);
    }

    public void setExibirEstoquePositivo(Boolean exibirEstoquePositivo) {
        this.exibirEstoquePositivo = exibirEstoquePositivo;
    }

    public Boolean getFixarMargemProduto() {
        return Boolean.TRUE.equals(fixarMargemProduto);
    }

    public void setFixarMargemProduto(Boolean fixarMargemProduto) {
        this.fixarMargemProduto = fixarMargemProduto;
    }

    public ProdutoEtiquetaModelo getProdutoEtiquetaModelo() {
        return produtoEtiquetaModelo;
    }

    public void setProdutoEtiquetaModelo(ProdutoEtiquetaModelo produtoEtiquetaModelo) {
        this.produtoEtiquetaModelo = produtoEtiquetaModelo;
    }

    public BigDecimal getEtiquetaParcelas() {
        // Returns null when the field was set to null; the zero initializer only covers instances
        // built in code.
        return etiquetaParcelas;
    }

    public void setEtiquetaParcelas(BigDecimal etiquetaParcelas) {
        this.etiquetaParcelas = etiquetaParcelas;
    }

    // sem modelo configurado, imprime em A4
    public ImpressoraModelo getImpressoraModelo() {
        return impressoraModelo != null ? impressoraModelo : ImpressoraModelo.A4;
    }

    public void setImpressoraModelo(ImpressoraModelo impressoraModelo) {
        this.impressoraModelo = impressoraModelo;
    }

    public String getImpressoraPorta() {
        return impressoraPorta;
    }

    public void setImpressoraPorta(String impressoraPorta) {
        this.impressoraPorta = impressoraPorta;
    }

    public String getImpressoraEtiqueta() {
        return impressoraEtiqueta;
    }

    public void setImpressoraEtiqueta(String impressoraEtiqueta) {
        this.impressoraEtiqueta = impressoraEtiqueta;
    }

    public String getImpressoraCaixaSpooler() {
        return impressoraCaixaSpooler;
    }

    public void setImpressoraCaixaSpooler(String impressoraCaixaSpooler) {
        this.impressoraCaixaSpooler = impressoraCaixaSpooler;
    }

    public BancoBoleto getBancoBoleto() {
        return bancoBoleto;
    }

    public void setBancoBoleto(BancoBoleto bancoBoleto) {
        this.bancoBoleto = bancoBoleto;
    }

    public Boolean getFixarDataRecebimento() {
        return Boolean.TRUE.equals(fixarDataRecebimento);
    }

    public void setFixarDataRecebimento(Boolean fixarDataRecebimento) {
        this.fixarDataRecebimento = fixarDataRecebimento;
    }

    public Boolean getMovimentoCaixaImprimeProdutos() {
        return Boolean.TRUE.equals(movimentoCaixaImprimeProdutos);
    }

    public void setMovimentoCaixaImprimeProdutos(Boolean movimentoCaixaImprimeProdutos) {
        this.movimentoCaixaImprimeProdutos = movimentoCaixaImprimeProdutos;
    }

    public Boolean getMovimentoCaixaImprimeVendas() {
        return Boolean.TRUE.equals(movimentoCaixaImprimeVendas);
    }

    public void setMovimentoCaixaImprimeVendas(Boolean movimentoCaixaImprimeVendas) {
        this.movimentoCaixaImprimeVendas = movimentoCaixaImprimeVendas;
    }

    public Boolean getMovimentoCaixaImprimeOutrosRecebimentos() {
        return Boolean.TRUE.equals(movimentoCaixaImprimeOutrosRecebimentos);
    }

    public void setMovimentoCaixaImprimeOutrosRecebimentos(Boolean movimentoCaixaImprimeOutrosRecebimentos) {
        this.movimentoCaixaImprimeOutrosRecebimentos = movimentoCaixaImprimeOutrosRecebimentos;
    }

    public String getCaminhoNFeEntrada() {
        return caminhoNFeEntrada;
    }

    public void setCaminhoNFeEntrada(String caminhoNFeEntrada) {
        this.caminhoNFeEntrada = caminhoNFeEntrada;
    }

    public Boolean getEntradaProdutoCaixa() {
        return Boolean.TRUE.equals(entradaProdutoCaixa);
    }

    public void setEntradaProdutoCaixa(Boolean entradaProdutoCaixa) {
        this.entradaProdutoCaixa = entradaProdutoCaixa;
    }

    public Boolean getEntradaAlteraValores() {
        return Boolean.TRUE.equals(entradaAlteraValores);
    }

    public void setEntradaAlteraValores(Boolean entradaAlteraValores) {
        this.entradaAlteraValores = entradaAlteraValores;
    }

    public String getSatCnpjSoftwareHouse() {
        return satCnpjSoftwareHouse;
    }

    public void setSatCnpjSoftwareHouse(String satCnpjSoftwareHouse) {
        this.satCnpjSoftwareHouse = satCnpjSoftwareHouse;
    }

    public String getSatSenha() {
        return satSenha;
    }

    public void setSatSenha(String satSenha) {
        this.satSenha = satSenha;
    }

    public String getCaminhoSAT() {
        return caminhoSAT;
    }

    public void setCaminhoSAT(String caminhoSAT) {
        this.caminhoSAT = caminhoSAT;
    }

    public String getSatChaveAssinada() {
        return satChaveAssinada;
    }

    public void setSatChaveAssinada(String satChaveAssinada) {
        this.satChaveAssinada = satChaveAssinada;
    }

    public Contador getContador() {
        return contador;
    }

    public void setContador(Contador contador) {
        this.contador = contador;
    }

    public String getCaminhoNFe() {
        return caminhoNFe;
    }

    public void setCaminhoNFe(String caminhoNFe) {
        this.caminhoNFe = caminhoNFe;
    }

    public String getPastaCTe() {
        return pastaCTe;
    }

    public void setPastaCTe(String pastaCTe) {
        this.pastaCTe = pastaCTe;
    }

    public String getNfeNaturezaOperacao() {
        return nfeNaturezaOperacao;
    }

    public void setNfeNaturezaOperacao(String nfeNaturezaOperacao) {
        this.nfeNaturezaOperacao = nfeNaturezaOperacao;
    }

    public String getInfContNfe() {
        return infContNfe;
    }

    public void setInfContNfe(String infContNfe) {
        this.infContNfe = infContNfe;
    }

    public Boolean getExibirImpostoIBPT() {
        return Boolean.TRUE.equals(exibirImpostoIBPT);
    }

    public void setExibirImpostoIBPT(Boolean exibirImpostoIBPT) {
        this.exibirImpostoIBPT = exibirImpostoIBPT;
    }

    public String getAliasCertificado() {
        return aliasCertificado;
    }

    public void setAliasCertificado(String aliasCertificado) {
        this.aliasCertificado = aliasCertificado;
    }

    public String getSenhaCertificado() {
        return senhaCertificado;
    }

    public void setSenhaCertificado(String senhaCertificado) {
        this.senhaCertificado = senhaCertificado;
    }

    public String getEmailHost() {
        return emailHost;
    }

    public void setEmailHost(String emailHost) {
        this.emailHost = emailHost;
    }

    public String getEmailPorta() {
        return emailPorta;
    }

    public void setEmailPorta(String emailPorta) {
        this.emailPorta = emailPorta;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailSenha() {
        return emailSenha;
    }

    public void setEmailSenha(String emailSenha) {
        this.emailSenha = emailSenha;
    }

    public Boolean getComandaExibirOcupadas() {
        return Boolean.TRUE.equals(comandaExibirOcupadas);
    }

    public void setComandaExibirOcupadas(Boolean comandaExibirOcupadas) {
        this.comandaExibirOcupadas = comandaExibirOcupadas;
    }

    public Boolean getComandaFechamentoImpresso() {
        return Boolean.TRUE.equals(comandaFechamentoImpresso);
    }

    public void setComandaFechamentoImpresso(Boolean comandaFechamentoImpresso) {
        this.comandaFechamentoImpresso = comandaFechamentoImpresso;
    }

    public DepartamentoImpressora getComandaImpressoraTransferencia() {
        return comandaImpressoraTransferencia;
    }

    public void setComandaImpressoraTransferencia(DepartamentoImpressora comandaImpressoraTransferencia) {
        this.comandaImpressoraTransferencia = comandaImpressoraTransferencia;
    }

    public Boolean getFoodExigirAutorizacao() {
        return Boolean.TRUE.equals(foodExigirAutorizacao);
    }

    public void setFoodExigirAutorizacao(Boolean foodExigirAutorizacao) {
        this.foodExigirAutorizacao = foodExigirAutorizacao;
    }

    public Boolean getDeliveryImprimirCaixa() {
        return Boolean.TRUE.equals(deliveryImprimirCaixa);
    }

    public void setDeliveryImprimirCaixa(Boolean deliveryImprimirCaixa) {
        this.deliveryImprimirCaixa = deliveryImprimirCaixa;
    }

    public TipoPrecoPizza getTipoPrecoPizza() {
        return tipoPrecoPizza;
    }

    public void setTipoPrecoPizza(TipoPrecoPizza tipoPrecoPizza) {
        this.tipoPrecoPizza = tipoPrecoPizza;
    }

    public Boolean getImprimirItemIndividual() {
        return Boolean.TRUE.equals(imprimirItemIndividual);
    }

    public void setImprimirItemIndividual(Boolean imprimirItemIndividual) {
        this.imprimirItemIndividual = imprimirItemIndividual;
    }

    public String getMensagemComandaIndividual() {
        return mensagemComandaIndividual;
    }

    public void setMensagemComandaIndividual(String mensagemComandaIndividual) {
        this.mensagemComandaIndividual = mensagemComandaIndividual;
    }

    public Boolean getImprimirComanda() {
        return Boolean.TRUE.equals(imprimirComanda);
    }

    public void setImprimirComanda(Boolean imprimirComanda) {
        this.imprimirComanda = imprimirComanda;
    }

    public Boolean getAgruparItensImpressao() {
        return Boolean.TRUE.equals(agruparItensImpressao);
    }

    public void setAgruparItensImpressao(Boolean agruparItensImpressao) {
        this.agruparItensImpressao = agruparItensImpressao;
    }

    // modelo salvo (formulário de configuração)
    public ImpressoraModelo getImpressoraModeloConfig() {
        // Returns the stored field, null included, while getImpressoraModelo turns null into A4.
        // Saving a value taken from getImpressoraModelo would therefore store A4 explicitly.
        return impressoraModelo;
    }

    // e-mail de envio configurado (servidor, porta, conta e senha)
    public boolean senEmailValido() {
        // All four fields must be non-null and non-blank after trimming. For example, with host,
        // port and account filled but emailSenha set to "  ", the result is false.
        return preenchido(emailHost) && preenchido(emailPorta) && preenchido(email) && preenchido(emailSenha);
    }

    private static boolean preenchido(String valor) {
        // trim removes leading and trailing spaces and control characters, so a value made only of
        // whitespace counts as empty.
        return valor != null && !valor.trim().isEmpty();
    }
}
