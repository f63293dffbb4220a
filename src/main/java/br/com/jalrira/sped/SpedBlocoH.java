/*
 * Builds the SPED ICMS block H (inventory) on the EFD library's BlocoH model. preencheBlocoH fills
 * only the opening H001 record, marked as carrying no data, so the block it returns has no H005.
 * preencheRegistroH005 builds one H005 record with an H010 line for each raw material and then
 * each product. It sets the inventory value from the raw-material totals it sums plus the product
 * total the caller passes in.
 */
package br.com.jalrira.sped;

import br.com.jalrira.estoque.bean.ProdutoInventarioBean;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.utils.MaximaNumber;
import br.com.swconsultoria.efd.icms.registros.blocoH.BlocoH;
import br.com.swconsultoria.efd.icms.registros.blocoH.RegistroH001;
import br.com.swconsultoria.efd.icms.registros.blocoH.RegistroH005;
import br.com.swconsultoria.efd.icms.registros.blocoH.RegistroH010;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class SpedBlocoH {

	public static BlocoH preencheBlocoH(List<ProdutoInventarioBean> inventarioProduto, BigDecimal totalProduto,
			List<MateriaPrima> materiasPrima) {
		BlocoH blocoH = new BlocoH();
		// preencheRegistroH001 changes and returns the same instance, so this reassignment leaves
		// blocoH pointing at the same object.
		blocoH = preencheRegistroH001(blocoH);
		return blocoH;
	}

	private static BlocoH preencheRegistroH001(BlocoH blocoH) {
		RegistroH001 registroH001 = new RegistroH001();
		registroH001.setInd_mov("1"); // 1. Sem dados informados
		blocoH.setRegistroH001(registroH001);
		return blocoH;
	}

	@SuppressWarnings("unused")
	private static BlocoH preencheRegistroH005(BlocoH blocoH, List<ProdutoInventarioBean> inventarioProduto,
			BigDecimal totalProduto, List<MateriaPrima> materiasPrima) {
		RegistroH005 registroH005 = new RegistroH005();
		registroH005.setDt_inv("31122019");
		registroH005.setMot_inv("01");

		BigDecimal totalMateriaPrima = BigDecimal.ZERO;
		
		// INVENTARIO DE MATERIA PRIMA
		for (MateriaPrima mp : materiasPrima) {
			RegistroH010 registroH010 = new RegistroH010();
			registroH010.setCod_item(mp.getId().toString());
			registroH010.setUnid(mp.getUnidade().getSigla());
			registroH010.setQtd(MaximaNumber.formataNumeroSped(mp.getEstoqueAtual()));
			registroH010.setVl_unit(MaximaNumber.formataNumeroSped(mp.getUltimoCusto()));
			// The line value is last cost times current stock, rounded to two places with
			// HALF_EVEN. For example, cost 2.505 and stock 3 give 7.515, which becomes 7.52. That
			// one rounded value is used for both item fields and the running total.
			BigDecimal valorTotal = (mp.getUltimoCusto().multiply(mp.getEstoqueAtual())).setScale(2, RoundingMode.HALF_EVEN);
			
			registroH010.setVl_item(MaximaNumber.formataNumeroSped(valorTotal));
			registroH010.setInd_prop("0");
			registroH010.setVl_item_ir(MaximaNumber.formataNumeroSped(valorTotal));
			
			registroH005.getRegistroH010().add(registroH010);
			
			totalMateriaPrima = totalMateriaPrima.add(valorTotal);
		}
		
		// INVENTARIO DE PRODUTO
		for (ProdutoInventarioBean bean : inventarioProduto) {
			RegistroH010 registroH010 = new RegistroH010();
			registroH010.setCod_item(bean.getCodigo());
			registroH010.setUnid(bean.getUnidade());
			registroH010.setQtd(MaximaNumber.formataNumeroSped(bean.getEstoque()));
			registroH010.setVl_unit(MaximaNumber.formataNumeroSped(bean.getCusto()));
			// Product rows use the bean's precomputed total instead of multiplying cost by stock,
			// and these totals are not summed here.
			registroH010.setVl_item(MaximaNumber.formataNumeroSped(bean.getTotalItem()));
			registroH010.setInd_prop("0");
			registroH010.setVl_item_ir(MaximaNumber.formataNumeroSped(bean.getTotalItem()));
			
			registroH005.getRegistroH010().add(registroH010);
		}

		// The declared value matches the sum of the H010 lines only when totalProduto equals the
		// sum of the product beans' totals.
		BigDecimal valorInventario = totalProduto.add(totalMateriaPrima);
		registroH005.setVl_inv(MaximaNumber.formataNumeroSped(valorInventario));

		// This appends to the block's H005 list, so calling it twice on one block adds two
		// inventory records.
		blocoH.getRegistroH005().add(registroH005);
		
		return blocoH;
	}
}
