/* Substituto do servidor da contabilidade (servidorContabilidade) para onde EnviaXmlContabilidadeController
 * envia, por CarregaImagem, o zip dos XML do mês: recebe o formulário multipart (chaveAcesso, nomeArquivo,
 * tipoArquivo e o arquivo em "arquivo"), guarda o zip em <pasta>/<chaveAcesso>/<nomeArquivo>.zip e responde
 * <status>1</status>; sem a chave (ou sem o arquivo) recusa com <status>2</status> e o <motivo>.
 * Início: java -cp target/classes servidorcontabilidade.ServidorContabilidade [pasta, padrão contabilidade] [porta, padrão 8091] */
package servidorcontabilidade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ServidorContabilidade {

    public static HttpServer inicia(int porta, Path pasta) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/controle/envia-arquivo", troca -> {
            String tipo = troca.getRequestHeaders().getFirst("Content-Type");
            if (!troca.getRequestMethod().equals("POST") || tipo == null || !tipo.contains("boundary=")) {
                responde(troca, "2", "Envie o formulário multipart/form-data por POST.");
                return;
            }
            Map<String, byte[]> campos = campos(troca.getRequestBody().readAllBytes(), tipo.substring(tipo.indexOf("boundary=") + 9));
            String chave = texto(campos.get("chaveAcesso"));
            if (chave.isEmpty()) {
                responde(troca, "2", "Chave de acesso não informada.");
            } else if (campos.get("arquivo") == null || campos.get("arquivo").length == 0) {
                responde(troca, "2", "Arquivo não enviado.");
            } else {
                String nome = texto(campos.get("nomeArquivo")).replaceAll("[^A-Za-z0-9._-]", "_");
                Path destino = Files.createDirectories(pasta.resolve(chave.replaceAll("[^A-Za-z0-9._-]", "_")));
                Files.write(destino.resolve((nome.isEmpty() ? "arquivo" : nome) + ".zip"), campos.get("arquivo"));
                responde(troca, "1", "Arquivo " + nome + " (" + texto(campos.get("tipoArquivo")) + ") recebido.");
            }
        });
        server.start();
        return server;
    }

    // partes do corpo multipart: nome do campo → conteúdo
    private static Map<String, byte[]> campos(byte[] corpo, String boundary) {
        Map<String, byte[]> campos = new HashMap<>();
        byte[] separador = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int inicio = indice(corpo, separador, 0);
        while (inicio >= 0) {
            int cabecalho = inicio + separador.length + 2;
            int proximo = indice(corpo, separador, cabecalho);
            int conteudo = indice(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), cabecalho);
            if (proximo < 0 || conteudo < 0 || conteudo > proximo) {
                break;
            }
            String cabecalhos = new String(corpo, cabecalho, conteudo - cabecalho, StandardCharsets.UTF_8);
            int nome = cabecalhos.indexOf("name=\"");
            if (nome >= 0) {
                campos.put(cabecalhos.substring(nome + 6, cabecalhos.indexOf('"', nome + 6)),
                        Arrays.copyOfRange(corpo, conteudo + 4, proximo - 2));
            }
            inicio = proximo;
        }
        return campos;
    }

    private static int indice(byte[] dados, byte[] procura, int de) {
        for (int i = de; i <= dados.length - procura.length; i++) {
            int j = 0;
            while (j < procura.length && dados[i + j] == procura[j]) {
                j++;
            }
            if (j == procura.length) {
                return i;
            }
        }
        return -1;
    }

    private static String texto(byte[] valor) {
        return valor == null ? "" : new String(valor, StandardCharsets.UTF_8).trim();
    }

    private static void responde(HttpExchange troca, String status, String motivo) throws IOException {
        byte[] resposta = ("<retorno><status>" + status + "</status><motivo>" + motivo + "</motivo></retorno>")
                .getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        troca.sendResponseHeaders(200, resposta.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(resposta);
        }
    }

    public static void main(String[] args) throws IOException {
        Path pasta = Paths.get(args.length > 0 ? args[0] : "contabilidade");
        int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        inicia(porta, pasta);
        System.out.println("Servidor da contabilidade (substituto) em http://127.0.0.1:" + porta + "/controle/envia-arquivo (pasta " + pasta.toAbsolutePath() + ")");
    }
}
