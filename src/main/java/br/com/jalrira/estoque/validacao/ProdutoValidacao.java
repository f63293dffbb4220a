/*
 * Checks that a product has the fiscal data Simples Nacional needs (NCM code, goods origin, PIS
 * and COFINS) and returns a response flag with one message line for each missing item.
 */
package br.com.jalrira.estoque.validacao;

import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.estoque.modelo.Produto;

public class ProdutoValidacao {

    public static MaximaResposta validaFiscalSimplesNacional(Produto produto) {
        boolean valido = true;
        String mensagem = "";

        // NCM is the only field where an empty string also counts as missing; the other three fail
        // only when null.
        if (produto.getNcm() == null || produto.getNcm().isEmpty()) {
            valido = false;
            mensagem += "Produto: C\u00f3digo NCM n\u00e3o cadastrado.\n";
        }

        if (produto.getOrigem() == null) {
            valido = false;
            mensagem += "Produto: ORIGEM MERCADORIA n\u00e3o cadastrado.\n";
        }

        if (produto.getPis() == null) {
            valido = false;
            mensagem += "Produto: PIS n\u00e3o cadastrado.\n";
        }

        if (produto.getCofins() == null) {
            valido = false;
            mensagem += "Produto: COFINS n\u00e3o cadastrado.\n";
        }

        // The flag stays true only if all four checks pass, and in that case the message is the
        // empty string.
        return new MaximaResposta(valido, mensagem);
    }

}
