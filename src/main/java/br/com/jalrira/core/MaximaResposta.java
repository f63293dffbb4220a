/*
 * Immutable pair of an outcome flag, which may be null, and a message.
 */
package br.com.jalrira.core;

public class MaximaResposta {

    private final Boolean sucesso;
    private final String mensagem;

    public MaximaResposta(Boolean sucesso, String mensagem) {
        this.sucesso = sucesso;
        this.mensagem = mensagem;
    }

    public Boolean getSucesso() {
        return sucesso;
    }

    public String getMensagem() {
        return mensagem;
    }
}
