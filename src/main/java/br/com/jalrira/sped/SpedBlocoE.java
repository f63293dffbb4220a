/*
 * Builds the ICMS Block E of a SPED EFD file from totals computed elsewhere. preencheBlocoE
 * creates the block, sets its E001 record, and appends one E100 period that holds its E110
 * apuração and one E116 obligation. E200 is not filled there, so a caller that needs the ST
 * apuração must pass the returned block to preencheRegistroE200 afterwards. Both apurações net
 * debits against credits. A negative net becomes credit to carry forward, and a non-negative net
 * becomes the amount to pay, due on the 20th of the month after the period end. Monetary values
 * reach the records as strings through MaximaNumber.formataNumeroSped.
 */
package br.com.jalrira.sped;

import br.com.jalrira.utils.MaximaNumber;
import br.com.swconsultoria.efd.icms.registros.blocoE.BlocoE;
import br.com.swconsultoria.efd.icms.registros.blocoE.RegistroE001;
import br.com.swconsultoria.efd.icms.registros.blocoE.RegistroE100;
import br.com.swconsultoria.efd.icms.registros.blocoE.RegistroE110;
import br.com.swconsultoria.efd.icms.registros.blocoE.RegistroE116;
import br.com.swconsultoria.efd.icms.registros.blocoE.RegistroE200;
import br.com.swconsultoria.efd.icms.registros.blocoE.RegistroE210;
import br.com.swconsultoria.efd.icms.registros.blocoE.RegistroE250;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class SpedBlocoE {
	
	/**
	 * E001 is filled first and E100 second, and each helper mutates and returns the same BlocoE
	 * instance.
	 */
	public static BlocoE preencheBlocoE(LocalDate inicio, LocalDate fim, BigDecimal valorNotasSaida,
			BigDecimal valorIcmsSaida, BigDecimal valorIcmsEntrada, BigDecimal valorIcmsSt, BigDecimal valorIcmsCte) {

		BlocoE blocoE = new BlocoE();
		blocoE = preencheRegistroE001(blocoE);
		blocoE = preencheRegistroE100(blocoE, inicio, fim, valorNotasSaida, valorIcmsSaida, valorIcmsEntrada, valorIcmsCte);

		return blocoE;
	}
	
	
	private static BlocoE preencheRegistroE001(BlocoE blocoE) {

		RegistroE001 registroE001 = new RegistroE001();
		registroE001.setInd_mov("0");  //POSSUI MOVIMENTAÇÃO 
		
		blocoE.setRegistroE001(registroE001);
		
		return blocoE;
	}

	
	private static BlocoE preencheRegistroE100(BlocoE blocoE, LocalDate inicio, LocalDate fim, BigDecimal valorNotasSaida,
			BigDecimal valorIcmsSaida, BigDecimal valorIcmsEntrada, BigDecimal valorIcmsCte) {

		RegistroE100 registroE100 = new RegistroE100();
		// Dates are written as ddMMyyyy with no separators, so inicio and fim must be non-null.
		registroE100.setDt_ini(inicio.format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		registroE100.setDt_fin(fim.format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		
		System.out.println("===== ICMS SAIDA: " + valorIcmsSaida);
		System.out.println("===== ICMS ENTRA: " + valorIcmsEntrada);
		System.out.println("===== ICMS CTE..: " + valorIcmsCte);
		
		//----- REGISTRO E110 APURAÇÃO	

		BigDecimal saldoApurado = valorIcmsSaida.subtract(valorIcmsEntrada.add(valorIcmsCte));
		// The balance is debits minus credits, where credits are entrada plus CTe. For example,
		// 1000 − (300 + 200) = 500 gives 500 to pay and nothing carried, while 300 − (400 + 50) =
		// −150 moves into the carried credit below. A null amount fails at subtract.
		BigDecimal saldoCredorTransportar = BigDecimal.ZERO;
		
		//saldo apurado negativo passa para o credor a transportar
		if (saldoApurado.compareTo(BigDecimal.ZERO) < 0) {
			// The negative balance goes through MaximaNumber.negativa into the carried-credit
			// field, and saldoApurado is reset to zero so the amount to pay is never negative.
			saldoCredorTransportar = MaximaNumber.negativa(saldoApurado);
			saldoApurado = BigDecimal.ZERO;
		}
		
		BigDecimal valorDeducoes = BigDecimal.ZERO;
		// No deductions are applied, so icmsRecolher equals saldoApurado here.
		BigDecimal icmsRecolher = saldoApurado.subtract(valorDeducoes);
		
		BigDecimal valorSaldoApurado = saldoApurado;
		if(valorSaldoApurado.compareTo(BigDecimal.ZERO) < 0)
			valorSaldoApurado = BigDecimal.ZERO;
		
		RegistroE110 registroE110 = new RegistroE110();
		// Adjustment, reversal and special-debit fields are fixed at zero; only the totals and
		// balances below come from the inputs.
		registroE110.setDeb_esp("0");
		registroE110.setVl_aj_creditos("0");
		registroE110.setVl_aj_debitos("0");
		registroE110.setVl_estornos_cred("0");
		registroE110.setVl_estornos_deb("0"); 
		
		if(icmsRecolher.compareTo(BigDecimal.ZERO) < 0)
			icmsRecolher = BigDecimal.ZERO;
		
		System.out.println("== saldo transportar = " + saldoCredorTransportar);
		registroE110.setVl_icms_recolher(MaximaNumber.formataNumeroSped(icmsRecolher));
		registroE110.setVl_sld_apurado(MaximaNumber.formataNumeroSped(valorSaldoApurado));
		// No prior credit balance is read, so credit carried from an earlier period does not lower
		// this period's amount.
		registroE110.setVl_sld_credor_ant("0");
		registroE110.setVl_sld_credor_transportar(MaximaNumber.formataNumeroSped(saldoCredorTransportar));
		registroE110.setVl_tot_aj_creditos("0");
		registroE110.setVl_tot_aj_debitos("0");
		// Total credits must match the subtraction above (entrada plus CTe), while total debits
		// are the saída ICMS alone.
		registroE110.setVl_tot_creditos(MaximaNumber.formataNumeroSped(valorIcmsEntrada.add(valorIcmsCte)));
		registroE110.setVl_tot_debitos(MaximaNumber.formataNumeroSped(valorIcmsSaida));
		registroE110.setVl_tot_ded(MaximaNumber.formataNumeroSped(valorDeducoes));
		
		// REGISTRO E116 DA E110
		RegistroE116 registroE116 = new RegistroE116();
		registroE116.setCod_or("000");
		// The obligation amount is the same icmsRecolher written into E110, so the two always
		// agree.
		registroE116.setVl_or(MaximaNumber.formataNumeroSped(icmsRecolher));
		// The due date is fim plus one month, set to day 20. For example, any end date in March
		// yields the 20th of April, formatted ddMMyyyy. mes_ref takes inicio as MMyyyy.
		registroE116.setDt_vcto(fim.plusMonths(1).withDayOfMonth(20).format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		registroE116.setMes_ref(inicio.format(DateTimeFormatter.ofPattern("MMyyyy")));
		registroE116.setCod_rec("046-2"); 
		
		// E116 is nested under E110, and E110 under E100, before E100 is appended, so each call
		// adds exactly one E100.
		registroE110.getRegistroE116().add(registroE116);
		registroE100.setRegistroE110(registroE110);


		blocoE.getRegistroE100().add(registroE100);

		return blocoE;
	}
	
	
	/**
	 * Each call appends one E200 for the given UF to the block's list, so calling it once per
	 * state yields one entry per state.
	 */
	public static BlocoE preencheRegistroE200(BlocoE blocoE, LocalDate inicio, LocalDate fim, String uf, BigDecimal valorIcmsSt, BigDecimal valorDevolucaoSt) {
		
		RegistroE200 registroE200 = new RegistroE200();
		registroE200.setDt_ini(inicio.format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		registroE200.setDt_fin(fim.format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		registroE200.setUf(uf);
		
		// REGISTRO E210 DA E200 APURAÇÃO
		
		RegistroE210 registroE210 = new RegistroE210();
		BigDecimal valorRecolher = BigDecimal.ZERO; 
		
		// There are three cases: positive ST retained, devolutions only, or no ST movement. In the
		// first case valorDevolucaoSt is subtracted and formatted directly, so it must be non-null
		// whenever valorIcmsSt is positive.
		if( valorIcmsSt != null && valorIcmsSt.compareTo(BigDecimal.ZERO) > 0) {
			registroE210.setInd_mov_st("1");
			registroE210.setVl_sld_cred_ant_st("0");
			registroE210.setVl_devol_st(MaximaNumber.formataNumeroSped(valorDevolucaoSt));
			registroE210.setVl_ressarc_st("0");
			registroE210.setVl_out_cred_st("0");
			registroE210.setVl_aj_creditos_st("0");
			registroE210.setVl_retencao_st(MaximaNumber.formataNumeroSped(valorIcmsSt));
			registroE210.setVl_out_deb_st("0");
			registroE210.setVl_aj_debitos_st("0");
			
			// For example, ST 800 with devolutions 300 gives 500 to pay. ST 200 with devolutions
			// 500 gives −300, which becomes 300 of credit to carry and zero to pay.
			valorRecolher = valorIcmsSt.subtract(valorDevolucaoSt);
			BigDecimal saldoCredorSt = BigDecimal.ZERO;
			if (valorRecolher.compareTo(BigDecimal.ZERO) < 0) {
				saldoCredorSt = valorRecolher.negate();
				valorRecolher = BigDecimal.ZERO;
			}
			
			// The amount to pay is also written into the previous-debit field.
			registroE210.setVl_sld_dev_ant_st(MaximaNumber.formataNumeroSped(valorRecolher));
			registroE210.setVl_deducoes_st(MaximaNumber.formataNumeroSped(BigDecimal.ZERO));
			registroE210.setVl_icms_recol_st(MaximaNumber.formataNumeroSped(valorRecolher));
			registroE210.setVl_sld_cred_st_transportar(MaximaNumber.formataNumeroSped(saldoCredorSt));
			registroE210.setDeb_esp_st("0");
		}
		else if ( valorDevolucaoSt != null && valorDevolucaoSt.compareTo(BigDecimal.ZERO) > 0 ) {
			registroE210.setInd_mov_st("1");
			registroE210.setVl_sld_cred_ant_st("0");
			registroE210.setVl_devol_st(MaximaNumber.formataNumeroSped(valorDevolucaoSt));
			registroE210.setVl_ressarc_st("0");
			registroE210.setVl_out_cred_st("0");
			registroE210.setVl_aj_creditos_st("0");
			registroE210.setVl_retencao_st(MaximaNumber.formataNumeroSped(BigDecimal.ZERO));
			registroE210.setVl_out_deb_st("0");
			registroE210.setVl_aj_debitos_st("0");
			
			// With no ST retained nothing is due, and the whole devolution amount becomes credit
			// to carry forward.
			valorRecolher = BigDecimal.ZERO;
			
			registroE210.setVl_sld_dev_ant_st(MaximaNumber.formataNumeroSped(valorRecolher));
			registroE210.setVl_deducoes_st(MaximaNumber.formataNumeroSped(BigDecimal.ZERO));
			registroE210.setVl_icms_recol_st(MaximaNumber.formataNumeroSped(valorRecolher));
			registroE210.setVl_sld_cred_st_transportar(MaximaNumber.formataNumeroSped(valorDevolucaoSt));
			registroE210.setDeb_esp_st("0");
		}
		else 
			registroE210.setInd_mov_st("0");
		
		
		// REGISTRO DA E250 DA E210
		RegistroE250 registroE250 = new RegistroE250();
		registroE250.setCod_or("002"); 
		// valorRecolher stays zero in the last two cases, so the E250 amount always matches the
		// E210 amount to pay.
		registroE250.setVl_or(MaximaNumber.formataNumeroSped(valorRecolher)); 
		registroE250.setDt_vcto(fim.plusMonths(1).withDayOfMonth(20).format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		registroE250.setCod_rec("100048");
		registroE250.setMes_ref(inicio.format(DateTimeFormatter.ofPattern("MMyyyy")));
		
		registroE210.getRegistroE250().add(registroE250);
		registroE200.setRegistroE210(registroE210);
		blocoE.getRegistroE200().add(registroE200);
		
		return blocoE;
	}
}
