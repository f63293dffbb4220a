package br.com.jalrira.sat.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gravação e leitura dos arquivos do SAT (XML enviado, cupom emitido, exportações).
 */
public class ControleArquivos {

    /**
     * Grava os bytes no arquivo, criando as pastas que faltarem. Retorna false (e registra o erro)
     * quando não foi possível gravar.
     */
    public static boolean escreverBytesArquivo(String caminho, byte[] dados) {
        try {
            File arquivo = new File(caminho);
            File pasta = arquivo.getAbsoluteFile().getParentFile();
            if (pasta != null && !pasta.exists() && !pasta.mkdirs()) {
                throw new IOException("Não foi possível criar a pasta: " + pasta.getPath());
            }
            Files.write(arquivo.toPath(), dados == null ? new byte[0] : dados);
            return true;
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger(ControleArquivos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Conteúdo do arquivo como texto (UTF-8).
     */
    public static String lerBytesArquivo(String caminho) throws IOException {
        return new String(Files.readAllBytes(new File(caminho).toPath()), StandardCharsets.UTF_8);
    }
}
