/*
 * Builds and signs a recipient-manifestation event for an electronic invoice and returns it as an
 * XML string. geraXml loads the certificate named in the configuration and asks
 * gerarDadosManifestacaoDestinatario for the event object. It then turns that object into text,
 * replaces its line breaks and passes it to an A3 signer with the configured password and alias.
 * gerarDadosManifestacaoDestinatario fills a one-event batch: the environment comes from the
 * nfambiente property, the event code and description come from the given type, and every layout
 * version comes from VERSAO_LEIAUTE.
 */
package br.com.jalrira.nfe.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.fiscal.certificado.AssinaturaDigitalA3;
import br.com.jalrira.fiscal.certificado.MaximaCertificado;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe400.classes.evento.manifestacaodestinatario.NFEnviaEventoManifestacaoDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.evento.manifestacaodestinatario.NFEventoManifestacaoDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.evento.manifestacaodestinatario.NFInfoEventoManifestacaoDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.evento.manifestacaodestinatario.NFInfoManifestacaoDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.evento.manifestacaodestinatario.NFTipoEventoManifestacaoDestinatario;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotaFiscalManifestacaoDestinatarioXml {

    /**
     * Shared by the info block, the event info, the event and the batch, so all four carry the
     * same layout version.
     */
    private static final BigDecimal VERSAO_LEIAUTE = new BigDecimal("1.00");

    public String geraXml(final String chaveAcesso, final NFTipoEventoManifestacaoDestinatario tipoEvento, final String motivo, final String cnpj, Configuracao conf) throws Exception {
        try {
            NFeConfigMaxima config = new NFeConfigMaxima(conf);
            MaximaCertificado certificado = new MaximaCertificado();
            certificado.loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
            // o evento gerado é sempre o de ciência da emissão
            String xml = this.gerarDadosManifestacaoDestinatario(chaveAcesso, NFTipoEventoManifestacaoDestinatario.CIENCIA_DA_EMISSAO, motivo, cnpj).toString();
            System.out.println("XML MANIFEST: " + xml);
            // Each '\n' becomes '#' before signing, so the text handed to the signer holds no '\n'
            // characters.
            xml = xml.replace("\n", "#");
            return new AssinaturaDigitalA3().assinaCancNFe(xml, config.getCertificadoA3Senha(), conf.getAliasCertificado());
        } catch (final Exception e) {
            Logger.getLogger(NotaFiscalCancelaXml.class.getSimpleName()).log(Level.SEVERE, null, e);
            throw new Exception(e);
        }
    }

    public NFEnviaEventoManifestacaoDestinatario gerarDadosManifestacaoDestinatario(final String chaveAcesso, final NFTipoEventoManifestacaoDestinatario tipoEvento, final String motivo, final String cnpj) {

        final NFInfoManifestacaoDestinatario manifestacaoDestinatario = new NFInfoManifestacaoDestinatario();
        manifestacaoDestinatario.setDescricaoEvento(tipoEvento.getDescricao());
        manifestacaoDestinatario.setVersao(NotaFiscalManifestacaoDestinatarioXml.VERSAO_LEIAUTE);
        manifestacaoDestinatario.setJustificativa(null);
        DFAmbiente ambiente = DFAmbiente.PRODUCAO;
        // Production is the default. Only a nfambiente value equal to homologacao ignoring case,
        // for example HOMOLOGACAO, switches to homologation, and a missing property keeps
        // production.
        if (MaximaConfig.getInstance().getProperty("nfambiente") != null
                && MaximaConfig.getInstance().getProperty("nfambiente").equalsIgnoreCase("homologacao")) {
            ambiente = DFAmbiente.HOMOLOGACAO;
        }
        final NFInfoEventoManifestacaoDestinatario infoEvento = new NFInfoEventoManifestacaoDestinatario();
        infoEvento.setAmbiente(ambiente);
        infoEvento.setChave(chaveAcesso);
        infoEvento.setCnpj(cnpj);
        infoEvento.setDataHoraEvento(ZonedDateTime.now());
        // The id is ID, then the event code, then the access key, then the digits 01, which match
        // the sequence number 1 set just below.
        infoEvento.setId(String.format("ID%s%s0%s", tipoEvento.getCodigo(), chaveAcesso, "1"));
        infoEvento.setNumeroSequencialEvento(1);
        infoEvento.setOrgao(DFUnidadeFederativa.RFB);
        infoEvento.setCodigoEvento(tipoEvento.getCodigo());
        infoEvento.setVersaoEvento(NotaFiscalManifestacaoDestinatarioXml.VERSAO_LEIAUTE);
        infoEvento.setManifestacaoDestinatario(manifestacaoDestinatario);

        final NFEventoManifestacaoDestinatario evento = new NFEventoManifestacaoDestinatario();
        evento.setInfoEvento(infoEvento);
        evento.setVersao(NotaFiscalManifestacaoDestinatarioXml.VERSAO_LEIAUTE);

        final NFEnviaEventoManifestacaoDestinatario enviaEvento = new NFEnviaEventoManifestacaoDestinatario();
        enviaEvento.setEvento(Collections.singletonList(evento));
        // The batch id is the current time in epoch milliseconds, so two batches built in the same
        // millisecond share an id.
        enviaEvento.setIdLote(Long.toString(ZonedDateTime.now().toInstant().toEpochMilli()));
        enviaEvento.setVersao(NotaFiscalManifestacaoDestinatarioXml.VERSAO_LEIAUTE);

        return enviaEvento;
    }

}
