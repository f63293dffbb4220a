/*
 * Records a payable of three installments for a new supplier, pays the first installment in cash
 * from the open register, and checks the installment, the payment record and the register
 * balances. The register is opened and supplied with 120.50 before the caixaAntes snapshot is
 * taken, so the before and after comparison measures only the payment. The payment is assembled
 * field by field as the payment form does it, then handed to pagaParcela.
 */
package br.com.jalrira.financeiro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoSaida;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaExtratoTipo;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.FornecedorService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Conta a pagar em 3 parcelas (ContaPagarFormController) e o pagamento da primeira pelo caixa aberto (PagamentoFormController). */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class ContaPagarPagamentoTest {

    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private FornecedorService fornecedorService;
    @Autowired private CentroCustoService centroCustoService;
    @Autowired private ContaPagarParcelaService contaPagarParcelaService;
    @Autowired private MovimentacaoSaidaService movimentacaoSaidaService;
    @Autowired private EntityManager entityManager;

    @Test
    void contaPagarEmTresParcelasEUmaPagaPeloCaixa() throws Exception {
        // The register id is kept to reread the open register before and after the payment.
        long caixaId = CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        // dinheiro para o pagamento (tela de suprimento)
        movimentoCaixaService.suprimento(movimentoCaixaService.getCaixaAberto(caixaId), new BigDecimal("120.50"), FormaPagamento.DINHEIRO, "TROCO");
        // The snapshot is taken after the supply, so later differences come only from the payment.
        MovimentoCaixa caixaAntes = movimentoCaixaService.getCaixaAberto(caixaId);

        // The suffix makes the supplier name and document unique, so the name filter matches only
        // this run's data.
        String sufixo = String.valueOf(System.nanoTime() % 1000000000L);
        Fornecedor fornecedor = new Fornecedor();
        fornecedor.setAtivo(Boolean.TRUE);
        fornecedor.setNome("DISTRIBUIDORA PAGAR " + sufixo);
        fornecedor.setMunicipio(entityManager.find(Municipio.class, 1L));
        fornecedor = fornecedorService.save(fornecedor);

        // ContaPagarFormController.addParcela: 3 x 120,50, a 1a em 10 dias, intervalo de 30 dias; loadTabela renumera
        LocalDate primeira = LocalDate.now().plusDays(10);
        List<ContaPagarParcela> novas = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ContaPagarParcela obj = new ContaPagarParcela();
            // Due dates fall 10, 40 and 70 days from today.
            obj.setDataVencimento(primeira.plusDays(30 * i));
            obj.setDataEmissao(LocalDateTime.now());
            obj.setNumeroParcela(String.valueOf(i + 1));
            obj.setQuitado(false);
            obj.setIdentificador(new Date().getTime());
            obj.setValor(new BigDecimal("120.50"));
            obj.setValorPendente(obj.getValor());
            obj.setHistorico("ALUGUEL GALPAO");
            obj.setFormaPagamento(FormaPagamento.BOLETO);
            novas.add(obj);
        }
        // The combo list can hold null entries, hence the null check before comparing ids.
        CentroCusto centroCusto = centroCustoService.combo().stream().filter(c -> c != null && c.getId() == 1L).findFirst().get();
        // The document date is two days back; it is read back from the saved payable further down.
        contaPagarParcelaService.add(fornecedor, centroCusto, LocalDate.now().minusDays(2), "NF" + sufixo, novas);

        // ContaPagarController.loadTabela
        List<ContaPagarParcela> parcelas = contaPagarParcelaService.lista(LocalDate.now(), LocalDate.now().plusYears(1), "%" + fornecedor.getNome() + "%", null);
        assertEquals(3, parcelas.size());
        for (int i = 0; i < 3; i++) {
            // Every installment starts with its full 120.50 pending and keeps the due date it was
            // given.
            assertEquals(0, new BigDecimal("120.50").compareTo(parcelas.get(i).getValorPendente()));
            assertEquals(primeira.plusDays(30 * i), parcelas.get(i).getDataVencimento());
        }

        // PagamentoFormController.inicializa + createPagamento + salva (juros/desconto 0,00, no caixa, sem conta)
        ContaPagarParcela parcela = contaPagarParcelaService.load(parcelas.get(0).getId());
        assertEquals(centroCusto.getId(), parcela.getCentroCusto().getId());
        assertEquals(LocalDate.now().minusDays(2), parcela.getContaPagar().getDataDocumento()); // data de lançamento digitada
        MovimentacaoSaida pag = new MovimentacaoSaida();
        pag.setFornecedor(parcela.getContaPagar().getFornecedor());
        pag.setContaPagarParcela(parcela);
        pag.setDataOperacao(LocalDateTime.now());
        pag.setDataMovimento(LocalDate.now());
        pag.setDesconto(BigDecimal.ZERO);
        pag.setEstornada(Boolean.FALSE);
        pag.setFormaPagamento(FormaPagamento.DINHEIRO);
        pag.setHistorico(parcela.getHistorico());
        pag.setJuros(BigDecimal.ZERO);
        pag.setTotal(new BigDecimal("120.50"));
        // valor = total + desconto − juros; with both at zero it is 120.50.
        pag.setValor(pag.getTotal().add(pag.getDesconto()).subtract(pag.getJuros()));
        // true and a null account mean the payment is taken from the register and not from a bank
        // account.
        pag = movimentacaoSaidaService.pagaParcela(parcela, pag, true, null);

        assertNotNull(pag.getId());
        ContaPagarParcela paga = contaPagarParcelaService.load(parcela.getId());
        assertTrue(paga.isQuitado());
        // After payment the pending amount is zero, and the payment date is today.
        assertEquals(0, BigDecimal.ZERO.compareTo(paga.getValorPendente()));
        assertEquals(LocalDate.now(), paga.getDataPagamento());
        // Only two installments are listed now, so this listing leaves out paid installments.
        assertEquals(2, contaPagarParcelaService.lista(LocalDate.now(), LocalDate.now().plusYears(1), "%" + fornecedor.getNome() + "%", null).size());

        List<MovimentacaoSaida> pagamentos = movimentacaoSaidaService.lista(LocalDate.now(), LocalDate.now(), fornecedor);
        assertEquals(1, pagamentos.size());
        assertEquals(0, new BigDecimal("120.50").compareTo(pagamentos.get(0).getTotal()));
        assertEquals(parcela.getId(), pagamentos.get(0).getContaPagarParcela().getId());
        // The payment must be attached to the register that was open before it.
        assertEquals(caixaAntes.getId(), pagamentos.get(0).getMovimentoCaixa().getId());

        MovimentoCaixa caixaDepois = movimentoCaixaService.getCaixaAberto(caixaId);
        // Cash in the register drops by exactly 120.50.
        assertEquals(0, caixaAntes.getValorEmCaixa().subtract(new BigDecimal("120.50")).compareTo(caixaDepois.getValorEmCaixa()));
        // The register's payments total rises by the same 120.50.
        assertEquals(0, caixaAntes.getPagamentos().add(new BigDecimal("120.50")).compareTo(caixaDepois.getPagamentos()));
        // The register statement entry for this payment is looked up by document id, type and
        // register; getSingleResult requires exactly one match.
        BigDecimal extrato = entityManager.createQuery("SELECT e.valor FROM MovimentoCaixaExtrato e WHERE e.documentoId = :id AND e.tipo = :tipo AND e.movimentoCaixa.id = :caixa", BigDecimal.class)
                .setParameter("id", pag.getId()).setParameter("tipo", MovimentoCaixaExtratoTipo.PAGAMENTO).setParameter("caixa", caixaAntes.getId()).getSingleResult();
        // The entry is stored as a negative value, because money left the register.
        assertEquals(0, new BigDecimal("-120.50").compareTo(extrato));
    }
}
