/* Stand-in for the licence server (servidor_url) that ValidacaoServiceImpl queries: it knows no key,
 * so it always refuses. Start: java -cp target/classes servidorlicenca.ServidorLicenca [port, default 8089] */
package servidorlicenca;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ServidorLicenca {

    public static HttpServer inicia(int porta) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/admin/api/cliente/status", troca -> {
            // Every request gets this refusal, whatever its method or body; no key is checked, so
            // none passes as it would on the real server.
            byte[] resposta = ("{\"status\":\"400\",\"motivo\":\"Licença recusada: chave não reconhecida pelo servidor.\","
                    + "\"cnpj\":\"\",\"cliente\":\"\"}").getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            troca.sendResponseHeaders(200, resposta.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(resposta);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        inicia(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Servidor de licenças (substituto) em http://127.0.0.1:" + (args.length > 0 ? args[0] : "8089") + "/admin/");
    }
}
