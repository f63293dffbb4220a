/*
 * Builds and signs the XML of a cancellation event for an NFC-e. geraXml takes three values from
 * the note: the access key with its check digit, and the authorization protocol, plus the reason
 * passed in. It has gerarDadosCancelamento assemble the fincatto event batch, turns that into text
 * and passes it to the A3 signer with the alias and password from the configuration. The
 * environment comes from the nfambiente property, and any failure is logged and rethrown wrapped
 * in a new Exception.
 */
package br.com.jalrira.nfce.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.fiscal.certificado.AssinaturaDigitalA3;
import br.com.jalrira.fiscal.certificado.MaximaCertificado;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.nfe.controller.NotaFiscalCancelaXml;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.NotaFiscalChaveParser;
import com.fincatto.documentofiscal.nfe400.classes.evento.cancelamento.NFEnviaEventoCancelamento;
import com.fincatto.documentofiscal.nfe400.classes.evento.cancelamento.NFEventoCancelamento;
import com.fincatto.documentofiscal.nfe400.classes.evento.cancelamento.NFInfoCancelamento;
import com.fincatto.documentofiscal.nfe400.classes.evento.cancelamento.NFInfoEventoCancelamento;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NFCeCancelamentoXml {

    private static final String DESCRICAO_EVENTO = "Cancelamento";
    /**
     * Used for the layout version of the cancellation info, the event, its info block and the
     * batch alike.
     */
    private static final BigDecimal VERSAO_LEIAUTE = new BigDecimal("1.00");
    /**
     * Event code put both in the event info and in its id.
     */
    private static final String EVENTO_CANCELAMENTO = "110111";

    public String geraXml(NFCeCabecalho nf, String motivo, Configuracao conf) throws Exception {
            try {
            NFeConfigMaxima config = new NFeConfigMaxima(conf);
            // The certificate is loaded before the XML is built and signed.
            new MaximaCertificado().loadCertificado(conf.getAliasCertificado(),conf.getSenhaCertificado());
            String xml = gerarDadosCancelamento(nf.getChaveAcesso() + nf.getDigitoChaveAcesso(), nf.getProtocolo(), motivo).toString();
            // Every newline in the generated XML becomes '#', so the signer receives a single-line
            // string.
            xml = xml.replace("\n", "#");
            AssinaturaDigitalA3 assinatura = new AssinaturaDigitalA3();
            xml = assinatura.assinaCancNFe(xml, config.getCertificadoA3Senha(), conf.getAliasCertificado());
            return xml;
        } catch (Exception ex) {
            Logger.getLogger(NotaFiscalCancelaXml.class.getSimpleName()).log(Level.SEVERE, null, ex);
            throw new Exception(ex);
        }
    }
    
    private NFEnviaEventoCancelamento gerarDadosCancelamento(final String chaveAcesso, final String numeroProtocolo, final String motivo) {
        final NotaFiscalChaveParser chaveParser = new NotaFiscalChaveParser(chaveAcesso);
        final NFInfoCancelamento cancelamento = new NFInfoCancelamento();
        cancelamento.setDescricaoEvento(DESCRICAO_EVENTO);
        cancelamento.setVersao(VERSAO_LEIAUTE);
        cancelamento.setJustificativa(motivo);
        cancelamento.setProtocoloAutorizacao(numeroProtocolo);

        final NFInfoEventoCancelamento infoEvento = new NFInfoEventoCancelamento();
        // Production is the default; only a nfambiente value equal to homologacao, ignoring case,
        // switches to homologation, so a missing or misspelled property targets production.
        DFAmbiente ambiente = DFAmbiente.PRODUCAO;
        if(MaximaConfig.getInstance().getProperty("nfambiente") != null) {
            if(MaximaConfig.getInstance().getProperty("nfambiente").equalsIgnoreCase("homologacao"))
                ambiente = DFAmbiente.HOMOLOGACAO;
        }
        infoEvento.setAmbiente(ambiente);
        infoEvento.setChave(chaveAcesso);
        infoEvento.setCnpj(chaveParser.getCnpjEmitente());
        infoEvento.setDataHoraEvento(ZonedDateTime.now());
        // For a key K this gives "ID110111" + K + "01"; the trailing 01 and the sequence number
        // set on the next line both use 1.
        infoEvento.setId(String.format("ID%s%s0%s", EVENTO_CANCELAMENTO, chaveAcesso, "1"));
        infoEvento.setNumeroSequencialEvento(1);
        infoEvento.setOrgao(chaveParser.getNFUnidadeFederativa());
        infoEvento.setCodigoEvento(EVENTO_CANCELAMENTO);
        infoEvento.setVersaoEvento(VERSAO_LEIAUTE);
        infoEvento.setCancelamento(cancelamento);

        final NFEventoCancelamento evento = new NFEventoCancelamento();
        evento.setInfoEvento(infoEvento);
        evento.setVersao(VERSAO_LEIAUTE);

        final NFEnviaEventoCancelamento enviaEvento = new NFEnviaEventoCancelamento();
        enviaEvento.setEvento(Collections.singletonList(evento));
        // The batch id is the current time in milliseconds, so two calls in the same millisecond
        // get the same id.
        enviaEvento.setIdLote(Long.toString(System.currentTimeMillis()));
        enviaEvento.setVersao(VERSAO_LEIAUTE);
        return enviaEvento;
    }
}
