/* Stand-in for the food-service menu site (http://localhost:8080/maximafood/) that SincronizaFoodController
 * posts the menu to: each POST /maximafood/api/<cadastro> (categorias-produtos, unidades, produtos,
 * produtos/complementos) is kept as one line of <pasta>/<cadastro, '/' as '-'>.jsonl, replacing the line of
 * the same "id"; the answer is the record kept.
 * Start: java -cp target/classes servidorfood.ServidorFood <pasta> [port, default 8080] */
package servidorfood;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorFood {

    /** Os formulários enviados são planos: o único "id" é o do registro. */
    private static final Pattern ID = Pattern.compile("[{,]\\s*\"id\"\\s*:\\s*(\\d+)\\s*[,}]");
    private static final List<String> CADASTROS = List.of("categorias-produtos", "unidades", "produtos", "produtos/complementos");

    public static HttpServer inicia(int porta, Path pasta) throws IOException {
        Files.createDirectories(pasta);
        HttpServer server = HttpServer.create(new InetSocketAddress(porta), 0);
        server.createContext("/maximafood/api/", troca -> {
            String cadastro = troca.getRequestURI().getPath().substring("/maximafood/api/".length()).replaceAll("/+$", "");
            String registro = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll("[\r\n]+", " ").trim();
            Matcher id = ID.matcher(registro);
            int status = 200;
            if (!"POST".equals(troca.getRequestMethod()) || !CADASTROS.contains(cadastro)) {
                status = 404;
                registro = "Cadastro não recebido: " + cadastro;
            } else if (!registro.startsWith("{") || !id.find()) {
                status = 400;
                registro = "Registro sem id: " + registro;
            } else {
                guarda(pasta.resolve(cadastro.replace('/', '-') + ".jsonl"), id.group(1), registro);
                troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            byte[] resposta = registro.getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(status, resposta.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(resposta);
            }
        });
        server.start();
        return server;
    }

    private static synchronized void guarda(Path arquivo, String id, String registro) throws IOException {
        List<String> linhas = new ArrayList<>(Files.exists(arquivo) ? Files.readAllLines(arquivo) : List.of());
        linhas.removeIf(linha -> {
            Matcher m = ID.matcher(linha);
            return m.find() && m.group(1).equals(id);
        });
        linhas.add(registro);
        Files.write(arquivo, linhas);
    }

    public static void main(String[] args) throws IOException {
        int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        inicia(porta, Path.of(args[0]));
        System.out.println("Site do cardápio (substituto) em http://localhost:" + porta + "/maximafood/, guardando em " + args[0]);
    }
}
