/*
 * Integration test that boots the whole Spring application, with the schema updated in place, and
 * drives the raw-material services directly. It registers a material with stock 5, records a
 * purchase of 10 units at 3.50 from a new supplier, and then checks the entry total, the item
 * count, the new stock and cost, and the stock ledger rows. The material saved first feeds the
 * entry item, and the results are read back through the services and through a JPQL query on the
 * ledger. Codes and supplier names vary by System.nanoTime(), so repeated runs against the same
 * persisted database do not reuse them.
 */
package br.com.jalrira.estoque.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalrira.Main;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrimaItem;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.estoque.modelo.MateriaPrimaExtrato;
import br.com.jalrira.estoque.modelo.MateriaPrimaExtratoTipo;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Cadastro de matéria-prima e entrada (compra) dela, pelos serviços que MateriaPrimaForm e EntradaMateriaPrimaForm chamam. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class MateriaPrimaEntradaTest {

    @Autowired
    private MateriaPrimaService materiaPrimaService;
    @Autowired
    private EntradaMateriaPrimaService entradaMateriaPrimaService;
    @Autowired
    private FornecedorService fornecedorService;
    @Autowired
    private EntityManager entityManager;

    @Test
    void entradaSomaOEstoqueAtualizaOCustoEGravaOExtrato() throws Exception {
        MateriaPrima mp = new MateriaPrima();
        mp.setNome("FARINHA DE TRIGO");
        mp.setAtivo(true);
        mp.setUnidade(entityManager.find(Unidade.class, 1L));
        // The remainder by 1000000000 keeps the numeric part to at most nine digits while still
        // changing between runs.
        mp.setCodigo("MP" + System.nanoTime() % 1000000000L);
        mp.setUltimoCusto(new BigDecimal("2.00"));
        // Initial and current stock are both 5, and the ledger's CADASTRO row is later expected to
        // carry this 5 as its current stock.
        mp.setEstoqueInicial(new BigDecimal("5"));
        mp.setEstoqueAtual(new BigDecimal("5"));
        mp.setEstoqueMinimo(BigDecimal.ZERO);
        mp = materiaPrimaService.salva(mp);
        // Reloading by code gives the instance as stored, including the id that the ledger query
        // below filters on.
        mp = materiaPrimaService.getByCodigo(mp.getCodigo());

        Fornecedor fornecedor = new Fornecedor();
        fornecedor.setNome("MOINHO TESTE " + System.nanoTime());
        fornecedor = fornecedorService.save(fornecedor);

        EntradaMateriaPrimaItem item = new EntradaMateriaPrimaItem();
        item.setAtivo(Boolean.TRUE);
        item.setDataOperacao(LocalDate.now());
        item.setDescricao(mp.getNome().toUpperCase());
        item.setNumItem(1);
        item.setMateriaPrima(mp);
        item.setPrecoCusto(new BigDecimal("3.50"));
        item.setQuantidade(new BigDecimal("10"));
        // 3.50 × 10 = 35.000, scaled to 35.00; the entry total read back later is expected to
        // equal this.
        item.setTotalCusto(item.getPrecoCusto().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        item.setUnidade(mp.getUnidade().getSigla());
        item.setCodigoBarras(mp.getCodigo());

        EntradaMateriaPrima entrada = new EntradaMateriaPrima();
        entrada.setDataEmissao(LocalDate.now());
        entrada.setDataEntrada(LocalDate.now());
        entrada.setDataOperacao(LocalDateTime.now());
        entrada.setDesconto(BigDecimal.ZERO);
        entrada.setDespesa(BigDecimal.ZERO);
        entrada.setExcluida(Boolean.FALSE);
        entrada.setFornecedor(fornecedor);
        entrada.setFrete(BigDecimal.ZERO);
        entrada.setHistorico("");
        entrada.setHistoricoDespesa("");
        entrada.setNumeroNota("123");
        entrada.setNfeChaveAcesso("");
        entrada = entradaMateriaPrimaService.salva(entrada, List.of(item));

        // compareTo is used rather than equals because BigDecimal.equals also compares scale, so
        // 35.00 and 35.0 would differ.
        assertEquals(0, new BigDecimal("35.00").compareTo(entradaMateriaPrimaService.getById(entrada.getId()).getTotal()));
        assertEquals(1, entradaMateriaPrimaService.itens(entrada).size());
        MateriaPrima depois = materiaPrimaService.getByCodigo(mp.getCodigo());
        // The purchase adds to what was there: 5 + 10 = 15.
        assertEquals(0, new BigDecimal("15").compareTo(depois.getEstoqueAtual()));
        // The last cost is expected to become the purchase unit price, not an average with the
        // earlier 2.00.
        assertEquals(0, new BigDecimal("3.50").compareTo(depois.getUltimoCusto()));
        // Saving the already registered material again is what the two-row count below checks: a
        // third ledger row would fail it.
        materiaPrimaService.salva(depois); // editar o cadastro não grava outro extrato

        // Ordering by id puts the earlier row at index 0, so the registration row comes before the
        // purchase row.
        List<MateriaPrimaExtrato> extrato = entityManager.createQuery(
                "SELECT e FROM MateriaPrimaExtrato e WHERE e.materiaPrima.id = :id ORDER BY e.id", MateriaPrimaExtrato.class)
                .setParameter("id", mp.getId()).getResultList();
        assertEquals(2, extrato.size());
        assertEquals(MateriaPrimaExtratoTipo.CADASTRO, extrato.get(0).getTipo());
        assertEquals(0, new BigDecimal("5").compareTo(extrato.get(0).getEstoqueAtual()));
        assertEquals(MateriaPrimaExtratoTipo.COMPRA, extrato.get(1).getTipo());
        assertEquals(0, new BigDecimal("10").compareTo(extrato.get(1).getQuantidade()));
        // The purchase row records the stock before and after it, 5 and 15, alongside its quantity
        // of 10.
        assertEquals(0, new BigDecimal("5").compareTo(extrato.get(1).getEstoqueAnterior()));
        assertEquals(0, new BigDecimal("15").compareTo(extrato.get(1).getEstoqueAtual()));
    }
}
