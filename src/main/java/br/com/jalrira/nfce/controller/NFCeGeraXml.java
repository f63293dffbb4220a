/*
 * Assembles an NFC-e note (model DFModelo.NFCE) as fincatto nfe400 objects, built from the
 * application's header, item lines, issuer, optional recipient and payment list. getNFCe is the
 * entry point and calls private builders for identification, issuer, recipient, payments,
 * transport, items with their taxes, and totals. It then adds the QR-code group for normal
 * emission. The Configuracao given to the constructor is the only shared state: its regime and
 * presumed-profit flag choose each item's ICMS, PIS and COFINS groups, and it also feeds the
 * environment and the address UF. Totals are copied from the header rather than summed from the
 * items, so any agreement between header and item values comes from the caller.
 */
package br.com.jalrira.nfce.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.nfce.modelo.NFCeDestinatario;
import br.com.jalrira.nfce.modelo.NFCeDetalhe;
import br.com.jalrira.nfce.modelo.NFCeEmitente;
import br.com.jalrira.nfce.modelo.NFCePagamento;
import br.com.jalrira.nfe.controller.NotaFiscalGeraXml;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.DFModelo;
import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.NFEndereco;
import com.fincatto.documentofiscal.nfe400.classes.NFFinalidade;
import com.fincatto.documentofiscal.nfe400.classes.NFIndicadorFormaPagamento;
import com.fincatto.documentofiscal.nfe400.classes.NFModalidadeFrete;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoImpostoTributacaoICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemModalidadeBCICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemModalidadeBCICMSST;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaIPI;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFProcessoEmissor;
import com.fincatto.documentofiscal.nfe400.classes.NFProdutoCompoeValorNota;
import com.fincatto.documentofiscal.nfe400.classes.NFRegimeTributario;
import com.fincatto.documentofiscal.nfe400.classes.NFTipoImpressao;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFIdentificadorLocalDestinoOperacao;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFIndicadorIEDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFIndicadorPresencaComprador;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFMeioPagamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoCartao;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoCobranca;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoEmitente;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoFormaPagamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoICMSTotal;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoIdentificacao;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoInformacoesAdicionais;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItem;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImposto;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoCOFINSAliquota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoCOFINSNaoTributavel;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoCOFINSOutrasOperacoes;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoCOFINSST;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS00;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS10;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS20;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS40;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS60;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS90;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMSSN101;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMSSN102;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMSSN201;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMSSN202;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMSSN500;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMSSN900;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoIPI;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoIPITributado;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoPIS;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoPISAliquota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoPISNaoTributado;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoPISOutrasOperacoes;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoPISST;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemProduto;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoPagamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoResponsavelTecnico;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoSuplementar;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoTotal;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoTransporte;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFTipoIntegracaoPagamento;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state besides the configuration, so one instance can build several notes for the same
 * company; every call creates new library objects.
 */
public class NFCeGeraXml {

    /**
     * Company settings read during every build: regime, presumed-profit flag, municipal
     * registration and the municipality whose state sets the address UF. It is not null-checked
     * here, and the builders dereference it directly.
     */
    private final Configuracao conf;

    public NFCeGeraXml(Configuracao conf) {
        this.conf = conf;
    }

    /**
     * Builds the technical-contact group from fixed literals only; nothing comes from the
     * configuration or the arguments, and each call returns a new object. getNFCe calls it once
     * per note.
     */
    public NFNotaInfoResponsavelTecnico getResponsavelTecnico() {
        NFNotaInfoResponsavelTecnico responsavel = new NFNotaInfoResponsavelTecnico();

        responsavel.setCnpj("00000000000000");
        responsavel.setContatoNome("Exemplo Software Ltda");
        responsavel.setEmail("contato@exemplo.com.br");
        responsavel.setTelefone("11900000000");

        return responsavel;
    }

    /**
     * Requires non-null header, item list, issuer and payment list, since each is dereferenced or
     * iterated; a null recipient only drops the recipient group. The identifier is the access key
     * followed by its check digit, so key "1234" and digit "5" give "12345". Item failures surface
     * as MaximaException. Other runtime errors from the builders, such as a NumberFormatException
     * from the series, propagate unwrapped.
     */
    public NFNota getNFCe(NFCeCabecalho nfce, List<NFCeDetalhe> listDetalhe, NFCeEmitente emitente, NFCeDestinatario destinatario, List<NFCePagamento> pagamentos) throws MaximaException {
        // notaInfo collects every group and is attached to nota only after items and totals are in
        // place, which the QR step further down relies on.
        NFNota nota = new NFNota();
        NFNotaInfo notaInfo = new NFNotaInfo();
        //Chave acesso
        notaInfo.setIdentificador(nfce.getChaveAcesso() + nfce.getDigitoChaveAcesso());
        // versão de layout
        notaInfo.setVersao(new BigDecimal(NFeConfigMaxima.VERSAO_NFE));
        // infNfe -> ide
        notaInfo.setIdentificacao(getIdentificacao(nfce, emitente, conf));
        // infNfe -> emit
        notaInfo.setEmitente(getEmitente(emitente, conf));
        //Destinatario
        notaInfo.setDestinatario(getDestinatario(destinatario));
        //Pagamentos
        notaInfo.setPagamento(getPagamentos(nfce, pagamentos));
        //Parcelas
        notaInfo.setCobranca(getCobranca(nfce));
        //transportes
        notaInfo.setTransporte(getTransporte());
        //Responsavel tecnico
        notaInfo.setInformacaoResposavelTecnico(getResponsavelTecnico());
        //InfoAddContribuinte
        NFNotaInfoInformacoesAdicionais infoAdd = new NFNotaInfoInformacoesAdicionais();
        // Accents are stripped before the null test; missing text becomes empty, so the isEmpty
        // check further down leaves the complementary-info field unset.
        String infAdd = MaximaUtils.removeAcentos(nfce.getInformacoesAddContribuinte());
        if (infAdd == null) {
            infAdd = "";
        }
        // itens
        List<NFNotaInfoItem> itens = new ArrayList<>();
        // Lines are converted in list order, but each item number comes from the line itself, not
        // from its position; an empty list yields a note with no items.
        for (NFCeDetalhe i: listDetalhe) {
            try {
                itens.add(getItem(nfce, destinatario, i, conf));
            } catch (Exception ex) {
                // Any exception from one line is logged and rethrown as MaximaException carrying
                // only its message, so the first failing line aborts the whole note and the
                // original stack trace survives only in the log.
                Logger.getLogger(NotaFiscalGeraXml.class.getName()).log(Level.SEVERE, null, ex);
                throw new MaximaException(ex.getMessage());
            }
        }
        notaInfo.setItens(itens);
        // Totais
        notaInfo.setTotal(getTotal(nfce, listDetalhe));
        // Newlines become '#' before trimming. For example "Troca em 7 dias\nObrigado " becomes
        // "Troca em 7 dias#Obrigado". The additional-info group is attached even when this field
        // stays unset.
        if (!infAdd.isEmpty()) {
            infAdd = infAdd.replace("\n", "#");
            infoAdd.setInformacoesComplementaresInteresseContribuinte(infAdd.trim());
        }
        // infAdd
        notaInfo.setInformacoesAdicionais(infoAdd);
        // monta combinação de notaInfo e notaInfoSuplementar
        nota.setInfo(notaInfo);
        // Must run after setInfo, because getInfoSuplementar reads the environment, the emission
        // type and the totals through nota.getInfo(). For every other emission type, offline
        // contingency included, no QR group is added here.
        if (nfce.getTipoEmissao().equals(NFTipoEmissao.EMISSAO_NORMAL)) {
            nota.setInfoSuplementar(getInfoSuplementar(nfce, nota, emitente));
        }

        return nota;
    }

    /**
     * Chooses the QR base URL and the key-lookup URL for the issuer's state by the note's
     * environment, then builds the parameter string by emission type. It appends the CSC-based
     * hash and stores both URLs. The note must already carry identification and, for non-normal
     * emission, totals and a signature.
     */
    public NFNotaInfoSuplementar getInfoSuplementar(NFCeCabecalho nfce, NFNota nota, NFCeEmitente emitente) {
        NFNotaInfoSuplementar nfnis = new NFNotaInfoSuplementar();
        String qrcode = "";
        String urlConsulta = "";
        String ambiente = "";
        //Define o URL consuta das NFCs, apartir do estado de quem emite a NFC
        if (nota.getInfo().getIdentificacao().getAmbiente().equals(DFAmbiente.HOMOLOGACAO)) {
            // The UF is looked up from the issuer municipality's state abbreviation. Homologation
            // yields the value "2" and every other environment yields "1". The same two strings
            // are reused inside the parameters.
            qrcode = DFUnidadeFederativa.valueOfCodigo(emitente.getMunicipio().getEstado().getSigla()).getQrCodeHomologacao() + "?p=";
            urlConsulta = DFUnidadeFederativa.valueOfCodigo(emitente.getMunicipio().getEstado().getSigla()).getConsultaChaveAcessoHomologacao();
            ambiente = "2";
        } else {
            qrcode = DFUnidadeFederativa.valueOfCodigo(emitente.getMunicipio().getEstado().getSigla()).getQrCodeProducao() + "?p=";
            urlConsulta = DFUnidadeFederativa.valueOfCodigo(emitente.getMunicipio().getEstado().getSigla()).getConsultaChaveAcessoProducao();
            ambiente = "1";
        }

        // Only the CSC identifier goes into the clear parameters; the CSC secret read further down
        // enters only the hash input.
        String nfceCscId = MaximaConfig.getNfceCscId();
        String parametros;
        if (nota.getInfo().getIdentificacao().getTipoEmissao().equals(NFTipoEmissao.EMISSAO_NORMAL)) {
            // Example: key "12345" plus digit "6", homologation and CSC id "000001" give
            // "123456|2|2|000001".
            parametros = nfce.getChaveAcesso() + nfce.getDigitoChaveAcesso() + "|2|" + ambiente + "|" + nfceCscId;
        } else {
            // This path needs the signature, since it reads the signed-info digest value. The day
            // of month is zero-padded to two digits, so day 5 becomes "05". The note total is
            // written with BigDecimal's string form, and the digest is converted by toHex.
            String diaDataEmissao = String.valueOf(nota.getInfo().getIdentificacao().getDataHoraEmissao().getDayOfMonth());
            parametros = nfce.getChaveAcesso() + nfce.getDigitoChaveAcesso() + "|2|" + ambiente + "|" + MaximaUtils.completaZeroEsquerda(diaDataEmissao, 2) + "|"
                    + nota.getInfo().getTotal().getIcmsTotal().getValorTotalNFe()+ "|" + toHex(nota.getAssinatura().getSignedInfo().getReference().getDigestValue()) + "|" + nfceCscId;
        }
        // The trailing "|" separates the parameters from the hash appended when the QR field is
        // set, giving base?p=params|HASH.
        qrcode += parametros + "|";
        //Gera o hash dos parametros com o CSC
        String nfceCsc = MaximaConfig.getNfceCsc();
        // The hash input is the parameter string immediately followed by the CSC secret, with no
        // separator; the result is upper-cased before it goes into the QR field.
        String hexa = NFCeCodigoHash.calcula(parametros + nfceCsc);
        nfnis.setQrCode(qrcode + hexa.toUpperCase());
        nfnis.setUrlConsultaChaveAcesso(urlConsulta);
        return nfnis;
    }
    
    /**
     * Reads the UTF-8 bytes as one non-negative integer (signum 1) and prints it as lowercase hex,
     * left-padded with zeros to at least 40 characters. For example "AB" (bytes 0x41 0x42) becomes
     * 36 zeros followed by "4142"; longer inputs simply yield more digits.
     */
    public String toHex(final String arg) {
        return String.format("%040x", new BigInteger(1, arg.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * Every note gets the "no transport" freight mode and nothing else in this group: no carrier,
     * vehicle or volumes.
     */
    private NFNotaInfoTransporte getTransporte() {
        NFNotaInfoTransporte transporte = new NFNotaInfoTransporte();
        transporte.setModalidadeFrete(NFModalidadeFrete.SEM_OCORRENCIA_TRANSPORTE);
        return transporte;
    }

    private NFNotaInfoCobranca getCobranca(NFCeCabecalho nfe) {
        return null;
    }

    /**
     * Fills the ICMS totals group from header values or fixed zeros.
     */
    private NFNotaInfoTotal getTotal(NFCeCabecalho info, List<NFCeDetalhe> itens) {
        NFNotaInfoTotal total = new NFNotaInfoTotal();
        NFNotaInfoICMSTotal iCMSTotal = new NFNotaInfoICMSTotal();

        iCMSTotal.setBaseCalculoICMS(info.getBaseCalculoIcms());
        iCMSTotal.setBaseCalculoICMSST(info.getBaseCalculoIcmsSt());
        // Starts at zero and is replaced by the header's accessory-expense value under the
        // accessory check further down.
        iCMSTotal.setOutrasDespesasAcessorias(BigDecimal.ZERO);
        iCMSTotal.setValorCOFINS(info.getValorCofins());
        iCMSTotal.setValorICMSDesonerado(BigDecimal.ZERO);
        iCMSTotal.setValorPIS(info.getValorPis());
        if (info.getValorDesconto() != BigDecimal.ZERO) {
            iCMSTotal.setValorTotalDesconto(info.getValorDesconto());
        }

        iCMSTotal.setValorTotalDosProdutosServicos(info.getValorTotalProdutos());
        if (info.getValorFrete() != BigDecimal.ZERO) {
            iCMSTotal.setValorTotalFrete(info.getValorFrete());
        } else {
            iCMSTotal.setValorTotalFrete(BigDecimal.ZERO);
        }
        if (info.getValorDespesasAcessorias() != BigDecimal.ZERO) {
            iCMSTotal.setOutrasDespesasAcessorias(info.getValorDespesasAcessorias());
        }
        // The note total placed here is the same value later read back into the QR parameters for
        // non-normal emission.
        iCMSTotal.setValorTotalNFe(info.getValorTotal());
        // Written as zero here, then overwritten at the end by the header's total-taxes value.
        iCMSTotal.setValorTotalTributos(BigDecimal.ZERO);

        iCMSTotal.setValorTotalICMS(info.getValorIcms());
        iCMSTotal.setValorTotalICMSST(info.getValorIcmsSt());
        // Import duty, insurance, every poverty-fund total, returned IPI and the interstate ICMS
        // sharing totals are fixed at zero; no header field feeds them.
        iCMSTotal.setValorTotalII(BigDecimal.ZERO);
        iCMSTotal.setValorTotalIPI(info.getValorIpi());
        iCMSTotal.setValorTotalSeguro(BigDecimal.ZERO);

        iCMSTotal.setValorTotalFundoCombatePobreza(BigDecimal.ZERO);
        iCMSTotal.setValorTotalFundoCombatePobrezaST(BigDecimal.ZERO);
        iCMSTotal.setValorTotalFundoCombatePobrezaSTRetido(BigDecimal.ZERO);
        iCMSTotal.setValorTotalIPIDevolvido(BigDecimal.ZERO);

        iCMSTotal.setValorICMSFundoCombatePobreza(BigDecimal.ZERO);
        iCMSTotal.setValorICMSPartilhaDestinatario(BigDecimal.ZERO);
        iCMSTotal.setValorICMSPartilhaRementente(BigDecimal.ZERO);
        // This later call replaces the zero set above, so the header's total-taxes value is what
        // the note carries.
        iCMSTotal.setValorTotalTributos(info.getValorTotalTributos());
        total.setIcmsTotal(iCMSTotal);
        return total;
    }

    /**
     * Taxes are built before the product data, so a failing tax lookup stops the line before any
     * product field is read. Exceptions go up to getNFCe's per-item catch.
     */
    private NFNotaInfoItem getItem(NFCeCabecalho nota, NFCeDestinatario destinatario, NFCeDetalhe det, Configuracao conf) throws Exception {
        NFNotaInfoItem item = new NFNotaInfoItem();
        item.setImposto(getImposto(nota, destinatario, det, conf));
        item.setNumeroItem(det.getNumeroItem());
        item.setProduto(getProduto(det));
        String infAdProd = det.getInformacoesAdicionais();
        // The null/isEmpty test runs before trimming, so a value of only spaces passes and is
        // stored as an empty string after trim.
        if (infAdProd != null && !infAdProd.isEmpty()) {
            item.setInformacoesAdicionais(infAdProd.trim());
        }
        return item;
    }

    /**
     * PIS and COFINS each get either their ST group or the regular group, never both. IPI is added
     * only when a CST is given, and ICMS is always set.
     */
    private NFNotaInfoItemImposto getImposto(NFCeCabecalho nota, NFCeDestinatario destinatario, NFCeDetalhe item, Configuracao conf) throws Exception {
        NFNotaInfoItemImposto imposto = new NFNotaInfoItemImposto();
        System.out.println("== Total tributos item: " + item.getValorTotalTributos());
        imposto.setValorTotalTributos(item.getValorTotalTributos());
        // PIS
        if (item.getProduto().getPis() != null
                && item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_SUBSTITUICAO_TRIBUTARIA)) {
            // For substitution-regime PIS, the base is the line's total value and the quantity is
            // the commercial quantity; the rate and the amount are fixed at zero.
            NFNotaInfoItemImpostoPISST pisST = new NFNotaInfoItemImpostoPISST();
            pisST.setQuantidadeVendida(item.getQuantidadeComercial());
            pisST.setValorAliquota(BigDecimal.ZERO);
            pisST.setValorBaseCalculo(item.getValorTotal());
            pisST.setValorTributo(BigDecimal.ZERO);
            imposto.setPisst(pisST);
        } else {
            // getPis may return null, and the PIS field is then set to null.
            imposto.setPis(getPis(item, conf));
        }
        // COFINS
        if (item.getProduto().getCofins() != null
                && item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_SUBSTITUICAO_TRIBUTARIA)) {
            // Same pattern as the PIS ST group: the base is the line total, the quantity is the
            // commercial quantity, and the rate and value are zero.
            NFNotaInfoItemImpostoCOFINSST cofinsST = new NFNotaInfoItemImpostoCOFINSST();
            cofinsST.setPercentualAliquota(BigDecimal.ZERO);
            cofinsST.setQuantidadeVendida(item.getQuantidadeComercial());
            cofinsST.setValorBaseCalculo(item.getValorTotal());
            cofinsST.setValorCOFINS(BigDecimal.ZERO);
            imposto.setCofinsst(cofinsST);
        } else {
            // getCofins may return null, and the COFINS field is then set to null.
            imposto.setCofins(getCofins(item, conf));
        }
        // IPI somente quando houver CST de IPI informado
        if (item.getCstIpi() != null && !item.getCstIpi().isEmpty()) {
            // A CST is present but getIPI can still return null, in which case the IPI field is
            // set to null.
            imposto.setIpi(getIPI(item, conf));
        }
        // icms
        imposto.setIcms(getIcms(item, conf));
        return imposto;
    }

    /**
     * Maps one line to the product group. CFOP, code, description and NCM are dereferenced, so
     * they must be non-null.
     */
    private NFNotaInfoItemProduto getProduto(NFCeDetalhe item) {
        NFNotaInfoItemProduto produto = new NFNotaInfoItemProduto();
        // compõem o valor total do da nota
        produto.setCompoeValorNota(NFProdutoCompoeValorNota.SIM);

        //Dados do produto
        produto.setCfop(item.getCfop().toString().trim());
        // Code and NCM are trimmed as given; the description also has accents removed before
        // trimming.
        produto.setCodigo(item.getCodigoProduto().trim());
        produto.setDescricao(MaximaUtils.removeAcentos(item.getNomeProduto()).trim());
        produto.setNcm(item.getNcm().trim());
        // Commercial quantity is forced to four decimals with banker's rounding, e.g. 1.23456
        // becomes 1.2346. The taxable quantity is passed through unchanged.
        produto.setQuantidadeComercial(item.getQuantidadeComercial().setScale(4, RoundingMode.HALF_EVEN));
        produto.setQuantidadeTributavel(item.getQuantidadeTributavel());
        produto.setUnidadeComercial(item.getUnidadeComercial());
        produto.setUnidadeTributavel(item.getUnidadeTributavel());
        produto.setValorUnitario(item.getValorUnitarioComercial());
        produto.setValorUnitarioTributavel(item.getValorUnitarioTributacao());
        // The gross value is rounded to two decimals with HALF_EVEN, so 10.125 becomes 10.12 and
        // 10.135 becomes 10.14.
        produto.setValorTotalBruto(item.getValorBrutoProdutos().setScale(2, RoundingMode.HALF_EVEN));

        // Freight, discount and other expenses are set only when non-null and strictly positive;
        // zero or negative values leave the field absent.
        if (item.getValorFrete() != null && item.getValorFrete().compareTo(BigDecimal.ZERO) > 0) {
            produto.setValorFrete(item.getValorFrete());
        }
        if (item.getValorDesconto() != null && item.getValorDesconto().compareTo(BigDecimal.ZERO) > 0) {
            produto.setValorDesconto(item.getValorDesconto());
        }
        if (item.getValorOutrasDespesas() != null && item.getValorOutrasDespesas().compareTo(BigDecimal.ZERO) > 0) {
            produto.setValorOutrasDespesasAcessorias(item.getValorOutrasDespesas());
        }
        // CEST
        if (item.getProduto().getCest() != null && !item.getProduto().getCest().isEmpty()) {
            // CEST is copied from the product only when it is non-empty.
            produto.setCodigoEspecificadorSituacaoTributaria(item.getProduto().getCest());
        }
        // Both barcodes always get the literal "SEM GTIN", whatever the product has.
        produto.setCodigoDeBarras("SEM GTIN");
        produto.setCodigoDeBarrasTributavel("SEM GTIN");
        return produto;
    }
    //TODO: IMPLEMENTAR DEMAIS CASOS ICMS

    private NFNotaInfoItemImpostoICMS getIcms(NFCeDetalhe item, Configuracao configuracao) throws Exception {
        // With Simples Nacional the CSOSN chooses the sub-group; otherwise the ICMS CST does. The
        // tests are separate ifs, but they compare against distinct constants, so at most one
        // sub-group is set per call. A code that matches none of them returns this group empty.
        // The code is re-resolved by valueOfCodigo for every test.
        NFNotaInfoItemImpostoICMS icms = new NFNotaInfoItemImpostoICMS();
        /* SIMPLES NACIONAL */
        if (configuracao.getEmpresaNFe().getRegime().equals(NFRegimeTributario.SIMPLES_NACIONAL)) {
            //CSOSN = 102, 103, 300, 400
            if (NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.NAO_TRIBUTADA)
                    || NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SEM_PERMISSAO_CREDITO)
                    || NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.IMUNE)) {
                // One group serves three CSOSN situations; the situation stored is resolved from
                // the item's own code, so each of the three keeps its value.
                NFNotaInfoItemImpostoICMSSN102 icms102 = new NFNotaInfoItemImpostoICMSSN102();
                icms102.setOrigem(item.getProduto().getOrigem());
                icms102.setSituacaoOperacaoSN(NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()));
                icms.setIcmssn102(icms102);
            }
            //CSOSN = 101
            if (NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_COM_PERMISSAO_CREDITO)) {
                // Only the Simples Nacional credit is filled: origin, situation, credit rate and
                // credit amount.
                NFNotaInfoItemImpostoICMSSN101 icms101 = new NFNotaInfoItemImpostoICMSSN101();
                icms101.setOrigem(item.getProduto().getOrigem());
                icms101.setSituacaoOperacaoSN(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_COM_PERMISSAO_CREDITO);
                icms101.setPercentualAliquotaAplicavelCalculoCreditoSN(item.getProduto().getAliquotaCreditoICMS());
                // Credit = rate × line total / 100, to two decimals, HALF_UP. For example 1.86 ×
                // 33.33 = 61.9938, divided by 100 gives 0.619938, stored as 0.62. A null credit
                // rate throws here.
                icms101.setValorCreditoICMSSN(item.getProduto().getAliquotaCreditoICMS().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
                icms.setIcmssn101(icms101);
            }
            //CSOSN = 201
            if (NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SIMPLES_NACIONAL_COM_PERMISSAO_DE_CREDITO_E_COBRANCA_ICMS_SUBSTITUICAO_TRIBUTARIA)) {
                // Carries the same credit calculation as the previous group plus the ST fields:
                // the ST base mode is fixed at value-added margin and the ST base reduction at
                // zero.
                NFNotaInfoItemImpostoICMSSN201 icms201 = new NFNotaInfoItemImpostoICMSSN201();
                icms201.setOrigem(item.getProduto().getOrigem());
                icms201.setPercentualAliquotaAplicavelCalculoCreditoSN(item.getProduto().getAliquotaCreditoICMS());
                icms201.setValorCreditoICMSSN(item.getProduto().getAliquotaCreditoICMS().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
                icms201.setModalidadeBCICMSST(NFNotaInfoItemModalidadeBCICMSST.MARGEM_VALOR_AGREGADO);
                icms201.setPercentualAliquotaImpostoICMSST(item.getAliquotaIcmsSt());
                icms201.setPercentualMargemValorAdicionadoICMSST(item.getPercentualMvaIcmsSt());
                icms201.setPercentualReducaoBCICMSST(BigDecimal.ZERO);
                icms201.setSituacaoOperacaoSN(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SIMPLES_NACIONAL_COM_PERMISSAO_DE_CREDITO_E_COBRANCA_ICMS_SUBSTITUICAO_TRIBUTARIA);
                icms201.setValorBCICMSST(item.getBaseCalculoIcmsSt());
                icms201.setValorICMSST(item.getValorIcmsSt());
                icms.setIcmssn201(icms201);
            }
            //CSOSN = 202  203
            if (NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SIMPLES_NACIONAL_SEM_PERMISSAO_DE_CREDITO_E_COBRANCA_ICMS_SUBSTITUICAO_TRIBUTARIA)) {
                // Same ST fields as the previous group but without any credit fields.
                NFNotaInfoItemImpostoICMSSN202 icms202 = new NFNotaInfoItemImpostoICMSSN202();
                icms202.setOrigem(item.getProduto().getOrigem());
                icms202.setModalidadeBCICMSST(NFNotaInfoItemModalidadeBCICMSST.MARGEM_VALOR_AGREGADO);
                icms202.setPercentualAliquotaImpostoICMSST(item.getAliquotaIcmsSt());
                icms202.setPercentualMargemValorAdicionadoICMSST(item.getPercentualMvaIcmsSt());
                icms202.setPercentualReducaoBCICMSST(BigDecimal.ZERO);
                icms202.setSituacaoOperacaoSN(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SIMPLES_NACIONAL_SEM_PERMISSAO_DE_CREDITO_E_COBRANCA_ICMS_SUBSTITUICAO_TRIBUTARIA);
                icms202.setValorBCICMSST(item.getBaseCalculoIcmsSt());
                icms202.setValorICMSST(item.getValorIcmsSt());
                icms.setIcmssn202(icms202);
            }
            //CSOSN = 500
            if (NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.ICMS_COBRADO_ANTERIORMENTE_POR_SUBSTITUICAO_TRIBUTARIA_SUBSIDIO_OU_POR_ANTECIPACAO)) {
                // Only origin and situation are written; no retained ST values are filled.
                NFNotaInfoItemImpostoICMSSN500 icms500 = new NFNotaInfoItemImpostoICMSSN500();
                icms500.setOrigem(item.getProduto().getOrigem());
                icms500.setSituacaoOperacaoSN(NFNotaSituacaoOperacionalSimplesNacional.ICMS_COBRADO_ANTERIORMENTE_POR_SUBSTITUICAO_TRIBUTARIA_SUBSIDIO_OU_POR_ANTECIPACAO);
                icms.setIcmssn500(icms500);
            }
            //CSOSN = 900
            if (NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.OUTROS)) {
                // The situation is always "others". The own-ICMS and ST blocks are each written
                // only when their base is non-null and positive, so either, both or neither may
                // appear.
                NFNotaInfoItemImpostoICMSSN900 icms900 = new NFNotaInfoItemImpostoICMSSN900();
                icms900.setOrigem(item.getProduto().getOrigem());
                icms900.setSituacaoOperacaoSN(NFNotaSituacaoOperacionalSimplesNacional.OUTROS);
                if (item.getBaseCalculoIcms() != null && item.getBaseCalculoIcms().compareTo(BigDecimal.ZERO) > 0) {
                    // The own-ICMS base mode is fixed at the operation value whenever this block
                    // is filled.
                    icms900.setModalidadeBCICMS(NFNotaInfoItemModalidadeBCICMS.VALOR_OPERACAO);
                    icms900.setValorBCICMS(item.getBaseCalculoIcms());
                    icms900.setPercentualAliquotaImposto(item.getAliquotaIcms());
                    icms900.setValorICMS(item.getValorIcms());
                }
                if (item.getBaseCalculoIcmsSt() != null && item.getBaseCalculoIcmsSt().compareTo(BigDecimal.ZERO) > 0) {
                    // The ST base mode is fixed at value-added margin with a zero reduction; rate,
                    // margin, base and value come from the line.
                    icms900.setModalidadeBCICMSST(NFNotaInfoItemModalidadeBCICMSST.MARGEM_VALOR_AGREGADO);
                    icms900.setPercentualAliquotaImpostoICMSST(item.getAliquotaIcmsSt());
                    icms900.setPercentualMargemValorAdicionadoICMSST(item.getPercentualMvaIcmsSt());
                    icms900.setPercentualReducaoBCICMSST(BigDecimal.ZERO);
                    icms900.setValorBCICMSST(item.getBaseCalculoIcmsSt());
                    icms900.setValorICMSST(item.getValorIcmsSt());
                }
                icms.setIcmssn900(icms900);
            }
        } else {
            /* LUCRO PRESUMIDO OU REAL */
            // cst 90(outros)
            if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.OUTROS)) {
                // CST 90 writes only origin and situation; any ICMS values the line carries are
                // not copied.
                NFNotaInfoItemImpostoICMS90 iCMS90 = new NFNotaInfoItemImpostoICMS90();
                iCMS90.setOrigem(item.getProduto().getOrigem());
                iCMS90.setSituacaoTributaria(NFNotaInfoImpostoTributacaoICMS.OUTROS);
                icms.setIcms90(iCMS90);
            }
            // cst 00(Tributada integralmente)
            if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.TRIBUTACAO_INTEGRALMENTE)) {
                NFNotaInfoItemImpostoICMS00 iCMS00 = new NFNotaInfoItemImpostoICMS00();
                // modBC = Modalidade de determinação da BC do ICMS 0 – Margem Valor Agregado (%);
                // 1 – Pauta (Valor); 2 – Preço Tabelado Máx. (valor); 3 – Valor da operação.
                iCMS00.setModalidadeBCICMS(NFNotaInfoItemModalidadeBCICMS.VALOR_OPERACAO);
                // Rate, base and value are copied from the line as they are; nothing is
                // recalculated.
                iCMS00.setOrigem(item.getProduto().getOrigem());
                iCMS00.setPercentualAliquota(item.getAliquotaIcms());
                iCMS00.setValorBaseCalculo(item.getBaseCalculoIcms());
                iCMS00.setValorTributo(item.getValorIcms());
                iCMS00.setSituacaoTributaria(NFNotaInfoImpostoTributacaoICMS.TRIBUTACAO_INTEGRALMENTE);
                icms.setIcms00(iCMS00);
            }
            // cst 10(Tributada com cobrança do ICMS por substituição tributária)
            if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.TRIBUTADA_COM_COBRANCA_ICMS_POR_SUBSTITUICAO_TRIBUTARIA)) {
                System.out.println("======= ICMS 10 ==========");
                // Carries the own ICMS at operation value plus the ST part with margin-based mode.
                // The ST margin and reduction fields are not filled.
                NFNotaInfoItemImpostoICMS10 iCMS10 = new NFNotaInfoItemImpostoICMS10();
                // modBC = Modalidade de determinação da BC do ICMS 0 – Margem Valor Agregado (%);
                // 1 – Pauta (Valor); 2 – Preço Tabelado Máx. (valor); 3 – Valor da operação.
                iCMS10.setModalidadeBCICMS(NFNotaInfoItemModalidadeBCICMS.VALOR_OPERACAO);
                iCMS10.setOrigem(item.getProduto().getOrigem());
                iCMS10.setPercentualAliquota(item.getAliquotaIcms());
                iCMS10.setValorBaseCalculo(item.getBaseCalculoIcms());
                iCMS10.setValorTributo(item.getValorIcms());
                iCMS10.setSituacaoTributaria(NFNotaInfoImpostoTributacaoICMS.TRIBUTADA_COM_COBRANCA_ICMS_POR_SUBSTITUICAO_TRIBUTARIA);
                iCMS10.setModalidadeBCICMSST(NFNotaInfoItemModalidadeBCICMSST.MARGEM_VALOR_AGREGADO);
                // BC do ICMS ST- valorBaseCalculoTributoST
                iCMS10.setValorBCICMSST(item.getBaseCalculoIcmsSt());
                // Alíquota do imposto do ICMS ST
                iCMS10.setPercentualAliquotaImpostoICMSST(item.getAliquotaIcmsSt());
                // Valor do ICMS ST- valorTributoST
                iCMS10.setValorICMSST(item.getValorIcmsSt());
                icms.setIcms10(iCMS10);
            }
            // cst 20(Tributada com redução de base de cálculo)
            if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.COM_REDUCAO_BASE_CALCULO)) {
                System.out.println("======= ICMS 20 ==========");
                NFNotaInfoItemImpostoICMS20 iCMS20 = new NFNotaInfoItemImpostoICMS20();
                //modalidadeBaseCalculoTributo
                iCMS20.setModalidadeBCICMS(NFNotaInfoItemModalidadeBCICMS.valueOfCodigo(item.getModalidadeBcIcms()));
                iCMS20.setOrigem(item.getProduto().getOrigem());
                iCMS20.setPercentualAliquota(item.getAliquotaIcms());
                iCMS20.setValorBCICMS(item.getBaseCalculoIcms());
                iCMS20.setValorTributo(item.getValorIcms());
                iCMS20.setSituacaoTributaria(NFNotaInfoImpostoTributacaoICMS.COM_REDUCAO_BASE_CALCULO);
                // The base reduction percentage is copied from the line; the base given is used as
                // is, with no reduction applied here.
                iCMS20.setPercentualReducaoBC(item.getTaxaReducaoBcIcms());
                icms.setIcms20(iCMS20);
            }

            // cst 40(Isenta)
            // cst 41(Não tributada)
            if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.ISENTA)
                    || NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.NAO_TRIBUTADO)) {
                // Exempt and non-taxed share one group; the situation is resolved from the line's
                // code, so 40 and 41 stay distinct.
                NFNotaInfoItemImpostoICMS40 iCMS40 = new NFNotaInfoItemImpostoICMS40();
                iCMS40.setOrigem(item.getProduto().getOrigem());
                iCMS40.setSituacaoTributaria(NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()));
                icms.setIcms40(iCMS40);
            }
            // cst 60(ICMS cobrado anteriormente por substituição tributária)
            if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.ICMS_COBRADO_ANTERIORMENTE_POR_SUBSTITUICAO_TRIBUTARIA)) {
                System.out.println("======= ICMS 60 ==========");
                NFNotaInfoItemImpostoICMS60 iCMS60 = new NFNotaInfoItemImpostoICMS60();
                iCMS60.setOrigem(item.getProduto().getOrigem());
                // The situation is taken from the product's ICMS taxation rather than the line's
                // CST. The retained base, retained value and final-consumer ST rate are fixed at
                // zero.
                iCMS60.setSituacaoTributaria(item.getProduto().getTributacaoICMS());
                iCMS60.setValorBCICMSSTRetido(BigDecimal.ZERO);
                iCMS60.setValorICMSSTRetido(BigDecimal.ZERO);
                iCMS60.setPercentualAliquotaICMSSTConsumidorFinal(BigDecimal.ZERO);
                icms.setIcms60(iCMS60);
            }
        }
        return icms;
    }

    /**
     * Returns the COFINS group for a line. The presumed-profit flag decides whether the line's CST
     * code or the product's COFINS situation drives the choice.
     */
    private NFNotaInfoItemImpostoCOFINS getCofins(NFCeDetalhe item, Configuracao conf) {
        System.out.println("***** CONFINS: " + item.getProduto().getCofins());
        // getLucroPresumido is unboxed here, so it must be non-null.
        if (conf.getEmpresaNFe().getLucroPresumido()) {
            NFNotaInfoSituacaoTributariaCOFINS situacaoTributaria = NFNotaInfoSituacaoTributariaCOFINS.valueOfCodigo(item.getCstCofins());
            // Only the two "taxable" situations get the rate group; rate, base and value come from
            // the line.
            if (NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_CUMULATIVO_NAO_CUMULATIVO.equals(situacaoTributaria)
                    || NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_ALIQUOTA_DIFERENCIADA.equals(situacaoTributaria)) {
                NFNotaInfoItemImpostoCOFINS cofins = new NFNotaInfoItemImpostoCOFINS();
                NFNotaInfoItemImpostoCOFINSAliquota aliquota = new NFNotaInfoItemImpostoCOFINSAliquota();
                aliquota.setPercentualAliquota(item.getAliquotaCofinsPercentual());
                aliquota.setSituacaoTributaria(situacaoTributaria);
                aliquota.setValorBaseCalculo(item.getBaseCalculoCofins());
                aliquota.setValor(item.getValorCofins());
                cofins.setAliquota(aliquota);
                return cofins;
            } else {
                // Every other line CST ends here with situation forced to "other operations" but
                // with the line's own rate, base and value, so the CST code itself is not carried
                // over.
                NFNotaInfoItemImpostoCOFINS cofins = new NFNotaInfoItemImpostoCOFINS();
                NFNotaInfoItemImpostoCOFINSOutrasOperacoes cofinsOutrasOperacoes = new NFNotaInfoItemImpostoCOFINSOutrasOperacoes();
                cofinsOutrasOperacoes.setPercentualCOFINS(item.getAliquotaCofinsPercentual());
                cofinsOutrasOperacoes.setSituacaoTributaria(NFNotaInfoSituacaoTributariaCOFINS.OUTRAS_OPERACOES);
                cofinsOutrasOperacoes.setValorBaseCalculo(item.getBaseCalculoCofins());
                cofinsOutrasOperacoes.setValorCOFINS(item.getValorCofins());
                cofins.setOutrasOperacoes(cofinsOutrasOperacoes);
                return cofins;
            }
        } else {
            // This branch calls equals on the product's COFINS situation, so that situation must
            // be non-null. Situations not listed below return null.
            if (item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO)) {
                NFNotaInfoItemImpostoCOFINS pis = new NFNotaInfoItemImpostoCOFINS();
                NFNotaInfoItemImpostoCOFINSNaoTributavel pISNaoTributado = new NFNotaInfoItemImpostoCOFINSNaoTributavel();
                pISNaoTributado.setSituacaoTributaria(item.getProduto().getCofins());
                pis.setNaoTributavel(pISNaoTributado);
                return pis;
            } else if (item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_ISENTA_CONTRIBUICAO)
                    || item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_SEM_INCIDENCIA_CONTRIBUICAO)
                    || item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_ALIQUOTA_ZERO)) {
                // Exempt, no-incidence and zero-rate share the non-taxable group, keeping the
                // product's exact situation.
                NFNotaInfoItemImpostoCOFINS cofins = new NFNotaInfoItemImpostoCOFINS();
                NFNotaInfoItemImpostoCOFINSNaoTributavel cOFINSNaoTributavel = new NFNotaInfoItemImpostoCOFINSNaoTributavel();
                cOFINSNaoTributavel.setSituacaoTributaria(item.getProduto().getCofins());
                cofins.setNaoTributavel(cOFINSNaoTributavel);
                return cofins;
            } else if (item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_CUMULATIVO_NAO_CUMULATIVO)) {
                // The cumulative situation takes rate, base and value from the line.
                NFNotaInfoItemImpostoCOFINS cofins = new NFNotaInfoItemImpostoCOFINS();
                NFNotaInfoItemImpostoCOFINSAliquota aliquota = new NFNotaInfoItemImpostoCOFINSAliquota();
                aliquota.setPercentualAliquota(item.getAliquotaCofinsPercentual());
                aliquota.setSituacaoTributaria(item.getProduto().getCofins());
                aliquota.setValorBaseCalculo(item.getBaseCalculoCofins());
                aliquota.setValor(item.getValorCofins());
                cofins.setAliquota(aliquota);
                return cofins;
            } else if (item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OUTRAS_OPERACOES)) {
                // "Other operations" here is written with rate, base and value all zero, unlike
                // the presumed-profit branch, which copies the line's values.
                NFNotaInfoItemImpostoCOFINS cofins = new NFNotaInfoItemImpostoCOFINS();
                NFNotaInfoItemImpostoCOFINSOutrasOperacoes pISOutrasOperacoes = new NFNotaInfoItemImpostoCOFINSOutrasOperacoes();
                pISOutrasOperacoes.setPercentualCOFINS(BigDecimal.ZERO);
                pISOutrasOperacoes.setSituacaoTributaria(NFNotaInfoSituacaoTributariaCOFINS.OUTRAS_OPERACOES);
                pISOutrasOperacoes.setValorBaseCalculo(BigDecimal.ZERO);
                pISOutrasOperacoes.setValorCOFINS(BigDecimal.ZERO);
                cofins.setOutrasOperacoes(pISOutrasOperacoes);
                return cofins;
            }
            // No matching situation; getImposto stores this null as the COFINS group.
            return null;
        }
    }

    /**
     * Returns the PIS group with the same structure as getCofins, except that the non-presumed
     * branch checks the line's CST code before the product's PIS situation.
     */
    private NFNotaInfoItemImpostoPIS getPis(NFCeDetalhe item, Configuracao conf) {
        if (conf.getEmpresaNFe().getLucroPresumido()) {
            // Resolves the line's PIS CST once; presumed-profit lines never read the product's PIS
            // situation.
            NFNotaInfoSituacaoTributariaPIS situacaoTributaria = NFNotaInfoSituacaoTributariaPIS.valueOfCodigo(item.getCstPis());
            if (NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_CUMULATIVO_NAO_CUMULATIVO.equals(situacaoTributaria)
                    || NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_ALIQUOTA_DIFERENCIADA.equals(situacaoTributaria)) {
                NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
                NFNotaInfoItemImpostoPISAliquota aliquota = new NFNotaInfoItemImpostoPISAliquota();
                aliquota.setPercentualAliquota(item.getAliquotaPisPercentual());
                aliquota.setSituacaoTributaria(NFNotaInfoSituacaoTributariaPIS.valueOfCodigo(item.getCstPis()));
                aliquota.setValorBaseCalculo(item.getValorBaseCalculoPis());
                aliquota.setValorTributo(item.getValorPis());
                pis.setAliquota(aliquota);
                return pis;
            } else {
                // Any non-taxable line CST is written as "other operations" with the line's rate,
                // base and value.
                NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
                NFNotaInfoItemImpostoPISOutrasOperacoes pISOutrasOperacoes = new NFNotaInfoItemImpostoPISOutrasOperacoes();
                pISOutrasOperacoes.setPercentualAliquota(item.getAliquotaPisPercentual());
                pISOutrasOperacoes.setSituacaoTributaria(NFNotaInfoSituacaoTributariaPIS.OUTRAS_OPERACOES);
                pISOutrasOperacoes.setValorBaseCalculo(item.getValorBaseCalculoPis());
                pISOutrasOperacoes.setValorTributo(item.getValorPis());
                pis.setOutrasOperacoes(pISOutrasOperacoes);
                return pis;
            }
        } else {
            // Tested on the line's CST code first, so a taxable line CST gets the rate group
            // whatever the product's situation is.
            if (NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_CUMULATIVO_NAO_CUMULATIVO.equals(NFNotaInfoSituacaoTributariaPIS.valueOfCodigo(item.getCstPis()))
                    || NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_ALIQUOTA_DIFERENCIADA.equals(NFNotaInfoSituacaoTributariaPIS.valueOfCodigo(item.getCstPis()))) {
                NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
                NFNotaInfoItemImpostoPISAliquota aliquota = new NFNotaInfoItemImpostoPISAliquota();
                aliquota.setPercentualAliquota(item.getAliquotaPisPercentual());
                aliquota.setSituacaoTributaria(NFNotaInfoSituacaoTributariaPIS.valueOfCodigo(item.getCstPis()));
                aliquota.setValorBaseCalculo(item.getValorBaseCalculoPis());
                aliquota.setValorTributo(item.getValorPis());
                pis.setAliquota(aliquota);
                return pis;
            } else if (item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO)) {
                NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
                NFNotaInfoItemImpostoPISNaoTributado pISNaoTributado = new NFNotaInfoItemImpostoPISNaoTributado();
                pISNaoTributado.setSituacaoTributaria(item.getProduto().getPis());
                pis.setNaoTributado(pISNaoTributado);
                return pis;
            } else if (item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_ISENTA_CONTRIBUICAO)
                    || item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_SEM_INCIDENCIA_CONTRIBUICAO)
                    || item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_ALIQUOTA_ZERO)) {
                NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
                NFNotaInfoItemImpostoPISNaoTributado pISNaoTributado = new NFNotaInfoItemImpostoPISNaoTributado();
                pISNaoTributado.setSituacaoTributaria(item.getProduto().getPis());
                pis.setNaoTributado(pISNaoTributado);
                return pis;
            } else if (item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_CUMULATIVO_NAO_CUMULATIVO)) {
                NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
                NFNotaInfoItemImpostoPISAliquota aliquota = new NFNotaInfoItemImpostoPISAliquota();
                aliquota.setPercentualAliquota(item.getAliquotaPisPercentual());
                aliquota.setSituacaoTributaria(item.getProduto().getPis());
                aliquota.setValorBaseCalculo(item.getValorBaseCalculoPis());
                aliquota.setValorTributo(item.getValorPis());
                pis.setAliquota(aliquota);
                return pis;
            } else if (item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OUTRAS_OPERACOES)) {
                // Written with all zeros, as in the COFINS counterpart.
                NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
                NFNotaInfoItemImpostoPISOutrasOperacoes pISOutrasOperacoes = new NFNotaInfoItemImpostoPISOutrasOperacoes();
                pISOutrasOperacoes.setPercentualAliquota(BigDecimal.ZERO);
                pISOutrasOperacoes.setSituacaoTributaria(NFNotaInfoSituacaoTributariaPIS.OUTRAS_OPERACOES);
                pISOutrasOperacoes.setValorBaseCalculo(BigDecimal.ZERO);
                pISOutrasOperacoes.setValorTributo(BigDecimal.ZERO);
                pis.setOutrasOperacoes(pISOutrasOperacoes);
                return pis;
            }
            // No situation matched; getImposto stores this null as the PIS group.
            return null;
        }
    }

    /**
     * Gera o grupo de IPI tributado apenas para o CST de outras saídas; nos demais casos retorna nulo.
     */
    private NFNotaInfoItemImpostoIPI getIPI(NFCeDetalhe item, Configuracao conf) {
        // Exact string comparison of the line's CST with the library's code; any other formatting
        // of the same code does not match.
        if (item.getCstIpi().equals(NFNotaInfoSituacaoTributariaIPI.OUTRAS_SAIDAS.getCodigo())) {
            NFNotaInfoItemImpostoIPI ipi = new NFNotaInfoItemImpostoIPI();
            NFNotaInfoItemImpostoIPITributado iPITributado = new NFNotaInfoItemImpostoIPITributado();
            iPITributado.setPercentualAliquota(item.getAliquotaIpi());
            iPITributado.setSituacaoTributaria(NFNotaInfoSituacaoTributariaIPI.OUTRAS_SAIDAS);
            iPITributado.setValorBaseCalculo(item.getBaseCalculoIpi());
            iPITributado.setValorTributo(item.getValorIpi());
            // The framing code is always this fixed value, and the line's rate, base and value are
            // copied unchanged.
            ipi.setCodigoEnquadramento("999");
            ipi.setTributado(iPITributado);
            return ipi;
        }
        return null;
    }

    /**
     * Fills the identification group. The check digit is parsed with Integer.parseInt, so a
     * non-numeric digit throws NumberFormatException. Model, print type, presence, destination and
     * issuer process are fixed values; the environment comes from NFeConfigMaxima.
     */
    private NFNotaInfoIdentificacao getIdentificacao(NFCeCabecalho info, NFCeEmitente emitente, Configuracao conf) throws MaximaException {
        // A new NFeConfigMaxima is built from the configuration on each call and is used here only
        // for the environment.
        NFeConfigMaxima maxima = new NFeConfigMaxima(conf);
        NFNotaInfoIdentificacao ident = new NFNotaInfoIdentificacao();
        ident.setAmbiente(maxima.getAmbiente());    //ambiente - tp_amb - (1 - produção)  (2 - homologação)
        ident.setCodigoMunicipio(emitente.getMunicipio().getCodigoIBGE());    //codigo IBGE do municipio do emitente
        ident.setCodigoRandomico(info.getCodigoNumerico()); //Codigo Numerico (cNF ou cNFNumerico)
        //Data emissão
        ident.setDataHoraEmissao(MaximaDate.convert(info.getDataEmissao())); // dhEmi - Data e hora
        // digito_verificador - cdv
        ident.setDigitoVerificador(Integer.parseInt(info.getDigitoChaveAcesso()));
        // The purpose is remapped through its code into the library enum.
        ident.setFinalidade(NFFinalidade.valueOfCodigo(info.getFinalidadeEmissao().getCodigo())); //finNFe
        ident.setIdentificadorLocalDestinoOperacao(NFIdentificadorLocalDestinoOperacao.OPERACAO_INTERNA);
        ident.setIndicadorPresencaComprador(NFIndicadorPresencaComprador.OPERACAO_PRESENCIAL);
        ident.setModelo(DFModelo.NFCE); //mod, codigo 65
        ident.setNaturezaOperacao(info.getNaturezaOperacao());
        // The note number is trimmed and must be non-null.
        ident.setNumeroNota(info.getNumero().trim());
        ident.setOperacaoConsumidorFinal(info.getConsumidorFinal());
        ident.setProgramaEmissor(NFProcessoEmissor.CONTRIBUINTE);
        // Parsing and re-printing drops leading zeros, so series "001" becomes "1"; a non-numeric
        // series throws NumberFormatException.
        Integer serie = Integer.parseInt(info.getSerie());
        ident.setSerie(serie.toString());
        ident.setTipo(info.getTipoOperacao()); //1-saida, 0-entrada
        ident.setTipoEmissao(info.getTipoEmissao());
        ident.setTipoImpressao(NFTipoImpressao.DANFE_NFCE);
        // Here the UF comes from the issuer's municipality, while getEmitente takes the address UF
        // from the configured company's municipality.
        ident.setUf(DFUnidadeFederativa.valueOfCodigo(emitente.getMunicipio().getEstado().getSigla()));
        ident.setVersaoEmissor("5.10");
        ident.setIndicadorPresencaComprador(NFIndicadorPresencaComprador.OPERACAO_PRESENCIAL);
        // For offline contingency, the contingency time is the moment the note is built, and the
        // justification is always the same fixed sentence.
        if (ident.getTipoEmissao().equals(NFTipoEmissao.CONTIGENCIA_OFFLINE)) {
            ident.setDataHoraContigencia(MaximaDate.convert(LocalDateTime.now()));
            ident.setJustificativaEntradaContingencia("Falha na comunicação com a sefaz por problema de hardware.");
        }
        return ident;
    }

    /**
     * Builds one payment detail per entry, in list order, and sums the change separately. An empty
     * list gives an empty detail list and no change.
     */
    private NFNotaInfoPagamento getPagamentos(NFCeCabecalho nfce, List<NFCePagamento> pagamentos) {
        NFNotaInfoPagamento pgto = new NFNotaInfoPagamento();
        List<NFNotaInfoFormaPagamento> detalhamentoFormasPagamento = new ArrayList<>();
        BigDecimal valorTroco = BigDecimal.ZERO;
        for(NFCePagamento pagamento : pagamentos) {
            NFNotaInfoFormaPagamento formaPagamento = new NFNotaInfoFormaPagamento();
            // Payment means and indicator are resolved through the receiving condition's codes, so
            // the condition, its form and its type must all be present.
            formaPagamento.setMeioPagamento(NFMeioPagamento.valueOfCodigo(pagamento.getCondicaoRecebimento().getFormaPagamento().getCodigoNFe()));
            // The stored amount is the tendered amount, value plus change: 50.00 paid with 10.00
            // change is recorded as 60.00. The change must be non-null here, since add is called
            // on it before the null test below.
            formaPagamento.setValorPagamento(pagamento.getValor().add(pagamento.getValorTroco()));
            formaPagamento.setIndicadorFormaPagamento(NFIndicadorFormaPagamento.valueOfCodigo(pagamento.getCondicaoRecebimento().getTipo().getCodigo()));
            // Debit card, credit card and PIX get a card group marked with separate integration
            // and no further card data.
            if (formaPagamento.getMeioPagamento().equals(NFMeioPagamento.CARTAO_DEBITO) || 
                    formaPagamento.getMeioPagamento().equals(NFMeioPagamento.CARTAO_CREDITO) || formaPagamento.getMeioPagamento().equals(NFMeioPagamento.PIX)) {
                NFNotaInfoCartao inforCartao = new NFNotaInfoCartao();
                inforCartao.setTipoIntegracao(NFTipoIntegracaoPagamento.SEPARADO);
                formaPagamento.setCartao(inforCartao);
            }
            detalhamentoFormasPagamento.add(formaPagamento);
            
            // Only positive change is summed; for example change of 10.00 and 5.00 on two entries
            // gives 15.00.
            if (pagamento.getValorTroco()!= null && pagamento.getValorTroco().compareTo(BigDecimal.ZERO) > 0) {
                valorTroco = valorTroco.add(pagamento.getValorTroco());
            }
        }
        // The change total is written only when positive, so notes without change omit the field.
        if (valorTroco.compareTo(BigDecimal.ZERO) > 0) {
            pgto.setValorTroco(valorTroco);
        }
        pgto.setDetalhamentoFormasPagamento(detalhamentoFormasPagamento);
        return pgto;
    }

    /**
     * A null recipient returns null, and the note then has no recipient group.
     */
    private NFNotaInfoDestinatario getDestinatario(NFCeDestinatario destinatario) {
        if (destinatario == null) {
            return null;
        }
        NFNotaInfoDestinatario dest = new NFNotaInfoDestinatario();
        // The length test runs on the raw value before removeCaracteres strips it: values shorter
        // than 14 characters are stored as CPF, and values of 14 or more as CNPJ.
        if (destinatario.getCpfCnpj().length() < 14) {
            dest.setCpf(MaximaUtils.removeCaracteres(destinatario.getCpfCnpj()));
        } else {
            dest.setCnpj(MaximaUtils.removeCaracteres(destinatario.getCpfCnpj()));
        }
        String razaoSocial;
        // A missing or blank name is replaced by "CONSUMIDOR"; a non-blank name is kept without
        // trimming.
        if (destinatario.getRazaoSocial() == null || destinatario.getRazaoSocial().trim().isEmpty()) {
            razaoSocial = "CONSUMIDOR";
        } else {
            razaoSocial = destinatario.getRazaoSocial();
        }
        dest.setRazaoSocial(razaoSocial);
        // The recipient is always marked as a non-contributor, and no state registration is sent.
        dest.setIndicadorIEDestinatario(NFIndicadorIEDestinatario.NAO_CONTRIBUINTE);
        return dest;
    }

    /**
     * Builds the issuer group from the issuer record, but takes the address UF, municipal
     * registration and regime from the configured company.
     */
    private NFNotaInfoEmitente getEmitente(NFCeEmitente emitente, Configuracao conf) {
        NFEndereco endereco = new NFEndereco();
        endereco.setBairro(MaximaUtils.getText(emitente.getBairro()));
        endereco.setCep(MaximaUtils.removeCaracteres(emitente.getCep()));
        endereco.setCodigoMunicipio(emitente.getMunicipio().getCodigoIBGE());
        // Country code and name are fixed, so every issuer address is domestic.
        endereco.setCodigoPais("1058");
        endereco.setDescricaoMunicipio(MaximaUtils.getText(emitente.getMunicipio().getNome()));
        endereco.setDescricaoPais("BRASIL");
        endereco.setLogradouro(MaximaUtils.getText(emitente.getLogradouro()));
        endereco.setNumero(MaximaUtils.getText(emitente.getNumero()));
        endereco.setTelefone(MaximaUtils.removeCaracteres(emitente.getTelefone()));
        // The UF comes from the configured company's municipality, not the issuer's, so the two
        // must refer to the same state for the address to be consistent.
        endereco.setUf(DFUnidadeFederativa.valueOfCodigo(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla()));
        NFNotaInfoEmitente emit = new NFNotaInfoEmitente();
        // The document is always stored as CNPJ after stripping characters, whatever its length.
        emit.setCnpj(MaximaUtils.removeCaracteres(emitente.getCpfCnpj()));
        // Municipal registration is added only when it is configured and non-empty.
        if (conf.getEmpresaNFe().getInscMunicipal() != null && !conf.getEmpresaNFe().getInscMunicipal().isEmpty()) {
            emit.setInscricaoMunicipal(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getInscMunicipal()));
        }
        emit.setEndereco(endereco);
        emit.setInscricaoEstadual(MaximaUtils.removeCaracteres(emitente.getIe()));
        emit.setRazaoSocial(MaximaUtils.getText(emitente.getRazaoSocial()));
        // The regime written here is the same one getIcms uses to choose between CSOSN and CST
        // groups.
        emit.setRegimeTributario(conf.getEmpresaNFe().getRegime());
        return emit;
    }

}
