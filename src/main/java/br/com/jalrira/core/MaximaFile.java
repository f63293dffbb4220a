/*
 * Static file helpers. One writes a string to a file as UTF-8 after creating any missing parent
 * folders. The other checks that a path names a writable directory, creating the directory when it
 * is absent. Each problem is reported with its own message.
 */
package br.com.jalrira.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MaximaFile {

    /** Grava o texto (UTF-8) no arquivo, criando as pastas que faltarem. */
    public static void escreveTexto(String arquivo, String texto) throws IOException {
        File file = new File(arquivo);
        // The absolute form gives a bare name such as nota.xml the working folder as its parent.
        File pasta = file.getAbsoluteFile().getParentFile();
        if (pasta != null && !pasta.exists() && !pasta.mkdirs()) {
            throw new IOException("Não foi possível criar a pasta: " + pasta.getPath());
        }
        // A null text yields an empty file, and an existing file is overwritten, not appended to.
        Files.write(file.toPath(), (texto == null ? "" : texto).getBytes(StandardCharsets.UTF_8));
    }

    /** Garante que a pasta existe (cria se preciso) e aceita gravação. */
    public static void validaDiretorio(String caminho) throws MaximaException {
        if (caminho == null || caminho.trim().isEmpty()) {
            throw new MaximaException("AVISO: Diretório não informado.");
        }
        // The trimmed path is used for the checks, while the messages show the path as given.
        File pasta = new File(caminho.trim());
        // This is checked before mkdirs, which would also fail on a plain file and report the
        // wrong cause.
        if (pasta.exists() && !pasta.isDirectory()) {
            throw new MaximaException("AVISO: O caminho informado não é um diretório: " + caminho);
        }
        if (!pasta.exists() && !pasta.mkdirs()) {
            throw new MaximaException("AVISO: Não foi possível criar o diretório: " + caminho);
        }
        if (!pasta.canWrite()) {
            throw new MaximaException("AVISO: Sem permissão de gravação no diretório: " + caminho);
        }
    }
}
