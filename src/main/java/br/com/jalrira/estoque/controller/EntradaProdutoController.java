/*
 * Lists stock entries (EntradaProduto) for a date range in a JavaFX table and lets the user add,
 * edit, delete and import them, and print barcode labels for an entry's items. Its entry points
 * are initialize, which loads the configuration and fills the table, and registraAcoes, which
 * binds each button to a private action. Every action that changes data opens a modal form or
 * calls the service, then calls loadTabela so the table and total are rebuilt from the service.
 * The SEFAZ path queries the fiscal distribution service, manifests awareness for summary
 * documents, and feeds full notes into the same XML import form as a local file. The configuration
 * read once into conf is shared by label printing, manifestation and certificate loading.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaFile;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.core.ProdutoEtiquetaModelo;
import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.estoque.modelo.EntradaProdutoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.EntradaProdutoService;
import br.com.jalrira.fiscal.certificado.MaximaCertificado;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.controller.DownloadXmlController;
import br.com.jalrira.fiscal.modelo.ArquivoFiscal;
import br.com.jalrira.fiscal.service.ArquivoFiscalService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.nfe.controller.NotaFiscalManifestacaoDestinatarioXml;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.classes.distribuicao.NFDistribuicaoDocumentoZip;
import com.fincatto.documentofiscal.nfe.classes.distribuicao.NFDistribuicaoIntRetorno;
import com.fincatto.documentofiscal.nfe400.classes.evento.NFEnviaEventoRetorno;
import com.fincatto.documentofiscal.nfe400.classes.evento.manifestacaodestinatario.NFTipoEventoManifestacaoDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.fincatto.documentofiscal.nfe400.webservices.WSFacade;
import com.fincatto.documentofiscal.utils.DFPersister;

import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * Spring controller whose FXML fields are injected when the screen is loaded; acoes, inherited
 * from MaximaController, is filled in inicializa and checked before add, edit and delete.
 */
@Controller
public class EntradaProdutoController extends MaximaController implements Initializable {

    @FXML
    private Button btnEntradaManual, btnImportaXml, btnTouch, btnDelete, btnDownload;
    @FXML
    private Button btnSefaz;

    @FXML
    private TableView<EntradaProduto> tabela;

    @FXML
    private TableColumn<EntradaProduto, String> colFornecedor, colNota, colObservacao, colData;

    @FXML
    private TableColumn<EntradaProduto, BigDecimal> colTotal;

    @FXML
    private DatePicker tfInicio, tfFim;

    @FXML
    private TextField tfFiltro;

    @FXML
    private Button btnPesquisa;

    @FXML
    private Label lblTotal;

    @FXML
    private CheckBox ccbExcluida;

    // services
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private EntradaProdutoService entradaProdutoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private ArquivoFiscalService arquivoFiscalService;
    @Autowired
    private UsuarioService usuarioService;

    /**
     * Backing list for the table; it is cleared and refilled on each loadTabela call, not
     * replaced.
     */
    private ObservableList<EntradaProduto> entradaProdutoList;

    /**
     * Configuration loaded once in initialize; later changes to the stored configuration are not
     * seen until the screen is opened again.
     */
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Must run first, because the label, manifestation and certificate paths all read conf.
        this.conf = configuracaoService.load();
        carregaIcones();
        // The default range is the current month, so the first loadTabela has valid dates.
        tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());
        entradaProdutoList = FXCollections.observableArrayList();

        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {

            }
        });
        // Columns need their factories before loadTabela sets the items, and handlers are
        // registered last, once the list and table exist.
        setColumnProperties();
        loadTabela();
        registraAcoes();

    }

    @Override
    public void inicializa() {
        // Loads the user's allowed actions for this screen; until this runs, the permission checks
        // in the actions have no acoes to test against.
        this.acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.EntradaProduto);
        // The touch button stays usable only when the simplified entry is switched on in the
        // application config.
        if(!MaximaConfig.getEntradaProdutoTouch()) {
            btnTouch.setDisable(true);
        }
    }

    private void etiqueta() {
        // Prints labels for the entry selected in the table, checking the selection, printer name,
        // installed printer and label model in that order and stopping with a warning at the first
        // one missing.
        EntradaProduto entradaProduto = tabela.getSelectionModel().getSelectedItem();
        if (entradaProduto == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma entrada de produto.");
            return;
        }

        String imp = conf.getImpressoraEtiqueta();
        if (imp == null || imp.isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: Impressora de etiquetas não encontrada.");
            return;
        }
        PrintService impressora = null;
        // The configured name is matched against installed print services ignoring case, and the
        // first match wins; with no services the loop is skipped and the not-installed warning is
        // shown.
        PrintService[] pservices = PrinterJob.lookupPrintServices();

        if (pservices.length > 0) {
            for (PrintService ps : pservices) {
                if (ps.getName().equalsIgnoreCase(imp)) {
                    impressora = ps;
                    break;
                }
            }
        }

        if (impressora == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Impressora não instalada corretamente.");
            return;
        }

        ProdutoEtiquetaModelo etiquetaModelo = conf.getProdutoEtiquetaModelo();
        if (etiquetaModelo == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Modelo de etiquta não informado em:\nAdministrativo->Configuração->Produtos");
            return;
        }

        // Items are fetched from the service each time, so the labels reflect what is currently
        // stored for the entry.
        List<EntradaProdutoItem> itens = entradaProdutoService.listItens(entradaProduto);
        // Quantities are rounded up before copying, so 2.3 gives 3 copies and 0 gives none; the
        // expanded list, not the item count, drives the loop below.
        itens = itens.stream().flatMap(i -> java.util.Collections.nCopies(i.getQuantidade().setScale(0, RoundingMode.UP).intValue(), i).stream()).collect(java.util.stream.Collectors.toList()); // uma etiqueta por unidade: duas por linha
        StringBuilder texto = new StringBuilder("N\n");
        Boolean imprime = true;
        Integer quantidadeImprimir = 0;
        // Horizontal start of the left label; it becomes 50 when the configured printer type is
        // argox, and the right label adds 400 to it.
        int margem = 30;
        String modeloImpressora = MaximaConfig.getInstance().getProperty("etiqueta_tipo", "elgin");
        if (modeloImpressora.equalsIgnoreCase("argox")) {
            margem += 20;
        }
        // Index into the expanded list, used to detect the last copy so an odd leftover label is
        // still printed.
        Integer contadorProdutos = 0;
        for (EntradaProdutoItem item : itens) {
            Produto produto = item.getProduto();

            // Always 1, so the inner loop runs once per copy and each copy fills one label slot.
            Integer numeroItem = 1;
            // The name is split into two lines of at most 30 characters: a 45-character name gives
            // a second line of characters 30 to 44, and a 70-character name is cut at 60.
            String produtoLinha1 = MaximaUtils.limitaTexto(produto.getNome(), 30);
            String produtoLinha2 = "";
            if (produto.getNome().length() > 30) {//testa se tem mais de 30 caracteres a descrição do produto
                if (produto.getNome().length() > 60) {//testa se tem mais de 60 caracteres a descrição do produto
                    produtoLinha2 = produto.getNome().substring(30, 60);
                } else {
                    produtoLinha2 = produto.getNome().substring(30, produto.getNome().length());
                }
            }
            for (int cont = 0; cont < numeroItem; cont++) {
                // A count of zero means a new row is starting, so the buffer is rebuilt with the
                // setup commands and this copy goes on the left.
                if (quantidadeImprimir == 0) {
                    texto = new StringBuilder("N\n");
                    texto.append("I8,A,001\n");
                    texto.append("Q599,024\n");
                    texto.append("q831\n");
                    texto.append("rN\n");
                    texto.append("S3\n");
                    texto.append("D7\n");
                    texto.append("ZB\n");
                    texto.append("JF\n");
                    texto.append("O\n");
                    texto.append("R16,0\n");
                    texto.append("f100\n");

                    texto.append("N\n");
                    // The company name is cut to 25 characters and stripped of accents before
                    // being quoted into the command.
                    texto.append("A" + margem + ",65,0,3,1,1,N," + '"' + MaximaUtils.removeAcentos(MaximaUtils.limitaTexto(conf.getNomeEmpresa().trim(), 25)) + '"' + "\n");
                    texto.append("A" + margem + ",110,0,2,1,1,N," + '"' + MaximaUtils.removeAcentos(produtoLinha1) + '"' + "\n");

                    if (!produtoLinha2.isEmpty()) {
                        texto.append("A" + margem + ",130,0,2,1,1,N," + '"' + MaximaUtils.removeAcentos(produtoLinha2) + '"' + "\n");
                    }
                    // The product code is printed twice per label, at two vertical positions.
                    texto.append("B" + margem + ",200,0,1,2,1,70,B," + '"' + produto.getCodigo() + '"' + "\n");
                    texto.append("B" + margem + ",410,0,1,2,1,70,B," + '"' + produto.getCodigo() + '"' + "\n");
                    if (produto.getReferencia() != null && !produto.getReferencia().isEmpty()) {
                        texto.append("A" + margem + ",330,0,4,1,1,N," + '"' + "REF:  " + produto.getReferencia() + '"' + "\n");
                    }

                    // With zero installments only the price is printed, further right and with a
                    // larger size argument; otherwise the price is followed by the installment
                    // value.
                    if (conf.getEtiquetaParcelas().compareTo(BigDecimal.ZERO) == 0) {
                        //não foi informado o número de parcelas nas configurações para ser impresso na etiqueta
                        texto.append("A" + (margem + 170) + ",530,0,4,1,1,N," + '"' + "R$ " + MaximaNumber.formataNumero(produto.getPrecoVenda()) + '"' + "\n");
                    } else {
                        texto.append("A" + margem + ",530,0,3,1,1,N," + '"' + "R$ " + MaximaNumber.formataNumero(produto.getPrecoVenda()) + '"' + "\n");
                        // Installment is the sale price divided by the configured count at two
                        // decimals, half-even: 100.00 over 3 gives 33.33, 99.90 over 3 gives
                        // 33.30.
                        BigDecimal precoParcela = produto.getPrecoVenda().divide(conf.getEtiquetaParcelas(), 2, RoundingMode.HALF_EVEN);
                        texto.append("A" + (margem + 143) + ",530,0,3,1,1,N," + '"' + " ou " + MaximaNumber.quantidadeToString(conf.getEtiquetaParcelas()) + "x R$ " + MaximaNumber.bigDecimalToString(precoParcela, 2) + '"' + "\n");
                    }

                } else {
                    // segunda etiqueta da linha, deslocada para a direita
                    texto.append("A" + (margem + 400) + ",65,0,3,1,1,N," + '"' + MaximaUtils.removeAcentos(MaximaUtils.limitaTexto(conf.getNomeEmpresa().trim(), 25)) + '"' + "\n");
                    // Same layout as the left label, shifted by 400 horizontally; the order of the
                    // text commands differs but their positions are the same.
                    if (!produtoLinha2.isEmpty()) {
                        texto.append("A" + (margem + 400) + ",130,0,2,1,1,N," + '"' + MaximaUtils.removeAcentos(produtoLinha2) + '"' + "\n");
                    }
                    texto.append("A" + (margem + 400) + ",110,0,2,1,1,N," + '"' + MaximaUtils.removeAcentos(produtoLinha1) + '"' + "\n");
                    texto.append("B" + (margem + 400) + ",200,0,1,2,1,70,B," + '"' + produto.getCodigo() + '"' + "\n");
                    texto.append("B" + (margem + 400) + ",410,0,1,2,1,70,B," + '"' + produto.getCodigo() + '"' + "\n");

                    if (produto.getReferencia() != null && !produto.getReferencia().isEmpty()) {
                        texto.append("A" + (margem + 400) + ",330,0,4,1,1,N," + '"' + "REF:  " + produto.getReferencia() + '"' + "\n");
                    }

                    if (conf.getEtiquetaParcelas().compareTo(BigDecimal.ZERO) == 0) {
                        //não foi informado o número de parcelas nas configurações para ser impresso na etiqueta
                        texto.append("A" + (margem + 570) + ",530,0,4,1,1,N," + '"' + "R$ " + MaximaNumber.formataNumero(produto.getPrecoVenda()) + '"' + "\n");
                    } else {
                        texto.append("A" + (margem + 400) + ",530,0,3,1,1,N," + '"' + "R$ " + MaximaNumber.formataNumero(produto.getPrecoVenda()) + '"' + "\n");
                        BigDecimal precoParcela = produto.getPrecoVenda().divide(conf.getEtiquetaParcelas(), 2, RoundingMode.HALF_EVEN);
                        texto.append("A" + (margem + 543) + ",530,0,3,1,1,N," + '"' + " ou " + MaximaNumber.quantidadeToString(conf.getEtiquetaParcelas()) + "x R$ " + MaximaNumber.bigDecimalToString(precoParcela, 2) + '"' + "\n");
                    }
                }
                // Counts labels placed in the current row; it only reaches 2 because it is reset
                // after each print.
                quantidadeImprimir++;
            }
            // A row is sent when both slots are filled or at the last copy; with copies A, A, A, B
            // the jobs go out after index 1 and index 3, and with three copies the last job
            // carries one label.
            if (quantidadeImprimir == 2 || contadorProdutos == itens.size() - 1) {
                texto.append("P1\n");

                //comandos da etiqueta enviados como fluxo de bytes para a impressora
                InputStream pis = new ByteArrayInputStream(texto.toString().getBytes());

                //um 'DocFlavor' representa o formato para seus dados de impressão
                DocFlavor df = DocFlavor.INPUT_STREAM.AUTOSENSE;

                //cria uma 'instância Doc' para publicar a impressão
                Doc d = new SimpleDoc(pis, df, null);

                // Each row is a separate print job on the chosen service.
                DocPrintJob job = impressora.createPrintJob();
                try {
                    job.print(d, null);
                    // The counter and buffer are reset only after a successful print, so the next
                    // copy starts a new row with its header.
                    quantidadeImprimir = 0;
                    texto = new StringBuilder("N\n");
                } catch (PrintException e) {
                    // A print failure stops the whole run; rows already sent stay printed and the
                    // rest are skipped.
                    MaximaAlert.aviso(stageManager, "Ocorreu um erro ao efetuar impressão da eitqueta.");
                    return;
                }
            }
            // Incremented after the print check, so the last-copy test compares the index of the
            // copy just handled.
            contadorProdutos++;
        }
    }

    /**
     * Sends the awareness-of-issue event for the given access key and records it as a manifested,
     * non-deleted fiscal file, creating a new record when none is passed and returning the saved
     * one.
     */
    private ArquivoFiscal manifestaNfeDestinatario(ArquivoFiscal arquivoFiscal, String chaveAcesso) throws MaximaException {
        try {
            NFeConfigMaxima nfeConfigMaxima = new NFeConfigMaxima(conf);
            WSFacade facade = new WSFacade(nfeConfigMaxima);
            // The event XML is built with the company's document number stripped of non-digit
            // characters and a fixed justification text.
            String xmlManifestacao = new NotaFiscalManifestacaoDestinatarioXml().geraXml(chaveAcesso, NFTipoEventoManifestacaoDestinatario.CIENCIA_DA_EMISSAO, "BAIXAR XML NOTA FISCAL", MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()), conf);
            NFEnviaEventoRetorno retornoM = facade.manifestaDestinatarioNotaAssinada(chaveAcesso, xmlManifestacao);
            System.out.println("== RET MANIF: " + retornoM);
            // Only status 128 counts as accepted; any other reply becomes an exception carrying
            // the service's reason, and nothing is saved.
            if (retornoM.getCodigoStatusReposta() != 128) {
                throw new MaximaException(retornoM.getMotivo());
            }
            // Callers passing null get a fresh record; an existing record is updated in place and
            // saved again.
            if (arquivoFiscal == null) {
                arquivoFiscal = new ArquivoFiscal();
            }

            arquivoFiscal.setChaveAcesso(chaveAcesso);
            arquivoFiscal.setExcluido(Boolean.FALSE);
            arquivoFiscal.setManifestado(Boolean.TRUE);
            arquivoFiscal = arquivoFiscalService.salva(arquivoFiscal);
            return arquivoFiscal;
        } catch (IOException | KeyManagementException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException ex) {
            Logger.getLogger(EntradaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException(ex);
        } catch (Exception ex) {
            Logger.getLogger(EntradaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException(ex);
        }
    }


    /**
     * Imports a NF-e XML chosen from disk, after checking the add permission; cancelling the
     * chooser ends the action quietly.
     */
    private void importaXml() {
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory());
        fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter("Nota Fiscal de Entrada", ".xml"));
        // The chooser opens over the window of the import button and starts in the user's home
        // folder.
        File arquivoXml = fileChooser.showOpenDialog(btnImportaXml.getScene().getWindow());
        if (arquivoXml == null) {
            return;
        }
        NFNotaProcessada notaProcessada;
        try {
            // Any parse failure, not just an IO error, is reported as a file that is not a 4.0
            // electronic invoice.
            notaProcessada = new DFPersister().read(NFNotaProcessada.class, arquivoXml);
        } catch (Exception ex) {
            Logger.getLogger(EntradaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível parsear o arquivo xml para objeto nota fiscal.\nVerifique se o arquivo xml é uma nota fiscal eletrônica 4.0\nNão é possível continuar.");
            return;
        }
        // The parsed note goes to the same form used for notes downloaded from SEFAZ.
        formXml(notaProcessada);
    }

    /**
     * Opens the import form modally with the note's info, and reloads the table once it closes,
     * whether or not anything was saved.
     */
    private void formXml(NFNotaProcessada notaProcessada) {
        try {
            Stage importaXmlForm = new MaximaDialogFX().createWindowVBox(stageManager, "/fxml/estoque/entradaProduto/EntradaProdutoImportaXml.fxml", "Importação Nota Fiscal de Entrada");
            EntradaProdutoImportaXmlController controller = (EntradaProdutoImportaXmlController) importaXmlForm.getUserData();
            // The form's controller is taken from the stage's user data, so it must be initialized
            // before showAndWait blocks.
            controller.inicializa(notaProcessada.getNota().getInfo());
            importaXmlForm.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(EntradaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o módulo de importação de nota fiscal de entrada.\nErro no arquivo: EntradaProdutoImporta.fxml.\nNão é possível continuar.");
        }
    }

    /**
     * Edits the selected entry after checking the edit permission; entries flagged as deleted are
     * refused, which matters when the deleted checkbox includes them in the list.
     */
    private void edita() {
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        EntradaProduto entradaProduto = tabela.getSelectionModel().getSelectedItem();
        if (entradaProduto == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma entrada de produto.");
            return;
        }
        if (Boolean.TRUE.equals(entradaProduto.getExcluida())) {
            MaximaAlert.aviso(stageManager, "Aviso: Entrada de produto já excluida do banco de dados.\nNão pode ser editada.");
            return;
        }
        abreForm(entradaProduto);
    }

    /**
     * A new manual entry uses the same form as editing, with null meaning no existing entry.
     */
    private void entradaManual() {
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        abreForm(null);
    }

    /**
     * Shows the entry form modally and refreshes the table afterwards; a failure loading the FXML
     * is only logged and reported.
     */
    private void abreForm(EntradaProduto entradaProduto) {
        try {
            Stage form = new MaximaDialogFX().createWindowVBox(stageManager, "/fxml/estoque/entradaProduto/EntradaProdutoForm.fxml", "Cadastro de Entrada de Produto");
            EntradaProdutoFormController controller = (EntradaProdutoFormController) form.getUserData();
            controller.inicializaEntrada(entradaProduto);
            form.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(EntradaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir form de entrada de produto.");
        }
    }

    /**
     * Deletes the selected entry after the delete permission check and a yes/no confirmation; the
     * table is reloaded only when the service succeeds.
     */
    private void delete() {
        if(!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        EntradaProduto entradaProduto = tabela.getSelectionModel().getSelectedItem();
        if (entradaProduto == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma entrada de produto para remover.");
            return;
        }

        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja remover a entrada de produto?")) {
            return;
        }
        try {
            entradaProdutoService.delete(entradaProduto);
            MaximaAlert.informe(stageManager, "Entrada de produto removida com sucesso.");
            // Reloading after the success message keeps the removed row off the list unless
            // deleted entries are being shown.
            loadTabela();
        } catch (MaximaException ex) {
            Logger.getLogger(EntradaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível remover a entrada de produto.\nCausa:" + ex.getMessage());
        }
    }

    /**
     * Binds each column to an EntradaProduto property by name through reflection, so renaming a
     * getter breaks its column without a compile error.
     */
    private void setColumnProperties() {
        colNota.setCellValueFactory(new PropertyValueFactory("numeroNota"));
        colData.setCellValueFactory(new PropertyValueFactory("dataEmissao"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory("fornecedor"));
        colObservacao.setCellValueFactory(new PropertyValueFactory("observacao"));
        colTotal.setCellValueFactory(new PropertyValueFactory("total"));
        // Date and total cells get formatters, while the other columns show the property's string
        // value as is.
        colData.setCellFactory(new ColumnDateFormatter());
        colTotal.setCellFactory(new ColumnNumberFormatter());
        lblTotal.setAlignment(Pos.CENTER_RIGHT);
    }

    /**
     * Rebuilds the table and total from the service for the chosen dates, filter text and deleted
     * checkbox.
     */
    private void loadTabela() {
        // Clearing first means an invalid date range leaves the table empty rather than showing
        // old rows.
        entradaProdutoList.clear();
        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();
        // Both dates are required; a range where the start equals the end is allowed.
        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }

        // A null filter becomes an empty string, and surrounding spaces are trimmed before the
        // query.
        String filtro = "";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }

        // The deleted checkbox is passed through, so deleted entries are listed and summed only
        // when it is ticked.
        List<EntradaProduto> list = entradaProdutoService.lista(inicio, fim, ccbExcluida.isSelected(), filtro);
        entradaProdutoList.addAll(list);
        tabela.setItems(entradaProdutoList);

        // The label shows the sum of every listed entry's total, for example 120.50 and 30.00 give
        // R$ followed by 150.00 formatted to two decimals.
        BigDecimal total = BigDecimal.ZERO;
        for (EntradaProduto ep : list) {
            total = total.add(ep.getTotal());
        }
        lblTotal.setText("R$ " + MaximaNumber.bigDecimalToString(total, 2));

    }

    /**
     * Opens the simplified entry form for a new entry and reloads the table after it closes;
     * unlike the manual entry, this path checks no permission.
     */
    private void entradaSimplificada() {
        try {
            Stage form = new MaximaDialogFX().createWindowVBox(stageManager, "/fxml/estoque/entradaProduto/EntradaProdutoSimplificadaForm.fxml", "Entrada de produto");
            EntradaProdutoSimplificadaFormController controller = (EntradaProdutoSimplificadaFormController) form.getUserData();
            controller.inicializaEntrada(null);
            form.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(EntradaProdutoController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir entrada de produto.\n" + ex.getMessage());
        }
    }

    /**
     * Only three buttons get icons; the others keep what the FXML defines.
     */
    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnEntradaManual.setGraphic(maximaIcone.getIconeNovo());
        btnDelete.setGraphic(maximaIcone.getIconeDelete());
        btnPesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    /**
     * Wires each button and the filter field to its action; Enter in the filter field runs the
     * same search as the search button.
     */
    private void registraAcoes() {
        // The download button prints labels for the selected entry.
        btnDownload.setOnAction(event -> {
            etiqueta();
        });
        btnEntradaManual.setOnAction(event -> {
            entradaManual();
        });
        btnImportaXml.setOnAction(event -> {
            importaXml();
        });
        // The SEFAZ button starts a query with an empty access key.
        btnSefaz.setOnAction(event -> downloadNfeSefaz(""));
        btnTouch.setOnAction(event -> {
            entradaSimplificada();
        });
        btnDelete.setOnAction(event -> {
            delete();
        });
        btnPesquisa.setOnAction(event -> {
            loadTabela();
        });
        tfFiltro.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });

        // Double-click on a row opens it for editing; this handler replaces the one set in
        // initialize, since a node holds a single mouse-click handler.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                edita();
            }
        });
    }

    /**
     * Queries the fiscal distribution service, writes each returned document to a numbered XML
     * file, manifests summaries and opens full notes for import, then repeats the query for each
     * manifested key.
     */
    private void downloadNfeSefaz(String chaveAcesso) {
        // Certificate loading failures only show a warning, and the query below still runs.
        carregaCertificadoDigital();
        NFeConfigMaxima nfeConfigMaxima = new NFeConfigMaxima(conf);
        try {
            // The state sent is always SP, and both sequence numbers are the same zero-padded
            // value.
            NFDistribuicaoIntRetorno retorno = new WSFacade(nfeConfigMaxima)
                    .consultarDistribuicaoDFe(
                            MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()),
                            DFUnidadeFederativa.SP, chaveAcesso, MaximaUtils.completaZeroEsquerda("0", 15), MaximaUtils.completaZeroEsquerda("0", 15));
            if (retorno == null) {
                MaximaAlert.aviso(stageManager, "AVISO: Não foi possível efetuar o download do arquivo.");
                return;
            }
            System.out.println("Retorno: " + retorno);
            // Only status 138 is treated as documents found; anything else shows the service's
            // reason and stops.
            if (!retorno.getCodigoStatusReposta().equalsIgnoreCase("138")) {
                MaximaAlert.aviso(stageManager, "AVISO: Não foi possível efetuar o download do arquivo.\n" + retorno.getMotivo());
                return;
            }

            // Decoded and handled one by one; a failure in any document jumps to the catch blocks
            // and skips the rest, including the follow-up queries.
            List<NFDistribuicaoDocumentoZip> documentos = retorno.getLote().getDocZip();
            // File counter starting at 1, so each call overwrites nota1.xml, nota2.xml and so on
            // from earlier runs.
            int cont = 1;
            List<String> manifestadas = new ArrayList<>();
            for (NFDistribuicaoDocumentoZip doc : documentos) {
                if (doc.getSchema().equals("resNFe_v1.01.xsd")) {

                }
                // Each document arrives Base64-encoded and gzip-compressed, and is decoded then
                // unzipped into XML text.
                byte[] decoded = Base64.decodeBase64(doc.getValue().getBytes());
                String xml = DownloadXmlController.gZipToXml(decoded);
                MaximaFile.escreveTexto("C:/Maxima/nota" + cont + ".xml", xml);
                if (doc.getSchema().startsWith("resNFe")) { // resumo: a ciência da emissão libera o xml da nota
                    // The key is the text between the chNFe tags, where 7 is the length of the
                    // opening tag; the manifestation result is saved and its key queued for a
                    // direct query.
                    manifestadas.add(manifestaNfeDestinatario(null, xml.substring(xml.indexOf("<chNFe>") + 7, xml.indexOf("</chNFe>"))).getChaveAcesso());
                } else if (doc.getSchema().startsWith("procNFe")) { // nota completa: entrada da compra
                    // Each full note opens the import form modally, so several notes in one reply
                    // open one after another.
                    formXml(new DFPersister().read(NFNotaProcessada.class, xml));
                }
                cont++;
            }
            // Each queued key is queried on its own through this same method, so the manifested
            // note can come back as a full document.
            for (String chave : manifestadas) { // só a nota liberada pela ciência, não a distribuição toda de novo
                downloadNfeSefaz(chave);
            }
        } catch (IOException ex) {
            Logger.getLogger(EntradaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível fazer o download do arquivo XML.\n" + ex.getMessage());
        } catch (KeyManagementException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException ex) {
            Logger.getLogger(EntradaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível fazer o download do arquivo XML.\n" + ex.getMessage());
        } catch (Exception ex) {
            Logger.getLogger(EntradaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível fazer o download do arquivo XML.\n" + ex.getMessage());
        }
    }

    /**
     * Loads the certificate named in the configuration with its password before a SEFAZ call;
     * errors are logged and shown, not rethrown.
     */
    private void carregaCertificadoDigital() {
        try {
            new MaximaCertificado().loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | MaximaException ex) {
            Logger.getLogger(EntradaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Falha ao carregar certificado digital.\n" + ex.getMessage());
        }

    }

}
