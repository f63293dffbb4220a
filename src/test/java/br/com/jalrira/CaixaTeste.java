/*
 * Opens the terminal's cash register for the sale tests only when the service reports no open
 * session, so repeated calls against the same database never create a second opening.
 */
package br.com.jalrira;

import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/** O caixa do terminal (caixa_id) aberto para os testes de venda, como a abertura do PDV o deixa (saldo zero). */
public final class CaixaTeste {

    private CaixaTeste() {
    }

    /**
     * Returns the configured register id whether or not it opened anything; the register row must
     * already exist, because Optional.get throws NoSuchElementException when findById finds
     * nothing.
     */
    public static long abreCaixa(MovimentoCaixaService movimentoCaixaService, CaixaRepository caixaRepository) throws MaximaException {
        long caixaId = MaximaConfig.getCaixaId();
        if (movimentoCaixaService.getCaixaAberto(caixaId) == null) {
            MovimentoCaixa abertura = new MovimentoCaixa();
            abertura.setCaixa(caixaRepository.findById(caixaId).get());
            abertura.setDataAbertura(LocalDateTime.now());
            abertura.setSaldoAbertura(BigDecimal.ZERO);
            abertura.setValorEmCaixa(BigDecimal.ZERO);
            movimentoCaixaService.inicia(abertura);
        }
        return caixaId;
    }
}
