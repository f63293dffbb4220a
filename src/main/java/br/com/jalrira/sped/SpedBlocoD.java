package br.com.jalrira.sped;

import br.com.jalrira.fiscal.modelo.EntradaCTe;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;
import br.com.swconsultoria.efd.icms.registros.blocoD.BlocoD;
import br.com.swconsultoria.efd.icms.registros.blocoD.RegistroD001;
import br.com.swconsultoria.efd.icms.registros.blocoD.RegistroD100;
import br.com.swconsultoria.efd.icms.registros.blocoD.RegistroD190;

import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Builds Block D of the EFD ICMS/IPI file from incoming transport documents (model "57").
 */
public class SpedBlocoD {
	
	/**
	 * A null or empty list yields a block with only D001, marked "1" (no movement). Otherwise D001
	 * is marked "0" and one D100 is added per CT-e.
	 */
	public static BlocoD preencheBlocoD(List<EntradaCTe> ctes) {
		
		BlocoD blocoD = new BlocoD();
		blocoD = preencheRegistroD001(blocoD, ctes);
		
		return blocoD;                     
	}
	
	
	private static BlocoD preencheRegistroD001(BlocoD blocoD, List<EntradaCTe> ctes) {
		
		RegistroD001 registroD001 = new RegistroD001();
		
		// Indicador de movimento
		if(ctes!=null && !ctes.isEmpty()) {
			registroD001.setInd_mov("0");
			
			blocoD.setRegistroD001(registroD001);
			
			// One D100 is added per CT-e, in list order, each with exactly one D190. A null
			// series, number, date or municipality code throws partway through, leaving the CT-e
			// records already added in the block.
			ctes.forEach(cte -> {
				RegistroD100 d100 = new RegistroD100();
				
				// Indicador de Tipo de Operação
				d100.setInd_oper("0");
				
				// Indicador do emitente do documento fiscal
				d100.setInd_emit("1");
				
				// Código do participante
				d100.setCod_part(MaximaUtils.removeCaracteres(cte.getEmitenteCnpj()));
				
				// Cod Modelo do documento fiscal
				d100.setCod_mod("57");
				
				// Código da situação do documento
				d100.setCod_sit("00");
				
				// Série do documento fiscal
				d100.setSer(cte.getSerie().toString());

				// Número do documento fiscal
				d100.setNum_doc(cte.getNumero().toString());
				
				// Chave da Nota Fiscal Eletrônica do Serviço de Transporte
				d100.setChv_cte(cte.getChaveAcesso());
				
				// Data da emissão
				d100.setDt_doc(cte.getDataEmissao().format(DateTimeFormatter.ofPattern("ddMMyyyy")));
				
				// Data de Prestação de Serviço
				d100.setDt_a_p(cte.getDataServico().format(DateTimeFormatter.ofPattern("ddMMyyyy")));
				
				// Valor da Prestação do Serviço
				d100.setVl_doc(MaximaNumber.formataNumeroSped(cte.getValor()));
				
				// Valor do Desconto
				d100.setVl_desc(MaximaNumber.formataNumeroSped(cte.getValorDesconto()));
				
				// Valor do Serviço
				d100.setVl_serv(MaximaNumber.formataNumeroSped(cte.getValorServico()));
				
				// Base do Cálculo do ICMS
				d100.setVl_bc_icms(MaximaNumber.formataNumeroSped(cte.getBaseCalculoIcms()));
				
				// Valor do ICMS
				d100.setVl_icms(MaximaNumber.formataNumeroSped(cte.getValorIcms()));
				
				// Valor não Tributado
				d100.setVl_nt(MaximaNumber.formataNumeroSped(cte.getValorNaoTribuado()));
				
				// Código do Municipio Origem
				d100.setCod_mun_orig(cte.getCodigoMunicipioOrigem().toString());
				
				// Código do Municipio Destino
				d100.setCod_mun_dest(cte.getCodigoMunicipioDestino().toString());
				
				// Registro filho D190
				RegistroD190 d190 = new RegistroD190();
				
				// Situacao Tributaria
				d190.setCst_icms(MaximaUtils.completaZeroEsquerda(cte.getCst(), 3));
				
				// CFOP
				d190.setCfop(cte.getCfop());
				
				// Aliquota
				d190.setAliq_icms(MaximaNumber.formataNumeroSped(cte.getAliquotaIcms()));
				
				// Valor da operação
				d190.setVl_opr(MaximaNumber.formataNumeroSped(cte.getValor()));
				
				// Valor BC ICMS
				d190.setVl_bc_icms(MaximaNumber.formataNumeroSped(cte.getBaseCalculoIcms()));
				
				// Valor ICMS
				d190.setVl_icms(MaximaNumber.formataNumeroSped(cte.getValorIcms()));
				
				// Valor da redução de base de cálculo.
				d190.setVl_red_bc("0");
				
				// The D190 operation value repeats the D100 document value, and its base reduction
				// is always "0".
				d100.getRegistroD190().add(d190);
				
				blocoD.getRegistroD100().add(d100);
				
			});
			
		}else {
			// An empty list counts as no movement, same as null.
			registroD001.setInd_mov("1");
			
			blocoD.setRegistroD001(registroD001);
		}
		
		return blocoD; 
	}

}
