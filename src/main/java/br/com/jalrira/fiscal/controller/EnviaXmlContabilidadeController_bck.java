/*
 * Lets a user pick a month and year, then bundles the fiscal XML folders for that period into zip
 * files and uploads each one to a configurable accounting server as a multipart form. Clicking the
 * save button opens a progress dialog and hands it to confirma. confirma runs the checks, the
 * zipping and the uploads inside a JavaFX Service, so the work stays off the UI thread, and the
 * Service's success and failure handlers close that dialog and show the outcome. Folder roots come
 * from the Configuracao loaded through ConfiguracaoService and from MaximaConfig, and the selected
 * combo values drive every folder and file name.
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
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.geral.modelo.Mes;
import br.com.jalrira.utils.MaximaUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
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

/**
 * Spring-managed JavaFX controller. initialize wires the widgets once when the view loads, and
 * inicializa resets the save button's state and label.
 */
@Controller
public class EnviaXmlContabilidadeController_bck extends MaximaController implements Initializable {

    /**
     * Injected lazily and passed to every alert and to the progress dialog as their owner context.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnFecha;
    @FXML
    private ComboBox<Mes> cbbMes;
    @FXML
    private ComboBox<Integer> cbbAno;

    /**
     * Supplies the Configuracao that holds the SAT, NF-e and CT-e root folders; load is called on
     * the background thread on every send.
     */
    @Autowired
    private ConfiguracaoService configuracaoService;

    public EnviaXmlContabilidadeController_bck() {

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
    }

    /**
     * Re-enables the send button and sets its label to Enviar; nothing here clears the month or
     * year selection.
     */
    @Override
    public void inicializa() {
        btnSalva.setDisable(false);
        btnSalva.setText("Enviar");
    }

    /**
     * Builds and starts a background Service whose task returns a MaximaResposta for expected
     * problems instead of throwing, and the progress stage passed in is closed by whichever
     * handler fires. Only IOException is caught inside the task, so any other exception ends in
     * setOnFailed.
     */
    private void confirma(Stage progress) {
        Service service = new Service<MaximaResposta>() {
            @Override
            protected Task<MaximaResposta> createTask() {
                return new Task<MaximaResposta>() {
                    @Override
                    protected MaximaResposta call() throws Exception {
                        // A missing year or month stops the task before any configuration is
                        // loaded or any file is touched.
                        if (cbbAno.getSelectionModel().getSelectedItem() == null || cbbMes.getSelectionModel().getSelectedItem() == null) {
                            return new MaximaResposta(false, "Preencha o campo ano e mês.");
                        }

                        Configuracao conf = configuracaoService.load();
                        // caminhoAnoMes is the year, a hyphen, then the month value run through
                        // completaZeroEsquerda with width 2. It is appended to each root without a
                        // separator, so a root of /xml/nfe/ and period Y-M give /xml/nfe/Y-M, and
                        // every configured root must end in a separator.
                        String mes = MaximaUtils.completaZeroEsquerda(cbbMes.getSelectionModel().getSelectedItem().getValor().toString(), 2);
                        String ano = cbbAno.getSelectionModel().getSelectedItem().toString();
                        String caminhoAnoMes = ano + "-" + mes;
                        String pastaSAT = null;
                        String zipSAT = null;
                        // The NFC-e root always comes from MaximaConfig, so this folder string is
                        // never null. The SAT, NF-e and CT-e folders stay null when their
                        // Configuracao path is null or empty.
                        String pastaNFce = MaximaConfig.getNfceDiretorio() + caminhoAnoMes;
                        String zipNFCe = null;
                        String pastaNFe = null;
                        String zipNFe = null;
                        String pastaCTe = null;
                        String zipCTe = null;
                        if (conf.getCaminhoSAT() != null && !conf.getCaminhoSAT().isEmpty()) {
                            pastaSAT = conf.getCaminhoSAT() + caminhoAnoMes;
                        }
                        if (conf.getCaminhoNFe() != null && !conf.getCaminhoNFe().isEmpty()) {
                            pastaNFe = conf.getCaminhoNFe() + caminhoAnoMes;
                        }
                        if (conf.getPastaCTe() != null && !conf.getPastaCTe().isEmpty()) {
                            pastaCTe = conf.getPastaCTe() + caminhoAnoMes;
                        }
                        boolean retorno;

                        // Each type is zipped only when its folder exists. A missing folder is
                        // skipped without notice and leaves its zip name null, which later means
                        // no upload for that type. The first zipar call returning false aborts the
                        // task before anything is uploaded.
                        if (pastaSAT != null) {
                            File fileSAT = new File(pastaSAT);
                            if (fileSAT.exists()) {
                                // The zip name is a relative path, so the File built from it for
                                // the upload resolves against the process's working directory.
                                zipSAT = "SAT_" + caminhoAnoMes + ".zip";
                                retorno = new Compactador().zipar(pastaSAT, zipSAT);
                                if (!retorno) {
                                    return new MaximaResposta(false, "Ocorreu um erro ao compactar arquivo.\nEntrar em contato com o suporte.");
                                }
                            }
                        }
                        if (pastaNFce != null) {
                            File fileNFCe = new File(pastaNFce);
                            if (fileNFCe.exists()) {
                                System.out.println("===== Pasta NFCe: " + pastaNFce);
                                zipNFCe = "NFCe_" + caminhoAnoMes + ".zip";
                                retorno = new Compactador().zipar(pastaNFce, zipNFCe);
                                if (!retorno) {
                                    return new MaximaResposta(false, "Ocorreu um erro ao compactar arquivo.\nEntrar em contato com o suporte.");
                                }
                            }
                        }
                        if (pastaNFe != null) {
                            File fileNFe = new File(pastaNFe);
                            if (fileNFe.exists()) {
                                zipNFe = "NFe_" + caminhoAnoMes + ".zip";
                                retorno = new Compactador().zipar(pastaNFe, zipNFe);
                                if (!retorno) {
                                    return new MaximaResposta(false, "Ocorreu um erro ao compactar arquivo.\nEntrar em contato com o suporte.");
                                }
                            }
                        }
                        if (pastaCTe != null) {
                            File fileCTe = new File(pastaCTe);
                            if (fileCTe.exists()) {
                                zipCTe = "CTe_" + caminhoAnoMes + ".zip";
                                retorno = new Compactador().zipar(pastaCTe, zipCTe);
                                if (!retorno) {
                                    return new MaximaResposta(false, "Ocorreu um erro ao compactar arquivo.\nEntrar em contato com o suporte.");
                                }
                            }
                        }
                        String charset = "UTF-8";
                        // The upload address comes from MaximaConfig under servidorContabilidade,
                        // with a literal default passed alongside.
                        String requestURL = MaximaConfig.getInstance().getProperty("servidorContabilidade", "http://contabilidade.example/controle/envia-arquivo");
                        String status = null;
                        String motivo = "";
                        // enviouArquivo records that at least one upload got a reply, and
                        // falhaEnvio that at least one was rejected or unreadable. status and
                        // motivo are overwritten on each upload, so motivo carries the text of the
                        // latest rejection.
                        Boolean enviouArquivo = false;
                        boolean falhaEnvio = false;
                        try {
                            // The four upload blocks are identical apart from the file and the
                            // type labels, and they run in the order SAT, NFCe, NFe, CTe. A
                            // rejection does not stop the later uploads.
                            if (zipSAT != null) {
                                CarregaImagem multipart = new CarregaImagem(requestURL, charset);
                                multipart.addHeaderField("User-Agent", "CodeJava");
                                multipart.addHeaderField("Test-Header", "Header-Value");
                                // Every upload sends the chave property from MaximaConfig as its
                                // access key. nomeArquivo is year-month plus the type, for example
                                // Y-M-SAT.
                                multipart.addFormField("chaveAcesso", MaximaConfig.getInstance().getProperty("chave"));
                                multipart.addFormField("nomeArquivo", ano + "-" + mes + "-SAT");
                                multipart.addFormField("tipoArquivo", "SAT");

                                File uploadFileSAT = new File(zipSAT);
                                multipart.addFilePart("arquivo", uploadFileSAT);

                                List<String> response = multipart.finish();
                                System.out.println("SERVER REPLIED:" + response);
                                // Only the first response line is inspected. A status of 1 is
                                // success, any other status puts the text inside the motivo tags
                                // into motivo, and a reply with no status tag at all is treated as
                                // a communication failure.
                                status = StringUtils.substringBetween(response.get(0), "<status>", "</status");
                                if (status == null) {
                                    motivo = "Falha na comunicação com o servidor Exemplo Sistemas.";
                                } else if (!status.equals("1")) {
                                    motivo = StringUtils.substringBetween(response.get(0), "<motivo>", "</motivo>");
                                }
                                if (status == null || !status.equals("1")) {
                                    falhaEnvio = true;
                                }
                                // The local zip is deleted once the server answers, whether it
                                // accepted the file or not. An IOException thrown earlier in the
                                // block skips this delete.
                                uploadFileSAT.delete();
                                enviouArquivo = true;
                            }
                            if (zipNFCe != null) {
                                CarregaImagem multipart = new CarregaImagem(requestURL, charset);
                                multipart.addHeaderField("User-Agent", "CodeJava");
                                multipart.addHeaderField("Test-Header", "Header-Value");
                                multipart.addFormField("chaveAcesso", MaximaConfig.getInstance().getProperty("chave"));
                                multipart.addFormField("nomeArquivo", ano + "-" + mes + "-NFCe");
                                multipart.addFormField("tipoArquivo", "NFCe");

                                File uploadFileNFCe = new File(zipNFCe);
                                multipart.addFilePart("arquivo", uploadFileNFCe);

                                List<String> response = multipart.finish();
                                System.out.println("SERVER REPLIED:" + response);
                                status = StringUtils.substringBetween(response.get(0), "<status>", "</status");
                                if (status == null) {
                                    motivo = "Falha na comunicação com o servidor Exemplo Sistemas.";
                                } else if (!status.equals("1")) {
                                    motivo = StringUtils.substringBetween(response.get(0), "<motivo>", "</motivo>");
                                }
                                if (status == null || !status.equals("1")) {
                                    falhaEnvio = true;
                                }
                                uploadFileNFCe.delete();
                                enviouArquivo = true;
                            }
                            if (zipNFe != null) {
                                CarregaImagem multipart = new CarregaImagem(requestURL, charset);
                                multipart.addHeaderField("User-Agent", "CodeJava");
                                multipart.addHeaderField("Test-Header", "Header-Value");
                                multipart.addFormField("chaveAcesso", MaximaConfig.getInstance().getProperty("chave"));
                                multipart.addFormField("nomeArquivo", ano + "-" + mes + "-NFe");
                                multipart.addFormField("tipoArquivo", "NFe");

                                File uploadFileNFe = new File(zipNFe);
                                multipart.addFilePart("arquivo", uploadFileNFe);

                                List<String> response = multipart.finish();
                                System.out.println("SERVER REPLIED:" + response);
                                status = StringUtils.substringBetween(response.get(0), "<status>", "</status");
                                if (status == null) {
                                    motivo = "Falha na comunicação com o servidor Exemplo Sistemas.";
                                } else if (!status.equals("1")) {
                                    motivo = StringUtils.substringBetween(response.get(0), "<motivo>", "</motivo>");
                                }
                                if (status == null || !status.equals("1")) {
                                    falhaEnvio = true;
                                }
                                uploadFileNFe.delete();
                                enviouArquivo = true;
                            }
                            if (zipCTe != null) {
                                CarregaImagem multipart = new CarregaImagem(requestURL, charset);
                                multipart.addHeaderField("User-Agent", "CodeJava");
                                multipart.addHeaderField("Test-Header", "Header-Value");
                                multipart.addFormField("chaveAcesso", MaximaConfig.getInstance().getProperty("chave"));
                                multipart.addFormField("nomeArquivo", ano + "-" + mes + "-CTe");
                                multipart.addFormField("tipoArquivo", "CTe");

                                File uploadFileCTe = new File(zipCTe);
                                multipart.addFilePart("arquivo", uploadFileCTe);

                                List<String> response = multipart.finish();
                                System.out.println("SERVER REPLIED:" + response);
                                status = StringUtils.substringBetween(response.get(0), "<status>", "</status");
                                if (status == null) {
                                    motivo = "Falha na comunicação com o servidor Exemplo Sistemas.";
                                } else if (!status.equals("1")) {
                                    motivo = StringUtils.substringBetween(response.get(0), "<motivo>", "</motivo>");
                                }
                                if (status == null || !status.equals("1")) {
                                    falhaEnvio = true;
                                }
                                uploadFileCTe.delete();
                                enviouArquivo = true;
                            }
                            // Success needs at least one upload and no rejection; the status test
                            // repeats what falhaEnvio already guarantees for the last upload.
                            if (enviouArquivo && !falhaEnvio && status != null && status.equals("1")) {
                                return new MaximaResposta(true, "Arquivos enviados com sucesso.");
                            }
                            // Reached when every folder was missing, so no zip was built and
                            // nothing was sent.
                            if (!enviouArquivo) {
                                return new MaximaResposta(false, "Nenhum arquivo encontrado");
                            }
                            return new MaximaResposta(false, "Ocorreu um erro a enviar os arquivos para contabilidade.\n" + motivo);
                        } catch (IOException ex) {
                            Logger.getLogger(EnviaXmlContabilidadeController_bck.class.getSimpleName()).log(Level.SEVERE, null, ex);
                            return new MaximaResposta(false, "Ocorreu um erro na comunicação com o servidor Exemplo Sistemas.\nEntrar em contato com o suporte.");
                        }
                    }
                };
            }
        };

        // Runs on the FX thread. The dialog is closed first; then a success shows an information
        // alert and closes this form, while a failed response only warns and leaves the form open
        // so the user can pick another period and retry.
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
        // Fires when an exception other than IOException escapes the task; the dialog is closed
        // after the warning is shown.
        service.setOnFailed(e -> {
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível processar a solicitação.");
            progress.close();
        });

        // Service.start must run on the FX application thread, and it does here because confirma
        // is called only from the button handler.
        service.start();
    }

    /**
     * Closes the window that holds the buttons; btnSalva serves only to reach that window.
     */
    private void fechaForm() {
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> {
            // The progress dialog is shown before the Service starts, and confirma's handlers are
            // responsible for closing it.
            Stage progress = new MaximaDialogFX().progress(stageManager, "Enviando.......");
            progress.show();
            confirma(progress);
        });
        btnFecha.setOnAction(event -> fechaForm());
    }

    /**
     * Each button gets its icon from a new MaximaIcone instance.
     */
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnFecha.setGraphic(new MaximaIcone().getIconeDelete());
    }

    /**
     * Month choices are every Mes constant in declaration order, and year choices come from
     * listaAnos. Neither combo gets a default selection, which is why confirma checks both for
     * null.
     */
    private void carregaCombos() {
        cbbMes.setItems(FXCollections.observableArrayList(Mes.values()));
        cbbAno.setItems(FXCollections.observableArrayList(listaAnos()));
    }

    /**
     * Offers only the current year and the one before it, newest first: if the clock reads year N,
     * the list is [N, N-1].
     */
    private List<Integer> listaAnos() {
        List<Integer> lista = new ArrayList();
        int anoInicial = LocalDate.now().getYear();
        lista.add(anoInicial);
        lista.add(anoInicial - 1);
        return lista;
    }
}
