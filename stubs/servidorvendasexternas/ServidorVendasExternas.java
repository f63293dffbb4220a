/* Substituto do servidor de vendas externas (vendas_externas_servidor_url) que MaximaWebAPI chama no
 * front end "sincronizacao" (SincronizacaoController): responde a api/status; guarda o que cada
 * api/<recurso>/sincroniza recebe em <pasta>/<recurso>/<uuid>.json e devolve o seu DTO; serve em
 * api/pedidos os pedidos deixados em <pasta>/pedidos/*.json e, em api/pedidos/recebido, marca o pedido
 * como recebido (o arquivo passa a .json.recebido), de modo que cada pedido é entregue uma vez.
 * Início (usa o Gson, por isso pelo Maven): mvn -B -q exec:java -Dexec.mainClass=servidorvendasexternas.ServidorVendasExternas
 *     -Dexec.args="[pasta, padrão vendas-externas] [porta, padrão 8090]" */
package servidorvendasexternas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServidorVendasExternas {

    // campos que o programa lê das respostas (ProdutoDto, VendedorDto, VendedorProdutoDto e os demais DTOs)
    private static final String[] CAMPOS_DTO = {"id", "uuid", "nome", "ativo", "vendasExternas"};

    public static HttpServer inicia(int porta, Path pasta) throws IOException {
        Path pedidos = Files.createDirectories(pasta.resolve("pedidos"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/api/status", troca -> responde(troca, 200, "{\"sucesso\":true}"));
        server.createContext("/api/pedidos", troca -> {
            Map<String, Path> emAberto = pedidosEmAberto(pedidos);
            if (troca.getRequestURI().getPath().endsWith("/recebido")) {
                String uuid = JsonParser.parseString(corpo(troca)).getAsJsonObject().get("uuid").getAsString();
                Path arquivo = emAberto.get(uuid);
                if (arquivo == null) {
                    responde(troca, 404, "{\"erro\":\"Pedido " + uuid + " não está em aberto.\"}");
                    return;
                }
                String pedido = Files.readString(arquivo);
                Files.move(arquivo, arquivo.resolveSibling(arquivo.getFileName() + ".recebido"));
                responde(troca, 200, pedido);
                return;
            }
            JsonArray lista = new JsonArray();
            for (Path arquivo : emAberto.values()) {
                lista.add(JsonParser.parseString(Files.readString(arquivo)));
            }
            responde(troca, 200, lista.toString());
        });
        server.createContext("/api/", troca -> {
            String[] partes = troca.getRequestURI().getPath().split("/");
            if (partes.length != 4 || !partes[3].equals("sincroniza") || !troca.getRequestMethod().equals("POST")) {
                responde(troca, 404, "{\"erro\":\"Recurso não encontrado.\"}");
                return;
            }
            JsonObject enviado = JsonParser.parseString(corpo(troca)).getAsJsonObject();
            Path recurso = Files.createDirectories(pasta.resolve(partes[2]));
            Files.writeString(recurso.resolve(enviado.get("uuid").getAsString() + ".json"), enviado.toString());
            responde(troca, 200, dto(enviado).toString());
        });
        server.start();
        return server;
    }

    // o registro guardado, só com o que o servidor devolve (vendedor e produto do estoque do vendedor também)
    private static JsonObject dto(JsonObject registro) {
        JsonObject dto = new JsonObject();
        for (String campo : CAMPOS_DTO) {
            if (registro.has(campo)) {
                dto.add(campo, registro.get(campo));
            }
        }
        for (String relacao : new String[]{"vendedor", "produto"}) {
            JsonElement valor = registro.get(relacao);
            if (valor != null && valor.isJsonObject()) {
                dto.add(relacao, dto(valor.getAsJsonObject()));
            }
        }
        return dto;
    }

    // uuid → arquivo dos pedidos ainda não recebidos
    private static Map<String, Path> pedidosEmAberto(Path pedidos) throws IOException {
        Map<String, Path> emAberto = new LinkedHashMap<>();
        try (DirectoryStream<Path> arquivos = Files.newDirectoryStream(pedidos, "*.json")) {
            for (Path arquivo : arquivos) {
                emAberto.put(JsonParser.parseString(Files.readString(arquivo)).getAsJsonObject().get("uuid").getAsString(), arquivo);
            }
        }
        return emAberto;
    }

    private static String corpo(HttpExchange troca) throws IOException {
        return new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void responde(HttpExchange troca, int status, String json) throws IOException {
        byte[] resposta = json.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(status, resposta.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(resposta);
        }
    }

    public static void main(String[] args) throws IOException {
        Path pasta = Paths.get(args.length > 0 ? args[0] : "vendas-externas");
        int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        inicia(porta, pasta);
        System.out.println("Servidor de vendas externas (substituto) em http://127.0.0.1:" + porta + "/ (pasta " + pasta.toAbsolutePath() + ")");
    }
}
