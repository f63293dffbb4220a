/* Stand-in for the comanda server of the waiters' app (http://localhost:8087/api/comanda) whose status
 * PDVTouchServidorApiController shows: GET /api/comanda answers the JSON array of the comandas the tester
 * gives in <pasta>/comandas.json (no file: no comandas, []).
 * Start: java -cp target/classes servidorcomanda.ServidorComanda <pasta> [port, default 8087] */
package servidorcomanda;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServidorComanda {

    public static HttpServer inicia(int porta, Path pasta) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(porta), 0);
        server.createContext("/api/comanda", troca -> {
            Path arquivo = pasta.resolve("comandas.json");
            int status = "GET".equals(troca.getRequestMethod()) ? 200 : 405;
            byte[] resposta = status != 200 ? "Método não aceito".getBytes(StandardCharsets.UTF_8)
                    : Files.exists(arquivo) ? Files.readAllBytes(arquivo) : "[]".getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            troca.sendResponseHeaders(status, resposta.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(resposta);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8087;
        inicia(porta, Path.of(args[0]));
        System.out.println("Servidor de comandas (substituto) em http://localhost:" + porta + "/api/comanda, comandas de " + args[0]);
    }
}
