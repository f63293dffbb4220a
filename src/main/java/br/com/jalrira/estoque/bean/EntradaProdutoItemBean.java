/*
 * Holds one item of an incoming stock entry: invoice data, prices, NF-e tax classifications and
 * tax amounts, together with the Produto it was matched to. Almost every member is a plain getter
 * or setter. Three methods do real work: two derive profit margins from custoUnitario and
 * precoVenda, and validaUnidade checks the item's unit against the matched product. compareTo
 * orders items by descricao, so a list of them can be sorted for display.
 */
package br.com.jalrira.estoque.bean;

import br.com.jalrira.estoque.modelo.Produto;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoImpostoTributacaoICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaIPI;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Natural ordering uses descricao only. Two different items with the same description compare as
 * equal, so a sorted set would keep only one of them.
 */
public class EntradaProdutoItemBean implements Comparable<EntradaProdutoItemBean> {

    private Integer numeroItem;
    private String codigo;
    private String referencia;
    private String descricao;
    private String unidade;
    private String ncm;
    private String observacao;
    /**
     * Numeric fields start at BigDecimal.ZERO, so a freshly built item reads zero rather than
     * null. The setters accept null and replace that default, and the margin methods check for
     * null for that reason.
     */
    private BigDecimal quantidade = BigDecimal.ZERO;
    private BigDecimal precoUnitario = BigDecimal.ZERO;
    private BigDecimal precoTotal = BigDecimal.ZERO;
    private BigDecimal custoUnitario = BigDecimal.ZERO;
    private BigDecimal precoVenda = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal frete = BigDecimal.ZERO;
    /**
     * The stock product matched to this item. It stays null until set, and while it is null
     * validaUnidade returns false.
     */
    private Produto produto;
    /**
     * Starts as FALSE and is only changed through setExiste. Nothing in this class reads it.
     */
    private Boolean existe = Boolean.FALSE;
    /**
     * These unit strings are separate from the units on produto. validaUnidade compares only the
     * invoice field unidade with the product's own Unidade objects and ignores unidadeEntrada and
     * unidadeEstoque.
     */
    private String unidadeEntrada;
    private String unidadeEstoque;
    private String estoque;
    private String cfopEntrada;
    /**
     * Tax classifications use types from the NF-e 4.00 library and stay null until set. cst and
     * csosn are separate fields, one for each ICMS classification scheme.
     */
    private NFOrigem origem;
    private NFNotaInfoImpostoTributacaoICMS cst;
    private NFNotaSituacaoOperacionalSimplesNacional csosn;
    private NFNotaInfoSituacaoTributariaPIS pis;
    private NFNotaInfoSituacaoTributariaCOFINS cofins;
    private NFNotaInfoSituacaoTributariaIPI ipi;
    /**
     * The ICMS credit rate and value are kept apart from the ICMS base, rate and value that
     * follow. All of them are stored exactly as set, and nothing here computes one from another.
     */
    private BigDecimal aliquotaCreditoIcms = BigDecimal.ZERO;
    private BigDecimal valorCreditoIcms = BigDecimal.ZERO;
    private BigDecimal baseCalculoIcms = BigDecimal.ZERO;
    private BigDecimal aliquotaIcms = BigDecimal.ZERO;
    private BigDecimal valorIcms = BigDecimal.ZERO;
    private BigDecimal baseCalculoPis = BigDecimal.ZERO;
    private BigDecimal aliquotaPis = BigDecimal.ZERO;
    private BigDecimal valorPis = BigDecimal.ZERO;
    private BigDecimal baseCalculoCofins = BigDecimal.ZERO;
    private BigDecimal aliquotaCofins = BigDecimal.ZERO;
    private BigDecimal valorCofins = BigDecimal.ZERO;
    private BigDecimal baseCalculoIpi = BigDecimal.ZERO;
    private BigDecimal aliquotaIpi = BigDecimal.ZERO;
    private BigDecimal valorIpi = BigDecimal.ZERO;
    private BigDecimal baseCalculoIcmsST = BigDecimal.ZERO;
    private BigDecimal aliquotaIcmsST = BigDecimal.ZERO;
    private BigDecimal valorIcmsST = BigDecimal.ZERO;

    public Integer getNumeroItem() {
        return numeroItem;
    }

    public void setNumeroItem(Integer numeroItem) {
        this.numeroItem = numeroItem;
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

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getPrecoUnitario() {
        return precoUnitario;
    }

    public void setPrecoUnitario(BigDecimal precoUnitario) {
        this.precoUnitario = precoUnitario;
    }

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }

    public void setPrecoTotal(BigDecimal precoTotal) {
        this.precoTotal = precoTotal;
    }

    public BigDecimal getCustoUnitario() {
        return custoUnitario;
    }

    public void setCustoUnitario(BigDecimal custoUnitario) {
        this.custoUnitario = custoUnitario;
    }

    public BigDecimal getPrecoVenda() {
        return precoVenda;
    }

    public void setPrecoVenda(BigDecimal precoVenda) {
        this.precoVenda = precoVenda;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public void setFrete(BigDecimal frete) {
        this.frete = frete;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Boolean getExiste() {
        return existe;
    }

    public void setExiste(Boolean existe) {
        this.existe = existe;
    }

    public String getUnidadeEntrada() {
        return unidadeEntrada;
    }

    public void setUnidadeEntrada(String unidadeEntrada) {
        this.unidadeEntrada = unidadeEntrada;
    }

    public String getUnidadeEstoque() {
        return unidadeEstoque;
    }

    public void setUnidadeEstoque(String unidadeEstoque) {
        this.unidadeEstoque = unidadeEstoque;
    }

    public String getEstoque() {
        return estoque;
    }

    public void setEstoque(String estoque) {
        this.estoque = estoque;
    }

    public String getCfopEntrada() {
        return cfopEntrada;
    }

    public void setCfopEntrada(String cfopEntrada) {
        this.cfopEntrada = cfopEntrada;
    }

    public NFOrigem getOrigem() {
        return origem;
    }

    public void setOrigem(NFOrigem origem) {
        this.origem = origem;
    }

    public NFNotaInfoImpostoTributacaoICMS getCst() {
        return cst;
    }

    public void setCst(NFNotaInfoImpostoTributacaoICMS cst) {
        this.cst = cst;
    }

    public NFNotaSituacaoOperacionalSimplesNacional getCsosn() {
        return csosn;
    }

    public void setCsosn(NFNotaSituacaoOperacionalSimplesNacional csosn) {
        this.csosn = csosn;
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

    public BigDecimal getAliquotaCreditoIcms() {
        return aliquotaCreditoIcms;
    }

    public void setAliquotaCreditoIcms(BigDecimal aliquotaCreditoIcms) {
        this.aliquotaCreditoIcms = aliquotaCreditoIcms;
    }

    public BigDecimal getValorCreditoIcms() {
        return valorCreditoIcms;
    }

    public void setValorCreditoIcms(BigDecimal valorCreditoIcms) {
        this.valorCreditoIcms = valorCreditoIcms;
    }

    public BigDecimal getBaseCalculoIcms() {
        return baseCalculoIcms;
    }

    public void setBaseCalculoIcms(BigDecimal baseCalculoIcms) {
        this.baseCalculoIcms = baseCalculoIcms;
    }

    public BigDecimal getAliquotaIcms() {
        return aliquotaIcms;
    }

    public void setAliquotaIcms(BigDecimal aliquotaIcms) {
        this.aliquotaIcms = aliquotaIcms;
    }

    public BigDecimal getValorIcms() {
        return valorIcms;
    }

    public void setValorIcms(BigDecimal valorIcms) {
        this.valorIcms = valorIcms;
    }

    public BigDecimal getBaseCalculoPis() {
        return baseCalculoPis;
    }

    public void setBaseCalculoPis(BigDecimal baseCalculoPis) {
        this.baseCalculoPis = baseCalculoPis;
    }

    public BigDecimal getAliquotaPis() {
        return aliquotaPis;
    }

    public void setAliquotaPis(BigDecimal aliquotaPis) {
        this.aliquotaPis = aliquotaPis;
    }

    public BigDecimal getValorPis() {
        return valorPis;
    }

    public void setValorPis(BigDecimal valorPis) {
        this.valorPis = valorPis;
    }

    public BigDecimal getBaseCalculoCofins() {
        return baseCalculoCofins;
    }

    public void setBaseCalculoCofins(BigDecimal baseCalculoCofins) {
        this.baseCalculoCofins = baseCalculoCofins;
    }

    public BigDecimal getAliquotaCofins() {
        return aliquotaCofins;
    }

    public void setAliquotaCofins(BigDecimal aliquotaCofins) {
        this.aliquotaCofins = aliquotaCofins;
    }

    public BigDecimal getValorCofins() {
        return valorCofins;
    }

    public void setValorCofins(BigDecimal valorCofins) {
        this.valorCofins = valorCofins;
    }

    public BigDecimal getBaseCalculoIpi() {
        return baseCalculoIpi;
    }

    public void setBaseCalculoIpi(BigDecimal baseCalculoIpi) {
        this.baseCalculoIpi = baseCalculoIpi;
    }

    public BigDecimal getAliquotaIpi() {
        return aliquotaIpi;
    }

    public void setAliquotaIpi(BigDecimal aliquotaIpi) {
        this.aliquotaIpi = aliquotaIpi;
    }

    public BigDecimal getValorIpi() {
        return valorIpi;
    }

    public void setValorIpi(BigDecimal valorIpi) {
        this.valorIpi = valorIpi;
    }

    public void setBaseCalculoIcmsST(BigDecimal baseCalculoIcmsST) {
        this.baseCalculoIcmsST = baseCalculoIcmsST;
    }

    public void setAliquotaIcmsST(BigDecimal aliquotaIcmsST) {
        this.aliquotaIcmsST = aliquotaIcmsST;
    }

    public void setValorIcmsST(BigDecimal valorIcmsST) {
        this.valorIcmsST = valorIcmsST;
    }

    // margem sobre o custo: (venda - custo) * 100 / custo
    public BigDecimal getMargemLucroCusto() {
        // Returns zero instead of a margin when either price is null, zero or negative. The
        // custoUnitario check also keeps the division below from dividing by zero.
        if (custoUnitario == null || precoVenda == null || custoUnitario.signum() <= 0 || precoVenda.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Worked example: cost 8.00 and sale 10.00 give (10 − 8) × 100 / 8 = 25.00. The result has
        // scale 2 with HALF_EVEN, so cost 3 and sale 4 give 33.333… rounded to 33.33.
        return precoVenda.subtract(custoUnitario).multiply(new BigDecimal("100")).divide(custoUnitario, 2, RoundingMode.HALF_EVEN);
    }

    // margem sobre a venda: (venda - custo) * 100 / venda
    public BigDecimal getMargemLucroVenda() {
        // Same guard as the cost margin. Here it is the precoVenda check that prevents division by
        // zero.
        if (custoUnitario == null || precoVenda == null || custoUnitario.signum() <= 0 || precoVenda.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Worked example: cost 8.00 and sale 10.00 give 200 / 10 = 20.00. Because both prices must
        // be positive to get here, the result is always below 100.
        return precoVenda.subtract(custoUnitario).multiply(new BigDecimal("100")).divide(precoVenda, 2, RoundingMode.HALF_EVEN);
    }

    /**
     * Unidade da nota igual à unidade de estoque do produto, ou com fator de conversão de entrada configurado.
     */
    public boolean validaUnidade() {
        // Without a product or a product unit there is nothing to compare against, so the unit is
        // treated as invalid.
        if (produto == null || produto.getUnidade() == null) {
            return false;
        }
        // The match ignores case, so an invoice unit "un" equals a product sigla "UN".
        // equalsIgnoreCase(null) is false, so a null unidade falls through to the conversion
        // checks.
        if (produto.getUnidade().getSigla() != null && produto.getUnidade().getSigla().equalsIgnoreCase(unidade)) {
            return true;
        }
        // A unit that differs from the stock unit is only accepted when the product has a positive
        // entry conversion factor. A factor that is null, zero or negative rejects the unit.
        if (produto.getFatorConversaoEntrada() == null || produto.getFatorConversaoEntrada().signum() <= 0) {
            return false;
        }
        // Once a factor exists, a missing entry unit or missing sigla accepts any invoice unit;
        // otherwise the entry sigla must match, ignoring case. Example: stock unit UN, entry unit
        // CX, factor 12. An item unit of "cx" returns true, while "PC" returns false.
        return produto.getUnidadeEntrada() == null || produto.getUnidadeEntrada().getSigla() == null
                || produto.getUnidadeEntrada().getSigla().equalsIgnoreCase(unidade);
    }

    // ordem alfabética da descrição
    @Override
    public int compareTo(EntradaProdutoItemBean outro) {
        // A null description is treated as "", so it sorts before every non-empty one instead of
        // throwing. String.compareTo is case-sensitive, so "Zinco" sorts before "arame".
        String esta = descricao == null ? "" : descricao;
        String outra = outro.descricao == null ? "" : outro.descricao;
        return esta.compareTo(outra);
    }
}
