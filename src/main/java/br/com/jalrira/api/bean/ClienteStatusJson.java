package br.com.jalrira.api.bean;

/**
 * Retorno do servidor de licenças: status (100 em dia, 200 em dia com aviso, 400 bloqueado,
 * 999 cancelado, 500 falha de comunicação), motivo e dados do cliente.
 */
public class ClienteStatusJson {

    private String cliente;
    private String cnpj;
    private String motivo;
    private String status;

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
