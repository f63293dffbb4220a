/*
 * Declares the Produto operations other code calls. These are several save overloads, lookups by
 * id and by code fields, filtered searches and report lists, and reads of photos, sales, statement
 * and MVA data. save, both salva overloads, alteraPreco, importa, salvaListaOrdenada, remove and
 * getMva declare MaximaException. The rest declare none, atualizaEstoque included.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.controller.ImportacaoProdutoDto;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.bean.ProdutoExtratoDto;
import br.com.jalrira.estoque.bean.ProdutoInventarioBean;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoComposicao;
import br.com.jalrira.estoque.modelo.ProdutoFoto;
import br.com.jalrira.estoque.modelo.ProdutoIngrediente;
import br.com.jalrira.estoque.modelo.ProdutoMva;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.relatorio.bean.RelatorioInventarioBean;
import br.com.jalrira.geral.modelo.Estado;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface ProdutoService {

    public List<Produto> listaTodos();

    /**
     * Takes a primitive long, so callers cannot pass null.
     */
    public Produto getById(long id);

    /**
     * save takes only the Produto. The two salva overloads also take related data: compositions,
     * ingredients and two photos, or a list of similar Produto.
     */
    public Produto save(Produto produto) throws MaximaException;
    
    public Produto salva(Produto produto, List<ProdutoComposicao> produtoComposicaos,
            List<ProdutoIngrediente> produtoIngredientes, ProdutoFoto fotoPrincipal, ProdutoFoto foto) throws MaximaException;

    public Produto salva(Produto produto, List<Produto> produtoSimilar) throws MaximaException;

    /**
     * One BigDecimal value is given for the whole list.
     */
    public void alteraPreco(List<Produto> produtoList, BigDecimal valorAlteração) throws MaximaException;

    public Produto importa(ImportacaoProdutoDto bean) throws MaximaException;

    /**
     * Paired with getListaOrdenada below. Only this writing side declares MaximaException.
     */
    public void salvaListaOrdenada(List<Produto> listaOrdenada) throws MaximaException;

    public List<Produto> getListaOrdenada();

    /**
     * Returns a Produto rather than void.
     */
    public Produto remove(Produto produto) throws MaximaException;
    
    /**
     * Barcode lookup comes in two forms: this one returns a single Produto, the next a list.
     */
    public Produto getByCodigoBarras(String codigoBarras);    
    
    public List<Produto> listaPorCodigoBarras(String valorProcura);    

    public Produto getByCodigoEntrada(String codigoEntrada);

    /**
     * Returns a list, so one internal code can match several Produto, while getByCodigoEntrada
     * returns one.
     */
    public List<Produto> getByCodigoInterno(String codigoInterno);

    public String geraCodigo();

    public List<Produto> pesquisa(String valorProcura);        
    
    /**
     * The filters are boxed Boolean, so each can be null as well as true or false.
     */
    public List<Produto> pesquisa(CategoriaProduto categoria, Boolean ativo, Boolean vendavel, Boolean combo, String valorProcura);
    
    public List<ProdutoComposicao> listaProdutosCombo(Produto comboProduto);   
    
    public List<ProdutoIngrediente> listaIngredientes(Produto produto);
    
    public List<Produto> lista(CategoriaProduto categoria, Boolean ativo);

    public List<Produto> listaBalanca();

    public List<Produto> listaSped();

    public List<RelatorioInventarioBean> relatorioInventario(CategoriaProduto categoria);

    /**
     * ordenacao is passed as a free String.
     */
    public List<Produto> relatorioLista(CategoriaProduto categoria, Boolean atico, Boolean vendavel, String ordenacao);

    public List<Produto> relatorioTabelaPreco(CategoriaProduto categoria, Boolean vendavel);

    public List<Produto> relatorioEstoqueBaixo(CategoriaProduto categoria);    

    public List<ProdutoInventarioBean> listaInventario(LocalDate dataInventario);

    public List<Produto> listaProdutosTamanhos(Produto produto);
    
    public List<Produto> listaSincronizar();

    public List<Produto> listaVendasExternas();

    /**
     * Photos are fetched by Long id, with separate calls for the main photo and the other one.
     */
    public ProdutoFoto getFotoPrincipal(Long id);
    
    public ProdutoFoto getFoto(Long id);

    public List<VendaProduto> listarVendas(Produto produto);

    public List<VendaProdutoItem> listarVendaItens(Produto produto);

    /**
     * Metodo para ajustar o estoque do produto
     *
     * @param produto
     * @param qtde
     */
    public void atualizaEstoque(Produto produto, BigDecimal qtde);

    public List<ProdutoExtratoDto> extratoProduto(Long id);

    /**
     * Takes a product id and an Estado, and may fail with MaximaException.
     */
    public ProdutoMva getMva(Long id, Estado estado) throws MaximaException;

    /**
     * Takes no arguments and returns nothing.
     */
    public void atualizaFornecedor();
}
