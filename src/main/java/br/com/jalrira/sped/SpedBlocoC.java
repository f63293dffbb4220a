package br.com.jalrira.sped;

import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrimaItem;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.fiscal.modelo.NFeDetalhe;
import br.com.jalrira.fiscal.sped.bean.BlocoCRegistro190;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;
import br.com.swconsultoria.efd.icms.registros.blocoC.BlocoC;
import br.com.swconsultoria.efd.icms.registros.blocoC.RegistroC001;
import br.com.swconsultoria.efd.icms.registros.blocoC.RegistroC100;
import br.com.swconsultoria.efd.icms.registros.blocoC.RegistroC170;
import br.com.swconsultoria.efd.icms.registros.blocoC.RegistroC190;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Builds the Block C records of the EFD ICMS/IPI file: the opening C001 record and one C100 per
 * fiscal document, each carrying its C170 item records and C190 summary records.
 */
public class SpedBlocoC {
	
	/**
	 * Returns a block that holds only C001. C100 records are added afterwards by passing this same
	 * BlocoC to one of the preencheRegistroC100 methods.
	 */
	public static BlocoC preencheBlocoC() {
		
		BlocoC blocoC = new BlocoC();
		// preencheRegistroC001 fills in and returns the same instance, so the reassignment keeps
		// the same object.
		blocoC = preencheRegistroC001(blocoC);
		
		return blocoC;                     
	}

	/**
	 * The movement indicator is fixed at "0" here, whatever C100 records are added later.
	 */
	private static BlocoC preencheRegistroC001(BlocoC blocoC) {
		
		RegistroC001 registroC001 = new RegistroC001();
		
		// Indicador de movimento
		registroC001.setInd_mov("0");
		
		blocoC.setRegistroC001(registroC001);
		
		return blocoC; 
	}

	/**
	 * Appends one C100 for a raw-material purchase entry: an incoming operation ("0") issued by a
	 * third party ("1"). It then adds one C170 per item, in list order, and one C190 per summary
	 * entry. An empty itens or registro190Lista simply leaves that child list empty. The supplier,
	 * issue date, payment condition and freight mode must be non-null, or a NullPointerException
	 * is thrown before anything is added to the block.
	 */
	public static BlocoC preencheRegistroC100(BlocoC blocoC, EntradaMateriaPrima emp, List<EntradaMateriaPrimaItem> itens, List<BlocoCRegistro190> registro190Lista) {
		
		RegistroC100 registroC100 = new RegistroC100();
		
		// Indicador do tipo de operação
		registroC100.setInd_oper("0");
		
		// Indicador do emitente do documento
		registroC100.setInd_emit("1");
		
		// Código do participante (Fornecedor/Cliente/Transportadora)
		registroC100.setCod_part(MaximaUtils.removeCaracteres(emp.getFornecedor().getCpf()));
		
		// Código do documento
		registroC100.setCod_mod("55");
		
		// Código da situação do documento
		registroC100.setCod_sit("00");
		
		// Série do documento fiscal
		registroC100.setSer(emp.getSerie());
		
		// Número do documento fiscal
		registroC100.setNum_doc(emp.getNumeroNota());
		
		// Chave da nota fiscal eletrônica
		registroC100.setChv_nfe(emp.getNfeChaveAcesso());
		
		// Data da emissão do documento fiscal
		registroC100.setDt_doc(emp.getDataEmissao().format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		
		// Data da entrada/saida - sem data de entrada usa a data de emissão
		if(emp.getDataEntrada()!=null) {
			registroC100.setDt_e_s(emp.getDataEntrada().format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		}else {
			registroC100.setDt_e_s(emp.getDataEmissao().format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		}
		
		// Valor total do documento fiscal
		registroC100.setVl_doc(MaximaNumber.formataNumeroSped(emp.getTotal()));
		
		// Indicador do tipo de pagamento
		System.out.println("EMP ID : "+emp.getId());
		// A null payment condition throws here. No C100 has been added to the block yet, so the
		// block is left unchanged.
		registroC100.setInd_pagto(emp.getCondicaoPagamento().getCodigo());
		
		// Valor total do desconto
		registroC100.setVl_desc(MaximaNumber.formataNumeroSped(emp.getDesconto()));
		
		// Abatimento não tributável e não comercial Ex. desconto ZFM
		registroC100.setVl_abat_nt("0");
		
		// Valor total das mercadorias e serviços
		registroC100.setVl_merc(MaximaNumber.formataNumeroSped(emp.getValorProdutos()));
		
		// Tipo do frete
		registroC100.setInd_frt(emp.getModalidadeFrete().getCodigo());
		
		// Valor total do frete
		registroC100.setVl_frt(MaximaNumber.formataNumeroSped(emp.getFrete()));
		
		// Valor total do seguro
		registroC100.setVl_seg(MaximaNumber.formataNumeroSped(emp.getSeguro()));
		
		// Valor de outras despesas acessórias
		registroC100.setVl_out_da(MaximaNumber.formataNumeroSped(emp.getDespesa()));
		
		// Valor da base de cáculo do ICMS
		registroC100.setVl_bc_icms(MaximaNumber.formataNumeroSped(emp.getBaseCalculoIcms()));
		
		// Valor do ICMS
		registroC100.setVl_icms(MaximaNumber.formataNumeroSped(emp.getValorIcms()));
		
		// Valor da base do ICMS substituição tributária
		registroC100.setVl_bc_icms_st(MaximaNumber.formataNumeroSped(emp.getBaseCalculoIcmsSt()));
		
		// Valor do ICMS substituição tributária
		registroC100.setVl_icms_st(MaximaNumber.formataNumeroSped(emp.getValorIcmsSt()));
		
		// Valor total do IPI
		registroC100.setVl_ipi(MaximaNumber.formataNumeroSped(emp.getIpi()));
		
		// Valor do PIS
		registroC100.setVl_pis(MaximaNumber.formataNumeroSped(emp.getPis()));
		
		// Valor do COFINS
		registroC100.setVl_cofins(MaximaNumber.formataNumeroSped(emp.getCofins()));
		
		// Valor do PIS substituição tributária
		registroC100.setVl_pis_st("0");
		
		// Valor do COFINS substituição tributária
		registroC100.setVl_cofins_st("0");
		
		
		// Itens da nota fiscal
		int cont = 1;
		// Item numbers start at 1 and follow the list order, so three items become "1", "2", "3".
		// Reordering the list renumbers the items.
		for(EntradaMateriaPrimaItem item : itens) {
			
			// The item code is the bare raw-material id, for example 12 becomes "12". The outgoing
			// method adds a "P" prefix to product ids instead.
			RegistroC170 registroC170 = new RegistroC170();
			
			// Numero sequencial do item
			registroC170.setNum_item(String.valueOf(cont));
			
			// Código do Item
			registroC170.setCod_item(item.getMateriaPrima().getId().toString());
			
			// Quantidade
			registroC170.setQtd(MaximaNumber.formataNumeroSped(item.getQuantidade()));
			
			// Unidade
			registroC170.setUnid(item.getUnidade());
			
			// Valor total
			registroC170.setVl_item(MaximaNumber.formataNumeroSped(item.getTotalCusto()));
			
			// Desconto
			registroC170.setVl_desc(MaximaNumber.formataNumeroSped(item.getDesconto()));
			
			// Indicador de movimentação
			registroC170.setInd_mov("0");
			
			// Codigo da Situacao Tributaria
			registroC170.setCst_icms(MaximaUtils.completaZeroEsquerda(item.getCst().getCodigo(), 3));
			
			// CFOP
			registroC170.setCfop(item.getCfopFiscal());
			
			// Base de Calculo do ICMS
			registroC170.setVl_bc_icms(MaximaNumber.formataNumeroSped(item.getBaseCalculoIcms()));
			
			// Aliquota do ICMS
			registroC170.setAliq_icms(MaximaNumber.formataNumeroSped(item.getAliquotaIcms())); 
			
			// Valor ICMS
			registroC170.setVl_icms(MaximaNumber.formataNumeroSped(item.getValorIcms()));
			
			// Base de Calculo do ICMS ST
			registroC170.setVl_bc_icms_st(MaximaNumber.formataNumeroSped(item.getBaseCalculoIcmsST()));
			
			// Aliquota do ICMS ST
			registroC170.setAliq_st(MaximaNumber.formataNumeroSped(item.getAliquotaIcmsST()));
			
			// Valor ICMS ST
			registroC170.setVl_icms_st(MaximaNumber.formataNumeroSped(item.getValorIcmsST()));
			
			// CST PIS
			registroC170.setCst_pis(item.getPis().getCodigo());
			
			// VALOR BASE CALCULO PIS
			registroC170.setVl_bc_pis(MaximaNumber.formataNumeroSped(item.getBaseCalculoPis()));
			
			// ALIQUOTA PIS PERCENTUAL
			registroC170.setAliq_pis_percentual(MaximaNumber.formataNumeroSped(item.getAliquotaPis()));
			
			// QUANT BC PIS
			registroC170.setQuant_bc_pis("0");
			
			// ALIQUOTA PIS (em reais)
			registroC170.setAliq_pis_reais("0");
			
			// VALOR PIS
			registroC170.setVl_pis(MaximaNumber.formataNumeroSped(item.getValorPis()));
			
			// CST COFINS
			registroC170.setCst_cofins(item.getCofins().getCodigo());
			
			// VALOR BASE CALCULO COFINS
			registroC170.setVl_bc_cofins(MaximaNumber.formataNumeroSped(item.getBaseCalculoCofins()));
			
			// ALIQUOTA COFINS PERCENTUAL
			registroC170.setAliq_cofins_percentual(MaximaNumber.formataNumeroSped(item.getAliquotaCofins()));
			
			// QUANTIDADE BASE CALCULO COFINS
			registroC170.setQuant_bc_cofins("0");
			
			// ALIQUOTA COFINS (em reais)
			registroC170.setAliq_cofins_reais("0");
			
			// VALOR COFINS
			registroC170.setVl_cofins(MaximaNumber.formataNumeroSped(item.getValorCofins()));

			// Children are attached to the C100 before the C100 itself goes into the block.
			registroC100.getRegistroC170().add(registroC170);
			
			cont++;
		}
		
		// C190 rows come from the precomputed list, not from the items above. The caller must keep
		// their totals consistent with the C170 rows.
		for(BlocoCRegistro190 c190 : registro190Lista) {
			
			RegistroC190 registroC190 = new RegistroC190();
			
			// Codigo da Situacao Tributaria
			registroC190.setCst_icms(MaximaUtils.completaZeroEsquerda(c190.getCst(), 3));
			
			// CFOP
			registroC190.setCfop(String.valueOf(c190.getCfop()));
			
			// Aliquota do ICMS
			registroC190.setAliq_icms(MaximaNumber.formataNumeroSped(c190.getAliquotaIcms())); 
			
			// Valor da operação - valor contabil
			registroC190.setVl_opr(MaximaNumber.formataNumeroSped(c190.getValorOperacao()));
			
			// Valor da base de calculo do ICMS
			registroC190.setVl_bc_icms(MaximaNumber.formataNumeroSped(c190.getBaseCalculoIcms()));
			
			
			// Valor do ICMS
			registroC190.setVl_icms(MaximaNumber.formataNumeroSped(c190.getValorIcms()));

			// Valor da base de calculo do ICMS ST
			registroC190.setVl_bc_icms_st(MaximaNumber.formataNumeroSped(c190.getBaseCalculoIcmsST()));
			
			// Valor do ICMS ST
			registroC190.setVl_icms_st(MaximaNumber.formataNumeroSped(c190.getValorIcmsST()));
			
			// Valor não tributado - Vr. Total - Vr. Base
			BigDecimal valorReducao = c190.getValorOperacao().subtract(c190.getBaseCalculoIcms());
			// The non-taxed value is the operation value minus the ICMS base, floored at zero.
			// Operation 100.00 with base 80.00 gives 20.00. Operation 50.00 with base 60.00 gives
			// 0. A null operation value or null base throws.
			if(valorReducao.compareTo(BigDecimal.ZERO) < 0) {
				valorReducao = BigDecimal.ZERO;
			}
			registroC190.setVl_red_bc(MaximaNumber.formataNumeroSped(valorReducao));
			
			// Valor do IPI
			registroC190.setVl_ipi(MaximaNumber.formataNumeroSped(c190.getValorIpi()));
			
			registroC100.getRegistroC190().add(registroC190);
		}
		
		// Each call adds exactly one C100, placed after all of its children are filled.
		blocoC.getRegistroC100().add(registroC100);
		
		return blocoC; 
	}
	
	/**
	 * Appends one C100 for an incoming NF-e issued by the company itself ("0"). It adds no C170
	 * items, only C190 summaries. The entry/exit date is always the issue date. The access key is
	 * the stored key followed by its check digit, joined as text.
	 */
	public static BlocoC preencheRegistroC100NFEntrada(BlocoC blocoC, NFeCabecalho nfe, List<BlocoCRegistro190> registro190Lista) {
		
		RegistroC100 registroC100 = new RegistroC100();
		
		// Indicador do tipo de operação
		registroC100.setInd_oper("0");
		
		// Indicador do emitente do documento
		registroC100.setInd_emit("0");
		
		// Código do participante (Fornecedor/Cliente/Transportadora)
		registroC100.setCod_part(MaximaUtils.removeCaracteres(nfe.getCliente().getCpf()));
		
		// Código do documento
		registroC100.setCod_mod("55");
		
		// Código da situação do documento
		registroC100.setCod_sit("00");
		
		// Série do documento fiscal
		registroC100.setSer(nfe.getSerie());
		
		// Número do documento fiscal
		registroC100.setNum_doc(nfe.getNumero());
		
		// Chave da nota fiscal eletrônica
		registroC100.setChv_nfe(nfe.getChaveAcesso()+""+nfe.getDigitoChaveAcesso());
		
		// Data da emissão do documento fiscal
		registroC100.setDt_doc(nfe.getDataEmissao().format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		
		// Data da entrada/saida
		registroC100.setDt_e_s(nfe.getDataEmissao().format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		
		// Valor total do documento fiscal
		registroC100.setVl_doc(MaximaNumber.formataNumeroSped(nfe.getValorTotal()));
		
		// Indicador do tipo de pagamento
		System.out.println("EMP ID : "+nfe.getId());
		// A null payment condition throws here, before the C100 is added to the block.
		registroC100.setInd_pagto(nfe.getCondicaoPagamento().getCodigo());
		
		// Valor total do desconto
		registroC100.setVl_desc(MaximaNumber.formataNumeroSped(nfe.getValorDesconto()));
		
		// Abatimento não tributável e não comercial Ex. desconto ZFM
		registroC100.setVl_abat_nt("0");
		
		// Valor total das mercadorias e serviços
		registroC100.setVl_merc(MaximaNumber.formataNumeroSped(nfe.getValorTotalProdutos()));
		
		// Tipo do frete
		registroC100.setInd_frt(nfe.getModalidadeFrete().getCodigo());
		
		// Valor total do frete
		registroC100.setVl_frt(MaximaNumber.formataNumeroSped(nfe.getValorFrete()));
		
		// Valor total do seguro
		registroC100.setVl_seg(MaximaNumber.formataNumeroSped(nfe.getValorSeguro()));
		
		// Valor de outras despesas acessórias
		registroC100.setVl_out_da(MaximaNumber.formataNumeroSped(nfe.getValorDespesasAcessorias()));
		
		// Valor da base de cáculo do ICMS
		registroC100.setVl_bc_icms(MaximaNumber.formataNumeroSped(nfe.getBaseCalculoIcms()));
		
		// Valor do ICMS
		registroC100.setVl_icms(MaximaNumber.formataNumeroSped(nfe.getValorIcms()));
		
		// Valor da base do ICMS substituição tributária
		registroC100.setVl_bc_icms_st(MaximaNumber.formataNumeroSped(nfe.getBaseCalculoIcmsSt()));
		
		// Valor do ICMS substituição tributária
		registroC100.setVl_icms_st(MaximaNumber.formataNumeroSped(nfe.getValorIcmsSt()));
		
		// Valor total do IPI
		registroC100.setVl_ipi(MaximaNumber.formataNumeroSped(nfe.getValorIpi()));
		
		// Valor do PIS
		registroC100.setVl_pis(MaximaNumber.formataNumeroSped(nfe.getValorPis()));
		
		// Valor do COFINS
		registroC100.setVl_cofins(MaximaNumber.formataNumeroSped(nfe.getValorCofins()));
		
		// Valor do PIS substituição tributária
		registroC100.setVl_pis_st("0");
		
		// Valor do COFINS substituição tributária
		registroC100.setVl_cofins_st("0");
		
		// One C190 is added per list entry, in list order.
		for(BlocoCRegistro190 c190 : registro190Lista) {
			
			RegistroC190 registroC190 = new RegistroC190();
			
			// Codigo da Situacao Tributaria
			registroC190.setCst_icms(MaximaUtils.completaZeroEsquerda(c190.getCst(), 3));
			
			// CFOP
			registroC190.setCfop(String.valueOf(c190.getCfop()));
			
			// Aliquota do ICMS
			registroC190.setAliq_icms(MaximaNumber.formataNumeroSped(c190.getAliquotaIcms())); 
			
			// Valor da operação - valor contabil
			BigDecimal valorOperacao = c190.getValorOperacao();
			// ICMS ST may be null. When present it is added to the operation value; otherwise the
			// operation value is used as is.
			BigDecimal valorSt = c190.getValorIcmsST();
			if(valorSt!=null) {
				valorOperacao = valorOperacao.add(valorSt);
			}
			// Operation 100.00 with ST 15.00 is written as 115.00.
			registroC190.setVl_opr(MaximaNumber.formataNumeroSped(valorOperacao));
			
			// Valor da base de calculo do ICMS
			registroC190.setVl_bc_icms(MaximaNumber.formataNumeroSped(c190.getBaseCalculoIcms()));
			
			
			// Valor do ICMS
			registroC190.setVl_icms(MaximaNumber.formataNumeroSped(c190.getValorIcms()));

			// Valor da base de calculo do ICMS ST
			registroC190.setVl_bc_icms_st(MaximaNumber.formataNumeroSped(c190.getBaseCalculoIcmsST()));
			
			// Valor do ICMS ST
			registroC190.setVl_icms_st(MaximaNumber.formataNumeroSped(valorSt));
			
			// Valor não tributado - Vr. Total - Vr. Base
			BigDecimal valorReducao = c190.getValorOperacao().subtract(c190.getBaseCalculoIcms());
			// The reduction uses the operation value without ST. With operation 100.00, base 80.00
			// and ST 15.00, vl_opr is 115.00 but vl_red_bc is 20.00. A negative difference is
			// floored to 0.
			if(valorReducao.compareTo(BigDecimal.ZERO) < 0) {
				valorReducao = BigDecimal.ZERO;
			}
			registroC190.setVl_red_bc(MaximaNumber.formataNumeroSped(valorReducao));
			
			// Valor do IPI
			registroC190.setVl_ipi(MaximaNumber.formataNumeroSped(c190.getValorIpi()));
			
			// Summaries are attached before the C100 is placed in the block.
			registroC100.getRegistroC190().add(registroC190);
		}
		
		// Each call adds exactly one C100 record.
		blocoC.getRegistroC100().add(registroC100);
		
		return blocoC; 
	}

	/**
	 * Appends one C100 for an outgoing NF-e issued by the company itself: operation "1", issuer
	 * "0". It adds one C170 per NFeDetalhe and one C190 per summary entry. The entry/exit date
	 * falls back to the issue date when it is null.
	 */
	public static BlocoC preencheRegistroC100Saida(BlocoC blocoC, NFeCabecalho nfe, List<NFeDetalhe> itens, List<BlocoCRegistro190> registro190Lista) {
		
		RegistroC100 registroC100 = new RegistroC100();
		
		// Indicador do tipo de operação
		registroC100.setInd_oper("1");
		
		// Indicador do emitente do documento
		registroC100.setInd_emit("0");
		
		// Código do participante (Fornecedor/Cliente/Transportadora)
		registroC100.setCod_part(MaximaUtils.removeCaracteres(nfe.getCliente().getCpf()));
		
		// Código do documento
		registroC100.setCod_mod("55");
		
		// Código da situação do documento
		registroC100.setCod_sit("00");
		
		// Série do documento fiscal
		registroC100.setSer(nfe.getSerie());
		
		// Número do documento fiscal
		registroC100.setNum_doc(nfe.getNumero());
		
		// Chave da nota fiscal eletrônica
		registroC100.setChv_nfe(nfe.getChaveAcesso()+""+nfe.getDigitoChaveAcesso());
		
		// Data da emissão do documento fiscal
		registroC100.setDt_doc(nfe.getDataEmissao().format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		
		// Data da entrada/saida
		registroC100.setDt_e_s((nfe.getDataEntradaSaida() != null ? nfe.getDataEntradaSaida() : nfe.getDataEmissao()).format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		
		// Valor total do documento fiscal
		registroC100.setVl_doc(MaximaNumber.formataNumeroSped(nfe.getValorTotal()));
		
		// Indicador do tipo de pagamento
		registroC100.setInd_pagto(nfe.getCondicaoPagamento().getCodigo());
		
		// Valor total do desconto
		registroC100.setVl_desc(MaximaNumber.formataNumeroSped(nfe.getValorDesconto()));
		
		// Abatimento não tributável e não comercial Ex. desconto ZFM
		registroC100.setVl_abat_nt("0");
		
		// Valor total das mercadorias e serviços
		registroC100.setVl_merc(MaximaNumber.formataNumeroSped(nfe.getValorTotalProdutos()));
		
		// Tipo do frete
		registroC100.setInd_frt(nfe.getModalidadeFrete().getCodigo());
		
		// Valor total do frete
		registroC100.setVl_frt(MaximaNumber.formataNumeroSped(nfe.getValorFrete()));
		
		// Valor total do seguro
		registroC100.setVl_seg(MaximaNumber.formataNumeroSped(nfe.getValorSeguro()));
		
		// Valor de outras despesas acessórias
		registroC100.setVl_out_da(MaximaNumber.formataNumeroSped(nfe.getValorDespesasAcessorias()));
		
		// Valor da base de cáculo do ICMS
		registroC100.setVl_bc_icms(MaximaNumber.formataNumeroSped(nfe.getBaseCalculoIcms()));
		
		// Valor do ICMS
		registroC100.setVl_icms(MaximaNumber.formataNumeroSped(nfe.getValorIcms()));
		
		// Valor da base do ICMS substituição tributária
		registroC100.setVl_bc_icms_st(MaximaNumber.formataNumeroSped(nfe.getBaseCalculoIcmsSt()));
		
		// Valor do ICMS substituição tributária
		registroC100.setVl_icms_st(MaximaNumber.formataNumeroSped(nfe.getValorIcmsSt()));
		
		// Valor total do IPI
		registroC100.setVl_ipi(MaximaNumber.formataNumeroSped(nfe.getValorIpi()));
		
		// Valor do PIS
		registroC100.setVl_pis(MaximaNumber.formataNumeroSped(nfe.getValorPis()));
		
		// Valor do COFINS
		registroC100.setVl_cofins(MaximaNumber.formataNumeroSped(nfe.getValorCofins()));
		
		// Valor do PIS substituição tributária
		registroC100.setVl_pis_st("0");
		
		// Valor do COFINS substituição tributária
		registroC100.setVl_cofins_st("0");
		
		
		// Itens da nota fiscal
		int cont = 1;
		// Item numbers restart at 1 for every document and follow the list order.
		for(NFeDetalhe item : itens) {
			
			// The item code is "P" plus the product id, for example 12 becomes "P12". This keeps
			// product codes apart from the bare raw-material ids used in preencheRegistroC100.
			RegistroC170 registroC170 = new RegistroC170();
			
			// Numero sequencial do item
			registroC170.setNum_item(String.valueOf(cont));
			
			// Código do Item
			registroC170.setCod_item("P"+item.getProduto().getId().toString());
			
			// Quantidade
			registroC170.setQtd(MaximaNumber.formataNumeroSped(item.getQuantidadeComercial()));
			
			// Unidade
			registroC170.setUnid(item.getUnidadeComercial());
			
			// Valor total
			registroC170.setVl_item(MaximaNumber.formataNumeroSped(item.getValorTotal()));
			
			// Desconto
			registroC170.setVl_desc(MaximaNumber.formataNumeroSped(item.getValorDesconto()));
			
			// Indicador de movimentação
			registroC170.setInd_mov("0");
			
			// Codigo da Situacao Tributaria
			registroC170.setCst_icms(MaximaUtils.completaZeroEsquerda(item.getCstIcms(), 3));
			
			// CFOP
			registroC170.setCfop(String.valueOf(item.getCfop()));
			
			// Base de Calculo do ICMS
			registroC170.setVl_bc_icms(MaximaNumber.formataNumeroSped(item.getBaseCalculoIcms()));
			
			// Aliquota do ICMS
			registroC170.setAliq_icms(MaximaNumber.formataNumeroSped(item.getAliquotaIcms())); 
			
			// Valor ICMS
			registroC170.setVl_icms(MaximaNumber.formataNumeroSped(item.getValorIcms()));
			
			// Base de Calculo do ICMS ST
			registroC170.setVl_bc_icms_st(MaximaNumber.formataNumeroSped(item.getBaseCalculoIcmsSt()));
			
			// Aliquota do ICMS ST
			registroC170.setAliq_st(MaximaNumber.formataNumeroSped(item.getAliquotaIcmsSt()));
			
			// Valor ICMS ST
			registroC170.setVl_icms_st(MaximaNumber.formataNumeroSped(item.getValorIcmsSt()));
			
			// CST PIS
			registroC170.setCst_pis(item.getCstPis());
			
			// VALOR BASE CALCULO PIS
			registroC170.setVl_bc_pis(MaximaNumber.formataNumeroSped(item.getValorBaseCalculoPis()));
			
			// ALIQUOTA PIS PERCENTUAL
			registroC170.setAliq_pis_percentual(MaximaNumber.formataNumeroSped(item.getAliquotaPisPercentual()));
			
			// QUANT BC PIS
			registroC170.setQuant_bc_pis("0");
			
			// ALIQUOTA PIS (em reais)
			registroC170.setAliq_pis_reais("0");
			
			// VALOR PIS
			registroC170.setVl_pis(MaximaNumber.formataNumeroSped(item.getValorPis()));
			
			// CST COFINS
			registroC170.setCst_cofins(item.getCstCofins());
			
			// VALOR BASE CALCULO COFINS
			registroC170.setVl_bc_cofins(MaximaNumber.formataNumeroSped(item.getBaseCalculoCofins()));
			
			// ALIQUOTA COFINS PERCENTUAL
			registroC170.setAliq_cofins_percentual(MaximaNumber.formataNumeroSped(item.getAliquotaCofinsPercentual()));
			
			// QUANTIDADE BASE CALCULO COFINS
			registroC170.setQuant_bc_cofins("0");
			
			// ALIQUOTA COFINS (em reais)
			registroC170.setAliq_cofins_reais("0");
			
			// VALOR COFINS
			registroC170.setVl_cofins(MaximaNumber.formataNumeroSped(item.getValorCofins()));

			registroC100.getRegistroC170().add(registroC170);
			
			cont++;
		}
		
		// Unlike the two incoming methods, vl_red_bc is taken from the summary entry as is, not
		// computed as operation minus base.
		for(BlocoCRegistro190 c190 : registro190Lista) {
			
			RegistroC190 registroC190 = new RegistroC190();
			
			// Codigo da Situacao Tributaria
			registroC190.setCst_icms(MaximaUtils.completaZeroEsquerda(c190.getCst(), 3));
			
			// CFOP
			registroC190.setCfop(String.valueOf(c190.getCfop()));
			
			// Aliquota do ICMS
			registroC190.setAliq_icms(MaximaNumber.formataNumeroSped(c190.getAliquotaIcms())); 
			
			// Valor da operação - valor contabil
			registroC190.setVl_opr(MaximaNumber.formataNumeroSped(c190.getValorOperacao()));
			
			// Valor da base de calculo do ICMS
			registroC190.setVl_bc_icms(MaximaNumber.formataNumeroSped(c190.getBaseCalculoIcms()));
			
			
			// Valor do ICMS
			registroC190.setVl_icms(MaximaNumber.formataNumeroSped(c190.getValorIcms()));

			// Valor da base de calculo do ICMS ST
			registroC190.setVl_bc_icms_st(MaximaNumber.formataNumeroSped(c190.getBaseCalculoIcmsST()));
			
			// Valor do ICMS ST
			registroC190.setVl_icms_st(MaximaNumber.formataNumeroSped(c190.getValorIcmsST()));
			
			// Valor da redução da base de cálculo
			registroC190.setVl_red_bc(MaximaNumber.formataNumeroSped(c190.getReducaoBaseCalculo()));
			
			// Valor do IPI
			registroC190.setVl_ipi(MaximaNumber.formataNumeroSped(c190.getValorIpi()));
			
			// Each summary is attached before the C100 is placed in the block.
			registroC100.getRegistroC190().add(registroC190);
		}
		
		// Each call adds exactly one C100 record.
		blocoC.getRegistroC100().add(registroC100);
		
		return blocoC; 
	}
}
