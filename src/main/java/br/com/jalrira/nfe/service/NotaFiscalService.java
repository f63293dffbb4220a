/*
 * Declares the operations on NF-e notes that revolve around NFeCabecalho: signing, transmitting,
 * querying, cancelling, correcting and inutiliza, saving, copying, importing and deleting notes
 * with their child records, and reading dated lists and totals for reports and SPED output. Most
 * lifecycle calls take a header and return an NFeCabecalho, throwing MaximaException. Saving,
 * deleting, lookup by id and the next number throw MaximaValidacaoException instead. Child records
 * are read back per header through the get and lista methods.
 */
package br.com.jalrira.nfe.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.fiscal.modelo.NFeCobranca;
import br.com.jalrira.fiscal.modelo.NFeDestinatario;
import br.com.jalrira.fiscal.modelo.NFeDetalhe;
import br.com.jalrira.fiscal.modelo.NFeDocumento;
import br.com.jalrira.fiscal.modelo.NFeEmitente;
import br.com.jalrira.fiscal.modelo.NFeEvento;
import br.com.jalrira.fiscal.modelo.NFeTransportadora;
import br.com.jalrira.fiscal.modelo.NFeVeiculo;
import br.com.jalrira.fiscal.sped.bean.BlocoCRegistro190;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.nfe.relatorio.bean.RelatorioFiscalProdutoBean;

import com.fincatto.documentofiscal.nfe400.classes.NFTipo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface NotaFiscalService {

	/**
	 * Returns the signed XML as a String. transmite receives a string of this kind as its second
	 * argument.
	 */
	public String getXmlAssinado(NFeCabecalho nota) throws MaximaException;

	public NFeCabecalho atualiza(NFeCabecalho nota);

	/**
	 * Takes the signed XML separately from the note, so getting the XML comes before this call.
	 */
	public NFeCabecalho transmite(NFeCabecalho nota, String xmlAssinado) throws MaximaException;

	public NFeCabecalho consulta(NFeCabecalho nota) throws MaximaException;

	/**
	 * Cancelling needs both a free-text justificativa and a protocolo string besides the note.
	 */
	public NFeCabecalho cancela(NFeCabecalho nota, String justificativa, String protocolo) throws MaximaException;

	/**
	 * A correction carries its text plus a serie and an Integer versao alongside the note.
	 */
	public NFeCabecalho correcao(NFeCabecalho nota, String texto, String serie, Integer versao) throws MaximaException;

	/**
	 * Takes only a reason; no note, serie or number appears in the signature.
	 */
	public void inutiliza(String motivo) throws MaximaException;

	/**
	 * Saves a header together with its child records in one call. The lists and single records are
	 * passed apart from the header, and validation failures surface as MaximaValidacaoException.
	 */
	public NFeCabecalho salva(NFeCabecalho nota, NFeEmitente emitente,
			NFeDestinatario destinatario, List<NFeDetalhe> detalhes, List<NFeCobranca> cobrancas,
			List<NFeDocumento> documentos, NFeTransportadora transportadora, NFeVeiculo veiculo) throws MaximaValidacaoException;

	/**
	 * Returns a header built from the given one, which the signature names clone.
	 */
	public NFeCabecalho duplica(NFeCabecalho clone) throws MaximaException;

	/**
	 * Builds a note from a sale and its items, which are passed as separate arguments.
	 */
	public NFeCabecalho importa(VendaProduto venda, List<VendaProdutoItem> itens) throws MaximaException;

	public void delete(NFeCabecalho nota) throws MaximaValidacaoException;

	/**
	 * This and the following readers take only the header, so it must identify a stored note.
	 */
	public NFeDestinatario getDestinatario(NFeCabecalho nota);

	public NFeEmitente getEmitente(NFeCabecalho nota);

	public NFeCabecalho getById(Long id) throws MaximaValidacaoException;

	public List<NFeDetalhe> listaProdutos(NFeCabecalho nota);

	public List<NFeCobranca> listaCobrancas(NFeCabecalho nota);

	public List<NFeDocumento> listaDocumentos(NFeCabecalho nota);

	public List<NFeEvento> listaEventos(NFeCabecalho nota);

	public NFeTransportadora getTransportadora(NFeCabecalho nota);

	public NFeVeiculo getVeiculo(NFeCabecalho nota);

	/**
	 * The next number is computed per serie and may fail with MaximaValidacaoException.
	 */
	public Integer getProximoNumero(String serie) throws MaximaValidacaoException;

	public List<NFeCabecalho> lista(LocalDate primeiroDiaAno, LocalDate hoje, String serie);

	/**
	 * Same date-range shape as lista, but the trailing string is named todas here.
	 */
	public BigDecimal total(LocalDate primeiroDiaAno, LocalDate hoje, String todas);

	/**
	 * The SPED queries share a dataInicial and dataFinal range, and several also take an NFTipo
	 * that selects which notes count.
	 */
	List<NFeCabecalho> listaSped(LocalDate dataInicial, LocalDate dataFinal, NFTipo tipo);

	List<Cliente> listaSpedClientes(LocalDate dataInicial, LocalDate dataFinal);

	List<String> listaSpedTipoUnidade(LocalDate dataInicial, LocalDate dataFinal);

	List<Produto> listaSpedProduto(LocalDate dataInicial, LocalDate dataFinal);

        /**
         * Unlike the other SPED queries, registro 190 rows are built for a single header and
         * NFTipo rather than for a date range.
         */
        List<BlocoCRegistro190> listaSpedRegistro190(NFeCabecalho notaCabecalho, NFTipo tipo);

	BigDecimal valorNotasSped(LocalDate dataInicial, LocalDate dataFinal, NFTipo normal);

	BigDecimal valorIcmsSped(LocalDate dataInicial, LocalDate dataFinal, NFTipo saida);

	BigDecimal valorIcmsStSped(LocalDate dataInicial, LocalDate dataFinal, NFTipo normal);

	List<NFeCabecalho> relatorio(LocalDate primeiroDiaAno, LocalDate hoje, Long idProduto);

	/**
	 * Takes the state as a uf String, while listaUfIcmsStSped returns Estado objects for the same
	 * range.
	 */
	BigDecimal valorUfIcmsStSped(LocalDate dataInicial, LocalDate dataFinal, String uf, NFTipo tipo);

	List<Estado> listaUfIcmsStSped(LocalDate dataInicial, LocalDate dataFinal);

        List<NFeDetalhe> relatorioProdutosMonofasicos(LocalDate dataInicial, LocalDate dataFinal);
	
	/**
	 * apenasAutorizadas is a Boolean object, so the language also allows null here.
	 */
	List<RelatorioFiscalProdutoBean> relatorioProdutos(LocalDate dataInicial, LocalDate dataFinal, Boolean apenasAutorizadas);

}
