/*
 * Builds the SPED ICMS block K (production and stock control). preencheBlocoK fills only the K001
 * opening record with the no-movement flag. preencheRegistroK100 builds one K100 period record
 * holding a K200 stock line for each raw material and then each product, all stamped with one
 * shared stock date.
 */
package br.com.jalrira.sped;

import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.utils.MaximaNumber;
import br.com.swconsultoria.efd.icms.registros.blocoK.BlocoK;
import br.com.swconsultoria.efd.icms.registros.blocoK.RegistroK001;
import br.com.swconsultoria.efd.icms.registros.blocoK.RegistroK100;
import br.com.swconsultoria.efd.icms.registros.blocoK.RegistroK200;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class SpedBlocoK {
	public static BlocoK preencheBlocoK(LocalDate inicio, LocalDate fim) {

		BlocoK blocoK = new BlocoK();
		blocoK = preencheRegistroK001(blocoK);

		return blocoK;
	}

	private static BlocoK preencheRegistroK001(BlocoK blocoK) {

		RegistroK001 registroK001 = new RegistroK001();
		registroK001.setInd_mov("1"); //POSSUI MOVIMENTAÇÃO SIM:0   NAO:1 
		blocoK.setRegistroK001(registroK001);

		return blocoK;
	}

	private static BlocoK preencheRegistroK100(BlocoK blocoK, LocalDate dataInico, LocalDate dataFim, 
			List<MateriaPrima> materiaPrimaLista, List<Produto> produtoLista) {
		
		RegistroK100 registroK100 = new RegistroK100();
		// Period bounds are written as eight digits, day, month and four-digit year, with no
		// separators.
		registroK100.setDt_ini(dataInico.format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		registroK100.setDt_fin(dataFim.format(DateTimeFormatter.ofPattern("ddMMyyyy")));
		
		// The stock date comes from the system clock when the method runs, not from dataFim. It is
		// computed once, so every K200 line gets the same date.
		String dataEstoque = LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy"));

		//Registro K200 da materia prima
		
		for (MateriaPrima mp: materiaPrimaLista) {
			
			RegistroK200 registroK200 = new RegistroK200();
			
			registroK200.setDt_est(dataEstoque);
			registroK200.setCod_item(mp.getId().toString());
			
			// Zero or negative stock is written as the literal "0" without going through
			// formataNumeroSped, so a stock of -4 yields "0".
			if(mp.getEstoqueAtual().compareTo(BigDecimal.ZERO) > 0)
				registroK200.setQtd(MaximaNumber.formataNumeroSped(mp.getEstoqueAtual()));
			else
				registroK200.setQtd("0");
			
			registroK200.setInd_est("0");
			
			registroK100.getRegistroK200().add(registroK200);
		}
		
		//Registro K200 da Produtos
		for (Produto prod: produtoLista) {
			
			RegistroK200 registroK200 = new RegistroK200();
			
			registroK200.setDt_est(dataEstoque);
			// Products use their id as the item code, the same way raw materials do above.
			registroK200.setCod_item(prod.getId().toString());
			
			if(prod.getEstoqueAtual().compareTo(BigDecimal.ZERO) > 0)
				registroK200.setQtd(MaximaNumber.formataNumeroSped(prod.getEstoqueAtual()));
			else
				registroK200.setQtd("0");
			
			registroK200.setInd_est("0");

			registroK100.getRegistroK200().add(registroK200);
		}
		

		// This appends to the block's K100 list, so each call adds another period record.
		blocoK.getRegistroK100().add(registroK100);

		return blocoK;
	}

}
