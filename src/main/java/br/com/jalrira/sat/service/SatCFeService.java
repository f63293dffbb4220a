/*
 * Service contract for SAT coupons (CFe). It persists a coupon together with its items, payments,
 * XML and optional sale, and marks a coupon cancelled while storing the cancellation XML. It loads
 * coupons and their XML, and maps a parsed CFe document into unsaved coupon, item and payment
 * objects whose types match salvaCupom's parameters. It also lists and exports coupons over a date
 * range, builds item-level fiscal reports, and imports a printed coupon together with its raw XML.
 */
package br.com.jalrira.sat.service;

import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.nfe.relatorio.bean.RelatorioFiscalDto;
import br.com.jalrira.nfe.relatorio.bean.RelatorioFiscalProdutoBean;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.modelo.SatCFeItem;
import br.com.jalrira.sat.modelo.SatCFePagamento;
import br.com.jalrira.sat.modelo.SatCFeXml;
import br.com.jalrira.sat.xml.modelo.CFe;
import br.com.jalrira.sat.xml.modelo.CFeImpressao;

import java.time.LocalDate;
import java.util.List;

public interface SatCFeService {
	
	SatCFe getUltimo();
	
	SatCFe salvaCupom(SatCFe satCFe, List<SatCFeItem> itens, List<SatCFePagamento> parcelas, SatCFeXml satCFeXml, VendaProduto vendaProduto);

	SatCFe cancelaCupom(SatCFe satCFe, byte[] xmlCancelamento);

	SatCFe load(Long satCfeId);
	
	SatCFeXml loadXml(long satCfeId);

	SatCFe getSatCfeXmlCupom(CFe xmlCFe);

	List<SatCFeItem> getSatCfeItemXmlCupom(CFe xmlCFe);

	List<SatCFePagamento> getSatCfePagamento(CFe xmlCFe);

	List<SatCFe> lista(LocalDate inicio, LocalDate fim, String filtro);

	void exporta(LocalDate inicio, LocalDate fim, String path) throws MaximaValidacaoException;

	List<SatCFeItem> relatorioItens(LocalDate inicio, LocalDate fim, Boolean agruparProdutos);
	
	List<RelatorioFiscalProdutoBean> relatorioItensBean(LocalDate inicio, LocalDate fim, Boolean agruparProdutos);

	List<RelatorioFiscalDto> relatorioFiscalAgrupado(LocalDate inicio, LocalDate fim);

	SatCFe importa(CFeImpressao cfe, String xml);

}
