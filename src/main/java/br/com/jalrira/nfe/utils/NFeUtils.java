package br.com.jalrira.nfe.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NFeUtils {

    /**
     * Grava o xml de um documento fiscal no arquivo indicado (documentos sem xml, ainda não transmitidos, são ignorados).
     */
    public static void geraArquivoXml(String xml, String caminhoArquivo) throws IOException {
        if (xml == null || xml.isEmpty()) {
            return;
        }
        File arquivo = new File(caminhoArquivo);
        if (arquivo.getParentFile() != null) {
            arquivo.getParentFile().mkdirs();
        }
        Files.write(arquivo.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
