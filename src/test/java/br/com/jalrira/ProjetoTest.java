/*
 * Launches the program in a child JVM the way a user starts it, with a license server stub on port
 * 8089. It then waits up to 180 seconds for the program's output to show the license request
 * refused with status 400. The finally block kills the child and stops the stub whatever the
 * outcome.
 */
package br.com.jalrira;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import servidorlicenca.ServidorLicenca;

/**
 * O programa, iniciado como o usuário o inicia (Projeto com o preloader, sob Xvfb), sobe o contexto,
 * abre a frente de caixa e chega à validação da licença, que o servidor de licenças recusa.
 */
class ProjetoTest {

    @Test
    void inicioDoPdvChegaAValidacaoDaLicencaRecusada() throws Exception {
        HttpServer licencas = ServidorLicenca.inicia(8089);
        Process programa = null;
        try {
            // The test's own class path is split in two: entries whose path contains "javafx-" go
            // on the module path, all others on the class path.
            List<String> classPath = Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator));
            List<String> comando = new ArrayList<>(Arrays.asList(
                    System.getProperty("java.home") + "/bin/java",
                    "--module-path", classPath.stream().filter(j -> j.contains("javafx-")).collect(Collectors.joining(File.pathSeparator)),
                    "--add-modules", "javafx.controls,javafx.fxml,javafx.web,javafx.swing",
                    "--add-exports", "javafx.graphics/com.sun.javafx.application=ALL-UNNAMED",
                    "--add-exports", "java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED",
                    "-cp", classPath.stream().filter(j -> !j.contains("javafx-")).collect(Collectors.joining(File.pathSeparator)),
                    "br.com.jalrira.Projeto"));
            // Merging stderr into stdout lets one reader see every line and keeps the child from
            // stalling on an unread error pipe.
            programa = new ProcessBuilder(comando).redirectErrorStream(true).start();
            BufferedReader saida = new BufferedReader(new InputStreamReader(programa.getInputStream()));
            // Reading on another thread lets get time out; anyMatch stops at the first matching
            // line and yields false if the output ends first.
            CompletableFuture<Boolean> recusada = CompletableFuture.supplyAsync(() -> saida.lines()
                    .anyMatch(linha -> linha.contains("JSON: 400")));
            assertTrue(recusada.get(180, TimeUnit.SECONDS));
        } finally {
            if (programa != null) {
                // The child is killed even when the assertion passed, so it never outlives the
                // test.
                programa.destroyForcibly();
            }
            licencas.stop(0);
        }
    }
}
