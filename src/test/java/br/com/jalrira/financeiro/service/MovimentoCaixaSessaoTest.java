/*
 * Runs one full cash session on a newly saved caixa through the Spring context. It opens the
 * session with 100.00, posts a 50.00 supply and a 30.00 withdrawal, and then closes it. Before
 * each step the open session is read again by caixa id. The test checks the running totals, that
 * no session stays open after closing, and the order and final balance of the statement rows.
 */
package br.com.jalrira.financeiro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.Main;
import br.com.jalrira.financeiro.modelo.Caixa;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaExtratoTipo;
import br.com.jalrira.financeiro.repository.CaixaRepository;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Sessão de caixa num caixa próprio: abertura, suprimento, sangria e fechamento. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class MovimentoCaixaSessaoTest {

    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaService caixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private EntityManager entityManager;

    @Test
    void abreMovimentaEFechaOCaixa() throws Exception {
        Caixa novo = new Caixa();
        // The nanoTime suffix varies the name between runs, since hbm2ddl update keeps the rows of
        // earlier runs in the schema.
        novo.setNome("CAIXA TESTE " + System.nanoTime() % 1000000L);
        Caixa caixa = caixaService.find(caixaRepository.save(novo).getId());

        // MovimentoCaixaIniciaFormController.iniciaCaixa
        MovimentoCaixa abertura = new MovimentoCaixa();
        abertura.setDataAbertura(LocalDateTime.now());
        abertura.setSaldoAbertura(new BigDecimal("100.00"));
        abertura.setCaixa(caixa);
        // The amount in the till starts equal to the opening balance, and the later checks build
        // on it.
        abertura.setValorEmCaixa(abertura.getSaldoAbertura());
        movimentoCaixaService.inicia(abertura);

        // suprimento e sangria, cada tela recarrega o caixa aberto
        movimentoCaixaService.suprimento(movimentoCaixaService.getCaixaAberto(caixa.getId()), new BigDecimal("50.00"), FormaPagamento.DINHEIRO, "TROCO");
        movimentoCaixaService.sangria(movimentoCaixaService.getCaixaAberto(caixa.getId()), new BigDecimal("30.00"), FormaPagamento.DINHEIRO, "DEPOSITO");

        // MovimentoCaixaFechaFormController: inicializa mostra o total em caixa, finaliza fecha
        MovimentoCaixa movimento = movimentoCaixaService.getCaixaAberto(caixa.getId());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 120.0 against 120.00 would fail.
        assertEquals(0, new BigDecimal("100.00").compareTo(movimento.getSaldoAbertura()));
        assertEquals(0, new BigDecimal("50.00").compareTo(movimento.getSuprimento()));
        assertEquals(0, new BigDecimal("30.00").compareTo(movimento.getSangria()));
        // 100.00 opening + 50.00 supply − 30.00 withdrawal = 120.00.
        assertEquals(0, new BigDecimal("120.00").compareTo(movimento.getValorEmCaixa()));
        movimentoCaixaService.finaliza(movimento);

        // Once finaliza has run, the caixa has no open session left, so getCaixaAberto gives null.
        assertNull(movimentoCaixaService.getCaixaAberto(caixa.getId()));
        MovimentoCaixa fechado = movimentoCaixaService.find(movimento.getId());
        assertTrue(fechado.getFechado());
        assertEquals(0, new BigDecimal("120.00").compareTo(fechado.getValorEmCaixa()));
        // The JPQL returns the type and balance of each statement row of this session, ordered by
        // id so the rows come back in the order they were written.
        List<Object[]> extrato = entityManager.createQuery("SELECT e.tipo, e.saldo FROM MovimentoCaixaExtrato e WHERE e.movimentoCaixa.id = :id ORDER BY e.id", Object[].class)
                .setParameter("id", movimento.getId()).getResultList();
        assertEquals(List.of(MovimentoCaixaExtratoTipo.ABERTURA, MovimentoCaixaExtratoTipo.SUPRIMENTO, MovimentoCaixaExtratoTipo.SANGRIA),
                extrato.stream().map(linha -> linha[0]).toList());
        // The third row is the withdrawal, and its balance is the running total after all three
        // movements, 100 + 50 − 30.
        assertEquals(0, new BigDecimal("120.00").compareTo((BigDecimal) extrato.get(2)[1]));
    }
}
