/*
 * Spring service that drives the NF-e lifecycle over the repositories. salva persists a header and
 * synchronizes its child rows, getXmlAssinado builds and signs a one-note batch, transmite sends
 * that batch, and consulta reconciles the stored status with SEFAZ. A note moves from EM_DIGITACAO
 * to ENVIADA, then to AUTORIZADA or back to EM_DIGITACAO on rejection, and from AUTORIZADA to
 * CANCELADA through cancela or consulta; correcao records events without changing status. duplica
 * and importa create new notes, number them with getProximoNumero and store them through salva.
 * The remaining methods are read-only queries for listings, SPED totals and reports, with null
 * sums turned into zero.
 */
package br.com.jalrira.nfe.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.fiscal.certificado.AssinaturaDigitalA3;
import br.com.jalrira.fiscal.certificado.MaximaCertificado;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.fiscal.modelo.NFeCobranca;
import br.com.jalrira.fiscal.modelo.NFeDestinatario;
import br.com.jalrira.fiscal.modelo.NFeDetalhe;
import br.com.jalrira.fiscal.modelo.NFeDocumento;
import br.com.jalrira.fiscal.modelo.NFeEmitente;
import br.com.jalrira.fiscal.modelo.NFeEvento;
import br.com.jalrira.fiscal.modelo.NFeInutilizacao;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.fiscal.modelo.NFeTransportadora;
import br.com.jalrira.fiscal.modelo.NFeVeiculo;
import br.com.jalrira.fiscal.modelo.Ncm;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.fiscal.sped.bean.BlocoCRegistro190;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Empresa;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.nfe.controller.NotaFiscalGeraXml;
import br.com.jalrira.nfe.relatorio.bean.RelatorioFiscalProdutoBean;
import br.com.jalrira.nfe.repository.GrupoICMSRepository;
import br.com.jalrira.nfe.repository.NFeCobrancaRepository;
import br.com.jalrira.nfe.repository.NFeDestinatarioRepository;
import br.com.jalrira.nfe.repository.NFeDocumentoRepository;
import br.com.jalrira.nfe.repository.NFeEmitenteRepository;
import br.com.jalrira.nfe.repository.NFeEventoRepository;
import br.com.jalrira.nfe.repository.NFeInutilizacaoRepository;
import br.com.jalrira.nfe.repository.NFeTransportadoraRepository;
import br.com.jalrira.nfe.repository.NFeVeiculoRepository;
import br.com.jalrira.nfe.repository.NotaFiscalItemRepository;
import br.com.jalrira.nfe.repository.NotaFiscalRepository;
import br.com.jalrira.nfe.utils.NFeUtils;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFModelo;
import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.NFFinalidade;
import com.fincatto.documentofiscal.nfe400.classes.NFModalidadeFrete;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFProtocolo;
import com.fincatto.documentofiscal.nfe400.classes.NFTipo;
import com.fincatto.documentofiscal.nfe400.classes.evento.NFEnviaEventoRetorno;
import com.fincatto.documentofiscal.nfe400.classes.evento.NFEventoRetorno;
import com.fincatto.documentofiscal.nfe400.classes.evento.cancelamento.NFEnviaEventoCancelamento;
import com.fincatto.documentofiscal.nfe400.classes.evento.cancelamento.NFProtocoloEventoCancelamento;
import com.fincatto.documentofiscal.nfe400.classes.evento.cartacorrecao.NFEnviaEventoCartaCorrecao;
import com.fincatto.documentofiscal.nfe400.classes.evento.cartacorrecao.NFProtocoloEventoCartaCorrecao;
import com.fincatto.documentofiscal.nfe400.classes.evento.inutilizacao.NFRetornoEventoInutilizacao;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteEnvio;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteEnvioRetorno;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.fincatto.documentofiscal.nfe400.classes.nota.consulta.NFNotaConsultaRetorno;
import com.fincatto.documentofiscal.nfe400.classes.NFIndicadorFormaPagamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFOperacaoConsumidorFinal;
import com.fincatto.documentofiscal.nfe400.webservices.WSFacade;
import com.fincatto.documentofiscal.utils.DFPersister;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class NotaFiscalServiceImpl implements NotaFiscalService {

    /**
     * Date format for the rows built in relatorioProdutos.
     */
    private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @Autowired
    private NotaFiscalRepository notaFiscalRepository;

    @Autowired
    private NotaFiscalItemRepository notaFiscalItemRepository;

    @Autowired
    private NFeEmitenteRepository nFeEmitenteRepository;

    @Autowired
    private NFeDestinatarioRepository nFeDestinatarioRepository;

    @Autowired
    private NFeCobrancaRepository nFeCobrancaRepository;

    @Autowired
    private NFeDocumentoRepository nFeDocumentoRepository;

    @Autowired
    private NFeTransportadoraRepository nFeTransportadoraRepository;

    @Autowired
    private NFeVeiculoRepository nFeVeiculoRepository;

    @Autowired
    private NFeEventoRepository nFeEventoRepository;

    @Autowired
    private NFeInutilizacaoRepository nFeInutilizacaoRepository;

    @Autowired
    private GrupoICMSRepository grupoICMSRepository;

    @Autowired
    private ConfiguracaoRepository configuracaoRepository;

    @Autowired
    private NcmService ncmService;

    /**
     * Used only by duplica, to detach loaded entities before their ids are cleared.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional(readOnly = true)
    public String getXmlAssinado(NFeCabecalho nota) throws MaximaException {
        Configuracao conf = configuracaoRepository.load();
        NFeDestinatario destinatario = getDestinatario(nota);
        if (destinatario == null) {
            throw new MaximaException("AVISO: Destinatário da nota fiscal não informado.");
        }
        NFNota nfNota = new NotaFiscalGeraXml().getNFNota(nota, destinatario, getEmitente(nota), listaProdutos(nota),
                conf, getTransportadora(nota), getVeiculo(nota), listaCobrancas(nota), listaDocumentos(nota),
                grupoICMSRepository.get(DFUnidadeFederativa.valueOfCodigo(destinatario.getUf())));
        NFLoteEnvio lote = new NFLoteEnvio();
        lote.setIndicadorProcessamento(NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO);
        lote.setNotas(Collections.singletonList(nfNota));
        lote.setVersao(NFeConfigMaxima.VERSAO_NFE);
        // The batch id reuses the note number; transmite later receives this same signed string,
        // stores it in xmlTxt and reads the note back from it.
        lote.setIdLote(nfNota.getInfo().getIdentificacao().getNumeroNota());
        return new AssinaturaDigitalA3().assinaEnviNFe(lote.toString(), conf.getSenhaCertificado(), conf.getAliasCertificado());
    }

    @Override
    public NFeCabecalho atualiza(NFeCabecalho nota) {
        return notaFiscalRepository.save(nota);
    }

    /**
     * Envia o lote assinado. A nota fica ENVIADA até o retorno da SEFAZ: se a comunicação falhar, a consulta
     * conclui a autorização; se for rejeitada, volta para digitação.
     */
    @Override
    @Transactional(noRollbackFor = MaximaException.class)
    public NFeCabecalho transmite(NFeCabecalho nota, String xmlAssinado) throws MaximaException {
        Configuracao conf = configuracaoRepository.load();
        NFeCabecalho nfe = carrega(nota);
        // The check uses the reloaded row, so a stale copy held by the caller cannot pass it with
        // an outdated status.
        if (!NFeStatus.EM_DIGITACAO.equals(nfe.getStatusNota())) {
            throw new MaximaException("AVISO: Somente nota fiscal em digitação pode ser transmitida.");
        }
        // The XML is parsed before any status change, so an unreadable XML fails while the note is
        // still EM_DIGITACAO, and autoriza later has the NFNota it needs to wrap.
        NFNota nfNota = notaDoLote(xmlAssinado);
        nfe.setXmlTxt(xmlAssinado);
        nfe.setStatusNota(NFeStatus.ENVIADA);
        // The signed batch and the ENVIADA status are saved before SEFAZ is contacted. Because
        // MaximaException does not roll back here, this state survives a communication failure,
        // and consulta can later rebuild the authorized XML from xmlTxt.
        nfe = notaFiscalRepository.save(nfe);

        WSFacade facade;
        try {
            facade = new WSFacade(new NFeConfigMaxima(conf));
            new MaximaCertificado().loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
        } catch (Exception ex) {
            // falha antes do envio: a nota não chegou à SEFAZ
            Logger.getLogger(NotaFiscalServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            // The send was never attempted, so the note goes back to EM_DIGITACAO with xmlTxt
            // cleared. Wrapping other errors keeps the thrown type MaximaException, which does not
            // roll back the volta save.
            volta(nfe);
            throw ex instanceof MaximaException ? (MaximaException) ex
                    : new MaximaException("AVISO: Falha ao preparar a transmissão da nota fiscal.\n" + ex.getMessage());
        }
        NFLoteEnvioRetorno retorno;
        try {
            retorno = facade.enviaLoteAssinado(xmlAssinado, DFModelo.NFE);
        } catch (Exception ex) {
            // The note stays ENVIADA here: whether SEFAZ received the batch is unknown, so the
            // user is pointed to consulta instead of the status being reset.
            Logger.getLogger(NotaFiscalServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha na comunicação com a SEFAZ ao transmitir a nota fiscal.\n"
                    + "Consulte a nota fiscal para verificar a situação.\n" + ex.getMessage());
        }

        // Status 103 is treated as still processing, so the note stays ENVIADA and is left for a
        // later consulta.
        if ("103".equals(retorno.getStatus())) {
            throw new MaximaException("Lote em processamento. Aguarde alguns minutos e consulte a nota fiscal.");
        }
        // Only a 104 batch reply whose protocol passes autorizada leads to authorization. The
        // reply's signature, protocol info and version are copied into an NFProtocolo for
        // autoriza.
        if ("104".equals(retorno.getStatus()) && retorno.getProtocoloInfo() != null
                && autorizada(retorno.getProtocoloInfo().getStatus())) {
            NFProtocolo protocolo = new NFProtocolo();
            protocolo.setAssinatura(retorno.getAssinatura());
            protocolo.setProtocoloInfo(retorno.getProtocoloInfo());
            protocolo.setVersao(retorno.getVersao());
            return autoriza(nfe, nfNota, protocolo, conf);
        }
        // Any other reply counts as a rejection: the note returns to EM_DIGITACAO, and the message
        // uses the protocol's own status and reason when a protocol is present, falling back to
        // the batch's.
        volta(nfe);
        String motivo = retorno.getProtocoloInfo() != null
                ? retorno.getProtocoloInfo().getStatus() + " - " + retorno.getProtocoloInfo().getMotivo()
                : retorno.getStatus() + " - " + retorno.getMotivo();
        throw new MaximaException("Nota Fiscal Eletrônica REJEITADA.\nMotivo: " + motivo);
    }

    @Override
    @Transactional(noRollbackFor = MaximaException.class)
    public NFeCabecalho consulta(NFeCabecalho nota) throws MaximaException {
        Configuracao conf = configuracaoRepository.load();
        NFeCabecalho nfe = carrega(nota);
        if (nfe.getChaveAcesso() == null || nfe.getChaveAcesso().isEmpty()) {
            throw new MaximaException("AVISO: Nota fiscal sem chave de acesso.");
        }
        NFNotaConsultaRetorno retorno;
        try {
            new MaximaCertificado().loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
            retorno = new WSFacade(new NFeConfigMaxima(conf)).consultaNota(nfe.getChaveAcesso() + nfe.getDigitoChaveAcesso());
        } catch (MaximaException ex) {
            throw ex;
        } catch (Exception ex) {
            Logger.getLogger(NotaFiscalServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha na comunicação com a SEFAZ ao consultar a nota fiscal.\n" + ex.getMessage());
        }
        String status = retorno.getStatus();
        if (autorizada(status)) {
            // An authorization is applied only once, and AUTORIZADA or CANCELADA notes are
            // returned unchanged. Otherwise xmlTxt must still hold the signed batch saved by
            // transmite, because notaDoLote reads the note back from it.
            if (!NFeStatus.AUTORIZADA.equals(nfe.getStatusNota()) && !NFeStatus.CANCELADA.equals(nfe.getStatusNota())) {
                nfe = autoriza(nfe, notaDoLote(nfe.getXmlTxt()), retorno.getProtocolo(), conf);
            }
            return nfe;
        }
        // Statuses 101 and 151 mark the note CANCELADA whatever its stored status was.
        if ("101".equals(status) || "151".equals(status)) {
            nfe.setStatusNota(NFeStatus.CANCELADA);
            return notaFiscalRepository.save(nfe);
        }
        if ("217".equals(status) && NFeStatus.ENVIADA.equals(nfe.getStatusNota())) {
            // não consta na base da SEFAZ: pode ser corrigida e transmitida novamente
            volta(nfe);
        }
        // Every other answer ends in this exception, including 217 after the reset above;
        // noRollbackFor keeps that reset saved.
        throw new MaximaException("AVISO: Nota fiscal não autorizada.\nMotivo: " + status + " - " + retorno.getMotivo());
    }

    @Override
    public NFeCabecalho cancela(NFeCabecalho nota, String xmlCancelamentoAssinado, String justificativa) throws MaximaException {
        Configuracao conf = configuracaoRepository.load();
        NFeCabecalho nfe = carrega(nota);
        if (!NFeStatus.AUTORIZADA.equals(nfe.getStatusNota())) {
            throw new MaximaException("AVISO: Operação permitida somente para nota fiscal autorizada.");
        }
        NFEnviaEventoRetorno retorno = enviaEvento(conf, nfe, xmlCancelamentoAssinado, true);
        // The list is non-empty here because enviaEvento rejects an empty one.
        NFEventoRetorno eventoRetorno = retorno.getEventoRetorno().get(0);
        String xmlEvento;
        try {
            NFProtocoloEventoCancelamento procEvento = new NFProtocoloEventoCancelamento();
            procEvento.setVersao("1.00");
            procEvento.setEventoRetorno(eventoRetorno);
            // Reading the caller's signed XML back yields the exact signed event that is embedded
            // beside the reply.
            procEvento.setEvento(new DFPersister().read(NFEnviaEventoCancelamento.class, xmlCancelamentoAssinado).getEvento().get(0));
            xmlEvento = procEvento.toString();
        } catch (Exception ex) {
            Logger.getLogger(NotaFiscalServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao ler o xml do cancelamento.\n" + ex.getMessage());
        }
        nfe.setStatusNota(NFeStatus.CANCELADA);
        nfe = notaFiscalRepository.save(nfe);
        salvaEvento(nfe, "Cancelamento", eventoRetorno.getInfoEventoRetorno().getNumeroProtocolo(), 1, xmlEvento);
        gravaArquivo(conf, nfe, "-Canc.xml", xmlEvento);
        return nfe;
    }

    @Override
    public NFeCabecalho correcao(NFeCabecalho nota, String xmlCorrecaoAssinado, String texto, Integer numeroEvento) throws MaximaException {
        Configuracao conf = configuracaoRepository.load();
        NFeCabecalho nfe = carrega(nota);
        if (!NFeStatus.AUTORIZADA.equals(nfe.getStatusNota())) {
            throw new MaximaException("AVISO: Carta de correção permitida somente para nota fiscal autorizada.");
        }
        NFEnviaEventoRetorno retorno = enviaEvento(conf, nfe, xmlCorrecaoAssinado, false);
        NFEventoRetorno eventoRetorno = retorno.getEventoRetorno().get(0);
        String xmlEvento;
        try {
            NFProtocoloEventoCartaCorrecao procEvento = new NFProtocoloEventoCartaCorrecao();
            procEvento.setVersao("1.00");
            procEvento.setEventoRetorno(eventoRetorno);
            procEvento.setEvento(new DFPersister().read(NFEnviaEventoCartaCorrecao.class, xmlCorrecaoAssinado).getEvento().get(0));
            xmlEvento = procEvento.toString();
        } catch (Exception ex) {
            Logger.getLogger(NotaFiscalServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao ler o xml da carta de correção.\n" + ex.getMessage());
        }
        // o xml do evento fica no arquivo; xmlCancelamento do evento é reservado ao cancelamento
        salvaEvento(nfe, "Carta de Correção", eventoRetorno.getInfoEventoRetorno().getNumeroProtocolo(), numeroEvento, null);
        gravaArquivo(conf, nfe, "-CCe" + numeroEvento + ".xml", xmlEvento);
        return nfe;
    }

    @Override
    public void inutiliza(String xml) throws MaximaException {
        Configuracao conf = configuracaoRepository.load();
        NFRetornoEventoInutilizacao retorno;
        try {
            new MaximaCertificado().loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
            retorno = new WSFacade(new NFeConfigMaxima(conf)).inutilizaNotaAssinada(xml, DFModelo.NFE);
        } catch (MaximaException ex) {
            throw ex;
        } catch (Exception ex) {
            Logger.getLogger(NotaFiscalServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("Erro: Falha ao inutilizar número da NF-e.\n" + ex.getMessage());
        }
        // A reply without its data block is reported as an error instead of being read.
        if (retorno == null || retorno.getDados() == null) {
            throw new MaximaException("Erro: SEFAZ não retornou o resultado da inutilização.");
        }
        if (!"102".equals(retorno.getDados().getStatus())) {
            throw new MaximaException("Inutilização não homologada.\nMotivo: " + retorno.getDados().getStatus() + " - " + retorno.getDados().getMotivo());
        }
        NFeInutilizacao inutilizacao = new NFeInutilizacao();
        inutilizacao.setAno(retorno.getDados().getAno());
        inutilizacao.setSerie(retorno.getDados().getSerie());
        // Only the initial number of the range is recorded.
        inutilizacao.setNumero(retorno.getDados().getNumeroNFInicial());
        inutilizacao.setProtocolo(retorno.getDados().getNumeroProtocolo());
        inutilizacao.setXml(retorno.toString());
        nFeInutilizacaoRepository.save(inutilizacao);
    }

    @Override
    public NFeCabecalho salva(NFeCabecalho nota, NFeEmitente emitente, NFeDestinatario destinatario,
            List<NFeDetalhe> detalhes, List<NFeCobranca> cobrancas, List<NFeDocumento> documentos,
            NFeTransportadora transportadora, NFeVeiculo veiculo) throws MaximaValidacaoException {

        if (nota == null) {
            throw new MaximaValidacaoException("AVISO: Nota fiscal não informada.");
        }
        if (emitente == null) {
            throw new MaximaValidacaoException("AVISO: Empresa emitente da nota fiscal não configurada.");
        }
        if (destinatario == null) {
            throw new MaximaValidacaoException("AVISO: Destinatário da nota fiscal não informado.");
        }
        if (nota.getNumero() == null || nota.getNumero().trim().isEmpty()) {
            throw new MaximaValidacaoException("AVISO: Número da nota fiscal não informado.");
        }
        // The status check applies only when the id matches a stored row; a header with no id, or
        // an id not found, skips it.
        if (nota.getId() != null) {
            NFeCabecalho gravada = notaFiscalRepository.findById(nota.getId()).orElse(null);
            if (gravada != null && !NFeStatus.EM_DIGITACAO.equals(gravada.getStatusNota())) {
                throw new MaximaValidacaoException("AVISO: Nota fiscal " + gravada.getStatusNota() + " não pode ser alterada.");
            }
        }
        // New headers default to EM_DIGITACAO; a status already set by the caller is kept.
        if (nota.getStatusNota() == null) {
            nota.setStatusNota(NFeStatus.EM_DIGITACAO);
        }
        // The header keeps its own copy of the recipient name; a null name leaves the previous
        // copy in place.
        if (destinatario.getRazaoSocial() != null) {
            nota.setDestinatario(destinatario.getRazaoSocial());
        }
        NFeCabecalho nfe = notaFiscalRepository.save(nota);

        emitente.setNfeCabecalho(nfe);
        nFeEmitenteRepository.save(emitente);
        destinatario.setNfeCabecalho(nfe);
        nFeDestinatarioRepository.save(destinatario);

        List<NFeDetalhe> itens = detalhes == null ? new ArrayList<>() : detalhes;
        removeAusentes(notaFiscalItemRepository.listaProdutos(nfe.getId()), itens, NFeDetalhe::getId, notaFiscalItemRepository::delete);
        // Items are renumbered from 1 in list order on every save; for example, removing the first
        // of three items leaves the other two numbered 1 and 2.
        int numeroItem = 1;
        for (NFeDetalhe item : itens) {
            item.setNfeCabecalho(nfe);
            item.setNumeroItem(numeroItem++);
            notaFiscalItemRepository.save(item);
        }

        List<NFeCobranca> parcelas = cobrancas == null ? new ArrayList<>() : cobrancas;
        removeAusentes(nFeCobrancaRepository.list(nfe.getId()), parcelas, NFeCobranca::getId, nFeCobrancaRepository::delete);
        for (NFeCobranca cobranca : parcelas) {
            cobranca.setNfeCabecalho(nfe);
            nFeCobrancaRepository.save(cobranca);
        }

        List<NFeDocumento> vinculadas = documentos == null ? new ArrayList<>() : documentos;
        removeAusentes(nFeDocumentoRepository.list(nfe.getId()), vinculadas, NFeDocumento::getId, nFeDocumentoRepository::delete);
        for (NFeDocumento documento : vinculadas) {
            documento.setNfeCabecalho(nfe);
            nFeDocumentoRepository.save(documento);
        }

        NFeTransportadora transportadoraGravada = nFeTransportadoraRepository.get(nfe.getId());
        // A note has at most one carrier. The stored one is deleted when none is passed, or when
        // the incoming one has a different id, which includes a new unsaved carrier with a null
        // id.
        if (transportadoraGravada != null && (transportadora == null || !transportadoraGravada.getId().equals(transportadora.getId()))) {
            nFeTransportadoraRepository.delete(transportadoraGravada);
        }
        if (transportadora != null) {
            transportadora.setNfeCabecalho(nfe);
            nFeTransportadoraRepository.save(transportadora);
        }

        NFeVeiculo veiculoGravado = nFeVeiculoRepository.get(nfe.getId());
        // The same single-row rule applies to the vehicle.
        if (veiculoGravado != null && (veiculo == null || !veiculoGravado.getId().equals(veiculo.getId()))) {
            nFeVeiculoRepository.delete(veiculoGravado);
        }
        if (veiculo != null) {
            veiculo.setNfeCabecalho(nfe);
            nFeVeiculoRepository.save(veiculo);
        }
        return nfe;
    }

    @Override
    public NFeCabecalho duplica(NFeCabecalho clone) throws MaximaException {
        NFeCabecalho nfe = carrega(clone);
        NFeEmitente emitente = getEmitente(nfe);
        NFeDestinatario destinatario = getDestinatario(nfe);
        List<NFeDetalhe> itens = listaProdutos(nfe);
        List<NFeCobranca> cobrancas = listaCobrancas(nfe);
        List<NFeDocumento> documentos = listaDocumentos(nfe);
        NFeTransportadora transportadora = getTransportadora(nfe);
        NFeVeiculo veiculo = getVeiculo(nfe);

        // as cópias são gravadas como novos registros
        entityManager.detach(nfe);
        // Because the entity is detached first, clearing the id leaves the stored original
        // untouched and makes salva insert a new row; every child below follows the same pattern.
        nfe.setId(null);
        if (emitente != null) {
            entityManager.detach(emitente);
            emitente.setId(null);
        }
        if (destinatario != null) {
            entityManager.detach(destinatario);
            destinatario.setId(null);
        }
        for (NFeDetalhe item : itens) {
            entityManager.detach(item);
            item.setId(null);
        }
        for (NFeCobranca cobranca : cobrancas) {
            entityManager.detach(cobranca);
            cobranca.setId(null);
        }
        for (NFeDocumento documento : documentos) {
            entityManager.detach(documento);
            documento.setId(null);
        }
        if (transportadora != null) {
            entityManager.detach(transportadora);
            transportadora.setId(null);
        }
        if (veiculo != null) {
            entityManager.detach(veiculo);
            veiculo.setId(null);
        }
        try {
            // The series is kept, and getProximoNumero's validation error is rethrown as the
            // MaximaException this method declares.
            nfe.setNumero(getProximoNumero(nfe.getSerie()).toString());
        } catch (MaximaValidacaoException ex) {
            throw new MaximaException(ex.getMessage());
        }
        // The status is set here so salva keeps EM_DIGITACAO; the fields cleared below are those
        // tied to the original's authorization and files.
        nfe.setStatusNota(NFeStatus.EM_DIGITACAO);
        nfe.setDataEmissao(LocalDate.now());
        nfe.setChaveAcesso(null);
        nfe.setDigitoChaveAcesso(null);
        nfe.setCodigoNumerico(null);
        nfe.setnProt(null);
        nfe.setXmlTxt(null);
        nfe.setXmlFile(null);
        nfe.setImportada(false);
        nfe.setExcluida(false);
        try {
            // With every id null, salva skips the status check, and its removal step finds no
            // stored rows for the new header.
            return salva(nfe, emitente, destinatario, itens, cobrancas, documentos, transportadora, veiculo);
        } catch (MaximaValidacaoException ex) {
            throw new MaximaException(ex.getMessage());
        }
    }

    /**
     * Converte uma venda (somente os itens informados) em nota fiscal de saída em digitação.
     */
    @Override
    public NFeCabecalho importa(VendaProduto venda, List<VendaProdutoItem> itens) throws MaximaException {
        Configuracao conf = configuracaoRepository.load();
        // An NF-e issuing company and a customer with a municipality are both required: their
        // states decide the CFOP, and the emitter and recipient are built from their addresses.
        Empresa empresa = conf == null ? null : conf.getEmpresaNFe();
        if (empresa == null) {
            throw new MaximaException("AVISO: Empresa emitente de NF-e não configurada.");
        }
        Cliente cliente = venda.getCliente();
        if (cliente == null || cliente.getMunicipio() == null) {
            throw new MaximaException("AVISO: Cliente da venda sem cadastro completo (município).");
        }
        // The series comes from the 'nfserie' setting, with '01' as fallback, passed through
        // completaZeroEsquerda with 2; getProximoNumero then parses it as an integer.
        String serie = MaximaUtils.completaZeroEsquerda(
                MaximaConfig.getInstance().getProperty("nfserie", "01"), 2);

        BigDecimal valorDesconto = BigDecimal.ZERO;
        BigDecimal valorProdutos = BigDecimal.ZERO;
        BigDecimal valorTotal = BigDecimal.ZERO;
        // Three running sums over the chosen items only: discount, products value and the items'
        // own totals. Products value is unit price times quantity, rounded per item to 2 places
        // HALF_EVEN, so 3 × 2.335 = 7.005 adds 7.00.
        for (VendaProdutoItem item : itens) {
            valorDesconto = valorDesconto.add(item.getDesconto());
            valorProdutos = valorProdutos.add(item.getPrecoUnitario().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
            valorTotal = valorTotal.add(item.getPrecoTotal());
        }

        NFeCabecalho nfe = new NFeCabecalho();
        nfe.setEmpresa(empresa);
        try {
            nfe.setNumero(getProximoNumero(serie).toString());
        } catch (MaximaValidacaoException ex) {
            throw new MaximaException(ex.getMessage());
        }
        nfe.setSerie(serie);
        nfe.setCodigoModelo("55");
        nfe.setDataEmissao(LocalDate.now());
        nfe.setTipoOperacao(NFTipo.SAIDA);
        nfe.setFinalidadeEmissao(NFFinalidade.NORMAL);
        nfe.setTipoEmissao(NFTipoEmissao.EMISSAO_NORMAL);
        String naturezaOperacao = conf.getNfeNaturezaOperacao();
        // A missing or empty nature of operation falls back to 'VENDA'.
        nfe.setNaturezaOperacao(naturezaOperacao == null || naturezaOperacao.isEmpty() ? "VENDA" : naturezaOperacao);
        nfe.setStatusNota(NFeStatus.EM_DIGITACAO);
        nfe.setValorFrete(BigDecimal.ZERO);
        nfe.setValorDespesasAcessorias(BigDecimal.ZERO);
        nfe.setValorSeguro(BigDecimal.ZERO);
        nfe.setValorDesconto(valorDesconto);
        nfe.setValorTotal(valorTotal);
        nfe.setValorTotalProdutos(valorProdutos);
        // Tax totals start at zero; no tax is computed into the header here.
        nfe.setBaseCalculoIcms(BigDecimal.ZERO);
        nfe.setValorIcms(BigDecimal.ZERO);
        nfe.setBaseCalculoIcmsSt(BigDecimal.ZERO);
        nfe.setValorIcmsSt(BigDecimal.ZERO);
        nfe.setValorIpi(BigDecimal.ZERO);
        nfe.setValorPis(BigDecimal.ZERO);
        nfe.setValorCofins(BigDecimal.ZERO);
        nfe.setConsumidorFinal(NFOperacaoConsumidorFinal.SIM);
        nfe.setCliente(cliente);
        nfe.setCondicaoPagamento(NFIndicadorFormaPagamento.A_VISTA);
        nfe.setModalidadeFrete(NFModalidadeFrete.SEM_OCORRENCIA_TRANSPORTE);
        String informacoes = conf.getInfContNfe() == null ? "" : conf.getInfContNfe();
        if (venda.getObservacao() != null && !venda.getObservacao().isEmpty()) {
            // Additional info joins the configured text, the sale note and the SAT key with '#':
            // configured 'A' and a note 'B' give 'A#B'.
            informacoes += "#" + venda.getObservacao();
        }
        if (venda.getSatCFe() != null) {
            informacoes += "#Cupom SAT: " + venda.getSatCFe().getChaveAcesso();
            // The SAT reference keeps the cupom key with its spaces removed.
            nfe.setCupomSatRef(venda.getSatCFe().getChaveAcesso().replace(" ", ""));
        }
        nfe.setInformacoesAddContribuinte(informacoes);

        // States are compared by abbreviation; getItem uses the result to choose between the
        // in-state and the interstate CFOP.
        boolean mesmoEstado = cliente.getMunicipio().getEstado().getSigla().equals(empresa.getMunicipio().getEstado().getSigla());
        List<NFeDetalhe> detalhes = new ArrayList<>();
        for (VendaProdutoItem v : itens) {
            detalhes.add(getItem(v, venda, mesmoEstado));
        }
        try {
            // The emitter and recipient are new rows built from the company and the customer;
            // carrier, vehicle, billing and linked documents are left empty.
            return salva(nfe, getEmitente(empresa), getDestinatario(cliente), detalhes,
                    new ArrayList<>(), new ArrayList<>(), null, null);
        } catch (MaximaValidacaoException ex) {
            throw new MaximaException(ex.getMessage());
        }
    }

    @Override
    public void delete(NFeCabecalho nota) throws MaximaValidacaoException {
        if (nota == null || nota.getId() == null) {
            return;
        }
        NFeCabecalho nfe = notaFiscalRepository.findById(nota.getId()).orElse(null);
        if (nfe == null) {
            return;
        }
        if (!NFeStatus.EM_DIGITACAO.equals(nfe.getStatusNota())) {
            throw new MaximaValidacaoException("AVISO: Somente nota fiscal em digitação pode ser excluída.");
        }
        nfe.setExcluida(true);
        notaFiscalRepository.save(nfe);
    }

    @Override
    @Transactional(readOnly = true)
    public NFeDestinatario getDestinatario(NFeCabecalho nota) {
        // Returns null for a note without an id instead of querying; the other child lookups below
        // use the same guard, returning null or an empty list.
        return nota == null || nota.getId() == null ? null : nFeDestinatarioRepository.get(nota.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public NFeEmitente getEmitente(NFeCabecalho nota) {
        return nota == null || nota.getId() == null ? null : nFeEmitenteRepository.get(nota.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public NFeCabecalho getById(Long id) throws MaximaValidacaoException {
        // Both a null id and a missing row raise MaximaValidacaoException.
        if (id == null) {
            throw new MaximaValidacaoException("AVISO: Nota fiscal não informada.");
        }
        return notaFiscalRepository.findById(id)
                .orElseThrow(() -> new MaximaValidacaoException("AVISO: Nota fiscal não encontrada."));
    }

    @Override
    @Transactional(readOnly = true)
    public List<NFeDetalhe> listaProdutos(NFeCabecalho nota) {
        return nota == null || nota.getId() == null ? new ArrayList<>() : notaFiscalItemRepository.listaProdutos(nota.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public List<NFeCobranca> listaCobrancas(NFeCabecalho nota) {
        return nota == null || nota.getId() == null ? new ArrayList<>() : nFeCobrancaRepository.list(nota.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public List<NFeDocumento> listaDocumentos(NFeCabecalho nota) {
        return nota == null || nota.getId() == null ? new ArrayList<>() : nFeDocumentoRepository.list(nota.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public List<NFeEvento> listaEventos(NFeCabecalho nota) {
        return nota == null || nota.getId() == null ? new ArrayList<>() : nFeEventoRepository.lista(nota.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public NFeTransportadora getTransportadora(NFeCabecalho nota) {
        return nota == null || nota.getId() == null ? null : nFeTransportadoraRepository.get(nota.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public NFeVeiculo getVeiculo(NFeCabecalho nota) {
        return nota == null || nota.getId() == null ? null : nFeVeiculoRepository.get(nota.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public Integer getProximoNumero(String serie) throws MaximaValidacaoException {
        Integer numeroSerie;
        try {
            numeroSerie = Integer.valueOf(serie.trim());
        } catch (NullPointerException | NumberFormatException ex) {
            throw new MaximaValidacaoException("ERRO: Número de série inválido.");
        }
        List<String> numero = notaFiscalRepository.getUltimoNumero(numeroSerie, PageRequest.of(0, 1));
        if (numero == null || numero.isEmpty() || numero.get(0) == null) {
            return 1;
        }
        try {
            return Integer.parseInt(numero.get(0).trim()) + 1;
        } catch (NumberFormatException ex) {
            throw new MaximaValidacaoException("ERRO: Número da última nota fiscal inválido: " + numero.get(0));
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<NFeCabecalho> lista(LocalDate inicio, LocalDate fim, String filtro) {
        // The free-text filter becomes a LIKE pattern through filtroLike.
        return notaFiscalRepository.lista(inicio, fim, filtroLike(filtro));
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal total(LocalDate inicio, LocalDate fim, String filtro) {
        // A null sum, as when no note matches, is returned as zero.
        return zeroSeNulo(notaFiscalRepository.total(inicio, fim, filtroLike(filtro)));
    }

    @Override
    @Transactional(readOnly = true)
    public List<NFeCabecalho> listaSped(LocalDate dataInicial, LocalDate dataFinal, NFTipo tipo) {
        // The SPED queries below that take a period all pass AUTORIZADA as the status filter.
        return notaFiscalRepository.listaSped(dataInicial, dataFinal, NFeStatus.AUTORIZADA, tipo);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Cliente> listaSpedClientes(LocalDate dataInicial, LocalDate dataFinal) {
        return notaFiscalRepository.listaSpedClientes(dataInicial, dataFinal, NFeStatus.AUTORIZADA);
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> listaSpedTipoUnidade(LocalDate dataInicial, LocalDate dataFinal) {
        return notaFiscalItemRepository.listaTipoUnidade(dataInicial, dataFinal, NFeStatus.AUTORIZADA);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Produto> listaSpedProduto(LocalDate dataInicial, LocalDate dataFinal) {
        return notaFiscalItemRepository.listaProduto(dataInicial, dataFinal, NFeStatus.AUTORIZADA);
    }

    @Override
    @Transactional(readOnly = true)
    public List<BlocoCRegistro190> listaSpedRegistro190(NFeCabecalho notaCabecalho, NFTipo tipo) {
        List<BlocoCRegistro190> retorno = new ArrayList<>();
        // Positional columns, whose order must match the repository query: CST, CFOP, ICMS rate,
        // operation value, ICMS base, ICMS, ST base, ST value, base reduction and IPI. Null
        // amounts become zero, and notaCabecalho must not be null.
        for (Object[] obj : notaFiscalItemRepository.listaSpedRegistro190(notaCabecalho.getId())) {
            BlocoCRegistro190 c190 = new BlocoCRegistro190();
            c190.setCst((String) obj[0]);
            c190.setCfop(String.valueOf(obj[1]));
            c190.setAliquotaIcms(zeroSeNulo((BigDecimal) obj[2]));
            c190.setValorOperacao(zeroSeNulo((BigDecimal) obj[3]));
            c190.setBaseCalculoIcms(zeroSeNulo((BigDecimal) obj[4]));
            c190.setValorIcms(zeroSeNulo((BigDecimal) obj[5]));
            c190.setBaseCalculoIcmsST(zeroSeNulo((BigDecimal) obj[6]));
            c190.setValorIcmsST(zeroSeNulo((BigDecimal) obj[7]));
            c190.setReducaoBaseCalculo(zeroSeNulo((BigDecimal) obj[8]));
            c190.setValorIpi(zeroSeNulo((BigDecimal) obj[9]));
            retorno.add(c190);
        }
        return retorno;
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal valorNotasSped(LocalDate dataInicial, LocalDate dataFinal, NFTipo tipo) {
        return zeroSeNulo(notaFiscalRepository.valorNotasSped(dataInicial, dataFinal, NFeStatus.AUTORIZADA, tipo));
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal valorIcmsSped(LocalDate dataInicial, LocalDate dataFinal, NFTipo tipo) {
        return zeroSeNulo(notaFiscalRepository.valorIcmsSped(dataInicial, dataFinal, NFeStatus.AUTORIZADA, tipo));
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal valorIcmsStSped(LocalDate dataInicial, LocalDate dataFinal, NFTipo tipo) {
        return zeroSeNulo(notaFiscalRepository.valorIcmsStSped(dataInicial, dataFinal, NFeStatus.AUTORIZADA, tipo));
    }

    @Override
    @Transactional(readOnly = true)
    public List<NFeCabecalho> relatorio(LocalDate inicio, LocalDate fim, Long clienteId) {
        // A null clienteId selects the query without a customer filter.
        return clienteId == null ? notaFiscalRepository.relatorio(inicio, fim) : notaFiscalRepository.relatorio(inicio, fim, clienteId);
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal valorUfIcmsStSped(LocalDate dataInicial, LocalDate dataFinal, String uf, NFTipo tipo) {
        return zeroSeNulo(notaFiscalRepository.valorUfIcmsStSped(dataInicial, dataFinal, uf, NFeStatus.AUTORIZADA, tipo));
    }

    @Override
    @Transactional(readOnly = true)
    public List<Estado> listaUfIcmsStSped(LocalDate dataInicial, LocalDate dataFinal) {
        return notaFiscalRepository.listaUfIcmsStSped(dataInicial, dataFinal, NFeStatus.AUTORIZADA);
    }

    @Override
    @Transactional(readOnly = true)
    public List<NFeDetalhe> relatorioProdutosMonofasicos(LocalDate dataInicial, LocalDate dataFinal) {
        // Monophasic items are matched by the library's zero-rate monophasic PIS and COFINS codes.
        return notaFiscalItemRepository.monofasicos(dataInicial, dataFinal, NFeStatus.AUTORIZADA,
                NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO.getCodigo(),
                NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO.getCodigo());
    }

    @Override
    @Transactional(readOnly = true)
    public List<RelatorioFiscalProdutoBean> relatorioProdutos(LocalDate dataInicial, LocalDate dataFinal, Boolean apenasAutorizadas) {
        List<Object[]> lista = new ArrayList<>();
        // Only an explicit FALSE runs one query per NFeStatus value and concatenates the results;
        // null or TRUE keeps AUTORIZADA only.
        if (Boolean.FALSE.equals(apenasAutorizadas)) {
            for (NFeStatus status : NFeStatus.values()) {
                lista.addAll(notaFiscalItemRepository.relatorioBean(dataInicial, dataFinal, status));
            }
        } else {
            lista.addAll(notaFiscalItemRepository.relatorioBean(dataInicial, dataFinal, NFeStatus.AUTORIZADA));
        }
        List<RelatorioFiscalProdutoBean> retorno = new ArrayList<>();
        // Positional columns are product, quantity, cost, total, date and note number; null text
        // becomes an empty string and null amounts become zero.
        for (Object[] obj : lista) {
            RelatorioFiscalProdutoBean bean = new RelatorioFiscalProdutoBean();
            bean.setProduto(obj[0] == null ? "" : obj[0].toString().toUpperCase());
            bean.setQuantidade(zeroSeNulo((BigDecimal) obj[1]));
            bean.setCusto(zeroSeNulo((BigDecimal) obj[2]));
            bean.setTotal(zeroSeNulo((BigDecimal) obj[3]));
            bean.setData(obj[4] == null ? "" : ((LocalDate) obj[4]).format(FORMATO_DATA));
            bean.setNota("NF-e: " + obj[5]);
            retorno.add(bean);
        }
        return retorno;
    }

    /**
     * Reloads the header from the database so that status checks use the stored state; an unsaved
     * or missing note raises MaximaException.
     */
    private NFeCabecalho carrega(NFeCabecalho nota) throws MaximaException {
        if (nota == null || nota.getId() == null) {
            throw new MaximaException("AVISO: Nota fiscal não salva.");
        }
        return notaFiscalRepository.findById(nota.getId())
                .orElseThrow(() -> new MaximaException("AVISO: Nota fiscal não encontrada."));
    }

    private static boolean autorizada(String status) {
        // 100: autorizado o uso; 150: autorizado o uso, fora de prazo
        return "100".equals(status) || "150".equals(status);
    }

    /**
     * Reads batch XML back and returns its first note; batches built by getXmlAssinado hold
     * exactly one note.
     */
    private NFNota notaDoLote(String xmlLote) throws MaximaException {
        try {
            NFLoteEnvio lote = new DFPersister().read(NFLoteEnvio.class, xmlLote);
            return lote.getNotas().get(0);
        } catch (Exception ex) {
            Logger.getLogger(NotaFiscalServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao ler o xml assinado da nota fiscal.");
        }
    }

    /**
     * Replaces xmlTxt with the note plus its protocol as a processed NF-e, marks the note
     * AUTORIZADA with the protocol number, saves it and writes the '-NFe.xml' file. After this,
     * xmlTxt no longer holds the batch, which is why consulta skips notes that are already
     * authorized.
     */
    private NFeCabecalho autoriza(NFeCabecalho nfe, NFNota nfNota, NFProtocolo protocolo, Configuracao conf) {
        NFNotaProcessada notaProcessada = new NFNotaProcessada();
        notaProcessada.setVersao(new BigDecimal(NFeConfigMaxima.VERSAO_NFE));
        notaProcessada.setProtocolo(protocolo);
        notaProcessada.setNota(nfNota);
        nfe.setXmlTxt(notaProcessada.toString());
        nfe.setStatusNota(NFeStatus.AUTORIZADA);
        nfe.setnProt(protocolo.getProtocoloInfo().getNumeroProtocolo());
        nfe = notaFiscalRepository.save(nfe);
        gravaArquivo(conf, nfe, "-NFe.xml", nfe.getXmlTxt());
        return nfe;
    }

    /**
     * Returns a note to editing and drops its stored XML, so a new signed batch must be produced
     * before the next transmite.
     */
    private void volta(NFeCabecalho nfe) {
        nfe.setStatusNota(NFeStatus.EM_DIGITACAO);
        nfe.setXmlTxt(null);
        notaFiscalRepository.save(nfe);
    }

    /**
     * Envia um evento assinado (cancelamento ou carta de correção) e confere o retorno da SEFAZ.
     */
    private NFEnviaEventoRetorno enviaEvento(Configuracao conf, NFeCabecalho nfe, String xmlAssinado, boolean cancelamento) throws MaximaException {
        String chave = nfe.getChaveAcesso() + nfe.getDigitoChaveAcesso();
        NFEnviaEventoRetorno retorno;
        try {
            new MaximaCertificado().loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
            WSFacade facade = new WSFacade(new NFeConfigMaxima(conf));
            retorno = cancelamento ? facade.cancelaNotaAssinada(chave, xmlAssinado) : facade.corrigeNotaAssinada(chave, xmlAssinado);
        } catch (MaximaException ex) {
            throw ex;
        } catch (Exception ex) {
            Logger.getLogger(NotaFiscalServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha na comunicação com a SEFAZ.\n" + ex.getMessage());
        }
        // 128: lote de evento processado
        if (retorno.getCodigoStatusReposta() == null || retorno.getCodigoStatusReposta() != 128
                || retorno.getEventoRetorno() == null || retorno.getEventoRetorno().isEmpty()) {
            throw new MaximaException("AVISO: " + retorno.getCodigoStatusReposta() + " - " + retorno.getMotivo());
        }
        // 135: evento registrado e vinculado; 136: registrado, não vinculado; 155: cancelamento fora de prazo
        Integer status = retorno.getEventoRetorno().get(0).getInfoEventoRetorno().getCodigoStatus();
        // Status 155 is accepted only for a cancellation; a correction letter answered with 155 is
        // refused.
        if (status == null || !(status == 135 || status == 136 || (cancelamento && status == 155))) {
            throw new MaximaException("AVISO: " + status + " - " + retorno.getEventoRetorno().get(0).getInfoEventoRetorno().getMotivo());
        }
        return retorno;
    }

    /**
     * Records one event row dated today; the xml argument goes to the xmlCancelamento column and
     * may be null.
     */
    private void salvaEvento(NFeCabecalho nfe, String tipo, String protocolo, Integer numeroSeq, String xml) {
        NFeEvento evento = new NFeEvento();
        evento.setNfeCabecalho(nfe);
        evento.setDataEvento(LocalDate.now());
        evento.setTipoEvento(tipo);
        evento.setProtocolo(protocolo);
        evento.setNumeroSeq(numeroSeq);
        evento.setXmlCancelamento(xml);
        nFeEventoRepository.save(evento);
    }

    /**
     * Grava o xml na pasta de NF-e configurada (caminhoNFe + ano-mês), usada no envio à contabilidade.
     */
    private void gravaArquivo(Configuracao conf, NFeCabecalho nfe, String sufixo, String xml) {
        // Nothing is written without a configured folder or an emission date.
        if (conf == null || conf.getCaminhoNFe() == null || conf.getCaminhoNFe().isEmpty() || nfe.getDataEmissao() == null) {
            return;
        }
        // The month folder is appended directly to caminhoNFe, so the setting needs its trailing
        // separator: '/nfe/' gives '/nfe/<yyyy-MM>/<key+digit>-NFe.xml'.
        String caminho = conf.getCaminhoNFe() + nfe.getDataEmissao().format(DateTimeFormatter.ofPattern("yyyy-MM")) + "/"
                + nfe.getChaveAcesso() + nfe.getDigitoChaveAcesso() + sufixo;
        try {
            NFeUtils.geraArquivoXml(xml, caminho);
        } catch (IOException ex) {
            // An I/O error is only logged, so a failed file write does not undo the status change
            // already saved.
            Logger.getLogger(NotaFiscalServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Deletes each stored row whose id is absent from the incoming list; incoming rows with a null
     * id are new and play no part here. For example, stored ids 1, 2 and 3 with incoming 1, 3 and
     * a new row delete only row 2.
     */
    private static <T> void removeAusentes(List<T> gravados, List<T> atuais, java.util.function.Function<T, Long> id,
            java.util.function.Consumer<T> remove) {
        Set<Long> ids = atuais.stream().map(id).filter(Objects::nonNull).collect(Collectors.toSet());
        for (T gravado : gravados) {
            if (!ids.contains(id.apply(gravado))) {
                remove.accept(gravado);
            }
        }
    }

    /**
     * A blank filter matches everything. A filter that already contains % is used exactly as
     * typed; any other is trimmed and wrapped, so ' abc ' becomes '%abc%'.
     */
    private static String filtroLike(String filtro) {
        if (filtro == null || filtro.trim().isEmpty()) {
            return "%";
        }
        return filtro.contains("%") ? filtro : "%" + filtro.trim() + "%";
    }

    private static BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Builds one note item from a sale item. The CFOP follows the SAT rule or the product's
     * in-state or interstate code, values and quantity are copied from the sale item, and the
     * taxable unit, quantity and unit price mirror the commercial ones.
     */
    private NFeDetalhe getItem(VendaProdutoItem v, VendaProduto venda, boolean mesmoEstado) throws MaximaException {
        Produto produto = v.getProduto();
        NFeDetalhe item = new NFeDetalhe();
        item.setProduto(produto);
        // vendas já registradas em cupom SAT usam sempre o CFOP 5929
        if (venda.getSatCFe() != null) {
            item.setCfop(5929);
        } else {
            item.setCfop(Integer.valueOf(mesmoEstado ? produto.getCfop() : produto.getCfopInterEstad()));
        }
        item.setCodigoProduto(produto.getCodigo());
        item.setNcm(produto.getNcm());
        item.setNomeProduto(v.getDescricao());
        item.setOrigemMercadoria(produto.getOrigem().getCodigo());
        item.setQuantidadeComercial(v.getQuantidade());
        item.setUnidadeComercial(produto.getUnidade().getSigla().toUpperCase());
        item.setValorBrutoProdutos(v.getPrecoTotalBruto());
        item.setValorUnitarioComercial(v.getPrecoUnitario());
        item.setValorTotal(v.getPrecoTotal());
        item.setValorDesconto(v.getDesconto());
        item.setUnidadeTributavel(item.getUnidadeComercial());
        item.setQuantidadeTributavel(item.getQuantidadeComercial());
        item.setValorUnitarioTributacao(item.getValorUnitarioComercial());
        item.setValorSubtotal(v.getPrecoTotal());
        item.setCsosn(produto.getIcmsSN().getCodigo());
        item.setInformacoesAdicionais(v.getObservacao());
        // PIS fields are filled only for the exempt, non-incidence and zero-rate monophasic codes,
        // all with zero base, rate and value; any other code leaves them unset.
        if (produto.getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_ISENTA_CONTRIBUICAO)
                || produto.getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_SEM_INCIDENCIA_CONTRIBUICAO)
                || produto.getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO)) {
            item.setCstPis(produto.getPis().getCodigo());
            item.setValorBaseCalculoPis(BigDecimal.ZERO);
            item.setAliquotaPisPercentual(BigDecimal.ZERO);
            item.setValorPis(BigDecimal.ZERO);
        }
        // The same rule applies to COFINS.
        if (produto.getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_ISENTA_CONTRIBUICAO)
                || produto.getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_SEM_INCIDENCIA_CONTRIBUICAO)
                || produto.getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO)) {
            item.setCstCofins(produto.getCofins().getCodigo());
            item.setBaseCalculoCofins(BigDecimal.ZERO);
            item.setAliquotaCofinsPercentual(BigDecimal.ZERO);
            item.setValorCofins(BigDecimal.ZERO);
        }
        Ncm ncm;
        try {
            // A null or non-numeric NCM counts as not found, so the item is rejected with the
            // product's name.
            ncm = ncmService.loadByNCM(Long.parseLong(item.getNcm()));
        } catch (NullPointerException | NumberFormatException ex) {
            ncm = null;
        }
        if (ncm == null) {
            throw new MaximaException("NCM não encontrado na tabela do banco de dados: " + produto.getNome());
        }
        // Approximate tax amounts are rate percent × item total / 100, to 2 places HALF_UP; a rate
        // of 4.2 on 19.90 gives 0.8358, stored as 0.84.
        item.setTributoNacional(ncm.getAliqNac().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
        item.setTributoEstadual(ncm.getAliqEstadual().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
        return item;
    }

    /**
     * Overload used by importa that builds a new emitter row from the company record, while the
     * other overload loads the stored emitter by note id. The name goes through limitaTexto with
     * 60, fantasy name and phone are set only when present, and the municipality's IBGE code must
     * parse as an integer.
     */
    private NFeEmitente getEmitente(Empresa empresa) {
        NFeEmitente emitente = new NFeEmitente();
        emitente.setBairro(MaximaUtils.getText(empresa.getBairro()));
        emitente.setCep(MaximaUtils.removeCaracteres(empresa.getCep()));
        emitente.setCodigoMunicipio(Integer.parseInt(empresa.getMunicipio().getCodigoIBGE()));
        emitente.setCodigoPais(1058);
        emitente.setCpfCnpj(MaximaUtils.removeCaracteres(empresa.getCpf()));
        if (empresa.getFantasia() != null && !empresa.getFantasia().isEmpty()) {
            emitente.setFantasia(MaximaUtils.getText(empresa.getFantasia()));
        }
        emitente.setIe(MaximaUtils.removeCaracteres(empresa.getRg()));
        emitente.setLogradouro(MaximaUtils.getText(empresa.getEndereco()));
        emitente.setMunicipio(empresa.getMunicipio());
        emitente.setNomeMunicipio(MaximaUtils.getText(empresa.getMunicipio().getNome()));
        emitente.setNomePais("BRASIL");
        emitente.setNumero(MaximaUtils.getText(empresa.getNumero()));
        emitente.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(empresa.getNome()), 60));
        if (empresa.getTelefone() != null && !empresa.getTelefone().isEmpty()) {
            emitente.setTelefone(MaximaUtils.removeCaracteres(empresa.getTelefone()));
        }
        emitente.setUf(empresa.getMunicipio().getEstado().getSigla());
        return emitente;
    }

    /**
     * Builds the recipient from the customer in the same way; complement, e-mail, fantasy name and
     * phone are copied only when non-empty, and the state comes from the customer's municipality.
     */
    private NFeDestinatario getDestinatario(Cliente cliente) {
        NFeDestinatario destinatario = new NFeDestinatario();
        destinatario.setBairro(MaximaUtils.getText(cliente.getBairro()));
        destinatario.setCep(MaximaUtils.removeCaracteres(cliente.getCep()));
        destinatario.setCodigoMunicipio(Integer.parseInt(cliente.getMunicipio().getCodigoIBGE()));
        destinatario.setCodigoPais(1058);
        if (cliente.getComplemento() != null && !cliente.getComplemento().isEmpty()) {
            destinatario.setComplemento(MaximaUtils.getText(cliente.getComplemento()));
        }
        destinatario.setCpfCnpj(MaximaUtils.removeCaracteres(cliente.getCpf()));
        if (cliente.getEmail() != null && !cliente.getEmail().isEmpty()) {
            destinatario.setEmail(MaximaUtils.getText(cliente.getEmail()));
        }
        if (cliente.getFantasia() != null && !cliente.getFantasia().isEmpty()) {
            destinatario.setFantasia(MaximaUtils.getText(cliente.getFantasia()));
        }
        destinatario.setIe(MaximaUtils.removeCaracteres(cliente.getRg()));
        destinatario.setLogradouro(MaximaUtils.getText(cliente.getEndereco()));
        destinatario.setMunicipio(cliente.getMunicipio());
        destinatario.setNomeMunicipio(MaximaUtils.getText(cliente.getMunicipio().getNome()));
        destinatario.setNomePais("BRASIL");
        destinatario.setNumero(MaximaUtils.getText(cliente.getNumero()));
        destinatario.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(cliente.getNome()), 60));
        if (cliente.getTelefone() != null && !cliente.getTelefone().isEmpty()) {
            destinatario.setTelefone(MaximaUtils.removeCaracteres(cliente.getTelefone()));
        }
        destinatario.setUf(cliente.getMunicipio().getEstado().getSigla());
        return destinatario;
    }
}
