/*
 * Checks the software licence at start-up and ends the process with System.exit whenever the check
 * fails. validaAtivacao reads a key from MaximaConfig, asks ValidacaoService for that key's status
 * and compares the returned CNPJ with the company document in the stored Configuracao. A good
 * answer refreshes a local file holding an encrypted deadline three days ahead. When the server
 * reports status 500, that file decides whether the program may go on. The three private helpers
 * share only that fixed file path.
 */
package br.com.jalrira.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.ValidacaoService;
import br.com.jalrira.api.bean.ClienteStatusJson;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.AES;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.utils.MaximaUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

@Component
public class ValidacaoController {
     
    /**
     * Returns normally only when the key is the exempt value, when status is 100 or 200 with a
     * matching CNPJ, or when status is 500 and the local deadline has not passed. Every other path
     * calls System.exit(0). Example: status 200 with a matching CNPJ writes the file, shows the
     * server's motivo and continues.
     */
    public void validaAtivacao(StageManager stageManager, ConfiguracaoService configuracaoService, ValidacaoService validacaoService) {
        Configuracao conf = configuracaoService.load();
        
        String chave = MaximaConfig.getInstance().getProperty("chave");
        if (chave == null || chave.isEmpty()) {
            MaximaAlert.alerta("Erro: Propriente chave não informada no arquivo properties.");
            // Exits before a null key could reach equalsIgnoreCase below.
            System.exit(0);
        }
        // Chave que dispensa a validação da licença
        if(chave.equalsIgnoreCase("CHAVE_SEM_VALIDACAO")){
            return;
        }

        try {
            ClienteStatusJson json = validacaoService.valida(chave);
            if (json == null) {
                MaximaAlert.aviso(stageManager, "AVISO: Falha na comunicação com o servidor.\nVerifique a conexão com a internet.");
                System.exit(0);
            }
            System.out.println("============ JSON: " + json.getStatus());

            // conf must be non-null before the CNPJ branch dereferences getEmpresaNFe.
            if (conf == null) {
                MaximaAlert.aviso(stageManager, "AVISO: Configuração do sistema não efetuada.");
                System.exit(0);
            }
            

            // Status 500 skips the CNPJ check entirely, and access then depends on the file
            // written by an earlier successful check.
            if (json.getStatus().equalsIgnoreCase("500")) {
                System.out.println("=== FALHA COMUNICAÇÃO COM O SERVIDOR ( FALHA NO SERVIDOR OU NA INTERNET ) ===");
                if (!validaArquivoEmdia()) {
                    MaximaAlert.aviso(stageManager, "Ops. Falha na validação da licença do software.\nVerifique a conexão com a internet.\nPossibilidade de mensalidade em atraso.");
                    System.exit(0);
                }

            } else {
                // Both documents go through removeCaracteres before comparison, so the server's
                // and the stored value need not share the same formatting.
                if (json.getCnpj() == null || json.getCnpj().isEmpty() || !MaximaUtils.removeCaracteres(json.getCnpj()).equals(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()))) {
                    MaximaAlert.aviso(stageManager, "AVISO: CNPJ não confere com a chave informada.");
                    System.exit(0);
                }
                if (json.getStatus().equalsIgnoreCase("100")) {
                    escreveArquivoEmdia();
                } else if (json.getStatus().equalsIgnoreCase("200")) {
                    escreveArquivoEmdia();
                    MaximaAlert.aviso(stageManager, json.getMotivo());
                } else if (json.getStatus().equalsIgnoreCase("400")) {
                    MaximaAlert.aviso(stageManager, json.getMotivo());
                    System.exit(0);
                } else if (json.getStatus().equalsIgnoreCase("999")) {
                    // Status 999 also removes the local file, so a later start answered with
                    // status 500 finds no deadline and exits.
                    deleteArquivoEmDia();
                    MaximaAlert.aviso(stageManager, json.getMotivo());
                    System.exit(0);
                } else {
                    // Any status other than 100, 200, 400, 500 or 999 ends the program with no
                    // alert.
                    System.exit(0);
                }
            }
        } catch (MaximaValidacaoException ex) {
            MaximaAlert.aviso(stageManager, ex.getMessage());
            System.exit(0);
        }
    }
    
    /**
     * Reads the first line, decrypts it with AES and parses it as yyyy-MM-dd, returning true only
     * when today is on or before that date. A missing or empty file, an unparsable date or a past
     * date gives false. For example, a deadline of day D still passes on D but fails on D+1.
     */
    private boolean validaArquivoEmdia() {
        File arquivo = new File("C:/Nexo/nexo.txt");
        if (!arquivo.exists()) {
            return false;
        }

        Scanner scanner;
        try {
            scanner = new Scanner(arquivo);
            if (!scanner.hasNext()) {
                return false;
            }
            String dataLimiteStr = scanner.nextLine();
            //convertedatas
            LocalDate dataLImite = LocalDate.parse(AES.decrypt(dataLimiteStr, "CHAVE_AES"), DateTimeFormatter.ofPattern("yyyy-MM-dd"));

            if (dataLImite == null || LocalDate.now().isAfter(dataLImite)) {
                System.out.println("=== depois da data limite ===");
                return false;
            }
            scanner.close();
            return true;
        } catch (FileNotFoundException | DateTimeParseException ex) {
            Logger.getLogger(ValidacaoController.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    // Grava a data limite cifrada para a validação sem acesso ao servidor
    private void escreveArquivoEmdia() {
        File arquivo = new File("C:/Nexo/nexo.txt");
        try {
            // Only makes sure the file exists; its IOException is dropped because the FileWriter
            // below raises and logs its own failure if the file cannot be opened.
            arquivo.createNewFile();
        } catch (IOException e) {
        }
        try {
            // FileWriter without append truncates, so the file holds just the newest deadline.
            FileWriter fw = new FileWriter(arquivo.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            // Three days ahead sets the window in which validaArquivoEmdia still accepts a start
            // with status 500.
            LocalDate dataLimite = LocalDate.now().plusDays(3);
            bw.write(AES.encrypt(dataLimite.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "CHAVE_AES"));
            bw.close();
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(ValidacaoController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void deleteArquivoEmDia() {
        File arquivo = new File("C:/Nexo/nexo.txt");
        if (arquivo.exists()) {
            arquivo.delete();
        }
    }
    
}
