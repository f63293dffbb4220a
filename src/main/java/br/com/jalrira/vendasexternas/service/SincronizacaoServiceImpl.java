/*
 * Sends local records to a remote sales server and takes in orders from it. Each sincroniza*
 * method for a single entity gives the entity a random UUID if it has none, marks it as
 * synchronized, saves it, and posts the saved entity to a type-specific endpoint through
 * MaximaWebAPI, returning the result cast to the matching DTO. getServidorOn and
 * listaPedidosEmAberto send GET requests and parse the JSON with Gson using the project's
 * LocalDate and LocalDateTime deserializers. sincronizaPedidos stores a received order with its
 * client and items, then posts a receipt confirmation. The class-level transaction rolls back on
 * MaximaException, so a post that throws it also undoes the local save made earlier in the same
 * call.
 */
package br.com.jalrira.vendasexternas.service;

import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaWebAPI;
import br.com.jalrira.estoque.dto.CategoriaProdutoDto;
import br.com.jalrira.estoque.dto.ProdutoDto;
import br.com.jalrira.estoque.dto.UnidadeDto;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.repository.CategoriaProdutoRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.estoque.repository.UnidadeRepository;
import br.com.jalrira.financeiro.dto.CondicaoRecebimentoDto;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.geral.dto.ClienteDto;
import br.com.jalrira.geral.dto.EstadoDto;
import br.com.jalrira.geral.dto.MunicipioDto;
import br.com.jalrira.geral.dto.VendedorDto;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.repository.ClienteRepository;
import br.com.jalrira.geral.repository.EstadoRepository;
import br.com.jalrira.geral.repository.MunicipioRepository;
import br.com.jalrira.geral.repository.VendedorRepository;
import br.com.jalrira.serializer.LocalDateDeserializer;
import br.com.jalrira.serializer.LocalDateTimeDeserializer;
import br.com.jalrira.vendasexternas.converter.PedidoVendaExternaConverter;
import br.com.jalrira.vendasexternas.dto.PedidoVendaExternaConfirmaDto;
import br.com.jalrira.vendasexternas.dto.PedidoVendaExternaDto;
import br.com.jalrira.vendasexternas.dto.PedidoVendaExternaItemDto;
import br.com.jalrira.vendasexternas.dto.ServidorStatusDto;
import br.com.jalrira.vendasexternas.dto.VendedorProdutoDto;
import br.com.jalrira.vendasexternas.modelo.PedidoItemVendaExterna;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExterna;
import br.com.jalrira.vendasexternas.modelo.VendedorProduto;
import br.com.jalrira.vendasexternas.repository.PedidoItemVendaExternaRepository;
import br.com.jalrira.vendasexternas.repository.PedidoVendaExternaRepository;
import br.com.jalrira.vendasexternas.repository.VendedorProdutoRepository;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = { MaximaException.class })
public class SincronizacaoServiceImpl implements SincronizacaoService {

	@Autowired
	private UnidadeRepository unidadeRepository;
	
	@Autowired
	private EstadoRepository estadoRepository;
	
	@Autowired
	private MunicipioRepository municipioRepository;
	
	@Autowired
	private CategoriaProdutoRepository categoriaProdutoRepository;
	
	@Autowired
	private VendedorRepository vendedorRepository;
	
	@Autowired
	private ProdutoRepository produtoRepository;
	
	@Autowired
	private VendedorProdutoRepository vendedorProdutoRepository;
	
	@Autowired
	private CondicaoRecebimentoRepository condicaoRecebimentoRepository;
	
	@Autowired
	private ClienteRepository clienteRepository;
	
	@Autowired
	private PedidoVendaExternaRepository pedidoVendaExternaRepository;
	
	@Autowired
	private PedidoItemVendaExternaRepository pedidoItemVendaExternaRepository;
	
	// Read once, when the class loads, so later changes to the configured server URL are not seen
	// by this class.
	private static final String BASE_URI = MaximaConfig.getVendasExternasServidorUrl();
	
	@Override
	public void sincroniza() throws MaximaException { }

	// Reports failure as false instead of throwing: an IOException on the request, a non-success
	// HTTP status, a missing body, or an IOException while reading the body all return false.
	// Otherwise it returns the sucesso flag from the parsed ServidorStatusDto.
	@Override
	public Boolean getServidorOn() throws MaximaException {
		Response response;
		try {
			response = new MaximaWebAPI(BASE_URI).enviaSolicitacaoGet("api/status");
		} catch (IOException ex) {
			return false;
		}

		if(!response.isSuccessful()) {
			return false;
		}
		if(response.body() == null) {
			return false;
		}

		// A new Gson is built on every call. Pretty printing only affects serialization, so it has
		// no effect on the fromJson call below.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(LocalDate.class, new LocalDateDeserializer());
		gsonBuilder.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer());
		Gson gson = gsonBuilder.setPrettyPrinting().create();

		ServidorStatusDto status;
		try {
			// An OkHttp response body can be consumed only once, so the whole body is read here as
			// a single string.
			status = gson.fromJson(response.body().string(), ServidorStatusDto.class);
		} catch (IOException ex) {
			return false;
		}

		return status.getSucesso();
	}

	@Override
	public EstadoDto sincronizaEstado(Estado estado) throws MaximaException {
		// A null or empty UUID is replaced with a random one, while an existing UUID is kept, so
		// repeated calls for the same record send the same identifier. The other sincroniza*
		// methods for a single entity follow these same steps.
		if(estado.getUuid() == null || estado.getUuid().isEmpty()) {
			estado.setUuid(UUID.randomUUID().toString());
		}
		// The flag is set before the post. If the post throws MaximaException, the transaction
		// rolls back this flag together with the save.
		estado.setSincronizado(true);
		// The instance returned by save is kept, and that instance is the one posted to the
		// server.
		estado = estadoRepository.save(estado);

		// The third argument gives the class the response is decoded into, and the cast here must
		// match it.
		return (EstadoDto) new MaximaWebAPI(BASE_URI)
				.enviaSincronizacaoApi(estado, "api/estados/sincroniza", EstadoDto.class);
	}

	@Override
	public MunicipioDto sincronizaMunicipio(Municipio municipio) throws MaximaException {
		if(municipio.getUuid() == null || municipio.getUuid().isEmpty()) {
			municipio.setUuid(UUID.randomUUID().toString());
		}
		municipio.setSincronizado(true);
		municipio = municipioRepository.save(municipio);
		
		return (MunicipioDto) new MaximaWebAPI(BASE_URI)
				.enviaSincronizacaoApi(municipio, "api/municipios/sincroniza", MunicipioDto.class);
	}

	@Override
	public UnidadeDto sincronizaUnidade(Unidade unidade) throws MaximaException {
		if(unidade.getUuid() == null || unidade.getUuid().isEmpty()) {
			unidade.setUuid(UUID.randomUUID().toString());
		}
		unidade.setSincronizado(true);
		unidade = unidadeRepository.save(unidade);
		
		return (UnidadeDto) new MaximaWebAPI(BASE_URI)
				.enviaSincronizacaoApi(unidade, "api/unidades/sincroniza", UnidadeDto.class);
	}

	@Override
	public CategoriaProdutoDto sincronizaCategoriaProduto(CategoriaProduto categoriaProduto) throws MaximaException {
		if(categoriaProduto.getUuid() == null || categoriaProduto.getUuid().isEmpty()) {
			categoriaProduto.setUuid(UUID.randomUUID().toString());
		}
		categoriaProduto.setSincronizado(true);
		categoriaProduto = categoriaProdutoRepository.save(categoriaProduto);
		
		return (CategoriaProdutoDto) new MaximaWebAPI(BASE_URI)
				.enviaSincronizacaoApi(categoriaProduto, "api/categorias-produtos/sincroniza", CategoriaProdutoDto.class);
	}

	@Override
	public ProdutoDto sincronizaProduto(Produto produto) throws MaximaException {
		if(produto.getUuid() == null || produto.getUuid().isEmpty()) {
			produto.setUuid(UUID.randomUUID().toString());
		}
		produto.setSincronizado(true);
		produto = produtoRepository.save(produto);
		
		return (ProdutoDto) new MaximaWebAPI(BASE_URI)
				.enviaSincronizacaoApi(produto, "api/produtos/sincroniza", ProdutoDto.class);
	}

	@Override
	public VendedorDto sincronizaVendedor(Vendedor vendedor) throws MaximaException {
		if(vendedor.getUuid() == null || vendedor.getUuid().isEmpty()) {
			vendedor.setUuid(UUID.randomUUID().toString());
		}
		vendedor.setSincronizado(true);
		vendedor = vendedorRepository.save(vendedor);
		
		// Uses the singular path api/vendedor, not a plural one like the other endpoints.
		return (VendedorDto) new MaximaWebAPI(BASE_URI).enviaSincronizacaoApi(vendedor, "api/vendedor/sincroniza", VendedorDto.class);
	}

	@Override
	public ClienteDto sincronizaCliente(Cliente cliente) throws MaximaException {
		if(cliente.getUuid() == null || cliente.getUuid().isEmpty()) {
			cliente.setUuid(UUID.randomUUID().toString());
		}
		cliente.setSincronizado(true);
		cliente = clienteRepository.save(cliente);
		
		return (ClienteDto) new MaximaWebAPI(BASE_URI).enviaSincronizacaoApi(cliente, "api/clientes/sincroniza", ClienteDto.class);
	}

	// Builds or refreshes the seller-specific copy of a product. Optional.get throws
	// NoSuchElementException if either id does not exist.
	@Override
	public VendedorProdutoDto sincronizaVendedorProduto(Long vendedorId, Long produtoId) throws MaximaException {
		Produto produto = produtoRepository.findById(produtoId).get();
		Vendedor vendedor = vendedorRepository.findById(vendedorId).get();
		// Looks up the existing link for this seller and product pair, so repeated calls update
		// the same row instead of creating a new one.
		VendedorProduto vendedorProduto = vendedorProdutoRepository.get(vendedor.getId(), produto.getId());
		if(vendedorProduto == null) {
			vendedorProduto = new VendedorProduto();
		}
		if(vendedorProduto.getUuid() == null || vendedorProduto.getUuid().isEmpty()) {
			vendedorProduto.setUuid(UUID.randomUUID().toString());
		}
		// Every call overwrites the copy from the current product: discount, minimum stock and
		// cost price are set to zero, and pronta entrega to false, whatever they held before. For
		// example, a product named "Caneta azul" with unit "un" gets the description "CANETA AZUL"
		// and the unit "UN".
		vendedorProduto.setCategoria(produto.getCategoria());
		vendedorProduto.setCodigo(produto.getCodigo());
		vendedorProduto.setDescontoPermitido(BigDecimal.ZERO);
		vendedorProduto.setDescricao(produto.getNome().toUpperCase());
		vendedorProduto.setEstoqueAtual(produto.getEstoqueAtual());
		// Both stock fields take the product's current stock.
		vendedorProduto.setEstoqueEmpresa(produto.getEstoqueAtual());
		vendedorProduto.setEstoqueMinimo(BigDecimal.ZERO);
		vendedorProduto.setPrecoCusto(BigDecimal.ZERO);
		vendedorProduto.setPrecoVenda(produto.getPrecoVenda());
		vendedorProduto.setProduto(produto);
		vendedorProduto.setProntaEntrega(Boolean.FALSE);
		vendedorProduto.setSincronizado(Boolean.TRUE);
		vendedorProduto.setUltimaAlteracao(LocalDateTime.now());
		vendedorProduto.setUnidade(produto.getUnidade().getSigla().toUpperCase());
		vendedorProduto.setVendedor(vendedor);
		vendedorProduto = vendedorProdutoRepository.save(vendedorProduto);
		
		return (VendedorProdutoDto) new MaximaWebAPI(BASE_URI).enviaSincronizacaoApi(vendedorProduto, "api/vendedor-produto/sincroniza", VendedorProdutoDto.class);
	}

	// Only the id of the argument is used. The entity is reloaded from the repository, so other
	// field values in the passed object are ignored.
	@Override
	public VendedorProdutoDto sincronizaVendedorProduto(VendedorProduto vendedorProduto) throws MaximaException {
		vendedorProduto = vendedorProdutoRepository.findById(vendedorProduto.getId()).get();
		if(vendedorProduto.getUuid() == null || vendedorProduto.getUuid().isEmpty()) {
			vendedorProduto.setUuid(UUID.randomUUID().toString());
		}
		vendedorProduto.setSincronizado(Boolean.TRUE);
		vendedorProduto = vendedorProdutoRepository.save(vendedorProduto);
		
		return (VendedorProdutoDto) new MaximaWebAPI(BASE_URI).enviaSincronizacaoApi(vendedorProduto, "api/vendedor-produto/sincroniza", VendedorProdutoDto.class);
	}

	@Override
	public CondicaoRecebimentoDto sincronizaCondicaoRecebimento(CondicaoRecebimento condicaoRecebimento) throws MaximaException {
		if(condicaoRecebimento.getUuid() == null || condicaoRecebimento.getUuid().isEmpty()) {
			condicaoRecebimento.setUuid(UUID.randomUUID().toString());
		}
		condicaoRecebimento.setSincronizado(true);
		condicaoRecebimento = condicaoRecebimentoRepository.save(condicaoRecebimento);
		
		return (CondicaoRecebimentoDto) new MaximaWebAPI(BASE_URI)
				.enviaSincronizacaoApi(condicaoRecebimento, "api/condicao-recebimento/sincroniza", CondicaoRecebimentoDto.class);
	}

	// Unlike getServidorOn, a request failure or a non-success status throws MaximaException here.
	// A missing body yields an empty list.
	@Override
	public List<PedidoVendaExternaDto> listaPedidosEmAberto() throws MaximaException {
		Response response;
		try {
			response = new MaximaWebAPI(BASE_URI).enviaSolicitacaoGet("api/pedidos");
		} catch (IOException ex) {
			throw new MaximaException("AVISO: Falha na comunicação com o servidor.");
		}

		if(!response.isSuccessful()) {
			throw new MaximaException("AVISO: Falha na comunicação com o servidor.");
		}
		if(response.body() == null) {
			return new ArrayList<>();
		}

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(LocalDate.class, new LocalDateDeserializer());
		gsonBuilder.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer());
		Gson gson = gsonBuilder.setPrettyPrinting().create();

		PedidoVendaExternaDto[] pedidos;
		try {
			// The body is expected to be a JSON array of orders. An IOException while reading it
			// is logged and rethrown as MaximaException.
			pedidos = gson.fromJson(response.body().string(), PedidoVendaExternaDto[].class);
		} catch (IOException ex) {
			Logger.getLogger(SincronizacaoServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
			throw new MaximaException("ERRO: Não foi possível recuperar os pedidos. (Falha na conversão para JSON).");
		}

		// The result is copied into an ArrayList because Arrays.asList returns a fixed-size list,
		// so callers get a list they can modify.
		List<PedidoVendaExternaDto> retorno = new ArrayList<>();
		retorno.addAll(Arrays.asList(pedidos));

		return retorno;
	}

	@Override
	public void sincronizaPedidos(PedidoVendaExternaDto pedidoDto) throws MaximaException {
		// An order whose UUID already exists locally is rejected, so the same order is not stored
		// twice.
		PedidoVendaExterna pedido = pedidoVendaExternaRepository.get(pedidoDto.getUuid());
		if(pedido != null) {
			throw new MaximaException("PEDIDO JÁ CADASTRADO.");
		}
		Vendedor vendedor = vendedorRepository.get(pedidoDto.getVendedor().getUuid());
		// The seller must exist locally and be marked active.
		if(vendedor == null || !vendedor.getAtivo()) {
			throw new MaximaException("VENDEDOR NÃO CADASTRADO");
		}
		Cliente cliente = clienteRepository.get(pedidoDto.getCliente().getUuid());
		System.out.println("UUID Cliente: " + pedidoDto.getCliente().getUuid());
		// When no client matches the UUID, the CPF/CNPJ is used. With no match, a new client is
		// created from the DTO, linked to this seller and to the municipality found by UUID. With
		// exactly one match, that client is reused and assigned to this seller. With more than one
		// match, the call fails.
		if(cliente == null) {
			List<Cliente> clientePorCpf = clienteRepository.listaPorCpf(pedidoDto.getCliente().getCpf());
			if(clientePorCpf.isEmpty()) {
				Municipio municipio = municipioRepository.get(pedidoDto.getCliente().getMunicipio().getUuid());
				cliente = clienteRepository.save(pedidoDto.getCliente().converter(municipio, vendedor));
			} else {
				if(clientePorCpf.size() > 1) {
					throw new MaximaException("AVISO: Mais de um cliente com o mesmo CPF/CNPJ.");
				}
				Cliente clienteExistente = clientePorCpf.get(0);
				// A reused client already tied to a different seller is refused. For example, a
				// client with seller id 7 and an order from seller id 3 fails. A client with no
				// seller is accepted.
				if(clienteExistente.getVendedor() != null) {
					if(!clienteExistente.getVendedor().getId().equals(vendedor.getId())) {
						throw new MaximaException("AVISO: Cliente vinculado a outro vendedor.");
					}
				}
				cliente = clienteExistente;
				cliente.setVendedor(vendedor);
				cliente = clienteRepository.save(cliente);
			}
		}

		// The order is saved before its items so each item can reference the persisted order. The
		// repository lets the converter resolve each item's product.
		PedidoVendaExternaConverter converter = new PedidoVendaExternaConverter();
		pedido = converter.converter(pedidoDto, cliente, vendedor);
		pedido = pedidoVendaExternaRepository.save(pedido);
		for(PedidoVendaExternaItemDto itemDto : pedidoDto.getItens()) {
			PedidoItemVendaExterna item = converter.converter(itemDto, pedido, produtoRepository);
			pedidoItemVendaExternaRepository.save(item);
		}

		// The confirmation is sent with the order's UUID only after every local save. If it throws
		// MaximaException, the order, its items and any client changes roll back, so a later call
		// with the same order does not hit the duplicate check.
		pedidoDto = (PedidoVendaExternaDto) new MaximaWebAPI(BASE_URI)
				.enviaSincronizacaoApi(new PedidoVendaExternaConfirmaDto(pedido.getUuid()), "api/pedidos/recebido", PedidoVendaExternaDto.class);
	}

}
