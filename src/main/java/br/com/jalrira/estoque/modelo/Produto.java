/*
 * Persists a catalog product as a JPA entity with names and codes, a category held both as a
 * relation and as text, and input and sale units. It also stores costs, prices, stock quantities,
 * tax classifications and rates, behavior flags, an optional self-reference produtoPaiTamanho, and
 * uuid and sincronizado fields. Most members plainly read or write fields, but several getters
 * reshape what is stored. The flag getters turn null into false, getCategoria falls back to the
 * related CategoriaProduto, and the two margin getters derive percentages from ultimoCusto and
 * precoVenda. equals and hashCode rest only on the generated id.
 */
package br.com.jalrira.estoque.modelo;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoImpostoTributacaoICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaIPI;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;

@Entity
public class Produto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert, so it is null before the product is persisted; equals
     * and hashCode both depend on it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String nome;
    private String observacao;
    /**
     * These defaults cover new instances only. No getAtivo or getEstoqueNegativo exists, so the
     * fields are read through isAtivo and isEstoqueNegativo, which treat null as false.
     */
    private Boolean ativo = true;
    private Boolean estoqueNegativo = false;
    @ManyToOne
    private CategoriaProduto categoriaProduto;
    /**
     * Free-text category that getCategoria prefers over categoriaProduto; any non-null value here
     * hides the related category's name.
     */
    private String categoria;
    @ManyToOne
    private Unidade unidade;
    /**
     * unidadeEntrada, codigoEntrada and fatorConversaoEntrada are stored independently; no logic
     * in this class ties them to unidade or applies the factor.
     */
    @ManyToOne
    private Unidade unidadeEntrada;
    private String codigo;
    private String referencia;
    private String codigoEntrada;
    /**
     * Costs, prices and stock quantities are declared with scale 4. Of the cost fields, only
     * ultimoCusto feeds a computation here, through the margin getters; custoMercadoria and
     * custosAdicionais are only stored.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal custoMercadoria = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal custosAdicionais = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal ultimoCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal precoVenda = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal preco2 = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueInicial = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueAtual = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueMinimo = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidadeMinimaVenda = BigDecimal.ZERO;
    /**
     * descontoPermitido and comissao, like the tax rates below, are declared with scale 2 rather
     * than 4.
     */
    @Column(precision = 19, scale = 2)
    private BigDecimal descontoPermitido = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal comissao = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal fatorConversaoEntrada = BigDecimal.ZERO;
    private String ncm;
    private String cest;
    private String cfop;
    private String cfopInterEstad;
    /**
     * These library enums are stored by constant name, so existing rows stay readable only while
     * those names stay the same; reordering the constants has no effect on stored data.
     */
    @Enumerated(EnumType.STRING)
    private NFOrigem origem;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoImpostoTributacaoICMS tributacaoICMS;
    @Enumerated(EnumType.STRING)
    private NFNotaSituacaoOperacionalSimplesNacional icmsSN;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoSituacaoTributariaPIS pis;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoSituacaoTributariaCOFINS cofins;
    @Enumerated(EnumType.STRING)
    private NFNotaInfoSituacaoTributariaIPI ipi;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaICMS = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaCreditoICMS = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaIVA = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaPis = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaCofins = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaIpi = BigDecimal.ZERO;
    /**
     * These explicit lengths widen the columns beyond the JPA default of 255; other String fields
     * such as nome, ncm or codigo keep that default.
     */
    @Column(length = 500)
    private String infAdd;
    @Column(length = 2000)
    private String composicao;
    @Column(length = 500)
    private String fotoPrincipal;
    /**
     * These flags are written as given, null included. Their getters return
     * Boolean.TRUE.equals(field), so null reads as false and callers can unbox the result without
     * a null check.
     */
    private Boolean servico = false;
    private Boolean balanca = false;
    private Boolean agrupar = false;
    private Boolean combo = false;
    private Boolean destaque = false;
    private Boolean vendasExternas = false;
    private Boolean porTamanho = false;
    /**
     * Optional many-to-one link to another Produto row, with nothing here relating it to the
     * porTamanho flag.
     */
    @ManyToOne
    private Produto produtoPaiTamanho;
    @ManyToOne
    private CategoriaProdutoTamanho categoriaProdutoTamanho;
    /**
     * diasValidade starts at 0 while ordem starts null; both are returned as stored.
     */
    private Integer diasValidade = 0;
    private Integer ordem;
    /**
     * uuid and sincronizado are plain stored values. sincronizado has an ordinary getter, so
     * unlike the flags above it can return null.
     */
    private String uuid;
    private Boolean sincronizado = false;
    private LocalDateTime ultimaAlteracao;
    private LocalDate ultimaVenda;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public void setEstoqueNegativo(Boolean estoqueNegativo) {
        this.estoqueNegativo = estoqueNegativo;
    }

    public CategoriaProduto getCategoriaProduto() {
        return categoriaProduto;
    }

    public void setCategoriaProduto(CategoriaProduto categoriaProduto) {
        this.categoriaProduto = categoriaProduto;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public Unidade getUnidade() {
        return unidade;
    }

    public void setUnidade(Unidade unidade) {
        this.unidade = unidade;
    }

    public Unidade getUnidadeEntrada() {
        return unidadeEntrada;
    }

    public void setUnidadeEntrada(Unidade unidadeEntrada) {
        this.unidadeEntrada = unidadeEntrada;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public String getCodigoEntrada() {
        return codigoEntrada;
    }

    public void setCodigoEntrada(String codigoEntrada) {
        this.codigoEntrada = codigoEntrada;
    }

    public BigDecimal getCustoMercadoria() {
        return custoMercadoria;
    }

    public void setCustoMercadoria(BigDecimal custoMercadoria) {
        this.custoMercadoria = custoMercadoria;
    }

    public BigDecimal getCustosAdicionais() {
        return custosAdicionais;
    }

    public void setCustosAdicionais(BigDecimal custosAdicionais) {
        this.custosAdicionais = custosAdicionais;
    }

    public BigDecimal getUltimoCusto() {
        return ultimoCusto;
    }

    public void setUltimoCusto(BigDecimal ultimoCusto) {
        this.ultimoCusto = ultimoCusto;
    }

    public BigDecimal getPrecoVenda() {
        return precoVenda;
    }

    public void setPrecoVenda(BigDecimal precoVenda) {
        this.precoVenda = precoVenda;
    }

    public BigDecimal getPreco2() {
        return preco2;
    }

    public void setPreco2(BigDecimal preco2) {
        this.preco2 = preco2;
    }

    public BigDecimal getEstoqueInicial() {
        return estoqueInicial;
    }

    public void setEstoqueInicial(BigDecimal estoqueInicial) {
        this.estoqueInicial = estoqueInicial;
    }

    public BigDecimal getEstoqueAtual() {
        return estoqueAtual;
    }

    public void setEstoqueAtual(BigDecimal estoqueAtual) {
        this.estoqueAtual = estoqueAtual;
    }

    public BigDecimal getEstoqueMinimo() {
        return estoqueMinimo;
    }

    public void setEstoqueMinimo(BigDecimal estoqueMinimo) {
        this.estoqueMinimo = estoqueMinimo;
    }

    public BigDecimal getQuantidadeMinimaVenda() {
        return quantidadeMinimaVenda;
    }

    public void setQuantidadeMinimaVenda(BigDecimal quantidadeMinimaVenda) {
        this.quantidadeMinimaVenda = quantidadeMinimaVenda;
    }

    public BigDecimal getDescontoPermitido() {
        return descontoPermitido;
    }

    public void setDescontoPermitido(BigDecimal descontoPermitido) {
        this.descontoPermitido = descontoPermitido;
    }

    public BigDecimal getComissao() {
        return comissao;
    }

    public void setComissao(BigDecimal comissao) {
        this.comissao = comissao;
    }

    public BigDecimal getFatorConversaoEntrada() {
        return fatorConversaoEntrada;
    }

    public void setFatorConversaoEntrada(BigDecimal fatorConversaoEntrada) {
        this.fatorConversaoEntrada = fatorConversaoEntrada;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public String getCest() {
        return cest;
    }

    public void setCest(String cest) {
        this.cest = cest;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public String getCfopInterEstad() {
        return cfopInterEstad;
    }

    public void setCfopInterEstad(String cfopInterEstad) {
        this.cfopInterEstad = cfopInterEstad;
    }

    public NFOrigem getOrigem() {
        return origem;
    }

    public void setOrigem(NFOrigem origem) {
        this.origem = origem;
    }

    public NFNotaInfoImpostoTributacaoICMS getTributacaoICMS() {
        return tributacaoICMS;
    }

    public void setTributacaoICMS(NFNotaInfoImpostoTributacaoICMS tributacaoICMS) {
        this.tributacaoICMS = tributacaoICMS;
    }

    public NFNotaSituacaoOperacionalSimplesNacional getIcmsSN() {
        return icmsSN;
    }

    public void setIcmsSN(NFNotaSituacaoOperacionalSimplesNacional icmsSN) {
        this.icmsSN = icmsSN;
    }

    public NFNotaInfoSituacaoTributariaPIS getPis() {
        return pis;
    }

    public void setPis(NFNotaInfoSituacaoTributariaPIS pis) {
        this.pis = pis;
    }

    public NFNotaInfoSituacaoTributariaCOFINS getCofins() {
        return cofins;
    }

    public void setCofins(NFNotaInfoSituacaoTributariaCOFINS cofins) {
        this.cofins = cofins;
    }

    public NFNotaInfoSituacaoTributariaIPI getIpi() {
        return ipi;
    }

    public void setIpi(NFNotaInfoSituacaoTributariaIPI ipi) {
        this.ipi = ipi;
    }

    public BigDecimal getAliquotaICMS() {
        return aliquotaICMS;
    }

    public void setAliquotaICMS(BigDecimal aliquotaICMS) {
        this.aliquotaICMS = aliquotaICMS;
    }

    public BigDecimal getAliquotaCreditoICMS() {
        return aliquotaCreditoICMS;
    }

    public void setAliquotaCreditoICMS(BigDecimal aliquotaCreditoICMS) {
        this.aliquotaCreditoICMS = aliquotaCreditoICMS;
    }

    public BigDecimal getAliquotaIVA() {
        return aliquotaIVA;
    }

    public void setAliquotaIVA(BigDecimal aliquotaIVA) {
        this.aliquotaIVA = aliquotaIVA;
    }

    public BigDecimal getAliquotaPis() {
        return aliquotaPis;
    }

    public void setAliquotaPis(BigDecimal aliquotaPis) {
        this.aliquotaPis = aliquotaPis;
    }

    public BigDecimal getAliquotaCofins() {
        return aliquotaCofins;
    }

    public void setAliquotaCofins(BigDecimal aliquotaCofins) {
        this.aliquotaCofins = aliquotaCofins;
    }

    public BigDecimal getAliquotaIpi() {
        return aliquotaIpi;
    }

    public void setAliquotaIpi(BigDecimal aliquotaIpi) {
        this.aliquotaIpi = aliquotaIpi;
    }

    public String getInfAdd() {
        return infAdd;
    }

    public void setInfAdd(String infAdd) {
        this.infAdd = infAdd;
    }

    public String getComposicao() {
        return composicao;
    }

    public void setComposicao(String composicao) {
        this.composicao = composicao;
    }

    public String getFotoPrincipal() {
        return fotoPrincipal;
    }

    public void setFotoPrincipal(String fotoPrincipal) {
        this.fotoPrincipal = fotoPrincipal;
    }

    public void setServico(Boolean servico) {
        this.servico = servico;
    }

    public void setBalanca(Boolean balanca) {
        this.balanca = balanca;
    }

    public void setAgrupar(Boolean agrupar) {
        this.agrupar = agrupar;
    }

    public void setCombo(Boolean combo) {
        this.combo = combo;
    }

    public void setDestaque(Boolean destaque) {
        this.destaque = destaque;
    }

    public void setVendasExternas(Boolean vendasExternas) {
        this.vendasExternas = vendasExternas;
    }

    public void setPorTamanho(Boolean porTamanho) {
        this.porTamanho = porTamanho;
    }

    public Produto getProdutoPaiTamanho() {
        return produtoPaiTamanho;
    }

    public void setProdutoPaiTamanho(Produto produtoPaiTamanho) {
        this.produtoPaiTamanho = produtoPaiTamanho;
    }

    public CategoriaProdutoTamanho getCategoriaProdutoTamanho() {
        return categoriaProdutoTamanho;
    }

    public void setCategoriaProdutoTamanho(CategoriaProdutoTamanho categoriaProdutoTamanho) {
        this.categoriaProdutoTamanho = categoriaProdutoTamanho;
    }

    public Integer getDiasValidade() {
        return diasValidade;
    }

    public void setDiasValidade(Integer diasValidade) {
        this.diasValidade = diasValidade;
    }

    public Integer getOrdem() {
        return ordem;
    }

    public void setOrdem(Integer ordem) {
        this.ordem = ordem;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Boolean getSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(Boolean sincronizado) {
        this.sincronizado = sincronizado;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }

    public LocalDate getUltimaVenda() {
        return ultimaVenda;
    }

    public void setUltimaVenda(LocalDate ultimaVenda) {
        this.ultimaVenda = ultimaVenda;
    }

    // category name kept on the product; falls back to the name of its category
    public String getCategoria() {
        // Only a null categoria triggers the fallback; a blank one is returned as is, and the
        // result is null when both fields are null.
        if (categoria == null && categoriaProduto != null) {
            return categoriaProduto.getNome();
        }
        return categoria;
    }

    /**
     * Never returns null even though the field can be null, so a stored null and a stored FALSE
     * look the same to callers. The same holds for every flag getter down to getPorTamanho.
     */
    public Boolean getServico() {
        return Boolean.TRUE.equals(servico);
    }

    public Boolean getBalanca() {
        return Boolean.TRUE.equals(balanca);
    }

    public Boolean getAgrupar() {
        return Boolean.TRUE.equals(agrupar);
    }

    public Boolean getCombo() {
        return Boolean.TRUE.equals(combo);
    }

    public Boolean getDestaque() {
        return Boolean.TRUE.equals(destaque);
    }

    public Boolean getVendasExternas() {
        return Boolean.TRUE.equals(vendasExternas);
    }

    public Boolean getPorTamanho() {
        return Boolean.TRUE.equals(porTamanho);
    }

    /**
     * The null check guards the unboxing, so a null ativo reads as inactive.
     */
    public boolean isAtivo() {
        return ativo != null && ativo;
    }

    public boolean isEstoqueNegativo() {
        return estoqueNegativo != null && estoqueNegativo;
    }

    // margin over cost: (sale - cost) * 100 / cost
    public BigDecimal getMargemLucroCusto() {
        // Returns ZERO when either value is null, zero or negative, which also keeps the divisor
        // away from zero. Otherwise it divides to scale 2 with HALF_EVEN: cost 3 and price 10 give
        // 700 / 3 = 233.333..., returned as 233.33. Price 5 over cost 10 gives -50.00. It reads
        // ultimoCusto, not custoMercadoria.
        if (ultimoCusto == null || precoVenda == null || ultimoCusto.signum() <= 0 || precoVenda.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        return precoVenda.subtract(ultimoCusto).multiply(new BigDecimal("100")).divide(ultimoCusto, 2, RoundingMode.HALF_EVEN);
    }

    // margin over sale price: (sale - cost) * 100 / sale
    public BigDecimal getMargemLucroVenda() {
        // Uses the same guard as getMargemLucroCusto, but divides by precoVenda and rounds UP,
        // away from zero. Cost 7 and price 9 give 200 / 9 = 22.222..., returned as 22.23, where
        // HALF_EVEN would give 22.22. A price below cost yields a negative margin, also rounded
        // away from zero.
        if (ultimoCusto == null || precoVenda == null || ultimoCusto.signum() <= 0 || precoVenda.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        return precoVenda.subtract(ultimoCusto).multiply(new BigDecimal("100")).divide(precoVenda, 2, RoundingMode.UP);
    }

    @Override
    public boolean equals(Object obj) {
        // Distinct instances are equal only when both carry the same non-null id; a Produto with a
        // null id equals nothing but itself, so two unsaved products never match.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Produto)) {
            return false;
        }
        Produto other = (Produto) obj;
        // The other id is read through getId(), so a subclass instance, which passes the
        // instanceof check, is compared by what its getter returns.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id, which is consistent with equals. The hash
        // changes once the database assigns the id, so a Produto placed in a hash-based collection
        // before being persisted must be reinserted after it gets its id.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Returns nome as stored, which may be null; string concatenation then shows "null".
        return nome;
    }
}
