/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): writes the generated EFD text to a file, creating its folder. */
package br.com.swconsultoria.efd.icms.util;

import br.com.swconsultoria.efd.icms.exception.EfdException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Util {

    /** Creates the folder if needed and writes the content to folder/file in ISO-8859-1, the encoding of the EFD files. */
    public static void criarPastaArquivo(String pasta, String arquivo, String conteudo) throws EfdException {
        try {
            Path dir = Paths.get(pasta);
            Files.createDirectories(dir);
            Files.write(dir.resolve(arquivo), conteudo.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException | RuntimeException ex) {
            throw new EfdException("Erro ao gravar o arquivo " + arquivo + " em " + pasta + ": " + ex.getMessage(), ex);
        }
    }
}
