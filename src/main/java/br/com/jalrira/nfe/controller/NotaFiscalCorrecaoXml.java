/*
 * Builds and signs the XML for a correction-letter event on an issued NF-e. geraXml loads the
 * certificate named in the Configuracao and asks gerarDadosCartaCorrecao for a one-event batch
 * object built from the note's full access key. It then turns that object into XML and returns the
 * A3-signed string, which is the kind of signed text the service's correcao method sends. Any
 * failure is logged and rethrown wrapped in a plain Exception.
 */
package br.com.jalrira.nfe.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.fiscal.certificado.AssinaturaDigitalA3;
import br.com.jalrira.fiscal.certificado.MaximaCertificado;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;

import com.fincatto.documentofiscal.nfe400.NotaFiscalChaveParser;
import com.fincatto.documentofiscal.nfe400.classes.evento.NFEvento;
import com.fincatto.documentofiscal.nfe400.classes.evento.NFInfoEvento;
import com.fincatto.documentofiscal.nfe400.classes.evento.NFTipoEvento;
import com.fincatto.documentofiscal.nfe400.classes.evento.cartacorrecao.NFEnviaEventoCartaCorrecao;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * XML assinado do evento carta de correção (CC-e) de uma NF-e autorizada.
 */
public class NotaFiscalCorrecaoXml {

    private static final String DESCRICAO_EVENTO = "Carta de Correcao";
    /**
     * One layout version is shared by the event data, its info block, the event and the batch, so
     * changing it changes all four.
     */
    private static final BigDecimal VERSAO_LEIAUTE = new BigDecimal("1.00");
    /**
     * Event type code, written both into the event and into the prefix of the event id.
     */
    private static final String EVENTO_CARTA_CORRECAO = "110110";
    /**
     * Fixed usage-condition text placed verbatim in every event; it ends up inside the signed XML,
     * so any edit changes the signed content.
     */
    private static final String CONDICAO_USO = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, "
            + "de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, "
            + "desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: "
            + "base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; "
            + "II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; "
            + "III - a data de emissao ou de saida.";

    /**
     * Precondition: nf must carry both chaveAcesso and digitoChaveAcesso, which are concatenated
     * into the full key. numeroEvento is unboxed to int, so a null value fails inside the try and
     * comes out as the wrapped exception.
     */
    public String geraXml(NFeCabecalho nf, String motivo, Configuracao conf, Integer numeroEvento) throws Exception {
        try {
            NFeConfigMaxima config = new NFeConfigMaxima(conf);
            // The certificate is loaded before anything is built or signed; the config object
            // created just above also supplies the environment and the A3 password used for
            // signing.
            new MaximaCertificado().loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
            String xml = this.gerarDadosCartaCorrecao(
                    nf.getChaveAcesso() + nf.getDigitoChaveAcesso(),
                    motivo, numeroEvento, config).toString();
            xml = xml.replace("\n", "#");
            return new AssinaturaDigitalA3().assinaCancNFe(xml, config.getCertificadoA3Senha(), conf.getAliasCertificado());
        } catch (Exception e) {
            Logger.getLogger(NotaFiscalCorrecaoXml.class.getName()).log(Level.SEVERE, null, e);
            // The original exception becomes the cause, so callers get a generic Exception whose
            // message is the cause's toString.
            throw new Exception(e);
        }
    }

    private NFEnviaEventoCartaCorrecao gerarDadosCartaCorrecao(String chaveAcesso, String textoCorrecao,
            int numeroSequencial, NFeConfigMaxima config) {

        // The parser reads the issuer's CPF/CNPJ and state out of the access key itself, so the
        // event identifies the issuer and the receiving body without any other input.
        final NotaFiscalChaveParser chaveParser = new NotaFiscalChaveParser(chaveAcesso);

        final NFTipoEvento cartaCorrecao = new NFTipoEvento();
        cartaCorrecao.setVersao(VERSAO_LEIAUTE);
        cartaCorrecao.setDescricaoEvento(DESCRICAO_EVENTO);
        cartaCorrecao.setCondicaoUso(CONDICAO_USO);
        cartaCorrecao.setTextoCorrecao(textoCorrecao);

        final NFInfoEvento infoEvento = new NFInfoEvento();
        infoEvento.setAmbiente(config.getAmbiente());
        infoEvento.setDadosEvento(cartaCorrecao);
        infoEvento.setChave(chaveAcesso);
        infoEvento.setCpf(chaveParser.getCpfEmitente());
        infoEvento.setCnpj(chaveParser.getCnpjEmitente());
        // The timestamp is taken when the object is built, not when it is later sent.
        infoEvento.setDataHoraEvento(ZonedDateTime.now());
        // The id is 'ID' followed by the event type, the full key and the sequence padded to two
        // digits: sequence 1 gives the suffix '01', 12 gives '12', and 100 would give three
        // digits.
        infoEvento.setId(String.format("ID%s%s%02d", EVENTO_CARTA_CORRECAO, chaveAcesso, numeroSequencial));
        infoEvento.setNumeroSequencialEvento(numeroSequencial);
        infoEvento.setOrgao(chaveParser.getNFUnidadeFederativa());
        infoEvento.setTipoEvento(EVENTO_CARTA_CORRECAO);
        infoEvento.setVersaoEvento(VERSAO_LEIAUTE);

        final NFEvento evento = new NFEvento();
        evento.setInfoEvento(infoEvento);
        evento.setVersao(VERSAO_LEIAUTE);

        final NFEnviaEventoCartaCorrecao enviaEvento = new NFEnviaEventoCartaCorrecao();
        // The batch holds exactly one event, and its id is the current time in milliseconds as
        // text.
        enviaEvento.setEvento(Collections.singletonList(evento));
        enviaEvento.setIdLote(Long.toString(System.currentTimeMillis()));
        enviaEvento.setVersao(VERSAO_LEIAUTE);

        return enviaEvento;
    }
}
