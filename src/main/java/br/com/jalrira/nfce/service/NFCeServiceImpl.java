/*
 * Issues and manages NFC-e consumer fiscal notes. It persists a header and its child rows, builds
 * and A3-signs the lote XML, sends it synchronously through WSFacade, and stores the authorized
 * processed XML on the header and on disk. It also queries pending lotes, cancels, voids
 * (inutiliza) number ranges, finds the next number, deletes, lists and prints. Each web-service
 * operation loads the certificate from the Configuracao alias and password, then calls a WSFacade
 * built from NFeConfigMaxima(conf). XML files go in a per-month folder named yyyy-MM under
 * MaximaConfig.getNfceDiretorio(). Repository writes share the class-level transaction, so a
 * thrown MaximaException rolls back the saves made earlier in the same call.
 */
package br.com.jalrira.nfce.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaFile;
import br.com.jalrira.core.MaximaImpressao;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.financeiro.service.CaixaService;
import br.com.jalrira.fiscal.certificado.AssinaturaDigitalA3;
import br.com.jalrira.fiscal.certificado.MaximaCertificado;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.nfce.controller.NFCeCancelamentoXml;
import br.com.jalrira.nfce.controller.NFCeController;
import br.com.jalrira.nfce.controller.NFCeGeraXml;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.nfce.modelo.NFCeDestinatario;
import br.com.jalrira.nfce.modelo.NFCeDetalhe;
import br.com.jalrira.nfce.modelo.NFCeEmitente;
import br.com.jalrira.nfce.modelo.NFCeInutilizacao;
import br.com.jalrira.nfce.modelo.NFCePagamento;
import br.com.jalrira.nfce.print.NFCeImpressao;
import br.com.jalrira.nfce.repository.NFCeDestinatarioRepository;
import br.com.jalrira.nfce.repository.NFCeDetalheRepository;
import br.com.jalrira.nfce.repository.NFCeEmitenteRepository;
import br.com.jalrira.nfce.repository.NFCeInutilizacaoRepository;
import br.com.jalrira.nfce.repository.NFCePagamentoRepository;
import br.com.jalrira.nfce.repository.NFCeRepository;
import br.com.jalrira.nfe.controller.NotaFiscalFormController;

import com.fincatto.documentofiscal.DFModelo;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.NFProtocolo;
import com.fincatto.documentofiscal.nfe400.classes.evento.NFEnviaEventoRetorno;
import com.fincatto.documentofiscal.nfe400.classes.evento.NFEventoRetorno;
import com.fincatto.documentofiscal.nfe400.classes.evento.cancelamento.NFEnviaEventoCancelamento;
import com.fincatto.documentofiscal.nfe400.classes.evento.cancelamento.NFEventoCancelamento;
import com.fincatto.documentofiscal.nfe400.classes.evento.cancelamento.NFProtocoloEventoCancelamento;
import com.fincatto.documentofiscal.nfe400.classes.evento.inutilizacao.NFRetornoEventoInutilizacao;
import com.fincatto.documentofiscal.nfe400.classes.lote.consulta.NFLoteConsultaRetorno;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteEnvio;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteEnvioRetorno;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.fincatto.documentofiscal.nfe400.webservices.WSFacade;
import com.fincatto.documentofiscal.utils.DFPersister;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Rollback is declared for any Exception, checked ones included, so a MaximaException thrown after
 * a rejected send undoes the header, emitente, item and payment rows already saved in salva.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class NFCeServiceImpl implements NFCeService {

    @Autowired
    private NFCeRepository nFCeRepository;

    @Autowired
    private NFCeEmitenteRepository nFCeEmitenteRepository;

    @Autowired
    private NFCeDestinatarioRepository nFCeDestinatarioRepository;

    @Autowired
    private NFCeDetalheRepository nFCeDetalheRepository;

    @Autowired
    private VendaProdutoRepository vendaProdutoRepository;

    @Autowired
    private ConfiguracaoRepository configuracaoRepository;

    @Autowired
    private NFCePagamentoRepository nFCePagamentoRepository;

    @Autowired
    private NFCeInutilizacaoRepository nFCeInutilizacaoRepository;

    /**
     * Used only to increment the NFC-e counter of the sale's cash register once a note is
     * authorized.
     */
    @Autowired
    private CaixaService caixaService;

    /**
     * Persists the header alone, with no XML, signing or sending, and returns the instance that
     * save hands back.
     */
    @Override
    public NFCeCabecalho salva(NFCeCabecalho nfce) throws MaximaException {
        return nFCeRepository.save(nfce);
    }

    /**
     * Needs a non-null emission date, emitente, item and payment lists, a conf holding the
     * certificate alias and password, and a sale whose movimentoCaixa has a caixa. On success it
     * returns the saved header with status AUTORIZADA, the protocol number and the processed XML.
     * Any rejection or failure throws MaximaException.
     */
    @Override
    public NFCeCabecalho salva(NFCeCabecalho nfce, NFCeEmitente emitente, NFCeDestinatario destinatario, List<NFCeDetalhe> itens, List<NFCePagamento> pagamentos,
            VendaProduto vendaProduto, Configuracao conf) throws MaximaException {
        //Cria diretório para armazenamento dos arquivos xml
        String path = null;
        try {
            // The month folder name is appended straight to the root, so the root must end with a
            // separator. mkdir creates only the last level, so the root must already exist. Any
            // exception here, such as a null emission date, becomes the directory warning.
            String diretorioRaiz = MaximaConfig.getNfceDiretorio();
            path = diretorioRaiz + nfce.getDataEmissao().format(DateTimeFormatter.ofPattern("yyyy-MM")) + "/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (Exception e) {
            throw new MaximaException("AVISO: Diretório para emissão de NFC-e não configurado ou inexistente.");
        }

        // The header is saved first so the children below can reference it; the returned instance
        // replaces the argument.
        nfce = nFCeRepository.save(nfce);
        emitente.setnFCeCabecalho(nfce);
        nFCeEmitenteRepository.save(emitente);
        if (destinatario != null) {
            destinatario.setNfceCabecalho(nfce);
            nFCeDestinatarioRepository.save(destinatario);
        }
        // Tax totals are summed from the saved detail rows, so each tributo getter must return a
        // non-null value or add throws. For example, items with national taxes of 1.20 and 0.80
        // give a header total of 2.00.
        BigDecimal tributosNacional = BigDecimal.ZERO;
        BigDecimal tributosEstadual = BigDecimal.ZERO;
        BigDecimal tributosMunicipal = BigDecimal.ZERO;
        for (NFCeDetalhe det : itens) {
            det.setnFCeCabecalho(nfce);
            det = nFCeDetalheRepository.save(det);
            tributosNacional = tributosNacional.add(det.getTributoNacional());
            tributosEstadual = tributosEstadual.add(det.getTributoEstadual());
            tributosMunicipal = tributosMunicipal.add(det.getTributoMunicipal());
        }
        for (NFCePagamento pagamento : pagamentos) {
            pagamento.setnFCeCabecalho(nfce);
            nFCePagamentoRepository.save(pagamento);
        }
        // These totals reach the database with the save after authorization, and they are set
        // before the XML is built so the builder receives a header that carries them.
        nfce.setValorTributosEstadual(tributosEstadual);
        nfce.setValorTributosMunicipal(tributosMunicipal);
        nfce.setValorTributosNacional(tributosNacional);

        NFNota nfceXml = new NFCeGeraXml(conf).getNFCe(nfce, itens, emitente, destinatario, pagamentos);
        List<NFNota> notas = new ArrayList<>();
        notas.add(nfceXml);

        // The lote holds this single note, is processed synchronously and reuses the note number
        // as its lote id; a note numbered 57 travels in lote 57.
        NFLoteEnvio lote = new NFLoteEnvio();
        lote.setIndicadorProcessamento(NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO);
        lote.setNotas(notas);
        lote.setVersao(NFeConfigMaxima.VERSAO_NFE);
        lote.setIdLote(nfceXml.getInfo().getIdentificacao().getNumeroNota());

        AssinaturaDigitalA3 a3 = new AssinaturaDigitalA3();
        // The whole lote text is signed, not just the note, using the certificate chosen by alias
        // and password from conf.
        String documentoAssinado = a3.assinaEnviNFe(lote.toString(), conf.getSenhaCertificado(), conf.getAliasCertificado());

        /**
         * Recupera a nota em formato NFNota para salvar o xml assinado no banco de dados.
         */
        NFNota nfNota = null;
        try {
            // The note wrapped with the protocol further down is this parsed one, not nfceXml. A
            // failure here aborts the emission before anything is sent.
            NFLoteEnvio loteAssinado = new DFPersister().read(NFLoteEnvio.class, documentoAssinado);
            nfNota = loteAssinado.getNotas().get(0);
        } catch (Exception ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao recuperar assinatura do arquivo xml da NFCe.");
        }

        //Altera o xml para contingencia, atualizando a informação suplementar.
        if(nfce.getTipoEmissao().equals(NFTipoEmissao.CONTIGENCIA_OFFLINE)){
            System.out.println("==== CONTINGÊNCIA");
            try {
                lote = new DFPersister().read(NFLoteEnvio.class, documentoAssinado);
                lote.getNotas().get(0).setInfoSuplementar(new NFCeGeraXml(conf).getInfoSuplementar(nfce, lote.getNotas().get(0), emitente));
                documentoAssinado = lote.toString();
                nfNota = lote.getNotas().get(0);
            } catch (Exception ex) {
                Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        try {
            // Keeps a copy of the exact text about to be sent at a fixed path; a write failure is
            // logged and emission continues.
            MaximaFile.escreveTexto("C:/Maxima/nfce/nfce_envia.xml", documentoAssinado);
        } catch (IOException ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
        }

        NFeConfigMaxima nfeConfigMaxima = new NFeConfigMaxima(conf);

        try {
            final WSFacade facade = new WSFacade(nfeConfigMaxima);
            // The certificate is loaded before sending, so key store and certificate errors end up
            // in the catch blocks below before any request goes out.
            MaximaCertificado cert = new MaximaCertificado();
            cert.loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
            System.out.println("==== enviar nfce");
            NFLoteEnvioRetorno retorno = facade.enviaLoteAssinado(documentoAssinado, DFModelo.NFCE);

            System.out.println("=== retorno: "+retorno);
            // The lote status must equal "104" and the protocol status "100"; any other value
            // throws, and the MaximaException catch below rethrows it with the same message.
            if (!retorno.getStatus().equals("104")) {
                throw new MaximaException("AVISO: Falha ao emitir nota fiscal consumidor.");
            }

            if (!retorno.getProtocoloInfo().getStatus().equals("100")) {
                throw new MaximaException("AVISO: Falha ao emitir nota fiscal consumidor.\nMotivo: " + retorno.getProtocoloInfo().getMotivo());
            }

            // The processed note joins the signed note with the returned signature, protocol info
            // and version. Its text is what xmlTxt stores, and imprime later parses it back as
            // NFNotaProcessada.
            NFNotaProcessada notaProcessada = new NFNotaProcessada();
            notaProcessada.setVersao(new BigDecimal(NFeConfigMaxima.VERSAO_NFE));
            NFProtocolo nFProtocolo = new NFProtocolo();
            nFProtocolo.setAssinatura(retorno.getAssinatura());
            nFProtocolo.setProtocoloInfo(retorno.getProtocoloInfo());
            nFProtocolo.setVersao(retorno.getVersao());
            notaProcessada.setProtocolo(nFProtocolo);
            notaProcessada.setNota(nfNota);
            nfce.setXmlTxt(notaProcessada.toString());
            nfce.setStatusNota(NFeStatus.AUTORIZADA);
            nfce.setProtocolo(retorno.getProtocoloInfo().getNumeroProtocolo());
            // Only after authorization is the header saved again, the sale linked to it and the
            // cash register counter incremented.
            nfce = nFCeRepository.save(nfce);
            vendaProduto.setNfce(nfce);
            vendaProdutoRepository.save(vendaProduto);
            caixaService.incrementaNfce(vendaProduto.getMovimentoCaixa().getCaixa().getId());
        } catch (IOException ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao emitir nota fiscal consumidor.");
        } catch (KeyManagementException ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao emitir nota fiscal consumidor.");
        } catch (UnrecoverableKeyException ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao emitir nota fiscal consumidor.");
        } catch (KeyStoreException ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao emitir nota fiscal consumidor.");
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao emitir nota fiscal consumidor.");
        } catch (CertificateException ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha com o certificado digital.");
        } catch (MaximaException ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("================= exception: "+ex.getMessage());
            throw new MaximaException(ex.getMessage());
        } catch (Exception ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao escrever o arquivo xml.");
        }

        if(nfce != null && nfce.getStatusNota().equals(NFeStatus.AUTORIZADA)){
            // The file name is the access key, then its check digit, then "-NCFe.xml"; a write
            // failure is only logged and the authorization stays saved.
            String caminhoArquivo = path+nfce.getChaveAcesso()+nfce.getDigitoChaveAcesso()+"-NCFe.xml";
            try {
                MaximaFile.escreveTexto(caminhoArquivo, nfce.getXmlTxt());
            } catch (IOException ex) {
                Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
         }
        return nfce;
    }

    /**
     * Completes a note sent asynchronously. xmlTxt must still hold the signed lote XML
     * (NFLoteEnvio), because on authorization it is parsed as such and replaced by the processed
     * form.
     */
    @Override
    public NFCeCabecalho consultaStatus(NFCeCabecalho nfce) throws MaximaException {
        if (NFeStatus.AUTORIZADA.equals(nfce.getStatusNota())) {
            return nfce; // autorizada no retorno síncrono do envio: não há lote a consultar (retornoStatus fica nulo)
        }
        //Cria diretório para armazenamento dos arquivos xml
        String path = null;
        try {
            String diretorioRaiz = MaximaConfig.getNfceDiretorio();
            path = diretorioRaiz + nfce.getDataEmissao().format(DateTimeFormatter.ofPattern("yyyy-MM")) + "/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (Exception e) {
            throw new MaximaException("AVISO: Diretório para emissão de NFC-e não configurado ou inexistente.");
        }
        Configuracao conf = this.configuracaoRepository.load();
        // Only a stored return status of "103" leads to the lote query; any other value ends with
        // the "could not query" warning.
        if (nfce.getRetornoStatus().equals("103")) {
            try {
                MaximaCertificado cert = new MaximaCertificado();
                // Certificate failures are wrapped whole in MaximaException, keeping the cause
                // rather than a fixed text.
                cert.loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | MaximaException ex) {
                Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
                throw new MaximaException(ex);
            }
            try {
                final WSFacade facade = new WSFacade(new NFeConfigMaxima(conf));
                // The lote is looked up by the receipt number saved from the original send.
                NFLoteConsultaRetorno retorno2 = facade.consultaLote(nfce.getRecibo(), DFModelo.NFCE);
                // The raw response is written to a fixed path. An IOException from this write ends
                // the query through the IOException catch, with the directory message.
                MaximaFile.escreveTexto("C:/Maxima/nfce_retorno.txt", retorno2.toString());
                // A "105" status asks the user to retry later. This MaximaException passes through
                // the generic catch, which rethrows its message unchanged.
                if (retorno2.getStatus().equals("105")) {
                    throw new MaximaException("Lote em processamento. Aguarde 3 minutos e consulte novamente");
                } else if (retorno2.getProtocolos() != null && retorno2.getProtocolos().get(0).getProtocoloInfo().getStatus().equals("100")) {
                    NFLoteEnvio lote = new DFPersister().read(NFLoteEnvio.class, nfce.getXmlTxt());
                    if (lote != null && lote.getNotas().size() > 0) {
                        NFNotaProcessada notaProcessada = new NFNotaProcessada();
                        notaProcessada.setVersao(new BigDecimal(NFeConfigMaxima.VERSAO_NFE));
                        notaProcessada.setProtocolo(retorno2.getProtocolos().get(0));
                        notaProcessada.setNota(lote.getNotas().get(0));
                        nfce.setXmlTxt(notaProcessada.toString());
                        nfce.setStatusNota(NFeStatus.AUTORIZADA);
                        nfce.setProtocolo(retorno2.getProtocolos().get(0).getProtocoloInfo().getNumeroProtocolo());
                        nfce = nFCeRepository.save(nfce);
                    }
                } else {
                    // On rejection the reason comes from the first protocol when one exists,
                    // otherwise from the lote response itself.
                    if (retorno2.getProtocolos() != null && retorno2.getProtocolos().size() > 0) {
                        throw new MaximaException("Nota Fiscal Eletrônica REJEITADA.\nMotivo:" + retorno2.getProtocolos().get(0).getProtocoloInfo().getMotivo());
                    } else {
                        throw new MaximaException("Nota Fiscal Eletrônica REJEITADA.\nMotivo:" + retorno2.getMotivo());
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
                throw new MaximaException("Diretório para armazenamento da nota fiscal eletrônica não encontrado");
            } catch (Exception ex) {
                Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
                throw new MaximaException(ex.getMessage());
            }
            // Same name pattern as in salva, so it replaces any earlier copy for this note.
            String caminhoArquivo = path+nfce.getChaveAcesso()+nfce.getDigitoChaveAcesso()+"-NCFe.xml";
            try {
                MaximaFile.escreveTexto(caminhoArquivo, nfce.getXmlTxt());
            } catch (IOException ex) {
                Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            throw new MaximaException("AVISO: Não foi possível consultar o cupom fiscal NFCe.");
        }
        return nfce;
    }

    /**
     * The header is reloaded by id, so an id with no row throws from Optional.get. Only a note in
     * status AUTORIZADA can be cancelled.
     */
    @Override
    public NFCeCabecalho cancela(NFCeCabecalho nfce) throws MaximaException {
        nfce = nFCeRepository.findById(nfce.getId()).get();
        Configuracao conf = configuracaoRepository.load();
        String xmlCancelamento;
        if (!nfce.getStatusNota().equals(NFeStatus.AUTORIZADA)) {
            throw new MaximaException("Operação permitida somente para cupom fiscal autorizado");
        }
        String xmlCancelamentoAssinado;
        try {
            //Gera xml do cancelamento
            NFCeCancelamentoXml cancelamentoXml = new NFCeCancelamentoXml();
            // Produces the already signed cancellation event with the fixed reason "Venda
            // cancelada"; any failure here becomes a generic XML error.
            xmlCancelamentoAssinado = cancelamentoXml.geraXml(nfce, "Venda cancelada", conf);
        } catch (Exception ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("ERRO: Falha ao gerar arquivo XML.");
        }
        //--------------- Cancelar
        try {
            NFeConfigMaxima config = new NFeConfigMaxima(conf);
            MaximaCertificado cert = new MaximaCertificado();
            cert.loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
            // The event is sent for the access key followed by its check digit, the same string
            // used in the file names.
            NFEnviaEventoRetorno retorno = new WSFacade(config).cancelaNotaAssinada(nfce.getChaveAcesso() + nfce.getDigitoChaveAcesso(), xmlCancelamentoAssinado);
            // The response code must be 128 and the first event's status 135; otherwise the
            // service's own reason is thrown.
            if (retorno.getCodigoStatusReposta() != 128) {
                throw new MaximaException("AVISO: " + retorno.getMotivo());
            }

            if (retorno.getEventoRetorno().get(0).getInfoEventoRetorno().getCodigoStatus() != 135) {
                throw new MaximaException("AVISO: " + retorno.getEventoRetorno().get(0).getInfoEventoRetorno().getMotivo());
            }

            String protocoloCancelamento = retorno.getEventoRetorno().get(0).getInfoEventoRetorno().getNumeroProtocolo();
            // The stored cancellation XML joins the returned event result with the event parsed
            // back from the signed text, under version "1.00".
            NFProtocoloEventoCancelamento procEvento = new NFProtocoloEventoCancelamento();
            procEvento.setEventoRetorno(retorno.getEventoRetorno().get(0));
            procEvento.setVersao("1.00");
            NFEnviaEventoCancelamento cancelamento = new DFPersister().read(NFEnviaEventoCancelamento.class, xmlCancelamentoAssinado);
            procEvento.setEvento(cancelamento.getEvento().get(0));
            xmlCancelamento = procEvento.toString();
            // The status becomes CANCELADA and is saved together with the cancellation XML.
            nfce.setStatusNota(NFeStatus.CANCELADA);
            nfce.setXmlCancTxt(xmlCancelamento);
            nfce = nFCeRepository.save(nfce);
            nfce.setStatusNota(NFeStatus.CANCELADA);
            nfce = nFCeRepository.save(nfce);
        } catch (Exception ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("Erro ao cancelar cupom fiscal." + ex.getMessage());
        }
        //Grava o xml de cancelamento
        //Cria diretório para armazenamento dos arquivos xml
        String diretorioRaiz = MaximaConfig.getNfceDiretorio();
        // The folder uses the note's emission month, not the cancellation month, so the
        // "-Canc.xml" file sits next to the authorized XML.
        String path = diretorioRaiz + nfce.getDataEmissao().format(DateTimeFormatter.ofPattern("yyyy-MM")) + "/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String caminhoArquivo = path+nfce.getChaveAcesso()+nfce.getDigitoChaveAcesso()+"-Canc.xml";
        try {
            MaximaFile.escreveTexto(caminhoArquivo, xmlCancelamento);
        } catch (IOException ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return nfce;
    }

    /**
     * Receives an already signed inutilização request and sends it as model NFC-e. The folder uses
     * the current month because the request carries no emission date.
     */
    @Override
    public void inutiliza(String xml) throws MaximaException {
        //Cria diretório para armazenamento dos arquivos xml
        String path = null;
        try {
            String diretorioRaiz = MaximaConfig.getNfceDiretorio();
            path = diretorioRaiz + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM")) + "/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (Exception e) {
            throw new MaximaException("AVISO: Diretório para emissão de NFC-e não configurado ou inexistente.");
        }
        Configuracao conf = configuracaoRepository.load();
        NFeConfigMaxima nfeConfigMaxima = new NFeConfigMaxima(conf);
        String xmlRetorno = null;
        String protocolo = null;
        try {
            MaximaCertificado cert = new MaximaCertificado();
            cert.loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
            NFRetornoEventoInutilizacao retorno = new WSFacade(new NFeConfigMaxima(conf)).
                    inutilizaNotaAssinada(xml, DFModelo.NFCE);
            if (retorno != null) {
                // Only status "102" creates an NFCeInutilizacao record, holding the year, series,
                // initial number of the range, protocol and full response XML. Any other status,
                // or a null response, leaves xmlRetorno null and ends in the error below.
                if (retorno.getDados().getStatus().equals("102")) {
                    NFCeInutilizacao inut = new NFCeInutilizacao();
                    inut.setAno(retorno.getDados().getAno());
                    inut.setNumero(retorno.getDados().getNumeroNFInicial());
                    inut.setProtocolo(retorno.getDados().getNumeroProtocolo());
                    inut.setSerie(retorno.getDados().getSerie());
                    inut.setXml(retorno.toString());
                    inut = nFCeInutilizacaoRepository.save(inut);
                    xmlRetorno = inut.getXml();
                    protocolo = inut.getProtocolo();
                }
            }
        } catch (IOException | KeyManagementException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("Erro: Falha ao inutilizar número NFCe.\n" + ex.getMessage());
        } catch (Exception ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("Erro: Falha ao inutilizar número NFCe.\n" + ex.getMessage());
        }
        if (xmlRetorno == null) {
            throw new MaximaException("Erro: Falha ao inutilizar número NFCe.");
        }
        // The file is named after the returned protocol, followed by "-Inut.xml".
        String caminhoArquivo = path+protocolo+"-Inut.xml";
        try {
            MaximaFile.escreveTexto(caminhoArquivo, xmlRetorno);
        } catch (IOException ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void downloadXml(String chaveAcesso) throws MaximaException {
        // Loads only the configuration and the certificate; any failure becomes the certificate
        // warning.
        Configuracao conf = configuracaoRepository.load();
        try {
            MaximaCertificado cert = new MaximaCertificado();
            cert.loadCertificado(conf.getAliasCertificado(), conf.getSenhaCertificado());
        } catch (Exception ex) {
            Logger.getLogger(NFCeServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao carregar o certificado digital.");
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Integer getProximoNumero(String serie) throws MaximaException {
        try {
            // The series must be numeric, and only the first row of a one-row page of authorized
            // numbers is read. A last number of "57" gives 58, no row gives 1, and a non-numeric
            // series or stored number both end in the invalid-series message.
            Integer numeroSerie = Integer.valueOf(serie);
            List<String> numero = nFCeRepository.getUltimoNumero(numeroSerie, NFeStatus.AUTORIZADA, PageRequest.of(0, 1));
            return numero == null || numero.isEmpty() ? 1 : Integer.parseInt(numero.get(0)) + 1;
        } catch (NumberFormatException numberFormatException) {
            throw new MaximaException("ERRO: Número de série inválido.");
        }
    }

    @Override
    public void delete(NFCeCabecalho nfce) throws MaximaException {
        // A null header, one never saved, or one with no row returns silently without touching
        // anything.
        if (nfce == null || nfce.getId() == null) {
            return;
        }
        Optional<NFCeCabecalho> cupom = nFCeRepository.findById(nfce.getId());
        if (!cupom.isPresent()) {
            return;
        }
        nfce = cupom.get();
        // Child rows of emitente, optional destinatario, items and payments are deleted before the
        // header that they reference.
        NFCeEmitente emitente = nFCeEmitenteRepository.get(nfce.getId());
        nFCeEmitenteRepository.delete(emitente);

        NFCeDestinatario destinatario = nFCeDestinatarioRepository.get(nfce.getId());
        if (destinatario != null) {
            nFCeDestinatarioRepository.delete(destinatario);
        }

        List<NFCeDetalhe> produtos = nFCeDetalheRepository.lista(nfce.getId());
        produtos.forEach(produto -> {
            nFCeDetalheRepository.delete(produto);
        });

        List<NFCePagamento> pagamentos = nFCePagamentoRepository.lista(nfce.getId());
        pagamentos.forEach(pgto -> {
            nFCePagamentoRepository.delete(pgto);
        });

        //Limpa e exclui o NFC-> Venda
        VendaProduto vendaProduto = vendaProdutoRepository.getByNFCe(nfce.getId());
        vendaProduto.setNfce(null);
        vendaProdutoRepository.save(vendaProduto);

        nFCeRepository.delete(nfce);
    }

    @Override
    @Transactional(readOnly = true)
    public List<NFCeCabecalho> lista(LocalDateTime dataInicio, LocalDateTime dataFim, String filtro) {
        // The filter is passed twice, once as given and once wrapped for a LIKE match, so "abc"
        // also becomes "%abc%".
        return nFCeRepository.lista(dataInicio, dataFim, filtro, "%" + filtro + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public void imprime(NFCeCabecalho nfce, Configuracao conf) throws MaximaException {
        NFNotaProcessada notaProcessada;
        try {
            // xmlTxt must already hold the processed form written on authorization; the signed
            // lote XML kept while a lote is pending does not parse as NFNotaProcessada.
            notaProcessada =  new DFPersister().read(NFNotaProcessada.class, nfce.getXmlTxt());
        } catch (Exception ex) {
            Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException(
                    "AVISO: Ocorreu um erro ao converter o arquivo xml em objeto para impressão.");
        }
        NFCeImpressao nFCeImpressao = new NFCeImpressao();
        try {
            // Prints the receipt text, the QR code from the supplementary info and a tax line
            // built from the total tax value, which is converted to BigDecimal from its string
            // form. Only validation errors from printing are mapped to the print warning.
            new MaximaImpressao(conf).printCupomNFCe(nFCeImpressao.getTextoCupom(notaProcessada),
                    notaProcessada.getNota().getInfoSuplementar().getQrCode(),
                    nFCeImpressao.getTributosIbpt(new BigDecimal(notaProcessada.getNota().getInfo().getTotal().getIcmsTotal().getValorTotalTributos())));
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Ocorreu um erro ao imprimir cupom fiscal.\n" + ex.getMessage());
        }
    }

}
