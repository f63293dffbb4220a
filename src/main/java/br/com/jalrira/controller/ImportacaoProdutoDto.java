/*
 * Carries one product row for import and turns it into a Produto entity through converter. Only
 * nome, codigo, ncm, precoVenda, ultimoCusto and estoqueAtual are copied across. The category and
 * unit arrive as already-loaded objects. Every other Produto field gets a fixed default, so the
 * DTO's own cfop, cst, balanca, referencia and dataCadastro values do not shape the result.
 */
package br.com.jalrira.controller;

import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

public class ImportacaoProdutoDto {

    private Long id;
    private String nome;
    private BigDecimal ultimoCusto;
    private BigDecimal precoVenda;
    private String codigo;
    private Long unidadeId;
    private String cfop;
    private String cstEntrada;
    private String cstSaida;
    private String ncm;
    private Boolean balanca;
    private String referencia;
    private Long categoriaId;
    private BigDecimal estoqueAtual;
    private LocalDate dataCadastro;
    
    /**
     * Requires categoriaProduto, codigo, ncm and nome to be non-null, since each is dereferenced
     * here. The three strings are trimmed, so a codigo of " 7891 " becomes "7891". The BigDecimal
     * values pass through untouched, so a null estoqueAtual or precoVenda reaches the Produto as
     * null.
     */
    public Produto converter(CategoriaProduto categoriaProduto, Unidade unidade) {
        Produto produto = new Produto();
        // The id is forced to null whatever the DTO's id holds, so the imported id is never
        // carried into the entity.
        produto.setId(null);
        produto.setAgrupar(true);
        produto.setAtivo(true);
        // Fixed to false and an empty string even when the DTO's balanca and referencia hold
        // values.
        produto.setBalanca(false);
        // The category name is copied as plain text alongside the category object itself.
        produto.setCategoria(categoriaProduto.getNome());
        produto.setCategoriaProduto(categoriaProduto);
        produto.setCodigo(codigo.trim());
        produto.setReferencia("");
        // PIS and COFINS are both set to the exempt-contribution situation and the origin to
        // national, the same for every imported product.
        produto.setCofins(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_ISENTA_CONTRIBUICAO);
        produto.setComissao(BigDecimal.ZERO);
        produto.setDescontoPermitido(BigDecimal.ZERO);
        produto.setEstoqueAtual(estoqueAtual);
        produto.setEstoqueInicial(BigDecimal.ZERO);
        produto.setEstoqueMinimo(BigDecimal.ZERO);
        produto.setEstoqueNegativo(true);
        // Stamped with the moment of conversion rather than taken from the DTO's dataCadastro.
        produto.setUltimaAlteracao(LocalDateTime.now());
        produto.setNcm(ncm.trim());
        produto.setNome(nome.trim());
        produto.setOrigem(NFOrigem.NACIONAL);
        produto.setPis(NFNotaInfoSituacaoTributariaPIS.OPERACAO_ISENTA_CONTRIBUICAO);
        produto.setPrecoVenda(precoVenda);
        produto.setQuantidadeMinimaVenda(BigDecimal.ZERO);
        produto.setServico(false);
        produto.setUltimoCusto(ultimoCusto);
        produto.setUnidade(unidade);
        // A fresh random UUID is generated on each call, so converting the same DTO twice yields
        // two different uuid values.
        produto.setUuid(UUID.randomUUID().toString());
        // Both CFOP setters receive fixed literals; the DTO's cfop field is not consulted.
        produto.setCfop("5405");
        produto.setCfopInterEstad("6403");
        // The Simples Nacional ICMS situation is likewise a constant rather than derived from
        // cstSaida.
        produto.setIcmsSN(NFNotaSituacaoOperacionalSimplesNacional.ICMS_COBRADO_ANTERIORMENTE_POR_SUBSTITUICAO_TRIBUTARIA_SUBSIDIO_OU_POR_ANTECIPACAO);
        
        return produto;
    }
    
    public Long getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public BigDecimal getUltimoCusto() {
        return ultimoCusto;
    }

    public BigDecimal getPrecoVenda() {
        return precoVenda;
    }

    public String getCodigo() {
        return codigo;
    }

    public Long getUnidadeId() {
        return unidadeId;
    }

    public String getCfop() {
        return cfop;
    }

    public String getCstEntrada() {
        return cstEntrada;
    }

    public String getCstSaida() {
        return cstSaida;
    }
    
    public String getNcm() {
        return ncm;
    }

    public Boolean getBalanca() {
        return balanca;
    }

    public String getReferencia() {
        return referencia;
    }

    public Long getCategoriaId() {
        return categoriaId;
    }

    public BigDecimal getEstoqueAtual() {
        return estoqueAtual;
    }

    public LocalDate getDataCadastro() {
        return dataCadastro;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setNome(final String nome) {
        this.nome = nome;
    }

    public void setUltimoCusto(final BigDecimal ultimoCusto) {
        this.ultimoCusto = ultimoCusto;
    }

    public void setPrecoVenda(final BigDecimal precoVenda) {
        this.precoVenda = precoVenda;
    }

    public void setCodigo(final String codigo) {
        this.codigo = codigo;
    }

    public void setUnidadeId(final Long unidadeId) {
        this.unidadeId = unidadeId;
    }

    public void setCfop(final String cfop) {
        this.cfop = cfop;
    }

    public void setCstEntrada(final String cstEntrada) {
        this.cstEntrada = cstEntrada;
    }

    public void setCstSaida(final String cstSaida) {
        this.cstSaida = cstSaida;
    }

    public void setNcm(final String ncm) {
        this.ncm = ncm;
    }

    public void setBalanca(final Boolean balanca) {
        this.balanca = balanca;
    }

    public void setReferencia(final String referencia) {
        this.referencia = referencia;
    }

    public void setCategoriaId(final Long categoriaId) {
        this.categoriaId = categoriaId;
    }

    public void setEstoqueAtual(final BigDecimal estoqueAtual) {
        this.estoqueAtual = estoqueAtual;
    }

    public void setDataCadastro(final LocalDate dataCadastro) {
        this.dataCadastro = dataCadastro;
    }
    
    
    
}
