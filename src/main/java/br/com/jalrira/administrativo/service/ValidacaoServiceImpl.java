/*
 * Checks a key against a remote status endpoint over HTTP and parses the JSON answer into a
 * ClienteStatusJson. The server base comes from MaximaConfig's servidor_url property. When the
 * call throws IOException or answers with anything but 200, validaMensalidadeEmDia decides between
 * returning a placeholder status "500" and throwing MaximaValidacaoException.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.api.bean.ClienteStatusJson;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.serializer.LocalDateDeserializer;
import br.com.jalrira.serializer.LocalDateTimeDeserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaValidacaoException.class)
public class ValidacaoServiceImpl implements ValidacaoService {


	@Override
	public ClienteStatusJson valida(String chave) throws MaximaValidacaoException {
		String path = MaximaConfig.getInstance().getProperty("servidor_url", "http://www.servidor.example/admin/");
		// Normalises the base so that "<base>" and "<base>/" both yield
		// "<base>/api/cliente/status?chave=<chave>".
		if (!path.endsWith("/"))
			path += "/";
		Request request = new Request.Builder()
				.url(path + "api/cliente/status?chave=" + chave).get().build();

		OkHttpClient client = new OkHttpClient();
		String jsonString = null;
		try {
			Response response = client.newCall(request).execute();
			// Any code other than 200 takes the fallback path, and the body is not parsed.
			if (response.code() != 200) {
				if(validaMensalidadeEmDia()) {
					ClienteStatusJson retorno = new ClienteStatusJson();
					retorno.setCliente("");
					retorno.setCnpj("");
					retorno.setMotivo("FALHA COMUNICAÇÃO COM O SERVIDOR");
					retorno.setStatus("500");
					return retorno;
				}else
					throw new MaximaValidacaoException("AVISO: Entre em contato com o suporte.");
			}
			// If the body is null, jsonString stays null and gson.fromJson returns null, so the
			// caller can receive null.
			if (response.body() != null)
				jsonString = response.body().string();
		} catch (IOException ex) {
			if(validaMensalidadeEmDia()) {
				ClienteStatusJson retorno = new ClienteStatusJson();
				retorno.setCliente("");
				retorno.setCnpj("");
				retorno.setMotivo("FALHA COMUNICAÇÃO COM O SERVIDOR");
				retorno.setStatus("500");
				return retorno;
			}else
				throw new MaximaValidacaoException("AVISO: Entre em contato com o suporte.");
		}
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Deserializers are registered so that LocalDate and LocalDateTime fields in the JSON can
		// be read; pretty printing affects only output and plays no part in parsing.
		gsonBuilder.registerTypeAdapter(LocalDate.class, new LocalDateDeserializer());
		gsonBuilder.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer());
		Gson gson = gsonBuilder.setPrettyPrinting().create();
		ClienteStatusJson status = gson.fromJson(jsonString, ClienteStatusJson.class);
		return status;
	}
		
	private boolean validaMensalidadeEmDia() throws MaximaValidacaoException {
		boolean mensalidadeEmDia = true;	
		if (mensalidadeEmDia) {
			return true;
		}
		throw new MaximaValidacaoException("AVISO: Falha na comunicação com o servidor.");
	}
	
}
