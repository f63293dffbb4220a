/*
 * Issues Santander bank slips for two receivable installments from the Contas a Receber screen,
 * then prints them as one booklet PDF. A slip bank whose sequence number starts at 1000 is saved
 * and set in the configuration, and a client and two installments are created. The screen is then
 * loaded, filtered to this client, all rows are selected and the first context-menu entry is
 * fired. A confirmation dialog waits for OK until TelaTeste.fechaInforme closes it. After that the
 * test checks the bank's counter, the installment flag, the saved slips and the generated PDF.
 */
package br.com.jalrira.financeiro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.Main;
import br.com.jalrira.TelaTeste;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.financeiro.boleto.BopepoGerandoVariosBoletosEmUmPDF;
import br.com.jalrira.financeiro.controller.ContaReceberController;
import br.com.jalrira.financeiro.modelo.BancoBoleto;
import br.com.jalrira.financeiro.modelo.BancoTipo;
import br.com.jalrira.financeiro.modelo.BoletoEmitido;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.ClienteService;

import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/** Emissão de boletos Santander para as parcelas selecionadas em Contas a Receber (ContaReceberController.geraBoleto) e o PDF em carnê (BoletoEmitidoController.imprimeBoleto). */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class BoletoEmissaoTest {

    @Autowired private BancoBoletoService bancoBoletoService;
    @Autowired private BoletoEmitidoService boletoEmitidoService;
    @Autowired private ContaReceberParcelaService contaReceberParcelaService;
    @Autowired private ClienteService clienteService;
    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private ApplicationContext contexto;
    @Autowired private EntityManager entityManager;

    @Test
    void emiteBoletosDasParcelasEGeraOPdf() throws Exception {
        // The suffix makes the client name and document number unique, so the screen filter and
        // the slip lookup match only this run's rows.
        String sufixo = String.valueOf(System.nanoTime() % 1000000000L);
        BancoBoleto banco = new BancoBoleto();
        banco.setBancoTipo(BancoTipo.SANTANDER);
        banco.setAgencia("3456");
        banco.setAgenciaDigito("0");
        banco.setConta("13000123");
        banco.setContaDigito("4");
        banco.setNumeroConvenio("12345678");
        banco.setCarteira("101");
        // The counter starts at 1000; the two slips take 1001 and 1002, which leaves the bank at
        // 1002.
        banco.setNossoNumero("1000");
        banco = bancoBoletoService.save(banco);

        Cliente cliente = new Cliente();
        cliente.setNome("JOAO BOLETO " + sufixo);
        cliente.setCpf("529.982.247-25");
        cliente.setEndereco("RUA DOS BOLETOS");
        cliente.setNumero("45");
        cliente.setBairro("CENTRO");
        cliente.setCep("01001-000");
        // Municipality id 1 must already exist in the database.
        cliente.setMunicipio(entityManager.find(Municipio.class, 1L));
        cliente = clienteService.save(cliente);

        // ContaReceberFormController.addParcela + salva: 2 parcelas mensais de 150,00
        List<ContaReceberParcela> parcelas = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ContaReceberParcela p = new ContaReceberParcela();
            // The first installment is due 10 days from today and the second one month later.
            p.setDataVencimento(LocalDate.now().plusDays(10).plusMonths(i));
            p.setDataEmissao(LocalDateTime.now());
            p.setNumeroParcela("Parcela " + (i + 1));
            p.setQuitado(false);
            p.setValor(new BigDecimal("150.00"));
            p.setValorPendente(p.getValor());
            p.setValorLiquido(p.getValor());
            p.setHistorico("MENSALIDADE " + sufixo);
            p.setFormaPagamento(FormaPagamento.BOLETO);
            parcelas.add(p);
        }
        // Both installments go in under one receivable with cost centre id 1 and a document number
        // that is unique to this run.
        contaReceberParcelaService.add(cliente, entityManager.find(CentroCusto.class, 1L), LocalDate.now(), "NF" + sufixo, parcelas);

        // Configuração: o banco dos boletos; Contas a Receber: as duas parcelas selecionadas e "Gerar Boleto" no menu da tabela
        Configuracao conf = configuracaoService.load();
        conf.setBancoBoleto(banco);
        // The configuration is saved with this bank before the screen is built.
        configuracaoService.save(conf);
        StageManager stageManager = TelaTeste.stageManager(contexto);
        TableView<ContaReceberParcela> tabela = TelaTeste.naTela(() -> {
            FXMLLoader loader = stageManager.loader("/fxml/financeiro/contaReceber/ContaReceber.fxml");
            loader.load();
            ContaReceberController controller = loader.getController();
            controller.inicializa();
            ((DatePicker) ReflectionTestUtils.getField(controller, "tfFim")).setValue(LocalDate.now().plusMonths(2));
            ((TextField) ReflectionTestUtils.getField(controller, "tfFiltro")).setText("JOAO BOLETO " + sufixo);
            ((Button) ReflectionTestUtils.getField(controller, "btnPesquisa")).fire();
            // The field is read through reflection, so the cast to a typed TableView is unchecked.
            return (TableView<ContaReceberParcela>) ReflectionTestUtils.getField(controller, "tabela");
        });
        // Platform::runLater acts as the executor, so selection and the menu click run on the
        // JavaFX thread. The test thread stays free to close the dialog that waits for OK.
        CompletableFuture<Void> gerarBoleto = CompletableFuture.runAsync(() -> {
            tabela.getSelectionModel().selectAll();
            tabela.getContextMenu().getItems().get(0).fire();
        }, Platform::runLater);
        TelaTeste.fechaInforme(gerarBoleto); // "Boleto(s) emitido(s) com sucesso." espera o OK do usuário

        // 1000 plus two slips gives 1002.
        assertEquals("1002", bancoBoletoService.load(banco.getId()).getNossoNumero());
        assertTrue(contaReceberParcelaService.load(parcelas.get(0).getId()).getBoleto());
        // Slips are looked up by due date range and client name; the range from today to two
        // months out holds both.
        List<BoletoEmitido> salvos = boletoEmitidoService.lista(LocalDate.now(), LocalDate.now().plusMonths(2), cliente.getNome());
        assertEquals(2, salvos.size());
        // The first slip took the first number after 1000.
        assertEquals("1001", salvos.get(0).getNossoNumero());
        assertEquals("4", salvos.get(0).getNossoNumeroDigito()); // módulo 11 (pesos 2 a 9) de 000000001001: 11 - 7
        assertEquals(0, new BigDecimal("150.00").compareTo(salvos.get(0).getValor()));
        // The first slip keeps the first installment's due date.
        assertEquals(LocalDate.now().plusDays(10), salvos.get(0).getDataVencimento());

        // BoletoEmitidoController.imprimeBoleto com boleto_carne: um PDF com os boletos
        File pdf = new File("boletos.pdf");
        pdf.delete();
        new BopepoGerandoVariosBoletosEmUmPDF().gerarPdfCarne(salvos);
        assertTrue(pdf.isFile());
        // The first four bytes must be the PDF header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), 0, 4, "ISO-8859-1").startsWith("%PDF"));
        assertEquals(2, new PdfReader(pdf.getPath()).getNumberOfPages()); // um boleto por parcela
        // The file is removed so later runs start without it.
        pdf.delete();
    }
}
