/*
 * Sends HTTP requests with OkHttp to the constructor's base URI plus a path. enviaSincronizacaoApi
 * turns an object into JSON with Gson and POSTs it through enviaSolicitacaoPost. On HTTP 200 it
 * parses the body into the requested class, using LocalDate and LocalDateTime deserializers, and
 * it maps every failure to a MaximaException with a user-facing message. enviaSolicitacaoGet
 * returns the raw Response, leaving reading and closing to the caller.
 */
package br.com.jalrira.core;

import br.com.jalrira.serializer.LocalDateDeserializer;
import br.com.jalrira.serializer.LocalDateTimeDeserializer;
import br.com.jalrira.vendasexternas.service.SincronizacaoServiceImpl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MaximaWebAPI {

    /**
     * The path is concatenated directly with no separator, so exactly one of the base and the path
     * should supply the slash between them.
     */
    private final String BASE_URI;

    public MaximaWebAPI(final String baseUri) {
        this.BASE_URI = baseUri;
    }

    public Object enviaSincronizacaoApi(Object objetoJson, String url, Class classeRetorno) throws MaximaException {

        String jsonRetorno;
        Gson gson;
        GsonBuilder gsonBuilder;
        Response response;

        try {

            response = enviaSolicitacaoPost(objetoJson, url);

        } catch (IOException ex) {
            Logger.getLogger(SincronizacaoServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("Falha na comunicação com o servidor do aplicativo.");
        }

        // Only status 200 is accepted. Any other code, including other 2xx codes such as 204,
        // falls through to the final exception.
        if (response.code() == 200 && response.isSuccessful()) {

            try {
                jsonRetorno = response.body().string();
            } catch (IOException ex) {
                Logger.getLogger(SincronizacaoServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                throw new MaximaException("Falha ao ler dados de retorno.");
            }
            response.body().close();
            gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(LocalDate.class, new LocalDateDeserializer());
            gsonBuilder.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer());
            gson = gsonBuilder.setPrettyPrinting().create();

            try {
                return gson.fromJson(jsonRetorno, classeRetorno);
            } catch (Exception ex) {
                Logger.getLogger(SincronizacaoServiceImpl.class.getSimpleName()).log(Level.SEVERE, null, ex);
                throw new MaximaException("Falha ao ler dados de retorno.");
            }
        }

        throw new MaximaException("Falha na sincronização dos dados do estado com o servidor do aplicativo.");

    }

    private Response enviaSolicitacaoPost(Object objetoJson, String url) throws IOException {
        // Serializes with a plain Gson, so the date adapters registered for reading are not
        // applied to the outgoing body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(objetoJson));

        int maxConnections = 5;
        int keepAliveDuration = 5000;

        // Each request builds its own pool and client, keeping at most 5 idle connections for 5000
        // ms, so connections are never reused across calls. evictAll closes only idle connections,
        // and the returned response keeps its connection until its body is closed.
        ConnectionPool cp = new ConnectionPool(maxConnections, keepAliveDuration, TimeUnit.MILLISECONDS);

        Request request = new Request.Builder()
                .url(BASE_URI + url)
                .post(body)
                .build();

        OkHttpClient client = (new OkHttpClient.Builder()
                .connectionPool(cp))
                .build();

        Call call = client.newCall(request);
        Response response = call.execute();
        client.connectionPool().evictAll();

        return response;

    }

    /**
     * The caller must read and close the response body.
     */
    public Response enviaSolicitacaoGet(String url) throws IOException {

        int maxConnections = 5;
        int keepAliveDuration = 5000;

        ConnectionPool cp = new ConnectionPool(maxConnections, keepAliveDuration, TimeUnit.MILLISECONDS);

        Request request = new Request.Builder()
                .url(BASE_URI + url)
                .get()
                .build();

        OkHttpClient client = (new OkHttpClient.Builder()
                .connectionPool(cp))
                .build();

        Call call = client.newCall(request);
        Response response = call.execute();
        client.connectionPool().evictAll();

        return response;

    }
}
