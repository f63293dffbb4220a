/*
 * Builds and sends one multipart/form-data POST over an HttpURLConnection. The constructor opens
 * and configures the connection, and extra headers must be set next. Fields and files are then
 * written in call order into a body that is opened on the first write. finish writes the closing
 * delimiter, sends the request and returns the response lines. Text parts go through a PrintWriter
 * while file bytes go straight to the same OutputStream, so the writer is flushed around each raw
 * copy to keep the parts in order.
 */
package br.com.jalrira.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// Envio de formulário multipart/form-data (campos e arquivos) por HTTP POST.
public class CarregaImagem {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    public CarregaImagem(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // Delimits the parts: "===" plus the current time in milliseconds. It must not occur
        // inside any field or file content.
        this.boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    // Cabeçalho HTTP da requisição: deve ser chamado antes do primeiro campo.
    public void addHeaderField(String name, String value) {
        // Once the body stream has been opened the connection counts as connected, and
        // setRequestProperty then throws IllegalStateException.
        httpConn.setRequestProperty(name, value);
    }

    // Abre o corpo da requisição na primeira escrita.
    private PrintWriter corpo() throws IOException {
        // The writer and the raw stream both wrap the one connection stream, which is created only
        // here; the null check stops later calls from reopening it.
        if (writer == null) {
            outputStream = httpConn.getOutputStream();
            // Autoflush reacts only to println, printf and format, not to append, so each method
            // flushes explicitly.
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
        }
        return writer;
    }

    public void addFormField(String name, String value) throws IOException {
        corpo();
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        // A null value is sent as an empty part, not left out.
        writer.append(value == null ? "" : value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        corpo();
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        // Guessed from the file extension, so a .png name gives image/png; an unknown extension
        // falls back to application/octet-stream.
        writer.append("Content-Type: " + (contentType == null ? "application/octet-stream" : contentType)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The part headers must reach the stream before the raw file bytes, so the writer is
        // flushed first.
        writer.flush();

        // File bytes are written unencoded, bypassing the writer's charset.
        Files.copy(uploadFile.toPath(), outputStream);
        outputStream.flush();

        writer.append(LINE_FEED);
        writer.flush();
    }

    // Fecha o formulário, envia e devolve as linhas da resposta do servidor.
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();

        corpo();
        // The delimiter with a trailing "--" ends the form. Closing the writer also closes the
        // connection's output stream, which completes the body.
        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.close();

        // This sends the request and waits for the status. Any status but 200, other 2xx codes
        // included, disconnects and throws.
        int status = httpConn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            httpConn.disconnect();
            throw new IOException("Servidor respondeu com status: " + status);
        }
        // Response lines are decoded with the request's charset, and the connection is
        // disconnected even if reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        } finally {
            httpConn.disconnect();
        }
        return response;
    }

}
