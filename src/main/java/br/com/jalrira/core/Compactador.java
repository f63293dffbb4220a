/*
 * Writes every regular file under a folder, recursively, into one zip file, with entry paths
 * relative to that folder. The file list is gathered first and then written. Each failure is
 * logged and turned into a false result instead of an exception.
 */
package br.com.jalrira.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compactador {

    /** Compacta os arquivos da pasta (e subpastas) no arquivo zip; retorna false em caso de falha. */
    public boolean zipar(String pasta, String arquivoZip) {
        Path origem = new File(pasta).toPath();
        if (!Files.isDirectory(origem)) {
            Logger.getLogger(Compactador.class.getName()).log(Level.SEVERE, "Pasta não encontrada: {0}", pasta);
            return false;
        }
        // Made absolute so it can be compared with the walked paths; a zip created inside the
        // folder being zipped is kept out of itself.
        Path destino = new File(arquivoZip).getAbsoluteFile().toPath();
        List<Path> arquivos;
        try (Stream<Path> caminhos = Files.walk(origem)) {
            // Only regular files are kept, so empty subfolders get no entry; sorting fixes the
            // entry order from run to run.
            arquivos = caminhos.filter(Files::isRegularFile)
                    .filter(p -> !p.toAbsolutePath().equals(destino))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            Logger.getLogger(Compactador.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        // An existing zip file is overwritten. A failure while writing returns false and can leave
        // a partial zip behind.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destino.toFile()))) {
            for (Path arquivo : arquivos) {
                // Entry names use '/' whatever the system separator is: folder "dados" holding
                // "dados\sub\a.txt" on Windows gives "sub/a.txt".
                String nome = origem.relativize(arquivo).toString().replace(File.separatorChar, '/');
                zip.putNextEntry(new ZipEntry(nome));
                Files.copy(arquivo, zip);
                zip.closeEntry();
            }
            return true;
        } catch (IOException ex) {
            Logger.getLogger(Compactador.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
}
