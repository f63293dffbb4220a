package br.com.jalrira.estoque.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.TelaTeste;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.SpringFXMLLoader;
import br.com.jalrira.core.ImpressoraModelo;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.core.ProdutoEtiquetaModelo;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.estoque.modelo.EntradaProdutoItem;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Impressão nas filas do CUPS que scripts/impressoras.sh cria (os bytes de cada trabalho ficam em
 * /var/spool/maxima/<fila>): comprovante de venda do PDV na térmica e etiquetas de uma compra.
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class ImpressaoCupomEtiquetaTest {

    private static final File CUPOM = new File("/var/spool/maxima/cupom");
    private static final File ETIQUETA = new File("/var/spool/maxima/etiqueta");

    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private CondicaoRecebimentoRepository condicaoRecebimentoRepository;
    @Autowired private ProdutoService produtoService;
    @Autowired private PedidoService pedidoService;
    @Autowired private VendaProdutoService vendaProdutoService;
    @Autowired private FornecedorService fornecedorService;
    @Autowired private EntradaProdutoService entradaProdutoService;
    @Autowired private SpringFXMLLoader springFXMLLoader;
    @Autowired private EntityManager entityManager;

    @Test
    void comprovanteDaVendaChegaNaTermicaComItensETotal() throws Exception {
        VendaProduto venda = vende("GRAMPEADOR METAL", "7.25", "3");
        List<File> antes = arquivos(CUPOM);
        imprimeNaImpressoraDoCaixa(ImpressoraModelo.ELGIN, "CUPOM", venda);

        String cupom = new String(novosArquivos(CUPOM, antes, 1).get(0), "IBM850");
        assertTrue(cupom.startsWith("\u001bt\u0002\u001b@"), cupom); // tabela PC850 + inicializa (ESC/POS)
        assertTrue(cupom.contains("PEDIDO DE VENDA N\u00ba " + venda.getId()), cupom);
        assertTrue(cupom.contains("GRAMPEADOR METAL"), cupom);
        assertTrue(cupom.matches("(?s).*3 UN  x\\s+7,25\\s+21,75\n.*"), cupom);
        assertTrue(cupom.matches("(?s).*TOTAL R\\$\\.+:\\s+21,75.*"), cupom);
    }

    @Test
    void impressoraDoCaixaNaoInstaladaTerminaNoAviso() throws Exception {
        VendaProduto venda = vende("CLIPS 100 UN", "3.00", "1");
        MaximaException erro = assertThrows(MaximaException.class,
                () -> imprimeNaImpressoraDoCaixa(ImpressoraModelo.TANCA, "IMPRESSORA-DESLIGADA", venda));
        assertEquals("AVISO: Impressora não instalada corretamente [IMPRESSORA-DESLIGADA].", erro.getMessage());
    }

    /** Compras: botão Etiquetas da lista (EntradaProdutoController) numa entrada de 3 unidades: duas etiquetas por linha. */
    @Test
    void etiquetasDaCompraUmaPorUnidadeDuasPorLinha() throws Exception {
        Fornecedor fornecedor = new Fornecedor();
        fornecedor.setNome("PAPELARIA ATACADO " + System.nanoTime());
        fornecedor = fornecedorService.save(fornecedor);
        Produto produto = produto("CADERNO ESPIRAL 200 FOLHAS", "18.90");
        EntradaProdutoItem item = new EntradaProdutoItem();
        item.setAtivo(Boolean.TRUE);
        item.setDataOperacao(LocalDate.now());
        item.setDescricao(produto.getNome());
        item.setNumItem(1);
        item.setProduto(produto);
        item.setPrecoCusto(new BigDecimal("9.00"));
        item.setPrecoVenda(produto.getPrecoVenda());
        item.setQuantidade(new BigDecimal("3"));
        item.setTotalCusto(new BigDecimal("27.00"));
        item.setUnidade(produto.getUnidade().getSigla());
        item.setCodigoBarras(produto.getCodigo());
        EntradaProduto entrada = new EntradaProduto();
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
        entrada.setNumeroNota("4521");
        entrada.setNfeChaveAcesso("");
        entrada.setTotal(BigDecimal.ZERO);
        entrada.setValorProdutos(BigDecimal.ZERO);
        final Long entradaId = entradaProdutoService.salva(entrada, new ArrayList<>(List.of(item))).getId();

        Configuracao conf = configuracaoService.load();
        String impressoraAntes = conf.getImpressoraEtiqueta();
        ProdutoEtiquetaModelo modeloAntes = conf.getProdutoEtiquetaModelo();
        BigDecimal parcelasAntes = conf.getEtiquetaParcelas();
        List<File> antes = arquivos(ETIQUETA);
        try {
            // Configuração: impressora de etiquetas e modelo, como a tela grava
            conf.setImpressoraEtiqueta("ETIQUETA");
            conf.setProdutoEtiquetaModelo(ProdutoEtiquetaModelo.Etiqueta_50_30_2);
            conf.setEtiquetaParcelas(BigDecimal.ZERO);
            configuracaoService.save(conf);
            TelaTeste.inicia();
            TelaTeste.naTela(() -> {
                Parent raiz = springFXMLLoader.load("/fxml/estoque/entradaProduto/EntradaProduto.fxml");
                @SuppressWarnings("unchecked")
                TableView<EntradaProduto> tabela = (TableView<EntradaProduto>) raiz.lookup("#tabela");
                tabela.getItems().stream().filter(e -> e.getId().equals(entradaId)).findFirst()
                        .ifPresent(e -> tabela.getSelectionModel().select(e));
                ((Button) raiz.lookup("#btnDownload")).fire();
                return null;
            });
        } finally {
            Configuracao volta = configuracaoService.load();
            volta.setImpressoraEtiqueta(impressoraAntes);
            volta.setProdutoEtiquetaModelo(modeloAntes);
            volta.setEtiquetaParcelas(parcelasAntes);
            configuracaoService.save(volta);
        }

        List<byte[]> trabalhos = novosArquivos(ETIQUETA, antes, 2);
        String linha1 = new String(trabalhos.get(0), StandardCharsets.ISO_8859_1);
        String linha2 = new String(trabalhos.get(1), StandardCharsets.ISO_8859_1);
        String codigo = "\"" + produto.getCodigo() + "\"";
        assertEquals(4, linha1.split(codigo, -1).length - 1, linha1); // 2 etiquetas, 2 códigos de barras cada
        assertEquals(2, linha2.split(codigo, -1).length - 1, linha2);
        assertTrue(linha1.contains("A30,110,0,2,1,1,N,\"CADERNO ESPIRAL 200 FOLHAS\"") && linha1.contains("A430,110,0,2,1,1,N,\"CADERNO ESPIRAL"), linha1);
        assertTrue(linha1.contains("\"R$ 18,90\"") && linha1.endsWith("P1\n"), linha1);
        assertTrue(linha2.contains("A30,65,0,3,1,1,N,\"EMPRESA MODELO\"") && !linha2.contains("A430,") && linha2.endsWith("P1\n"), linha2);
    }

    /** PDVFormController.imprimeVenda → VendaProdutoService.imprimeVenda, que lê a Configuração gravada. */
    private void imprimeNaImpressoraDoCaixa(ImpressoraModelo modelo, String impressora, VendaProduto venda) throws MaximaException {
        Configuracao conf = configuracaoService.load();
        ImpressoraModelo modeloAntes = conf.getImpressoraModelo();
        String impressoraAntes = conf.getImpressoraCaixaSpooler();
        try {
            conf.setImpressoraModelo(modelo);
            conf.setImpressoraCaixaSpooler(impressora);
            configuracaoService.save(conf);
            vendaProdutoService.imprimeVenda(venda);
        } finally {
            Configuracao volta = configuracaoService.load();
            volta.setImpressoraModelo(modeloAntes);
            volta.setImpressoraCaixaSpooler(impressoraAntes);
            configuracaoService.save(volta);
        }
    }

    private VendaProduto vende(String nome, String preco, String quantidade) throws Exception {
        Configuracao conf = configuracaoService.load();
        CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        Produto produto = produto(nome, preco);
        Pedido pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
        pedido = pedidoService.addItem(pedido, null, produto, new BigDecimal(quantidade), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        VendaProdutoFaturamento dinheiro = new VendaProdutoFaturamento();
        dinheiro.setCondicaoRecebimento(condicaoRecebimentoRepository.findById(1L).get());
        dinheiro.setDataEmissao(LocalDateTime.now());
        dinheiro.setDataEntrada(pedido.getDataEmissao());
        dinheiro.setHistorico("");
        dinheiro.setValor(pedido.getTotal());
        dinheiro.setValorTroco(BigDecimal.ZERO);
        return vendaProdutoService.fechamentoPDV(pedido, conf.getCliente(), List.of(dinheiro), BigDecimal.ZERO);
    }

    private Produto produto(String nome, String preco) throws Exception {
        Produto produto = new Produto();
        produto.setNome(nome);
        produto.setCodigo("789" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal(preco));
        produto.setUltimoCusto(BigDecimal.ONE);
        produto.setEstoqueAtual(new BigDecimal("10"));
        return produtoService.save(produto);
    }

    private static List<File> arquivos(File pasta) {
        File[] lista = pasta.listFiles((d, nome) -> nome.endsWith(".prn"));
        return lista == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(lista));
    }

    /** Os trabalhos que o CUPS gravou na pasta da fila depois de 'antes', na ordem da fila. */
    private static List<byte[]> novosArquivos(File pasta, List<File> antes, int quantos) throws Exception {
        List<File> novos = new ArrayList<>();
        for (int i = 0; i < 300 && novos.size() < quantos; i++) {
            Thread.sleep(100);
            novos = arquivos(pasta);
            novos.removeAll(antes);
        }
        assertEquals(quantos, novos.size(), "trabalhos em " + pasta);
        novos.sort((a, b) -> Integer.compare(trabalho(a), trabalho(b)));
        List<byte[]> conteudos = new ArrayList<>();
        for (File f : novos) {
            conteudos.add(Files.readAllBytes(f.toPath()));
        }
        return conteudos;
    }

    private static int trabalho(File arquivo) {
        return Integer.parseInt(arquivo.getName().replaceAll(".*trabalho(\\d+)\\.prn", "$1"));
    }
}
