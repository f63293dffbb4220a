/*
 * Lets the user pick a month and year, collects that period's fiscal XML (SAT, NFC-e, NFe and
 * CTe), zips each kind and uploads each zip as a multipart form to the configured accounting
 * server, then reports the outcome in a dialog. initialize sets up the icons, the button actions
 * and the combos. The send button opens a progress dialog and calls confirma, which does all the
 * file and network work in a JavaFX Service task and handles the result back on the FX thread. The
 * enviaArquivosNFe, enviaArquivosNFCe and enviaArquivosSat helpers follow another route: they
 * write XML under a relative temp folder, zip it and pass it to enviaArquivo, which throws when
 * the server does not reply with status 1. The injected services and the FXML combos are shared
 * state, and the background task reads them directly.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.CarregaImagem;
import br.com.jalrira.core.Compactador;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.fiscal.modelo.NFeEvento;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.geral.modelo.Mes;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.nfce.service.NFCeService;
import br.com.jalrira.nfe.controller.NotaFiscalController;
import br.com.jalrira.nfe.service.NotaFiscalService;
import br.com.jalrira.nfe.utils.NFeUtils;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.service.SatCFeService;
import br.com.jalrira.utils.MaximaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class EnviaXmlContabilidadeController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    /**
     * btnSalva also serves as the handle for finding this form's window when it needs to be
     * closed.
     */
    @FXML
    private Button btnSalva,btnFecha;
    @FXML
    private ComboBox<Mes> cbbMes;
    @FXML
    private ComboBox<Integer> cbbAno;

    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private NotaFiscalService notaFiscalService;
    @Autowired
    private NFCeService nFCeService;
    @Autowired
    private SatCFeService satService;


    /**
     * The FXML loader calls this after injecting the controls. carregaIcones and registraAcoes
     * dereference the buttons, so they depend on that injection having already happened.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
    }

    /**
     * Re-enables the send button and sets its label on every call, independent of what initialize
     * configured.
     */
    @Override
    public void inicializa() {
        btnSalva.setDisable(false);
        btnSalva.setText("Enviar");
    }

    /**
     * Receives the progress stage that registraAcoes has already shown, so both the success and
     * failure handlers can close it. A new Service is built on every click, so each send runs its
     * own single task.
     */
    private void confirma(Stage progress) {
        Service service = new Service<MaximaResposta>() {

            @Override
            protected Task<MaximaResposta> createTask() {
                return new Task<MaximaResposta>() {
                    @Override
                    protected MaximaResposta call() throws Exception {
                        // The task needs both a year and a month. If either is missing it returns
                        // the message at the else branch without touching disk or network.
                        if (cbbAno.getSelectionModel().getSelectedItem() != null && cbbMes.getSelectionModel().getSelectedItem() != null){
                            
                            Configuracao conf = configuracaoService.load();
                            // Pads the month's numeric value to two digits, so a value of 3
                            // becomes "03". Month.of later parses this back to 3.
                            String mes = MaximaUtils.completaZeroEsquerda(cbbMes.getSelectionModel().getSelectedItem().getValor().toString(), 2);
                            String ano = cbbAno.getSelectionModel().getSelectedItem().toString();
                            // caminhoAnoMes is appended directly to each configured base path with
                            // no separator. A base such as "C:/sat/" therefore becomes
                            // "C:/sat/<ano>-03", which means the configured paths must end with a
                            // separator.
                            String caminhoAnoMes = ano+"-"+mes;
                            
                            // A null folder means that document kind is skipped. A zip name stays
                            // null unless its zip was actually built, and the upload section uses
                            // exactly that null check to decide what to send.
                            String pastaSAT = null;
                            String zipSAT = null;
                            // The NFC-e folder comes from MaximaConfig rather than from
                            // Configuracao, so it is always set. Whether NFC-e is processed
                            // depends only on whether the period has coupons.
                            String pastaNFce = MaximaConfig.getNfceDiretorio()+caminhoAnoMes;
                            String zipNFCe = null;
                            String pastaNFe = null;
                            String zipNFe = null;
                            String pastaCTe = null;
                            String zipCTe = null;

                            // A null or empty configured path disables SAT. The NFe and CTe checks
                            // below work the same way.
                            if (conf.getCaminhoSAT() != null && !conf.getCaminhoSAT().isEmpty())
                                pastaSAT = conf.getCaminhoSAT()+caminhoAnoMes;
                            
                            if (conf.getCaminhoNFe() != null && !conf.getCaminhoNFe().isEmpty())
                                pastaNFe = conf.getCaminhoNFe()+caminhoAnoMes;
                            
                            if (conf.getPastaCTe() != null && !conf.getPastaCTe().isEmpty())
                                pastaCTe = conf.getPastaCTe()+caminhoAnoMes;
                            
                            // SAT and CTe are not queried from the database. Their month folder is
                            // zipped as it stands on disk, and a missing folder skips that kind
                            // without an error.
                            if (pastaSAT != null){
                                File fileSAT = new File(pastaSAT);
                                if (fileSAT.exists()){
                                    zipSAT = "SAT_"+caminhoAnoMes+".zip";
                                    // The zip is created under a bare file name. Later it is found
                                    // again through new File(zipSAT), so it resolves against the
                                    // process working directory.
                                    boolean retorno = new Compactador().zipar(pastaSAT, zipSAT);
                                    if (!retorno){
                                        // Any zip failure aborts the whole task here, before a
                                        // single upload is attempted.
                                        return new MaximaResposta(false, "Ocorreu um erro ao compactar arquivo."
                                                + "\nEntrar em contato com o suporte.");
                                    }
                                }
                            }
                            
                            if (pastaNFce != null){
                                // Builds the period from the first day at 00:00 to the last day at
                                // 23:59:59. lastDayOfMonth keeps the time of day, so month 02 in a
                                // non-leap year ends on day 28 at 23:59:59.
                                LocalDateTime dataInicio = LocalDateTime.of(Integer.parseInt(ano), Month.of(Integer.parseInt(mes)), 1, 0, 0);
                                LocalDateTime dataFim = LocalDateTime.of(Integer.parseInt(ano), Month.of(Integer.parseInt(mes)), 1, 23, 59, 59)
                                        .with(TemporalAdjusters.lastDayOfMonth());
                                List<NFCeCabecalho> cupons = nFCeService.lista(dataInicio, dataFim, "");
                                // An empty result creates no folder and no zip. zipNFCe then stays
                                // null and no NFC-e upload happens.
                                if (!cupons.isEmpty()){
                                    File fileNFCe = new File(pastaNFce);
                                    if (!fileNFCe.exists()){
                                       // mkdir creates only one level, so the base NFC-e directory
                                       // must already exist.
                                       boolean sucesso = fileNFCe.mkdir();
                                       if (!sucesso)
                                           return new MaximaResposta(false, "Ocorreu um erro ao criar pasta para fechamento da nfe");
                                    }
                                    
                                    // pastaNFce is reassigned to the "-fechamento" subfolder. From
                                    // here on, the XML writes and the zip both target that
                                    // subfolder, not the month folder.
                                    pastaNFce += "/"+ano+"-"+mes+"-fechamento";
                                    
                                    fileNFCe = new File(pastaNFce);
                                    if (!fileNFCe.exists())
                                        fileNFCe.mkdir();
                                    
                                    for (NFCeCabecalho nfce : cupons) {
                                        // Each file is named from the access key plus its check
                                        // digit, with the suffix "-NFce.xml".
                                        NFeUtils.geraArquivoXml(nfce.getXmlTxt(), pastaNFce+"/"+nfce.getChaveAcesso()+nfce.getDigitoChaveAcesso()+"-NFce.xml");
                                    }

                                    zipNFCe = "NFCe_"+caminhoAnoMes+".zip";
                                    boolean retorno = new Compactador().zipar(pastaNFce, zipNFCe);
                                    if (!retorno){
                                        return new MaximaResposta(false, "Ocorreu um erro ao compactar arquivo."
                                                + "\nEntrar em contato com o suporte.");
                                    }
                                }
                            }

                            // Unlike the NFC-e block, this one creates the folders and reaches the
                            // zip step even when the query returns no notes. An NFe upload is
                            // therefore attempted whenever an NFe path is configured.
                            if (pastaNFe != null){
                                File fileNFe = new File(pastaNFe);
                                    
                                    if (!fileNFe.exists()){
                                        boolean sucesso = fileNFe.mkdir();
                                        if (!sucesso)
                                            return new MaximaResposta(false, "Ocorreu um erro ao criar pasta para fechamento da nfe");
                                        
                                    }


                                    
                                    // As with NFC-e, the XML files and the zip go into the
                                    // "<ano>-<mes>-fechamento" subfolder under the month folder.
                                    pastaNFe += "/"+ano+"-"+mes+"-fechamento";
                                    
                                    fileNFe = new File(pastaNFe);
                                    if (!fileNFe.exists()){
                                        System.out.println("--- criar pasta ----");
                                       boolean sucesso = fileNFe.mkdir();
                                       if (!sucesso)
                                           return new MaximaResposta(false, "Ocorreu um erro ao criar pasta para fechamento da nfe");
                                    }
                                                                        
                                    // Uses the same month bounds as the NFC-e block. This service
                                    // takes LocalDate, though, so the bounds are converted with
                                    // toLocalDate below.
                                    LocalDateTime dataInicio = LocalDateTime.of(Integer.parseInt(ano), Month.of(Integer.parseInt(mes)), 1, 0, 0);
                                    LocalDateTime dataFim = LocalDateTime.of(Integer.parseInt(ano), Month.of(Integer.parseInt(mes)), 1, 23, 59, 59)
                                            .with(TemporalAdjusters.lastDayOfMonth());
                                    System.out.println("date: "+dataInicio + " ate "+dataFim);
                                    List<NFeCabecalho> notas = notaFiscalService.lista(dataInicio.toLocalDate(), dataFim.toLocalDate(), "");
                                    System.out.println("--- notas: "+notas.size());
                                    // Writes every returned note here, with no filter on its
                                    // status.
                                    for (NFeCabecalho nfce : notas) {
                                        System.out.println("---- teste: "+nfce.getXmlTxt());
                                        NFeUtils.geraArquivoXml(nfce.getXmlTxt(), pastaNFe+"/"+nfce.getChaveAcesso()+nfce.getDigitoChaveAcesso()+"-NFe.xml");
                                    }

                                    zipNFe = "NFe_"+caminhoAnoMes+".zip";
                                    boolean retorno = new Compactador().zipar(pastaNFe, zipNFe);
                                    if (!retorno){
                                        return new MaximaResposta(false, "Ocorreu um erro ao compactar arquivo."
                                                + "\nEntrar em contato com o suporte.");
                                    }
                            }

                            // CTe is handled like SAT: an existing month folder is zipped as is,
                            // and a missing folder is skipped.
                            if (pastaCTe != null){
                                File fileCTe = new File(pastaCTe);
                                if (fileCTe.exists()){
                                    zipCTe = "CTe_"+caminhoAnoMes+".zip";
                                    boolean retorno = new Compactador().zipar(pastaCTe, zipCTe);
                                    if (!retorno){
                                        return new MaximaResposta(false, "Ocorreu um erro ao compactar arquivo."
                                                + "\nEntrar em contato com o suporte.");
                                    }
                                }
                            }

                            String charset = "UTF-8";
                            // Reads the upload endpoint from the "servidorContabilidade" property
                            // and falls back to a built-in default address when the property is
                            // absent.
                            String requestURL = MaximaConfig.getInstance().getProperty("servidorContabilidade", "http://contabilidade.example/controle/envia-arquivo");

                            // These values are shared by all four uploads. status is overwritten
                            // by each upload, while motivo changes only on a failure, so it keeps
                            // the last failure reason even if a later upload succeeds.
                            String status = null;
                            String motivo = "";
                            
                            // enviouArquivo records that at least one zip was sent. falhouEnvio
                            // stays true once any upload fails.
                            Boolean enviouArquivo = false;
                            Boolean falhouEnvio = false;
                            
                            try {
                                if (zipSAT != null){
                                    // Builds one multipart request per zip with headers, form
                                    // fields and the file part. finish() returns the reply as a
                                    // list of lines, and only the first line is parsed.
                                    CarregaImagem multipart = new CarregaImagem(requestURL, charset);

                                    multipart.addHeaderField("User-Agent", "CodeJava");
                                    multipart.addHeaderField("Test-Header", "Header-Value");

                                    // Sends the configured "chave" property along with a name of
                                    // the form "<ano>-<mes>-SAT" and a type string that tells the
                                    // kinds apart.
                                    multipart.addFormField("chaveAcesso", MaximaConfig.getInstance().getProperty("chave"));
                                    multipart.addFormField("nomeArquivo", ano+"-"+mes+"-SAT");
                                    multipart.addFormField("tipoArquivo", "SAT");
                                    File uploadFileSAT = new File(zipSAT);

                                    multipart.addFilePart("arquivo", uploadFileSAT);
                                    List<String> response = multipart.finish();

                                    System.out.println("SERVER REPLIED:" + response);
                                    // Extracts the text that follows the status tag in the first
                                    // reply line. An empty reply list would throw an exception
                                    // that the IOException handler does not catch, so the failure
                                    // handler would run instead.
                                    status = StringUtils.substringBetween(response.get(0), "<status>","</status");
                                    // A missing status produces a communication-failure message.
                                    // Any status other than "1" takes the server's motivo text.
                                    if (status == null)
                                        motivo = "Falha na comunicação com o servidor Alfa Sistemas.";
                                    else if (!status.equals("1"))
                                        motivo = StringUtils.substringBetween(response.get(0), "<motivo>", "</motivo>");
                                    
                                    if (status == null || !status.equals("1"))
                                        falhouEnvio = true;
                                    // The local zip is deleted after the upload whatever its
                                    // outcome, while the source folders and XML files stay on
                                    // disk.
                                    uploadFileSAT.delete();
                                    enviouArquivo = true;
                                }
                                if (zipNFCe != null){
                                    CarregaImagem multipart = new CarregaImagem(requestURL, charset);

                                    multipart.addHeaderField("User-Agent", "CodeJava");
                                    multipart.addHeaderField("Test-Header", "Header-Value");

                                    multipart.addFormField("chaveAcesso", MaximaConfig.getInstance().getProperty("chave"));
                                    multipart.addFormField("nomeArquivo", ano+"-"+mes+"-NFCe");
                                    multipart.addFormField("tipoArquivo", "NFCe");
                                    File uploadFileNFCe = new File(zipNFCe);

                                    multipart.addFilePart("arquivo", uploadFileNFCe);
                                    List<String> response = multipart.finish();

                                    System.out.println("SERVER REPLIED:" + response);
                                    status = StringUtils.substringBetween(response.get(0), "<status>","</status");
                                    if (status == null)
                                        motivo = "Falha na comunicação com o servidor Alfa Sistemas.";
                                    else if (!status.equals("1"))
                                        motivo = StringUtils.substringBetween(response.get(0), "<motivo>", "</motivo>");
                                    
                                    if (status == null || !status.equals("1"))
                                        falhouEnvio = true;
                                    uploadFileNFCe.delete();
                                    enviouArquivo = true;
                                }
                                if (zipNFe != null){
                                    CarregaImagem multipart = new CarregaImagem(requestURL, charset);

                                    multipart.addHeaderField("User-Agent", "CodeJava");
                                    multipart.addHeaderField("Test-Header", "Header-Value");

                                    multipart.addFormField("chaveAcesso", MaximaConfig.getInstance().getProperty("chave"));
                                    multipart.addFormField("nomeArquivo", ano+"-"+mes+"-NFe");
                                    multipart.addFormField("tipoArquivo", "NFe");
                                    File uploadFileNFe = new File(zipNFe);

                                    multipart.addFilePart("arquivo", uploadFileNFe);
                                    List<String> response = multipart.finish();

                                    System.out.println("SERVER REPLIED:" + response);
                                    status = StringUtils.substringBetween(response.get(0), "<status>","</status");
                                    if (status == null)
                                        motivo = "Falha na comunicação com o servidor Alfa Sistemas.";
                                    else if (!status.equals("1"))
                                        motivo = StringUtils.substringBetween(response.get(0), "<motivo>", "</motivo>");
                                    
                                    if (status == null || !status.equals("1"))
                                        falhouEnvio = true;
                                    uploadFileNFe.delete();
                                    enviouArquivo = true;
                                }
                                if (zipCTe != null){
                                    CarregaImagem multipart = new CarregaImagem(requestURL, charset);

                                    multipart.addHeaderField("User-Agent", "CodeJava");
                                    multipart.addHeaderField("Test-Header", "Header-Value");

                                    multipart.addFormField("chaveAcesso", MaximaConfig.getInstance().getProperty("chave"));
                                    multipart.addFormField("nomeArquivo", ano+"-"+mes+"-CTe");
                                    multipart.addFormField("tipoArquivo", "CTe");
                                    File uploadFileCTe = new File(zipCTe);

                                    multipart.addFilePart("arquivo", uploadFileCTe);
                                    List<String> response = multipart.finish();

                                    System.out.println("SERVER REPLIED:" + response);
                                    status = StringUtils.substringBetween(response.get(0), "<status>","</status");
                                    if (status == null)
                                        motivo = "Falha na comunicação com o servidor Alfa Sistemas.";
                                    else if (!status.equals("1"))
                                        motivo = StringUtils.substringBetween(response.get(0), "<motivo>", "</motivo>");
                                    
                                    if (status == null || !status.equals("1"))
                                        falhouEnvio = true;
                                    uploadFileCTe.delete();
                                    enviouArquivo = true;
                                }
                                
                                // Success requires that something was sent, that no upload failed,
                                // and that the last status was "1". For example, if SAT succeeds
                                // but NFe fails, the result is the error message carrying the NFe
                                // motivo. If nothing was sent, the user sees "Nenhum arquivo
                                // encontrado".
                                if (enviouArquivo && !falhouEnvio && (status != null && status.equals("1")))
                                    return new MaximaResposta(true, "Arquivos enviados com sucesso.");
                                else if (!enviouArquivo)
                                    return new MaximaResposta(false, "Nenhum arquivo encontrado");
                                else
                                    return new MaximaResposta(false, "Ocorreu um erro a enviar os arquivos para contabilidade."+ "\n"+motivo);

                            } catch (IOException ex) {
                                // An IOException from any upload ends the loop at that point. Zips
                                // already sent have been deleted, but the zips still waiting
                                // remain in the working directory.
                                Logger.getLogger(EnviaXmlContabilidadeController_bck.class.getSimpleName()).log(Level.SEVERE, null, ex);
                                return new MaximaResposta(false, "Ocorreu um erro na comunicação com o servidor Alfa Sistemas.\nEntrar em contato com o suporte."); 
                            }
                        }else{
                            return new MaximaResposta(false, "Preencha o campo ano e mês.");
                        }
                    }
                };
            }
        };

        // Runs on the FX thread. It closes the progress dialog first, and on success it also
        // closes this form. On failure the form stays open so the user can adjust the period and
        // retry.
        service.setOnSucceeded(e -> {
            progress.close();
            MaximaResposta retorno = (MaximaResposta) service.getValue();
            if (retorno.getSucesso()) {
                MaximaAlert.informe(stageManager, retorno.getMensagem());
                Stage form = (Stage) btnSalva.getScene().getWindow();
                form.close();
            } else {
                MaximaAlert.aviso(stageManager, retorno.getMensagem());
            }
        });

        // Handles exceptions that escape call(), such as parse or index errors. These replace the
        // returned MaximaResposta with a generic error message.
        service.setOnFailed(e -> {
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível processar a solicitação.");
            progress.close();
        });

        // start() runs the task on the Service's background executor and returns immediately. The
        // click handler therefore returns while the progress dialog stays open.
        service.start();

    }

    /**
     * Queries the period's NFe notes, writes the XML of authorized and cancelled notes into
     * temp/nfe-<mes>-<ano>, zips that folder and uploads it through enviaArquivo. It returns the
     * number of notes queried, or 0 when there are none, and throws MaximaException if zipping or
     * uploading fails.
     */
    private Integer enviaArquivosNFe(String mes, String ano, LocalDate dataInicio, LocalDate dataFinal) throws MaximaException{
        List<NFeCabecalho> listaNotaFiscal = notaFiscalService.lista(dataInicio, dataFinal, "");
        if (listaNotaFiscal != null && !listaNotaFiscal.isEmpty()){
            // "temp" is relative, so it resolves against the working directory. Files from earlier
            // runs left in the folder end up in the zip as well.
            File tempDir = new File("temp");
            if (!tempDir.exists())
                tempDir.mkdir();
            
            File nfeDir = new File(tempDir+"/nfe-"+mes+"-"+ano);
            if (!nfeDir.exists())
                nfeDir.mkdir();
            
            for (NFeCabecalho nota : listaNotaFiscal) {
                // Only AUTORIZADA and CANCELADA notes are written. A note whose status is null
                // would throw at this equals call.
                if (nota.getStatusNota().equals(NFeStatus.AUTORIZADA) || nota.getStatusNota().equals(NFeStatus.CANCELADA)){
                    String nomeArquivo =  nfeDir+"/"+nota.getChaveAcesso()+nota.getDigitoChaveAcesso()+"-NFe.xml";
                    // A failed write is logged and that note is skipped, so the zip can hold fewer
                    // files than the count returned.
                    try (OutputStream out = new FileOutputStream(nomeArquivo)) {
                        out.write(nota.getXmlTxt().getBytes("UTF-8"));
                    } catch (Exception ex) {
                        Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                // Every event with non-empty cancellation XML writes to the same "-NFe-Canc.xml"
                // name, so the last such event in the list determines the file's content.
                if (nota.getStatusNota().equals(NFeStatus.CANCELADA)){
                    String nomeArquivo = nfeDir+"/"+nota.getChaveAcesso()+nota.getDigitoChaveAcesso()+"-NFe-Canc.xml";
                    List<NFeEvento> eventos = notaFiscalService.listaEventos(nota);
                    for (NFeEvento evento : eventos) {
                        if (evento.getXmlCancelamento() != null && !evento.getXmlCancelamento().isEmpty()){
                            try (OutputStream out = new FileOutputStream(nomeArquivo)) {
                                out.write(evento.getXmlCancelamento().getBytes("UTF-8"));
                            } catch (Exception ex) {
                                Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
            }
            
            String caminhoAnoMes = ano+"-"+mes;
            String zipNFe = "NFe_"+caminhoAnoMes+".zip";
            // The folder name is ordered month-year while the zip name is year-month. For month 03
            // the folder is "nfe-03-<ano>" and the zip is "NFe_<ano>-03.zip", created in the
            // working directory.
            boolean retorno = new Compactador().zipar(nfeDir.getPath(), zipNFe);
            if (!retorno){
                throw new MaximaException("Ops! Ocorreu um erro ao enviar as notas fiscais eletrônicas.");
            }
            
            try {
                // Any exception from enviaArquivo, including the server's motivo text, is replaced
                // by one generic message. The zip is not deleted on this path.
                enviaArquivo(ano+"-"+mes+"-NFE", new File(zipNFe));
            } catch (Exception ex) {
                throw new MaximaException("Ops! Ocorreu um erro ao enviar as notas fiscais eletrônicas.");
            }
            // The count includes notes that the status filter did not write.
            return listaNotaFiscal.size();
        }

        return 0;
    }

    /**
     * Follows the same steps as enviaArquivosNFe. Because the NFC-e service takes LocalDateTime,
     * the bounds become the start of the first day and 23:59:59 of the last day.
     */
    private Integer enviaArquivosNFCe(String mes, String ano, LocalDate dataInicio, LocalDate dataFinal) throws MaximaException{
        List<NFCeCabecalho> listaNotaFiscalConsumidor = nFCeService.lista(dataInicio.atStartOfDay(), dataFinal.atTime(23, 59, 59), "");
        if (listaNotaFiscalConsumidor != null && !listaNotaFiscalConsumidor.isEmpty()){
            File tempDir = new File("temp");
            if (!tempDir.exists())
                tempDir.mkdir();
            
            File nfeDir = new File(tempDir+"/nfce-"+mes+"-"+ano);
            if (!nfeDir.exists())
                nfeDir.mkdir();
            
            for (NFCeCabecalho nota : listaNotaFiscalConsumidor) {
                if (nota.getStatusNota().equals(NFeStatus.AUTORIZADA) || nota.getStatusNota().equals(NFeStatus.CANCELADA)){
                    String nomeArquivo = nfeDir+"/"+nota.getChaveAcesso()+nota.getDigitoChaveAcesso()+"-NFCe.xml";
                    try (OutputStream out = new FileOutputStream(nomeArquivo)) {
                        out.write(nota.getXmlTxt().getBytes("UTF-8"));
                    } catch (Exception ex) {
                        Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                // The cancellation XML comes straight from the coupon through getXmlCancTxt, not
                // from an event list, and is saved with the "-NFe-Canc.xml" suffix.
                if (nota.getStatusNota().equals(NFeStatus.CANCELADA)){
                    String nomeArquivo = nfeDir+"/"+nota.getChaveAcesso()+nota.getDigitoChaveAcesso()+"-NFe-Canc.xml";
                    try (OutputStream out = new FileOutputStream(nomeArquivo)) {
                        out.write(nota.getXmlCancTxt().getBytes("UTF-8"));
                    } catch (Exception ex) {
                        Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }
            
            String caminhoAnoMes = ano+"-"+mes;
            String zipNFe = "NFCe_"+caminhoAnoMes+".zip";
            boolean retorno = new Compactador().zipar(nfeDir.getPath(), zipNFe);
            // A zip failure aborts the method with an NFC-e specific message before any upload is
            // made.
            if (!retorno)
                throw new MaximaException("Ops! Ocorreu um erro ao enviar as notas fiscais consumidor eletrônicas.");
            
            try {
                enviaArquivo(ano+"-"+mes+"-NFCE", new File(zipNFe));
            } catch (Exception ex) {
                throw new MaximaException("Ops! Ocorreu um erro ao enviar as notas fiscais consumidor eletrônicas.");
            }
           // Returns every queried coupon, including those not written because of their status.
           return listaNotaFiscalConsumidor.size();
        }

        return 0;
    }

    /**
     * Follows the same pattern for SAT coupons, except that every coupon is written whatever its
     * state, and cancelled coupons get a second "-CFe-Canc.xml" file.
     */
    private Integer enviaArquivosSat(String mes, String ano, LocalDate dataInicio, LocalDate dataFinal) throws MaximaException{
        List<SatCFe> listaCupomSat = satService.lista(dataInicio, dataFinal, "");
        if (listaCupomSat != null && !listaCupomSat.isEmpty()){
            File tempDir = new File("temp");
            if (!tempDir.exists())
                tempDir.mkdir();
            
            File satDir = new File(tempDir+"/sat-"+mes+"-"+ano);
            if (!satDir.exists())
                satDir.mkdir();
            
            for (SatCFe nota : listaCupomSat) {
                // SAT files are named by the access key alone, with no separate check digit.
                String nomeArquivo = satDir+"/"+nota.getChaveAcesso()+"-CFe.xml";
                try (OutputStream out = new FileOutputStream(nomeArquivo)) {
                    // Writes the stored bytes as they are, with no charset conversion, unlike the
                    // NFe and NFC-e helpers, which encode a String as UTF-8.
                    out.write(nota.getXml().getArquivo());
                } catch (Exception ex) {
                    Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (nota.getCancelado()) {
                    nomeArquivo = satDir+"/"+nota.getChaveAcesso()+"-CFe-Canc.xml";
                    try (OutputStream out = new FileOutputStream(nomeArquivo)) {
                        out.write(nota.getXmlCancelamento().getArquivo());
                    } catch (Exception ex) {
                        Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }
            
            String caminhoAnoMes = ano+"-"+mes;
            String zipNFe = "SAT_"+caminhoAnoMes+".zip";
            // The zip is named "SAT_<ano>-<mes>.zip" and built in the working directory, and a
            // failure raises the SAT specific message.
            boolean retorno = new Compactador().zipar(satDir.getPath(), zipNFe);
            if (!retorno){
                throw new MaximaException("Ops! Ocorreu um erro ao enviar os cupons fiscais SAT.");
            }
            
            try {
                enviaArquivo(ano+"-"+mes+"-SAT", new File(zipNFe));
            } catch (Exception ex) {
                throw new MaximaException("Ops! Ocorreu um erro ao enviar os cupons fiscais SAT.");
            }
            // Returns the number of coupons queried, or 0 below when the query finds none.
            return listaCupomSat.size();
        }
        
        return 0;
    }

    /**
     * Uses the same multipart protocol as the uploads in confirma, for a single file. It returns
     * normally only when the reply's status is "1", and the tipoArquivo field is sent as "NFe" for
     * every caller.
     */
    private void enviaArquivo(String nomeArquivo, File uploadFile) throws IOException, Exception{
        String requestURL = MaximaConfig.getInstance().getProperty("servidorContabilidade", "http://contabilidade.example/controle/envia-arquivo");

        CarregaImagem multipart = new CarregaImagem(requestURL, "UTF-8");

        multipart.addHeaderField("User-Agent", "CodeJava");
        multipart.addHeaderField("Test-Header", "Header-Value");

        multipart.addFormField("chaveAcesso", MaximaConfig.getInstance().getProperty("chave"));
        multipart.addFormField("nomeArquivo", nomeArquivo);
        multipart.addFormField("tipoArquivo", "NFe");
        multipart.addFilePart("arquivo", uploadFile);
        List<String> response = multipart.finish();

        System.out.println("SERVER REPLIED:" + response);
        // A missing status throws a communication-failure exception, and any other status throws
        // with the server's motivo as its message. The caller decides how to present either one.
        String status = StringUtils.substringBetween(response.get(0), "<status>","</status");
        if (status == null)
            throw new Exception("Falha na comunicação com o servidor Alfa Sistemas.");
        else if (!status.equals("1"))
            throw new Exception(StringUtils.substringBetween(response.get(0), "<motivo>", "</motivo>"));
    }

    /**
     * Closes whichever window contains btnSalva, which is this form.
     */
    private void fechaForm(){
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close(); 
    }

    private void registraAcoes() {
        // The progress dialog is shown before confirma starts the background work, and confirma's
        // handlers are responsible for closing it.
        btnSalva.setOnAction((event) -> {
            Stage progress = new MaximaDialogFX().progress(stageManager, "Enviando.......");
            progress.show();
            confirma(progress);
        });
        // Closes the form without sending anything.
        btnFecha.setOnAction((event) -> {
            fechaForm();
        });
    }

    private void carregaIcones() {
        // Each call creates a new MaximaIcone to supply the button graphics.
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnFecha.setGraphic(new MaximaIcone().getIconeDelete());
    }

    private void carregaCombos() {
        // Lists every Mes value in enum order and makes no default selection, so the user must
        // choose a month or confirma answers with the fill-in message.
        cbbMes.setItems(FXCollections.observableArrayList(Mes.values()));
        cbbAno.setItems(FXCollections.observableArrayList(listaAnos()));
    }

    // Ano atual e o anterior
    private List<Integer> listaAnos(){
        // Adds the current year first and then the previous one, so the year combo is in
        // descending order. LocalDate.now uses the system clock and default time zone.
        List<Integer> lista = new ArrayList<>();
        int anoInicial = LocalDate.now().getYear();
        lista.add(anoInicial);
        lista.add(anoInicial-1);
        return lista;
    }

    
}
