/*
 * Starts the local license server from ServidorLicenca on the port of the configured servidor_url.
 * It then validates the configured chave with ValidacaoServiceImpl and expects status 400 with an
 * empty CNPJ.
 */
package br.com.jalrira.administrativo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalrira.api.bean.ClienteStatusJson;
import br.com.jalrira.core.MaximaConfig;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;

import org.junit.jupiter.api.Test;

import servidorlicenca.ServidorLicenca;

class ValidacaoServiceTest {

    @Test
    void servidorDeLicencasRecusaAChaveDoLogin() throws Exception {
        // URL.getPort() returns -1 when the URL has no explicit port, so servidor_url must include
        // one.
        int porta = new URL(MaximaConfig.getInstance().getProperty("servidor_url")).getPort();
        HttpServer servidor = ServidorLicenca.inicia(porta);
        try {
            ClienteStatusJson status = new ValidacaoServiceImpl().valida(MaximaConfig.getInstance().getProperty("chave"));
            assertEquals("400", status.getStatus());
            assertEquals("", status.getCnpj());
        } finally {
            // Runs in finally so the port is freed even when an assertion fails; the argument 0
            // means stop without waiting for open exchanges.
            servidor.stop(0);
        }
    }
}
