/*
 * Builds a non-fiscal payment receipt as a String and returns it without printing, leaving the
 * caller to decide where it is sent.
 */
package br.com.jalrira.financeiro.printer;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

public class RecebimentoPrinter {

    /**
     * The sale code line is added only when venda is not null. The client name and payment method
     * are uppercased, and the client name and amount are wrapped in the bold start and end byte
     * sequences converted to text.
     */
    public static String comprovante(Configuracao conf, MovimentacaoEntrada recebimento, VendaProduto venda) {
        String texto = "\n";
        texto += MaximaUtils.centraliza(conf.getNomeEmpresa().toUpperCase(), 48) + "\n";
        texto += "FONE: " + conf.getTelefoneEmpresa() + "\n" + ESCPrinter.LINHA;
        texto += "COMPROVANTE DE PAGAMENTO\n";
        texto += "DOCUMENTO NÃO FISCAL\n";
        texto += ESCPrinter.LINHA + "\n";
        texto += new String(ESCPrinter.BOLD) + "CLIENTE: " + recebimento.getCliente().getNome().toUpperCase() + new String(ESCPrinter.BOLD_END) + "\n";
        texto += "CÓDIGO DE RECEBIMENTO: " + recebimento.getId() + "\n";
        if (venda != null) {
            texto += "CÓDIGO VENDA: " + venda.getId() + "\n";
        }
        texto += "DATA: " + MaximaDate.getData(recebimento.getDataMovimento()) + "\n";
        texto += "FORMA DE PAGAMENTO: " + recebimento.getFormaPagamento().toString().toUpperCase() + "\n\n";
        texto += new String(ESCPrinter.BOLD) + "VALOR: " + MaximaNumber.formataNumero(recebimento.getTotal()) + new String(ESCPrinter.BOLD_END) + "\n";
        // Ends with FINAL_IMPRESSAO but, unlike the MovimentoCaixaPrinter methods, has no start
        // sequence and no accent removal.
        texto += ESCPrinter.FINAL_IMPRESSAO;

        return texto;

    }
}
