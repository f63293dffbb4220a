/* Stand-in for the ERP server (retaguarda) that SincronizacaoPdvServiceImpl pulls from at
 * http://<servidor_ip>:8082/: each GET /<cadastro> answers the JSON array of the records the tester gives
 * in <pasta>/<cadastro>.json (no file: no records, []). The records are the program's entities as Jackson
 * reads them (field names of the entity, references by id, e.g. "estado":{"id":1}).
 * Start: java -cp target/classes servidorerp.ServidorErp <pasta> [port, default 8082] */
package servidorerp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ServidorErp {

    /** Os cadastros que o PDV lê do retaguarda. */
    private static final List<String> CADASTROS = List.of("estados", "municipios", "empresas", "caixas",
            "centroCustos", "condicaoRecebimentos", "unidades", "categoriaProdutos", "produtos");

    public static HttpServer inicia(int porta, Path pasta) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(porta), 0);
        server.createContext("/", troca -> {
            String cadastro = troca.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            int status = 200;
            byte[] resposta;
            if (!"GET".equals(troca.getRequestMethod()) || !CADASTROS.contains(cadastro)) {
                status = 404;
                resposta = ("Cadastro não servido: " + cadastro).getBytes(StandardCharsets.UTF_8);
            } else {
                Path arquivo = pasta.resolve(cadastro + ".json");
                resposta = Files.exists(arquivo) ? Files.readAllBytes(arquivo) : "[]".getBytes(StandardCharsets.UTF_8);
                troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            troca.sendResponseHeaders(status, resposta.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(resposta);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8082;
        inicia(porta, Path.of(args[0]));
        System.out.println("Servidor do retaguarda (substituto) em http://localhost:" + porta + "/, cadastros de " + args[0]);
    }
}
