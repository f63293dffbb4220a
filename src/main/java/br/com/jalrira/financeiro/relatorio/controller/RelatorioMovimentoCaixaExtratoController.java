/*
 * Builds and shows the cash-movement statement report for one cash session. When the receipt list
 * is missing or empty, it puts in a single placeholder row. It takes the base parameters from the
 * configuration and adds the session's opening and closing dates and its amounts as formatted
 * strings. The receipts are passed as a bean data source to PrintReport. Jasper, class-loading and
 * SQL failures are logged and rethrown as MaximaException.
 */
package br.com.jalrira.financeiro.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaRelatorio;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.financeiro.bean.MovimentoCaixaRecebimentoBean;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

public class RelatorioMovimentoCaixaExtratoController {

    public void geraRelatorio(MovimentoCaixa movimentoCaixa, List<MovimentoCaixaRecebimentoBean> recebimentos, Configuracao conf) throws MaximaException {
        try {
            // Replacing an empty list with one "-" row of zero value keeps the bean data source
            // from being empty. The new list is local, so the caller's list is not changed.
            if (recebimentos == null || recebimentos.isEmpty()) {
                recebimentos = new ArrayList<>();
                MovimentoCaixaRecebimentoBean bean = new MovimentoCaixaRecebimentoBean();
                bean.setNome("-");
                bean.setValor(BigDecimal.ZERO);
                recebimentos.add(bean);
            }

            Map params = new MaximaRelatorio().getParametros(conf, true);
            // The opening date is read without a null check, so it must be set. The closing date
            // below is optional, and DATA_FECHAMENTO is left out of the map while the session has
            // none.
            params.put("DATA_ABERTURA", " " + movimentoCaixa.getDataAbertura().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
            if (movimentoCaixa.getDataFechamento() != null) {
                params.put("DATA_FECHAMENTO", " " + movimentoCaixa.getDataFechamento().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
            }
            // Each amount gets a leading " R$ " and is formatted with two decimal places. The same
            // pattern is used for all six money parameters.
            params.put("SALDO_ABERTURA", " R$ " + MaximaNumber.bigDecimalToString(movimentoCaixa.getSaldoAbertura(), 2));
            params.put("VALOR_EM_CAIXA", " R$ " + MaximaNumber.bigDecimalToString(movimentoCaixa.getValorEmCaixa(), 2));
            params.put("TOTAL_VENDIDO", " R$ " + MaximaNumber.bigDecimalToString(movimentoCaixa.getTotalVendas(), 2));
            params.put("SUPRIMENTOS", " R$ " + MaximaNumber.bigDecimalToString(movimentoCaixa.getSuprimento(), 2));
            params.put("SANGRIAS", " R$ " + MaximaNumber.bigDecimalToString(movimentoCaixa.getSangria(), 2));
            params.put("PAGAMENTOS", " R$ " + MaximaNumber.bigDecimalToString(movimentoCaixa.getPagamentos(), 2));

            JRDataSource jrds = new JRBeanCollectionDataSource(recebimentos);
            new PrintReport().showReport("/jasper/financeiro/movimentoCaixa/movimento-caixa-extrato.jasper", jrds, params);
        } catch (JRException | ClassNotFoundException | SQLException ex) {
            Logger.getLogger(RelatorioMovimentoCaixaExtratoController.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException(ex);
        }
    }
}
