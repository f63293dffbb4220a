/*
 * Implements the coupon service on Spring Data repositories, with every public method
 * transactional through the class annotation and most query methods marked read-only. Saving
 * writes the coupon first, then the items, payments and XML that point back to it, and finally
 * links the originating sale; cancellation and import also save the parent before the child. The
 * XML-mapping methods turn a parsed CFe tree into new, unsaved entities, resolving products by
 * code and tax fields through SatEnviaController helpers. Reports reshape Object[] rows from the
 * item repository into beans, and export writes each coupon's stored XML into per-month folders.
 */
package br.com.jalrira.sat.service;

import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.nfe.relatorio.bean.RelatorioFiscalDto;
import br.com.jalrira.nfe.relatorio.bean.RelatorioFiscalProdutoBean;
import br.com.jalrira.sat.controller.SatEnviaController;
import br.com.jalrira.sat.core.ControleArquivos;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.modelo.SatCFeItem;
import br.com.jalrira.sat.modelo.SatCFePagamento;
import br.com.jalrira.sat.modelo.SatCFeXml;
import br.com.jalrira.sat.modelo.SatCFeXmlCancelamento;
import br.com.jalrira.sat.repository.SatCFeItemRepository;
import br.com.jalrira.sat.repository.SatCFePagamentoRepository;
import br.com.jalrira.sat.repository.SatCFeRepository;
import br.com.jalrira.sat.repository.SatCFeXmlCancelamentoRepository;
import br.com.jalrira.sat.repository.SatCFeXmlRepository;
import br.com.jalrira.sat.util.SatUtils;
import br.com.jalrira.sat.xml.modelo.CFe;
import br.com.jalrira.sat.xml.modelo.CFeImpressao;
import br.com.jalrira.sat.xml.modelo.DetalhamentoProdutosCFe;
import br.com.jalrira.sat.xml.modelo.MP;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaUtils;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SatCFeServiceImpl implements SatCFeService {

	@Autowired
	private SatCFeRepository satCFeRepository;

	@Autowired
	private SatCFeItemRepository satCFeItemRepository;

	@Autowired
	private SatCFePagamentoRepository satCFePagamentoRepository;

	@Autowired
	private SatCFeXmlRepository satCFeXmlRepository;

	@Autowired
	private SatCFeXmlCancelamentoRepository satCFeXmlCancelamentoRepository;

	/**
	 * Used here only to point a sale at its saved coupon.
	 */
	@Autowired
	private VendaProdutoRepository vendaProdutoRepository;
	
	/**
	 * Resolves each mapped item's product from its item code.
	 */
	@Autowired
	private ProdutoService produtoService;

	@Override
	@Transactional(readOnly = true)
	public SatCFe load(Long id) {
		// getOne returns a lazy reference, so a missing id fails only when a field of the result
		// is first read, not here.
		return satCFeRepository.getOne(id);
	}

	@Override
	public SatCFeXml loadXml(long satCfeId) {
		SatCFe cupom = satCFeRepository.getOne(satCfeId);
		// Reading the association loads the reference obtained above, so an unknown id fails at
		// this call.
		return cupom.getXml();
	}

	@Override
	@Transactional(readOnly = true)
	public SatCFe getUltimo() {
		// Page 0 with size 1 over the id-descending query yields just the newest non-cancelled
		// coupon.
		Page<SatCFe> ultimo = satCFeRepository.getUltimoCupom(0L, PageRequest.of(0, 1));
		if (ultimo.isEmpty()) {
			// Callers must handle null when every coupon is cancelled or none exist.
			return null;
		}
		return ultimo.getContent().get(0);
	}

	@Override
	public SatCFe salvaCupom(SatCFe satCFe, List<SatCFeItem> itens, List<SatCFePagamento> parcelas, SatCFeXml satCFeXml, VendaProduto vendaProduto) {
		if (vendaProduto != null) {
			// With a sale present, the coupon takes its cash movement and the SAT serial
			// configured on that movement's register, so both must be set on the sale.
			satCFe.setMovimentoCaixa(vendaProduto.getMovimentoCaixa());
			satCFe.setNumeroSerie(vendaProduto.getMovimentoCaixa().getCaixa().getNumeroSerieSat());
		}
		// Saved first so the returned managed instance, with its id, becomes the parent of items,
		// payments and XML; reassigning matters because save may return a different instance.
		satCFe = satCFeRepository.save(satCFe);
		// Both lists must be non-null; an empty list simply saves no children.
		for (SatCFeItem i : itens) {
			i.setCfe(satCFe);
			satCFeItemRepository.save(i);
		}

		for (SatCFePagamento p : parcelas) {
			p.setCfe(satCFe);
			satCFePagamentoRepository.save(p);
		}

		// A null satCFeXml fails here after the coupon and children were saved, and the resulting
		// runtime exception rolls the transaction back.
		satCFeXml.setCfe(satCFe);
		satCFeXmlRepository.save(satCFeXml);

		if (vendaProduto != null) {
			// Done last so the sale references the already persisted coupon.
			vendaProduto.setSatCFe(satCFe);
			vendaProdutoRepository.save(vendaProduto);
		}

		return satCFe;
	}

	@Override
	public SatCFe cancelaCupom(SatCFe satCFe, byte[] xmlCancelamento) {
		// Only the flag changes; items, payments and the original XML stay, and getUltimo skips
		// this coupon afterwards.
		satCFe.setCancelado(true);
		satCFe = satCFeRepository.save(satCFe);

		// A new record is built on each call, so cancelling the same coupon twice stores two
		// cancellation XMLs.
		SatCFeXmlCancelamento xml = new SatCFeXmlCancelamento();
		xml.setArquivo(xmlCancelamento);
		xml.setCfe(satCFe);
		satCFeXmlCancelamentoRepository.save(xml);

		return satCFe;
	}

	@Override
	@Transactional(readOnly = true)
	public SatCFe getSatCfeXmlCupom(CFe xmlCFe) {
		// Builds a detached coupon from the parsed document; nothing is persisted here.
		SatCFe cupomCFe = new SatCFe();
		cupomCFe.setDataEmissao(SatUtils.dateStringToLocalDate(xmlCFe.getInfCFe().getIde().getdEmi()));
		cupomCFe.setChaveAssinada(xmlCFe.getInfCFe().getIde().getSignAC());
		cupomCFe.setCnpjSoftwareHouse(xmlCFe.getInfCFe().getIde().getCNPJ());
		cupomCFe.setCnpjEmitente(xmlCFe.getInfCFe().getEmit().getCNPJ());
		cupomCFe.setHoraEmissao(xmlCFe.getInfCFe().getIde().gethEmi());
		cupomCFe.setIeEmitente(xmlCFe.getInfCFe().getEmit().getIE());
		cupomCFe.setNumeroCaixa(xmlCFe.getInfCFe().getIde().getNumeroCaixa());
		// Removes the CFe prefix to leave the bare access key, e.g. "CFe123" becomes "123".
		cupomCFe.setChaveAcesso(xmlCFe.getInfCFe().getId().replace("CFe", ""));
		// Amounts go straight into BigDecimal, so a missing or non-numeric value throws.
		cupomCFe.setValorProdutos(new BigDecimal(xmlCFe.getInfCFe().getTotal().getICMSTot().getValorProdutos()));
		cupomCFe.setTotal(new BigDecimal(xmlCFe.getInfCFe().getTotal().getValorCupom()));
		cupomCFe.setNumeroCupom(xmlCFe.getInfCFe().getIde().getnCFe().trim());
		cupomCFe.setNomeConsumidor(xmlCFe.getInfCFe().getDest().getxNome());
		// When both are present, CPF wins because it is set last; with neither, cpfCnpjDest stays
		// unset.
		if (xmlCFe.getInfCFe().getDest().getCNPJ() != null) {
			cupomCFe.setCpfCnpjDest(xmlCFe.getInfCFe().getDest().getCNPJ());
		}
		if (xmlCFe.getInfCFe().getDest().getCPF() != null) {
			cupomCFe.setCpfCnpjDest(xmlCFe.getInfCFe().getDest().getCPF());
		}
		return cupomCFe;
	}

	@Override
	@Transactional(readOnly = true)
	public List<SatCFeItem> getSatCfeItemXmlCupom(CFe xmlCFe) {
		List<SatCFeItem> listRetorno = new ArrayList<>();
		// One item per det entry, in document order.
		for (DetalhamentoProdutosCFe i : xmlCFe.getInfCFe().getDet()) {
			SatCFeItem item = new SatCFeItem();
			item.setCfop(i.getProd().getCFOP());
			item.setCodigo(i.getProd().getcProd());
			item.setDescricao(i.getProd().getxProd());
			// EAN13 is stored empty; the product lookup below uses the item code as the barcode
			// instead.
			item.setEan13("");
			item.setNcm(i.getProd().getNCM());
			item.setNumeroItem(i.getNItem());
			// Relies on setCodigo above having run first.
			item.setProduto(produtoService.getByCodigoBarras(item.getCodigo()));
			item.setQuantidade(new BigDecimal(i.getProd().getqCom()));
			item.setUnidade(i.getProd().getuCom());
			// vDesc is optional, and an absent discount is stored as zero rather than null.
			if (i.getProd().getvDesc() != null) {
				item.setDesconto(new BigDecimal(i.getProd().getvDesc()));
			} else {
				item.setDesconto(BigDecimal.ZERO);
			}

			item.setValorUnitario(new BigDecimal(i.getProd().getvUnCom()));
			item.setValorProdutos(new BigDecimal(i.getProd().getvProd()));
			item.setValorTotalItem(new BigDecimal(i.getProd().getvItem()));
			// PIS, COFINS, origin and CSOSN are derived from the tax groups by static helpers.
			item.setPis(SatEnviaController.getPis(i.getImposto().getPIS()));
			item.setCofins(SatEnviaController.getCofins(i.getImposto().getCOFINS()));
			item.setOrigem(SatEnviaController.getOrigem(i.getImposto().getICMS()));
			item.setCson(SatEnviaController.getCsosn(i.getImposto().getICMS()));
			listRetorno.add(item);
		}
		return listRetorno;
	}

	@Override
	@Transactional(readOnly = true)
	public List<SatCFePagamento> getSatCfePagamento(CFe xmlCFe) {
		List<SatCFePagamento> listRetorno = new ArrayList<>();
		// One payment per MP entry: vMP gives the amount, and cMP is mapped to a FormaPagamento by
		// its SAT code.
		for (MP i : xmlCFe.getInfCFe().getPgto().getMp()) {
			SatCFePagamento parc = new SatCFePagamento();
			parc.setValor(new BigDecimal(i.getvMP()));
			parc.setFormaPagamento(FormaPagamento.valueOfCodigoSat(i.getcMP()));
			listRetorno.add(parc);
		}
		return listRetorno;
	}

	@Override
	@Transactional(readOnly = true)
	public List<SatCFe> lista(LocalDate inicio, LocalDate fim, String filtro) {
		// filtro is passed unchanged, so without % it must match a column exactly.
		return satCFeRepository.lista(inicio, fim, filtro);
	}

	@Override
	@Transactional(readOnly = true)
	public void exporta(LocalDate inicio, LocalDate fim, String path) throws MaximaValidacaoException {
		// Adds a trailing separator so folder and file names can be appended, e.g. "/tmp/x"
		// becomes "/tmp/x/".
		if (!path.endsWith("/") && !path.endsWith("\\")) {
			path = path + "/";
		}
		File caminhoRaiz = new File(path);
		// mkdir creates only the last level, so the parent of path must already exist.
		if (!caminhoRaiz.exists()) {
			caminhoRaiz.mkdir();
		}

		List<SatCFe> cupons = satCFeRepository.lista(inicio, fim);
		System.out.println("*** Total de Cupons: " + cupons.size());
		for (SatCFe cupom : cupons) {
			// The yyyy-MM pattern puts every coupon of one month in the same year-month subfolder.
			String caminhoCupom = path + cupom.getDataEmissao().format(DateTimeFormatter.ofPattern("yyyy-MM")) + "/";
			File pathCupomBck = new File(caminhoCupom);
			if (!pathCupomBck.exists()) {
				pathCupomBck.mkdir();
			}
			String nome = cupom.getChaveAcesso() + ".xml";
			// Each file is named by access key and holds the stored XML bytes as is, so every
			// exported coupon needs an XML record.
			ControleArquivos.escreverBytesArquivo(caminhoCupom + nome, cupom.getXml().getArquivo());
			System.out.println(caminhoCupom + nome);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public List<SatCFeItem> relatorioItens(LocalDate inicio, LocalDate fim, Boolean agruparProdutos) {
		return satCFeItemRepository.listaPorPeriodo(inicio, fim);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<RelatorioFiscalProdutoBean> relatorioItensBean(LocalDate inicio, LocalDate fim, Boolean agruparProdutos) {
		// Grouped rows carry name, quantity, cost and total at indexes 0 to 3; ungrouped rows add
		// emission date and coupon number at 4 and 5. agruparProdutos is unboxed, so null throws.
		List<Object[]> lista = agruparProdutos ? satCFeItemRepository.listaPorPeriodoAgrupado(inicio, fim) : satCFeItemRepository.listaPorPeriodoBean(inicio, fim);
		List<RelatorioFiscalProdutoBean> retorno = new ArrayList<>();
		
		for (Object[] obj : lista) {
			RelatorioFiscalProdutoBean bean = new RelatorioFiscalProdutoBean();
			bean.setProduto((String) obj[0]);
			// Converting through toString accepts whatever numeric type the query returns.
			bean.setQuantidade(new BigDecimal(obj[1].toString()));
			bean.setCusto(new BigDecimal(obj[2].toString()));
			bean.setTotal(new BigDecimal(obj[3].toString()));
			if (!agruparProdutos) {
				LocalDate dataEmissao = (LocalDate)obj[4];
				bean.setData(dataEmissao.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
				bean.setNota((String)obj[5]);
			} else {
				// A grouped row spans many coupons, so date and number get a placeholder.
				bean.setData("---");
				bean.setNota("---");
			}
			retorno.add(bean);
		}
		
		return retorno;
	}
	
	
	@Override
	public List<RelatorioFiscalDto> relatorioFiscalAgrupado(LocalDate inicio, LocalDate fim) {
		// Reads the grouped rows like relatorioItensBean, adding code, CST and category name at
		// indexes 6 to 8; index 2 fills valorMedio here.
		List<Object[]> lista = satCFeItemRepository.listaPorPeriodoAgrupado(inicio, fim);
		List<RelatorioFiscalDto> retorno = new ArrayList<>();
		
		for (Object[] obj : lista) {
			RelatorioFiscalDto bean = new RelatorioFiscalDto();
			bean.setCodigo((String) obj[6]);
			bean.setProduto((String) obj[0]);
			bean.setQuantidade(new BigDecimal(obj[1].toString()));
			bean.setValorMedio(new BigDecimal(obj[2].toString()));
			bean.setTotal(new BigDecimal(obj[3].toString()));
			bean.setCst((String) obj[7]);
			bean.setCategoriaNome((String) obj[8]);
			retorno.add(bean);
		}
		
		return retorno;
	}

	@Override
	public SatCFe importa(CFeImpressao cfe, String xml) {
		SatCFe cupom = new SatCFe();
		// Imported coupons are flagged avulso and not cancelled, with no items, payments or cash
		// movement attached.
		cupom.setAvulso(true);
		cupom.setCancelado(false);
		cupom.setChaveAcesso(cfe.getInfCFe().getId());
		// The CPF is tried first, and the CNPJ only when the formatted CPF is null; the consumer
		// name is kept only if some document was found.
		String destinatario = MaximaUtils.formatCPF(cfe.getInfCFe().getDest().getCPF());
		if (destinatario == null) {
			destinatario = MaximaUtils.formatCNPJ(cfe.getInfCFe().getDest().getCNPJ());
		}
		String nomeConsumidor = null;
		if (destinatario != null) {
			nomeConsumidor = cfe.getInfCFe().getDest().getxNome();
		}
		cupom.setCpfCnpjDest(destinatario);
		cupom.setNomeConsumidor(nomeConsumidor);
		String data = cfe.getInfCFe().getIde().getdEmi();
		String hora = cfe.getInfCFe().getIde().gethEmi();
		// dEmi is read as YYYYMMDD and rebuilt as DD/MM/YYYY for MaximaDate; fewer than 8
		// characters throws.
		data = data.substring(6, 8) + "/" + data.substring(4, 6) + "/" + data.substring(0, 4);
		// hEmi is split as hhmmss into hh:mm:ss, e.g. 143005 becomes 14:30:05; everything from the
		// fifth character on becomes the seconds.
		hora = hora.substring(0, 2) + ":" + hora.substring(2, 4) + ":" + hora.substring(4);
		cupom.setDataEmissao(MaximaDate.convertToLocalDate(data));
		cupom.setHoraEmissao(hora);
		cupom.setNumeroSerie(cfe.getInfCFe().getIde().getNserieSAT());
		cupom.setNumeroCupom(cfe.getInfCFe().getIde().getnCFe());
		cupom.setTotal(new BigDecimal(cfe.getInfCFe().getTotal().getValorCupom()));
		// The coupon is saved before its XML so the XML can reference the persisted instance.
		cupom = satCFeRepository.save(cupom);
		
		SatCFeXml satXml = new SatCFeXml();
		// getBytes uses the platform default charset, so the stored bytes depend on the JVM's
		// encoding.
		satXml.setArquivo(xml.getBytes());								
		satXml.setCfe(cupom);
		satCFeXmlRepository.save(satXml);
		return cupom;
	}
	

}
