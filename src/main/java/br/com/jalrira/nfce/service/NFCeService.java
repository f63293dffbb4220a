/*
 * Declares the NFC-e operations that work on an NFCeCabecalho header: saving, cancelling, status
 * lookup, deletion and printing, plus numbering, voiding and XML download keyed only by a series
 * string. Every method except lista declares MaximaException for failures.
 */
package br.com.jalrira.nfce.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.nfce.modelo.NFCeDestinatario;
import br.com.jalrira.nfce.modelo.NFCeDetalhe;
import br.com.jalrira.nfce.modelo.NFCeEmitente;
import br.com.jalrira.nfce.modelo.NFCePagamento;

import java.time.LocalDateTime;
import java.util.List;

public interface NFCeService {

    NFCeCabecalho salva(NFCeCabecalho modelo) throws MaximaException;
    NFCeCabecalho cancela(NFCeCabecalho modelo) throws MaximaException;
    /**
     * This save overload also takes the issuer, recipient, item lines, payments, the originating
     * product sale and the configuration, so a whole document can be handed over in one call.
     */
    NFCeCabecalho salva(NFCeCabecalho nfeCabecalho, NFCeEmitente nfeEmitente, 
        NFCeDestinatario nfeDestinatario, List<NFCeDetalhe> nfeDetalhes, 
        List<NFCePagamento> nfePagamentos, 
        VendaProduto vendaProduto, 
        Configuracao conf) throws MaximaException;
    NFCeCabecalho consultaStatus(NFCeCabecalho modelo) throws MaximaException;
    void inutiliza(String serie) throws MaximaException;
    void downloadXml(String serie) throws MaximaException;
    /**
     * Numbering is keyed by series, the same string that inutiliza and downloadXml receive.
     */
    Integer getProximoNumero(String serie) throws MaximaException;
    void delete(NFCeCabecalho modelo) throws MaximaException;
    /**
     * Unlike the other methods, lista declares no checked exception.
     */
    List<NFCeCabecalho> lista(LocalDateTime dataInicio, LocalDateTime dataFim, String modelo);
    void imprime(NFCeCabecalho nfce, Configuracao configuracao) throws MaximaException;
}
