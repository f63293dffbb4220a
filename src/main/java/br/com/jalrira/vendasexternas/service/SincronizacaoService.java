/*
 * Declares the synchronization contract: a full sincroniza run, a server availability check, and
 * one method per local entity type that takes the entity and returns its DTO form. For orders the
 * signatures work on DTOs instead: listaPedidosEmAberto returns a list of them and
 * sincronizaPedidos takes one at a time. Every method declares MaximaException.
 */
package br.com.jalrira.vendasexternas.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.dto.CategoriaProdutoDto;
import br.com.jalrira.estoque.dto.ProdutoDto;
import br.com.jalrira.estoque.dto.UnidadeDto;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.financeiro.dto.CondicaoRecebimentoDto;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.geral.dto.ClienteDto;
import br.com.jalrira.geral.dto.EstadoDto;
import br.com.jalrira.geral.dto.MunicipioDto;
import br.com.jalrira.geral.dto.VendedorDto;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.vendasexternas.dto.PedidoVendaExternaDto;
import br.com.jalrira.vendasexternas.dto.VendedorProdutoDto;
import br.com.jalrira.vendasexternas.modelo.VendedorProduto;

import java.util.List;

public interface SincronizacaoService {

	void sincroniza() throws MaximaException;

	Boolean getServidorOn() throws MaximaException;

	EstadoDto sincronizaEstado(Estado estado) throws MaximaException;

	MunicipioDto sincronizaMunicipio(Municipio municipio) throws MaximaException;

	UnidadeDto sincronizaUnidade(Unidade unidade) throws MaximaException;

	CategoriaProdutoDto sincronizaCategoriaProduto(CategoriaProduto categoriaProduto) throws MaximaException;

	VendedorDto sincronizaVendedor(Vendedor vendedor) throws MaximaException;

	ClienteDto sincronizaCliente(Cliente cliente) throws MaximaException;

	ProdutoDto sincronizaProduto(Produto produto) throws MaximaException;

	/**
	 * Overload keyed by seller and product ids instead of a VendedorProduto entity. It returns the
	 * same DTO type as the entity version below.
	 */
	VendedorProdutoDto sincronizaVendedorProduto(Long idVendedor, Long idProduto) throws MaximaException;

	VendedorProdutoDto sincronizaVendedorProduto(VendedorProduto vendedorProduto) throws MaximaException;

	CondicaoRecebimentoDto sincronizaCondicaoRecebimento(CondicaoRecebimento condicaoRecebimento)
			throws MaximaException;

	List<PedidoVendaExternaDto> listaPedidosEmAberto() throws MaximaException;

	void sincronizaPedidos(PedidoVendaExternaDto pedidoDto) throws MaximaException;

}
