/*
 * Builds an unsigned NF-e 4.00 document model (`NFNota`) from the application's header, emitter,
 * recipient, item, transport, vehicle, billing and referenced-document entities plus the company
 * configuration. `getNFNota` is the entry point and fills the note group by group: identification,
 * emitter, recipient, payment, authorized downloader, billing, then each item with its product and
 * tax groups, totals, transport, technical contact and the complementary text. The recipient step
 * must run before the item loop, because it sets the `icmsDestino` field that the per-item tax
 * step reads to decide on the destination-state ICMS group. Once set to true, that flag is never
 * cleared within this class, so it persists across later calls on the same instance.
 */
package br.com.jalrira.nfe.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.modelo.Contador;
import br.com.jalrira.fiscal.modelo.GrupoICMS;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.fiscal.modelo.NFeCobranca;
import br.com.jalrira.fiscal.modelo.NFeDestinatario;
import br.com.jalrira.fiscal.modelo.NFeDetalhe;
import br.com.jalrira.fiscal.modelo.NFeDocumento;
import br.com.jalrira.fiscal.modelo.NFeEmitente;
import br.com.jalrira.fiscal.modelo.NFeTransportadora;
import br.com.jalrira.fiscal.modelo.NFeVeiculo;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFModelo;
import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.NFEndereco;
import com.fincatto.documentofiscal.nfe400.classes.NFFinalidade;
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
import com.fincatto.documentofiscal.nfe400.classes.nota.NFImpostoDevolvido;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFIndicadorIEDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFIndicadorPresencaComprador;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFInfoCupomFiscalReferenciado;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFInfoReferenciada;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFInformacaoImpostoDevolvido;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFMeioPagamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoCartao;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoCobranca;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoEmitente;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoFatura;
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
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMSUFDestino;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoIPI;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoIPITributado;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoPIS;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoPISAliquota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoPISNaoTributado;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoPISOutrasOperacoes;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoPISST;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemProduto;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemProdutoCombustivel;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoPagamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoParcela;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoResponsavelTecnico;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoTotal;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoTransportador;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoTransporte;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoVeiculo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoVolume;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFOperacaoConsumidorFinal;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFPessoaAutorizadaDownloadNFe;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFTipoIntegracaoPagamento;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state besides the `icmsDestino` flag. Every other value comes from the arguments passed
 * to `getNFNota`, and each helper returns a freshly built library object.
 */
public class NotaFiscalGeraXml {

    // set while building the recipient when it is not an ICMS contributor
    private boolean icmsDestino = false;

    /**
     * Returns a new technical-contact group on every call, always with the same fixed CNPJ,
     * contact name, email and phone. Nothing in it depends on the note or the configuration.
     */
    public NFNotaInfoResponsavelTecnico getResponsavelTecnico() {
        NFNotaInfoResponsavelTecnico responsavel = new NFNotaInfoResponsavelTecnico();
        responsavel.setCnpj("00000000000000");
        responsavel.setContatoNome("Fornecedor Exemplo de Software");
        responsavel.setEmail("contato@fornecedor.com.br");
        responsavel.setTelefone("11900000000");
        return responsavel;
    }

    /**
     * Assembles the whole note in a fixed order. The recipient group is built before the item loop
     * because building it may set `icmsDestino`, which `getImposto` consults for each item.
     * `documentos` and `cobrancas` are iterated directly, so they must be lists, though they may
     * be empty. Any exception raised while building an item is logged and rethrown as the
     * project's checked exception carrying only the message, which stops the loop at the first
     * failing item. Exceptions from the other steps propagate unchanged.
     */
    public NFNota getNFNota(NFeCabecalho cabecalho,
            NFeDestinatario destinatario,
            NFeEmitente emitente,
            List<NFeDetalhe> listDetalhe,
            Configuracao conf,
            NFeTransportadora nFeTransportadora,
            NFeVeiculo veiculo,
            List<NFeCobranca> cobrancas,
            List<NFeDocumento> documentos,
            GrupoICMS grupoICMS) throws MaximaException {

        NFNotaInfo notaInfo = new NFNotaInfo();

        // The note identifier is the stored access key with its check digit appended as text. For
        // example, a 43-digit key followed by digit 7 yields the 44-character identifier.
        notaInfo.setIdentificador(cabecalho.getChaveAcesso() + cabecalho.getDigitoChaveAcesso());

        // The version is parsed from a configuration constant string, so that constant must be a
        // valid decimal literal or the constructor throws `NumberFormatException`.
        notaInfo.setVersao(new BigDecimal(NFeConfigMaxima.VERSAO_NFE));
        notaInfo.setIdentificacao(getIdentificacao(cabecalho,emitente,destinatario,conf,documentos,listDetalhe));
        
        notaInfo.setEmitente(getEmitente(emitente,conf));
        // Must stay ahead of the item loop: `getDestinatario` sets `icmsDestino` when the
        // recipient is not an ICMS contributor, and `getImposto` reads that flag.
        notaInfo.setDestinatario(getDestinatario(destinatario,cabecalho));
        notaInfo.setPagamento(getPagamentos(cabecalho));

        // Both checks guard against nulls. The downloader group is added only when an accountant
        // is configured and its document field is filled. That field may hold either a CPF or a
        // CNPJ; `getPessoaAutorizada` decides which by length.
        if (conf.getContador() != null) {
            if (conf.getContador().getCpf() != null) {
                notaInfo.setPessoasAutorizadasDownloadNFe(getPessoaAutorizada(conf.getContador()));
            }
        }

        // For a null or empty installment list this yields null, so the note carries no billing
        // group. The same happens when building the group throws.
        notaInfo.setCobranca(getCobranca(cabecalho,cobrancas));

        NFNotaInfoInformacoesAdicionais infoAdd = new NFNotaInfoInformacoesAdicionais();

        // Accents are stripped from the header's free text. A null result becomes an empty string
        // so the appends below never produce the literal text "null".
        String infAdd = MaximaUtils.removeAcentos(cabecalho.getInformacoesAddContribuinte());
        
        if (infAdd == null) {
            infAdd = "";
        }

        // The two running sums feed only the optional tax-source sentence; `getTotal` computes its
        // own combined sum. Items with a null national or state value simply add nothing. For
        // example, national values 1.50 and 2.25 give a `totalNacional` of 3.75.
        List<NFNotaInfoItem> itens = new ArrayList<>();
        BigDecimal totalNacional = BigDecimal.ZERO;
        BigDecimal totalEstadual = BigDecimal.ZERO;
        for (NFeDetalhe i : listDetalhe) {
            try {
                itens.add(getItem(cabecalho,destinatario, i,conf, grupoICMS));
                if (i.getTributoNacional() != null) {
                    totalNacional = totalNacional.add(i.getTributoNacional());
                }
                if (i.getTributoEstadual() != null) {
                    totalEstadual = totalEstadual.add(i.getTributoEstadual());
                }
            } catch (Exception ex) {
                // Logged with the full stack trace before wrapping, because the rethrown exception
                // keeps only the message text.
                Logger.getLogger(NotaFiscalGeraXml.class.getName()).log(Level.SEVERE, null, ex);
                throw new MaximaException(ex.getMessage());
            }
        }
        // Appended only when the configuration flag is on, using the formatted sums. For example,
        // totals 3.75 and 1.20 produce "#Trib Aprox R$: " followed by both formatted values and
        // the fixed wording. The leading '#' acts as a line separator, as in the other appended
        // fragments.
        if (conf.getExibirImpostoIBPT()) { 
            infAdd += "#Trib Aprox R$: " + MaximaNumber.formataNumero(totalNacional) + " Federeal e "
                    + MaximaNumber.formataNumero(totalEstadual) + " Estadual. Fonte IBPT.";
        }

        notaInfo.setItens(itens);
        // Totals come mostly from header values already computed elsewhere. Only the total-taxes
        // figure is recomputed from the items.
        notaInfo.setTotal(getTotal(cabecalho,listDetalhe));
        notaInfo.setTransporte(getTransporte(cabecalho,
                nFeTransportadora,
                veiculo));
        
        // The same fixed technical-contact data is attached to every note.
        notaInfo.setInformacaoResposavelTecnico(getResponsavelTecnico());

        // The heading is appended once, before the first key only, and every key is followed by
        // '#'. For keys A and B the text gains "#Nota(s) Referenciada(s): A#B#". With no documents
        // nothing is appended.
        String infNfeRef = "#Nota(s) Referenciada(s): ";
        int cont = 0;
        for (NFeDocumento doc : documentos) {
            if (cont == 0) {
                infAdd += infNfeRef;
            }
            infAdd += "" + doc.getChaveAcesso() + "#";
            cont++;
        }
        
        // One "#Duplicata Num" fragment is added per installment, with its number, formatted due
        // date and formatted value, in list order.
        for(NFeCobranca cob: cobrancas){
            infAdd += "#Duplicata Num: " + cob.getNumeroDuplicata() + ", Venc.: " + MaximaDate.getData(cob.getDataVencimento()) + ", Valor: " + MaximaNumber.formataNumero(cob.getValor());
        }

        // Newlines become '#' so the whole text stays on one logical line with the same separator
        // as the appended fragments, then edges are trimmed. When nothing was collected the field
        // stays unset, yet the additional-information group is still attached.
        if (!infAdd.isEmpty()) {
            infAdd = infAdd.replace("\n", "#");
            infoAdd.setInformacoesComplementaresInteresseContribuinte(infAdd.trim());
        }

        notaInfo.setInformacoesAdicionais(infoAdd);

        NFNota nota = new NFNota();
        nota.setInfo(notaInfo);

        return nota;
    }

    /**
     * Always returns a single-element list. The length test runs on the stored string without
     * removing punctuation, so only a value of exactly 14 characters goes into the CNPJ field. For
     * example, a 14-digit value is set as CNPJ, while an 11-digit value is set as CPF. A null
     * document field never reaches here because `getNFNota` checks it first.
     */
    private List<NFPessoaAutorizadaDownloadNFe> getPessoaAutorizada(Contador contador) {
        List<NFPessoaAutorizadaDownloadNFe> list = new ArrayList<>();
        NFPessoaAutorizadaDownloadNFe p = new NFPessoaAutorizadaDownloadNFe();
        if (contador.getCpf().length() == 14) {
            p.setCnpj(contador.getCpf());
        } else {
            p.setCpf(contador.getCpf());
        }
        list.add(p);
        return list;
    }

    /**
     * Returns null for a null or empty list, so no billing group is written. The invoice subgroup
     * is added only when the header's invoice number is non-empty. Installments follow the list
     * order. Any exception inside, such as a null discount when the invoice number is present, is
     * logged and turns into a null result. The note is then built without billing instead of
     * failing.
     */
    private NFNotaInfoCobranca getCobranca(NFeCabecalho nfe, List<NFeCobranca> cobrancaLista) {

        try {

            if (cobrancaLista == null || cobrancaLista.isEmpty()) {
                return null;
            }

            NFNotaInfoCobranca cobranca = new NFNotaInfoCobranca();

            if (nfe.getFaturaNumero() != null) {
                if (!nfe.getFaturaNumero().isEmpty()) {
                    NFNotaInfoFatura fatura = new NFNotaInfoFatura();
                    fatura.setNumeroFatura(nfe.getFaturaNumero());
                    // The discount is written only when strictly positive, so a zero discount
                    // leaves the field absent. The liquid and original values are written as
                    // given.
                    if (nfe.getFaturaValorDesconto().compareTo(BigDecimal.ZERO) > 0) {
                        fatura.setValorDesconto(nfe.getFaturaValorDesconto());
                    }
                    fatura.setValorLiquidoFatura(nfe.getFaturaValorLiquido());
                    fatura.setValorOriginalFatura(nfe.getFaturaValorOriginal());
                    cobranca.setFatura(fatura);
                }
            }

            List<NFNotaInfoParcela> duplicataList = new ArrayList<>();
            // Maps each installment to a parcel with its due date, number and value.
            // `forEachOrdered` keeps the source order, which matches the order of the "#Duplicata"
            // fragments added to the complementary text.
            cobrancaLista.stream().map((cob) -> {
                NFNotaInfoParcela dup = new NFNotaInfoParcela();
                dup.setDataVencimento(cob.getDataVencimento());
                dup.setNumeroParcela(cob.getNumeroDuplicata());
                dup.setValorParcela(cob.getValor());
                return dup;
            }).forEachOrdered((dup) -> {
                duplicataList.add(dup);
            });

            cobranca.setParcelas(duplicataList);

            return cobranca;

        } catch (Exception ex) {
            Logger.getLogger(NotaFiscalGeraXml.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

    }



    /**
     * The freight mode is always set. The transporter, vehicle and volume subgroups are each added
     * only when their source data is present. The transporter's municipality, company name, street
     * and state must be non-null, since they are trimmed or looked up without checks.
     */
    private NFNotaInfoTransporte getTransporte(NFeCabecalho nfe, NFeTransportadora transportadora, NFeVeiculo veiculo) {

        NFNotaInfoTransporte transp = new NFNotaInfoTransporte();
        transp.setModalidadeFrete(nfe.getModalidadeFrete());

        if (transportadora != null) {
            NFNotaInfoTransportador transportador = new NFNotaInfoTransportador();

            // Dots, slashes and dashes are removed only to count digits; the stored value is
            // passed on as is. For example, "12.345.678/0001-90" counts 14 digits, which is more
            // than 11, so it goes into the CNPJ field. An 11-digit value goes into CPF, and a null
            // or empty value sets neither.
            if (transportadora.getCpfCnpj() != null && transportadora.getCpfCnpj().replace(".", "").replace("/", "").replace("-", "").length() > 11) {
                transportador.setCnpj(transportadora.getCpfCnpj());
            } else if (transportadora.getCpfCnpj() != null && !transportadora.getCpfCnpj().isEmpty()) {
                transportador.setCpf(transportadora.getCpfCnpj());
            }
            transportador.setInscricaoEstadual(transportadora.getInscEstadual());
            transportador.setNomeMunicipio(transportadora.getNomeMunicipio().trim());
            transportador.setRazaoSocial(transportadora.getRazaoSocial().trim());
            // The transporter's state is resolved by enum constant name, while the vehicle below
            // resolves its state through `valueOfCodigo`. Each expects the stored state value in
            // the form that its lookup accepts.
            transportador.setUf(DFUnidadeFederativa.valueOf(transportadora.getUf()));
            // The transporter's street is placed in the address-complement field of the
            // transporter group.
            transportador.setEnderecoComplemento(transportadora.getLogradouro().trim());

            transp.setTransportador(transportador);

        }

        if (veiculo != null) {
            NFNotaInfoVeiculo veic = new NFNotaInfoVeiculo();
            veic.setPlacaVeiculo(veiculo.getPlaca());
            veic.setUf(DFUnidadeFederativa.valueOfCodigo(veiculo.getUf()));
            // The cargo-carrier registration is written only when filled, so a null or empty value
            // leaves it out.
            if (veiculo.getAntt() != null && !veiculo.getAntt().isEmpty()) {
                veic.setRegistroNacionalTransportadorCarga(veiculo.getAntt());
            }
            transp.setVeiculo(veic);
        }

        // The volume group depends only on the package type being filled. Gross weight, net weight
        // and quantity are then copied without null checks, so the quantity must be non-null.
        if (nfe.getTranspEspecie() != null && !nfe.getTranspEspecie().isEmpty()) {
            NFNotaInfoVolume volume = new NFNotaInfoVolume();
            volume.setEspecieVolumesTransportados(nfe.getTranspEspecie());
            volume.setPesoBruto(nfe.getTranspPesoBruto());
            volume.setPesoLiquido(nfe.getTranspPesoLiquido());
            // The quantity is rounded to a whole number with banker's rounding before conversion:
            // 2.5 becomes 2 and 3.5 becomes 4. At scale 0 the decimal's text is plain digits,
            // which `BigInteger` can parse.
            volume.setQuantidadeVolumesTransportados(new BigInteger(nfe.getTranspQuantidade().setScale(0, RoundingMode.HALF_EVEN).toString()));

            List<NFNotaInfoVolume> volumes = new ArrayList<>();
            volumes.add(volume);

            transp.setVolumes(volumes);
        }
        return transp;
    }

    /**
     * Builds the ICMS totals group. The total-taxes figure is the sum of every item's national and
     * state values, with nulls skipped. Most other amounts are copied from the header, and several
     * fields with no data source here are fixed at zero.
     */
    private NFNotaInfoTotal getTotal(NFeCabecalho info, List<NFeDetalhe> itens) {

        NFNotaInfoTotal total = new NFNotaInfoTotal();
        NFNotaInfoICMSTotal iCMSTotal = new NFNotaInfoICMSTotal();
        BigDecimal totalTributos = BigDecimal.ZERO;
        for (NFeDetalhe item : itens) {
            if (item.getTributoNacional() != null) {
                totalTributos = totalTributos.add(item.getTributoNacional());
            }
            if (item.getTributoEstadual() != null) {
                totalTributos = totalTributos.add(item.getTributoEstadual());
            }
        }

        iCMSTotal.setBaseCalculoICMS(info.getBaseCalculoIcms());
        iCMSTotal.setBaseCalculoICMSST(info.getBaseCalculoIcmsSt());
        // Preset to zero so the field always has a value; the accessory-expenses check further
        // down may replace it with the header amount.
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
        }

        if (info.getValorDespesasAcessorias() != BigDecimal.ZERO) {
            iCMSTotal.setOutrasDespesasAcessorias(info.getValorDespesasAcessorias());
        }

        iCMSTotal.setValorTotalNFe(info.getValorTotal());
        // This total equals the two sums in `getNFNota` added together. For example, 3.75 national
        // plus 1.20 state gives 4.95.
        iCMSTotal.setValorTotalTributos(totalTributos);
        iCMSTotal.setValorTotalICMS(info.getValorIcms());
        iCMSTotal.setValorTotalICMSST(info.getValorIcmsSt());
        iCMSTotal.setValorTotalII(BigDecimal.ZERO);
        iCMSTotal.setValorTotalIPI(info.getValorIpi());
        iCMSTotal.setValorTotalSeguro(BigDecimal.ZERO);
        iCMSTotal.setValorTotalFundoCombatePobreza(BigDecimal.ZERO);
        iCMSTotal.setValorTotalFundoCombatePobrezaST(BigDecimal.ZERO);
        iCMSTotal.setValorTotalFundoCombatePobrezaSTRetido(BigDecimal.ZERO);
        // The returned-IPI total is copied from the header, while the per-item returned-IPI group
        // is built in `getItem` from each item's own value.
        iCMSTotal.setValorTotalIPIDevolvido(info.getValorIpiDev());
        iCMSTotal.setValorICMSFundoCombatePobreza(BigDecimal.ZERO);
        iCMSTotal.setValorICMSPartilhaDestinatario(BigDecimal.ZERO);
        iCMSTotal.setValorICMSPartilhaRementente(BigDecimal.ZERO);

        total.setIcmsTotal(iCMSTotal);

        return total;
    }

    /**
     * The tax group is built first, and any exception from `getImposto` or `getIcms` propagates to
     * `getNFNota`, which wraps it. The item number is copied from the detail, so numbering and its
     * uniqueness come from the caller's data.
     */
    private NFNotaInfoItem getItem(NFeCabecalho nota,NFeDestinatario destinatario, NFeDetalhe det, Configuracao conf, GrupoICMS grupoICMS) throws Exception {

        NFNotaInfoItem item = new NFNotaInfoItem();

        item.setImposto(getImposto(nota,destinatario,det,conf,grupoICMS));
        item.setNumeroItem(det.getNumeroItem());
        item.setProduto(getProduto(det));

        // The returned-IPI group is added only when the item's returned-IPI value is strictly
        // positive. The returned percentage is fixed at zero. A null value would throw here, since
        // it is compared without a null check.
        if (det.getValorIpiDev().compareTo(BigDecimal.ZERO) > 0) {
            System.out.println("--- aqui nesse carai ---");
            NFImpostoDevolvido impDev = new NFImpostoDevolvido();
            NFInformacaoImpostoDevolvido infDev = new NFInformacaoImpostoDevolvido();

            infDev.setValorIPIDevolvido(det.getValorIpiDev());
            impDev.setInformacaoIPIDevolvido(infDev);
            impDev.setPercentualDevolucao(BigDecimal.ZERO);
            item.setImpostoDevolvido(impDev);
        }

        // Item-level free text is trimmed and attached only when non-empty. Unlike the note-level
        // text, its accents and newlines are left unchanged.
        String infAdProd = det.getInformacoesAdicionais();
        if (infAdProd != null && !infAdProd.isEmpty()) {
            item.setInformacoesAdicionais(infAdProd.trim());
        }
        
        return item;
    }

    /**
     * For each tax, PIS and COFINS, the substitution case is handled inline, and all other cases
     * go to `getPis` or `getCofins`. IPI is added only when the item has an IPI CST. ICMS is
     * always requested, and the destination-state ICMS group is added only under the conditions
     * below.
     */
    private NFNotaInfoItemImposto getImposto(NFeCabecalho nota, NFeDestinatario destinatario, NFeDetalhe item,Configuracao conf, GrupoICMS grupoICMS) throws Exception {

        NFNotaInfoItemImposto imposto = new NFNotaInfoItemImposto();

        // When the product's PIS situation is tax substitution, a PIS-ST group is written with the
        // item total as base, the commercial quantity as quantity, and zero rate and value.
        // `getPis` is skipped in that case.
        if (item.getProduto().getPis() != null && item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_SUBSTITUICAO_TRIBUTARIA)) {
            NFNotaInfoItemImpostoPISST pisST = new NFNotaInfoItemImpostoPISST();
            pisST.setQuantidadeVendida(item.getQuantidadeComercial());
            pisST.setValorAliquota(BigDecimal.ZERO);
            pisST.setValorBaseCalculo(item.getValorTotal());
            pisST.setValorTributo(BigDecimal.ZERO);
            imposto.setPisst(pisST);
        } else {
            imposto.setPis(getPis(item,conf));
        }

        // This mirrors the PIS-ST case for COFINS: the base is the item total, the quantity is the
        // commercial quantity, and the rate and value are zero.
        if (item.getProduto().getCofins() != null && item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_SUBSTITUICAO_TRIBUTARIA)) {
            NFNotaInfoItemImpostoCOFINSST cofinsST = new NFNotaInfoItemImpostoCOFINSST();
            cofinsST.setPercentualAliquota(BigDecimal.ZERO);
            cofinsST.setQuantidadeVendida(item.getQuantidadeComercial());
            cofinsST.setValorBaseCalculo(item.getValorTotal());
            cofinsST.setValorCOFINS(BigDecimal.ZERO);
            imposto.setCofinsst(cofinsST);
        } else {
            imposto.setCofins(getCofins(item,conf));
        }
        if (item.getCstIpi() != null && !item.getCstIpi().isEmpty()) {
            imposto.setIpi(getIPI(item,conf));
        }
        imposto.setIcms(getIcms(nota,item,conf));
        
        // The recipient's state comes from its municipality's state abbreviation, so the recipient
        // must have a municipality with a state.
        DFUnidadeFederativa ufDestino = DFUnidadeFederativa.valueOfCodigo(destinatario.getMunicipio().getEstado().getSigla());

        // All three conditions must hold: the operation is to a final consumer, the recipient's
        // state differs from the company's state, and `icmsDestino` was set while building the
        // recipient. Even then, `getIcmsDestino` returns null when no ICMS group was passed, which
        // leaves the field unset.
        if ((nota.getConsumidorFinal().equals(NFOperacaoConsumidorFinal.SIM) && !ufDestino.equals(DFUnidadeFederativa.valueOf(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla()))) && icmsDestino) {
            imposto.setIcmsUfDestino(getIcmsDestino(destinatario,item,conf, grupoICMS));
        }
        
        
        // The per-item tax total repeats the per-item sum used in `getNFNota` and `getTotal`. For
        // example, national 1.50 plus a null state value gives 1.50.
        BigDecimal totalImpostoItem = BigDecimal.ZERO;
        if(item.getTributoNacional() != null)
            totalImpostoItem = totalImpostoItem.add(item.getTributoNacional());
        if(item.getTributoEstadual() != null)
            totalImpostoItem = totalImpostoItem.add(item.getTributoEstadual());
        
        imposto.setValorTotalTributos(totalImpostoItem);

        return imposto;
    }

    /**
     * Copies the product data into the item's product group, trimming codes and normalizing the
     * description. Optional amounts are written only when positive. Both barcode fields are set to
     * the fixed text "SEM GTIN". A fuel subgroup is attached for three specific CFOP values. The
     * CFOP, product code, product name and NCM must be non-null, since they are trimmed without
     * checks.
     */
    private NFNotaInfoItemProduto getProduto(NFeDetalhe item) {
        NFNotaInfoItemProduto produto = new NFNotaInfoItemProduto();
        produto.setCompoeValorNota(NFProdutoCompoeValorNota.SIM);
        produto.setCfop(item.getCfop().toString().trim());
        produto.setCodigo(item.getCodigoProduto().trim());
        produto.setDescricao(MaximaUtils.removeAcentos(item.getNomeProduto()).trim());
        produto.setNcm(item.getNcm().trim());
        // The commercial quantity is rounded to four decimal places with banker's rounding:
        // 1.23445 becomes 1.2344, while 1.23455 becomes 1.2346. The taxable quantity on the next
        // line is passed through unrounded.
        produto.setQuantidadeComercial(item.getQuantidadeComercial().setScale(4, RoundingMode.HALF_EVEN));

        produto.setQuantidadeTributavel(item.getQuantidadeTributavel());
        produto.setUnidadeComercial(item.getUnidadeComercial());
        produto.setUnidadeTributavel(item.getUnidadeTributavel());
        produto.setValorUnitario(item.getValorUnitarioComercial());
        produto.setValorUnitarioTributavel(item.getValorUnitarioTributacao());

        // The gross value is rounded to two decimal places with banker's rounding, so 10.125
        // becomes 10.12 and 10.135 becomes 10.14.
        produto.setValorTotalBruto(item.getValorBrutoProdutos().setScale(2, RoundingMode.HALF_EVEN));

        // Freight, discount and other expenses follow the same rule: null values and values of
        // zero or less are left out, and only positive amounts are written.
        if (item.getValorFrete() != null) {
            if (item.getValorFrete().compareTo(BigDecimal.ZERO) > 0) {
                produto.setValorFrete(item.getValorFrete());
            }
        }

        if (item.getValorDesconto() != null) {
            if (item.getValorDesconto().compareTo(BigDecimal.ZERO) > 0) {
                produto.setValorDesconto(item.getValorDesconto());
            }
        }

        if (item.getValorOutrasDespesas() != null) {
            if (item.getValorOutrasDespesas().compareTo(BigDecimal.ZERO) > 0) {
                produto.setValorOutrasDespesasAcessorias(item.getValorOutrasDespesas());
            }
        }


        // Formatting characters are stripped from the product's CEST code, and the result is
        // written only when something remains.
        String codigoCest = MaximaUtils.removeCaracteres(item.getProduto().getCest());

        if (codigoCest != null && !codigoCest.isEmpty()) {
            produto.setCodigoEspecificadorSituacaoTributaria(codigoCest);
        }

        produto.setCodigoDeBarras("SEM GTIN");
        produto.setCodigoDeBarrasTributavel("SEM GTIN");

        // The comparison runs on the CFOP already stored in the product group, which was trimmed
        // above. This value and the next one attach identical fuel data: a fixed product code, a
        // fixed description and the state SP.
        if (produto.getCfop().equals("5655")) {
            NFNotaInfoItemProdutoCombustivel combustivel = new NFNotaInfoItemProdutoCombustivel();
            combustivel.setCodigoProdutoANP("660101001");
            combustivel.setDescricaoProdutoANP("ÓLEOS LUB. PARAF E GRAXAS INTERMEDIÁRIOS");
            combustivel.setUf(DFUnidadeFederativa.SP);
            produto.setCombustivel(combustivel);

        }

        if (produto.getCfop().equals("5661")) {
            NFNotaInfoItemProdutoCombustivel combustivel = new NFNotaInfoItemProdutoCombustivel();
            combustivel.setCodigoProdutoANP("660101001");
            combustivel.setDescricaoProdutoANP("ÓLEOS LUB. PARAF E GRAXAS INTERMEDIÁRIOS");
            combustivel.setUf(DFUnidadeFederativa.SP);
            produto.setCombustivel(combustivel);

        }

        // The third CFOP value attaches a different fixed product code and the description "GAS",
        // again with the state SP. A CFOP matching none of the three values gets no fuel subgroup.
        if (produto.getCfop().equals("5662")) {
            NFNotaInfoItemProdutoCombustivel combustivel = new NFNotaInfoItemProdutoCombustivel();
            combustivel.setCodigoProdutoANP("910101001");
            combustivel.setDescricaoProdutoANP("GAS");
            combustivel.setUf(DFUnidadeFederativa.SP);
            produto.setCombustivel(combustivel);
        }

        return produto;
    }

    /**
     * Returns null when no ICMS group is supplied. Otherwise it copies the intrastate and
     * interstate rates from that group and fixes the provisional share at 100. Every amount (base,
     * destination ICMS, sender ICMS, poverty-fund base and value) is zero. An exception while
     * reading the rates is logged and yields null, so the caller leaves the group unset. The
     * recipient, item and configuration arguments are not read.
     */
    private NFNotaInfoItemImpostoICMSUFDestino getIcmsDestino(NFeDestinatario destinatario, NFeDetalhe item, Configuracao configuracao, GrupoICMS grupoICMS) {
        
        if(grupoICMS == null)
            return null;

        NFNotaInfoItemImpostoICMSUFDestino icmsDestinoImposto = new NFNotaInfoItemImpostoICMSUFDestino();

        try {
            icmsDestinoImposto.setPercentualAliquotaInternaDestino(grupoICMS.getIcmsIntraEstadual());
            icmsDestinoImposto.setPercentualInterestadual(grupoICMS.getIcmsInterEstadual());
            icmsDestinoImposto.setPercentualRelativoFundoCombatePobrezaDestino(BigDecimal.ZERO);

            icmsDestinoImposto.setValorRelativoFundoCombatePobrezaDestino(BigDecimal.ZERO);
            icmsDestinoImposto.setValorBCFundoCombatePobrezaDestino(BigDecimal.ZERO);
        } catch (Exception ex) {
            Logger.getLogger(NotaFiscalGeraXml.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        
        // Set after the try block, so these values are written only when reading the rates
        // succeeded. Some poverty-fund fields are set to zero both inside and after the block,
        // with the same result.
        icmsDestinoImposto.setPercentualProvisorioPartilha(new BigDecimal("100"));
        icmsDestinoImposto.setPercentualRelativoFundoCombatePobrezaDestino(BigDecimal.ZERO);
        icmsDestinoImposto.setValorBaseCalculoDestino(BigDecimal.ZERO);
        icmsDestinoImposto.setValorICMSInterestadualDestino(BigDecimal.ZERO);
        icmsDestinoImposto.setValorICMSInterestadualRemetente(BigDecimal.ZERO);
        icmsDestinoImposto.setValorRelativoFundoCombatePobrezaDestino(BigDecimal.ZERO);
        
        return icmsDestinoImposto;
    }

    /**
     * Chooses the ICMS subgroup in one of two ways. If the company's regime is Simples Nacional,
     * the item's CSOSN decides and the method returns inside that branch. Otherwise the item's
     * ICMS CST decides. The checks are independent `if` statements, but each compares one
     * looked-up value against different situations, so at most one subgroup is filled. A situation
     * matching none of them returns an empty ICMS group.
     */
    private NFNotaInfoItemImpostoICMS getIcms(NFeCabecalho nfe,NFeDetalhe item, Configuracao configuracao) throws Exception {
        NFNotaInfoItemImpostoICMS icms = new NFNotaInfoItemImpostoICMS();

        if (configuracao.getEmpresaNFe().getRegime().equals(NFRegimeTributario.SIMPLES_NACIONAL)) {
            // Three CSOSN situations share the 102 group, which carries only the origin and the
            // looked-up situation itself.
            if(NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.NAO_TRIBUTADA) 
                || NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SEM_PERMISSAO_CREDITO)
                || NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.IMUNE)
                ){

                NFNotaInfoItemImpostoICMSSN102 icms102 = new NFNotaInfoItemImpostoICMSSN102();
                icms102.setOrigem(item.getProduto().getOrigem());
                icms102.setSituacaoOperacaoSN(NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()));
                icms.setIcmssn102(icms102);
            }
            
            if(NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_COM_PERMISSAO_CREDITO)){
                NFNotaInfoItemImpostoICMSSN101 icms101 = new NFNotaInfoItemImpostoICMSSN101();
                icms101.setOrigem(item.getProduto().getOrigem());
                icms101.setSituacaoOperacaoSN(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_COM_PERMISSAO_CREDITO);
                icms101.setPercentualAliquotaAplicavelCalculoCreditoSN(item.getProduto().getAliquotaCreditoICMS());
                // The Simples credit is the credit rate times the item total, divided by 100 and
                // rounded half-up to two places. For example, 2.56 × 1000.00 / 100 = 25.60, and
                // 1.25 × 33.33 / 100 = 0.416625, which becomes 0.42. The credit rate must be
                // non-null.
                icms101.setValorCreditoICMSSN(item.getProduto().getAliquotaCreditoICMS().multiply(item.getValorTotal()).divide(new BigDecimal("100"),2,RoundingMode.HALF_UP));
                icms.setIcmssn101(icms101);
            }
            
            if(NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SIMPLES_NACIONAL_COM_PERMISSAO_DE_CREDITO_E_COBRANCA_ICMS_SUBSTITUICAO_TRIBUTARIA)){
                NFNotaInfoItemImpostoICMSSN201 icms201 = new NFNotaInfoItemImpostoICMSSN201();
                icms201.setOrigem(item.getProduto().getOrigem());
                icms201.setPercentualAliquotaAplicavelCalculoCreditoSN(item.getProduto().getAliquotaCreditoICMS());
                // The same credit formula as the 101 group. The ST part then adds the margin-based
                // modality, the item's ST rate, MVA, ST base and ST value, with a fixed zero base
                // reduction.
                icms201.setValorCreditoICMSSN(item.getProduto().getAliquotaCreditoICMS().multiply(item.getValorTotal()).divide(new BigDecimal("100"),2,RoundingMode.HALF_UP));
                icms201.setModalidadeBCICMSST(NFNotaInfoItemModalidadeBCICMSST.MARGEM_VALOR_AGREGADO);
                icms201.setPercentualAliquotaImpostoICMSST(item.getAliquotaIcmsSt());
                icms201.setPercentualMargemValorAdicionadoICMSST(item.getPercentualMvaIcmsSt());
                icms201.setPercentualReducaoBCICMSST(BigDecimal.ZERO);
                icms201.setSituacaoOperacaoSN(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SIMPLES_NACIONAL_COM_PERMISSAO_DE_CREDITO_E_COBRANCA_ICMS_SUBSTITUICAO_TRIBUTARIA);
                icms201.setValorBCICMSST(item.getBaseCalculoIcmsSt());
                icms201.setValorICMSST(item.getValorIcmsSt());
                icms.setIcmssn201(icms201);
            }
            
            if(NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SIMPLES_NACIONAL_SEM_PERMISSAO_DE_CREDITO_E_COBRANCA_ICMS_SUBSTITUICAO_TRIBUTARIA)){
                // Like the 201 group, but without any credit fields.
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
            
            // For final-consumer operations the retained-ST fields stay unset. Only
            // non-final-consumer operations get them zeroed.
            if(NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.ICMS_COBRADO_ANTERIORMENTE_POR_SUBSTITUICAO_TRIBUTARIA_SUBSIDIO_OU_POR_ANTECIPACAO)){
                NFNotaInfoItemImpostoICMSSN500 icms500 = new NFNotaInfoItemImpostoICMSSN500();
                icms500.setOrigem(item.getProduto().getOrigem());
                icms500.setSituacaoOperacaoSN(NFNotaSituacaoOperacionalSimplesNacional.ICMS_COBRADO_ANTERIORMENTE_POR_SUBSTITUICAO_TRIBUTARIA_SUBSIDIO_OU_POR_ANTECIPACAO);
                if(nfe.getConsumidorFinal().equals(NFOperacaoConsumidorFinal.NAO)){ // preencher com zerado caso destinatário não seja consumidor final
                    icms500.setValorBCICMSSTRetido(BigDecimal.ZERO);
                    icms500.setPercentualICMSSTRetido(BigDecimal.ZERO);
                    icms500.setValorICMSSubstituto(BigDecimal.ZERO);
                    icms500.setValorICMSSTRetido(BigDecimal.ZERO);
                }
                icms.setIcmssn500(icms500);
            }
            
            // The catch-all CSOSN situation writes its ICMS and ICMS-ST parts only when their
            // bases are positive. A null or zero base leaves the matching fields out, so a group
            // with only the origin and situation is valid output.
            if(NFNotaSituacaoOperacionalSimplesNacional.valueOfCodigo(item.getCsosn()).equals(NFNotaSituacaoOperacionalSimplesNacional.OUTROS)){
                NFNotaInfoItemImpostoICMSSN900 icms900 = new NFNotaInfoItemImpostoICMSSN900();
                icms900.setOrigem(item.getProduto().getOrigem());
                icms900.setSituacaoOperacaoSN(NFNotaSituacaoOperacionalSimplesNacional.OUTROS);

                if (item.getBaseCalculoIcms() != null) {
                    if (item.getBaseCalculoIcms().compareTo(BigDecimal.ZERO) > 0) {
                        // The own-ICMS modality is fixed to the operation value, and the base,
                        // rate and value are copied from the item.
                        icms900.setModalidadeBCICMS(NFNotaInfoItemModalidadeBCICMS.VALOR_OPERACAO);
                        icms900.setValorBCICMS(item.getBaseCalculoIcms());
                        icms900.setPercentualAliquotaImposto(item.getAliquotaIcms());
                        icms900.setValorICMS(item.getValorIcms());
                    }
                }

                if(item.getBaseCalculoIcmsSt() != null){
                    if(item.getBaseCalculoIcmsSt().compareTo(BigDecimal.ZERO) > 0){
                        // The ST modality is fixed to value-added margin, with the item's ST rate,
                        // MVA, base and value and a zero base reduction.
                        icms900.setModalidadeBCICMSST(NFNotaInfoItemModalidadeBCICMSST.MARGEM_VALOR_AGREGADO);
                        icms900.setPercentualAliquotaImpostoICMSST(item.getAliquotaIcmsSt());
                        icms900.setPercentualMargemValorAdicionadoICMSST(item.getPercentualMvaIcmsSt());
                        icms900.setPercentualReducaoBCICMSST(BigDecimal.ZERO);
                        icms900.setValorBCICMSST(item.getBaseCalculoIcmsSt());
                        icms900.setValorICMSST(item.getValorIcmsSt());
                    }
                }

                icms.setIcmssn900(icms900);
            } 

            
            // The Simples branch always returns here, so the normal-regime checks below never run
            // for a Simples Nacional company.
            return icms;
        }

        // regime normal
        if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.OUTROS)) {
            // The CST 90 group in the normal regime carries only the origin and situation. Unlike
            // the Simples catch-all, no base, rate or value is copied.
            NFNotaInfoItemImpostoICMS90 iCMS90 = new NFNotaInfoItemImpostoICMS90();
            iCMS90.setOrigem(item.getProduto().getOrigem());
            iCMS90.setSituacaoTributaria(NFNotaInfoImpostoTributacaoICMS.OUTROS);
            icms.setIcms90(iCMS90);
        }

        // Full taxation uses a fixed operation-value modality and copies the item's rate, base and
        // ICMS value.
        if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.TRIBUTACAO_INTEGRALMENTE)) {
            NFNotaInfoItemImpostoICMS00 iCMS00 = new NFNotaInfoItemImpostoICMS00();
            iCMS00.setModalidadeBCICMS(NFNotaInfoItemModalidadeBCICMS.VALOR_OPERACAO);
            iCMS00.setOrigem(item.getProduto().getOrigem());
            iCMS00.setPercentualAliquota(item.getAliquotaIcms());
            iCMS00.setValorBaseCalculo(item.getBaseCalculoIcms());
            iCMS00.setValorTributo(item.getValorIcms());
            iCMS00.setSituacaoTributaria(NFNotaInfoImpostoTributacaoICMS.TRIBUTACAO_INTEGRALMENTE);
            icms.setIcms00(iCMS00);

        }

        // This group combines own ICMS (fixed operation-value modality) with ST, which uses the
        // margin modality and the item's MVA, ST base, ST rate and ST value.
        if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.TRIBUTADA_COM_COBRANCA_ICMS_POR_SUBSTITUICAO_TRIBUTARIA)) {
            
            System.out.println("======= ICMS 10 ==========");
            
            NFNotaInfoItemImpostoICMS10 iCMS10 = new NFNotaInfoItemImpostoICMS10();
            iCMS10.setModalidadeBCICMS(NFNotaInfoItemModalidadeBCICMS.VALOR_OPERACAO);
            iCMS10.setOrigem(item.getProduto().getOrigem());
            iCMS10.setPercentualAliquota(item.getAliquotaIcms());
            iCMS10.setValorBaseCalculo(item.getBaseCalculoIcms());
            iCMS10.setValorTributo(item.getValorIcms());
            iCMS10.setSituacaoTributaria(NFNotaInfoImpostoTributacaoICMS.TRIBUTADA_COM_COBRANCA_ICMS_POR_SUBSTITUICAO_TRIBUTARIA);

            iCMS10.setModalidadeBCICMSST(NFNotaInfoItemModalidadeBCICMSST.MARGEM_VALOR_AGREGADO);
            iCMS10.setPercentualMargemValorAdicionadoICMSST(item.getPercentualMvaIcmsSt());
            iCMS10.setValorBCICMSST(item.getBaseCalculoIcmsSt());
            iCMS10.setPercentualAliquotaImpostoICMSST(item.getAliquotaIcmsSt());
            iCMS10.setValorICMSST(item.getValorIcmsSt());

            icms.setIcms10(iCMS10);
        }

        // Unlike the other normal-regime groups, the base modality here is looked up from the
        // item's stored modality code. The base-reduction rate is also copied from the item.
        if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.COM_REDUCAO_BASE_CALCULO)) {
            
            System.out.println("======= ICMS 20 ==========");
            
            NFNotaInfoItemImpostoICMS20 iCMS20 = new NFNotaInfoItemImpostoICMS20();
            iCMS20.setModalidadeBCICMS(NFNotaInfoItemModalidadeBCICMS.valueOfCodigo(item.getModalidadeBcIcms()));
            iCMS20.setOrigem(item.getProduto().getOrigem());
            iCMS20.setPercentualAliquota(item.getAliquotaIcms());
            iCMS20.setValorBCICMS(item.getBaseCalculoIcms());
            iCMS20.setValorTributo(item.getValorIcms());
            iCMS20.setSituacaoTributaria(NFNotaInfoImpostoTributacaoICMS.COM_REDUCAO_BASE_CALCULO);
            iCMS20.setPercentualReducaoBC(item.getTaxaReducaoBcIcms());

            icms.setIcms20(iCMS20);
        }

        // Exempt and non-taxed items share the 40 group, and the situation written is the
        // looked-up one, so each keeps its own code.
        if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.ISENTA)
                || NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.NAO_TRIBUTADO)) {
            NFNotaInfoItemImpostoICMS40 iCMS40 = new NFNotaInfoItemImpostoICMS40();
            iCMS40.setOrigem(item.getProduto().getOrigem());
            iCMS40.setSituacaoTributaria(NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()));
            icms.setIcms40(iCMS40);
        }

        // Previously charged ST is written with zero retained base, zero retained value and zero
        // consumer rate, whatever the item holds.
        if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.ICMS_COBRADO_ANTERIORMENTE_POR_SUBSTITUICAO_TRIBUTARIA)) {
            
            System.out.println("======= ICMS 60 ==========");
            
            NFNotaInfoItemImpostoICMS60 iCMS60 = new NFNotaInfoItemImpostoICMS60();
            iCMS60.setOrigem(item.getProduto().getOrigem());
            iCMS60.setSituacaoTributaria(NFNotaInfoImpostoTributacaoICMS.ICMS_COBRADO_ANTERIORMENTE_POR_SUBSTITUICAO_TRIBUTARIA);
            iCMS60.setValorBCICMSSTRetido(BigDecimal.ZERO);
            iCMS60.setValorICMSSTRetido(BigDecimal.ZERO);
            iCMS60.setPercentualAliquotaICMSSTConsumidorFinal(BigDecimal.ZERO);
            icms.setIcms60(iCMS60);
        }

        // An empty group is returned when the CST matches none of the handled situations.
        return icms;
    }

    /**
     * Two paths, chosen by the company's presumed-profit flag. With the flag set, the item's
     * COFINS CST code decides between the rate group and the other-operations group, always using
     * the item's rate, base and value. Without it, the product's COFINS situation decides. A null
     * return leaves COFINS unset for the item. The tax-substitution case never arrives here,
     * because `getImposto` handles it first.
     */
    private NFNotaInfoItemImpostoCOFINS getCofins(NFeDetalhe item, Configuracao conf) {
        System.out.println("***** CONFINS: " + item.getProduto().getCofins());
        
        if(conf.getEmpresaNFe().getLucroPresumido()){

            NFNotaInfoSituacaoTributariaCOFINS situacaoTributaria = NFNotaInfoSituacaoTributariaCOFINS.valueOfCodigo(item.getCstCofins());
            // In the presumed-profit path, any CST other than cumulative/non-cumulative or
            // differentiated rate is written as other operations. The item's real rate, base and
            // value are kept, but the situation is forced to other operations.
            if (!NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_CUMULATIVO_NAO_CUMULATIVO.equals(situacaoTributaria) && 
                !NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_ALIQUOTA_DIFERENCIADA.equals(situacaoTributaria)) {
                NFNotaInfoItemImpostoCOFINS cofins = new NFNotaInfoItemImpostoCOFINS();

                NFNotaInfoItemImpostoCOFINSOutrasOperacoes cofinsOutrasOperacoes = new NFNotaInfoItemImpostoCOFINSOutrasOperacoes();
                cofinsOutrasOperacoes.setPercentualCOFINS(item.getAliquotaCofinsPercentual());
                cofinsOutrasOperacoes.setSituacaoTributaria(NFNotaInfoSituacaoTributariaCOFINS.OUTRAS_OPERACOES);
                cofinsOutrasOperacoes.setValorBaseCalculo(item.getBaseCalculoCofins());
                cofinsOutrasOperacoes.setValorCOFINS(item.getValorCofins());

                cofins.setOutrasOperacoes(cofinsOutrasOperacoes);
                return cofins;
            }else{
                NFNotaInfoItemImpostoCOFINS cofins = new NFNotaInfoItemImpostoCOFINS();

                NFNotaInfoItemImpostoCOFINSAliquota aliquota = new NFNotaInfoItemImpostoCOFINSAliquota();
                aliquota.setPercentualAliquota(item.getAliquotaCofinsPercentual());
                // Here the looked-up CST itself is written, so the two accepted situations keep
                // their own codes.
                aliquota.setSituacaoTributaria(situacaoTributaria);
                aliquota.setValorBaseCalculo(item.getBaseCalculoCofins());
                aliquota.setValor(item.getValorCofins());
                
                cofins.setAliquota(aliquota);

                return cofins;
            }
        }

        // Without the presumed-profit flag, a single-phase zero-rate product goes into the
        // non-taxable group with its own situation.
        if (item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO)) {
            NFNotaInfoItemImpostoCOFINS pis = new NFNotaInfoItemImpostoCOFINS();
            NFNotaInfoItemImpostoCOFINSNaoTributavel pISNaoTributado = new NFNotaInfoItemImpostoCOFINSNaoTributavel();
            pISNaoTributado.setSituacaoTributaria(item.getProduto().getCofins());
            pis.setNaoTributavel(pISNaoTributado);
            return pis;
        } else if (!item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_ISENTA_CONTRIBUICAO)
                && !item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_SEM_INCIDENCIA_CONTRIBUICAO)
                && !item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_ALIQUOTA_ZERO)) {

            // Only the cumulative/non-cumulative situation is written with the item's rate, base
            // and value. The other-operations case below writes zeros. Any remaining taxable
            // situation returns null.
            if (item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_CUMULATIVO_NAO_CUMULATIVO)) {
                NFNotaInfoItemImpostoCOFINS cofins = new NFNotaInfoItemImpostoCOFINS();
                NFNotaInfoItemImpostoCOFINSAliquota aliquota = new NFNotaInfoItemImpostoCOFINSAliquota();
                aliquota.setPercentualAliquota(item.getAliquotaCofinsPercentual());
                aliquota.setSituacaoTributaria(item.getProduto().getCofins());
                aliquota.setValorBaseCalculo(item.getBaseCalculoCofins());
                aliquota.setValor(item.getValorCofins());
                cofins.setAliquota(aliquota);
                return cofins;
                
            } else if (item.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OUTRAS_OPERACOES)) {
                NFNotaInfoItemImpostoCOFINS cofins = new NFNotaInfoItemImpostoCOFINS();
                
                NFNotaInfoItemImpostoCOFINSOutrasOperacoes pISOutrasOperacoes = new NFNotaInfoItemImpostoCOFINSOutrasOperacoes();
                pISOutrasOperacoes.setPercentualCOFINS(BigDecimal.ZERO);
                pISOutrasOperacoes.setSituacaoTributaria(NFNotaInfoSituacaoTributariaCOFINS.OUTRAS_OPERACOES);
                pISOutrasOperacoes.setValorBaseCalculo(BigDecimal.ZERO);
                pISOutrasOperacoes.setValorCOFINS(BigDecimal.ZERO);
                cofins.setOutrasOperacoes(pISOutrasOperacoes);
                return cofins;                
            } else {
                return null;
            }
        } else {
            // Exempt, no-incidence and zero-rate products land here. The non-taxable group keeps
            // the product's own situation.
            NFNotaInfoItemImpostoCOFINS cofins = new NFNotaInfoItemImpostoCOFINS();
            
            NFNotaInfoItemImpostoCOFINSNaoTributavel cOFINSNaoTributavel = new NFNotaInfoItemImpostoCOFINSNaoTributavel();
            cOFINSNaoTributavel.setSituacaoTributaria(item.getProduto().getCofins());
            cofins.setNaoTributavel(cOFINSNaoTributavel);
            return cofins;
        }
    }

    /**
     * Returns an IPI group only when the item's CST text equals the code of the other-outputs
     * situation. It then uses the item's rate, base and value, with the framing code fixed to
     * "999". Any other non-empty CST yields null, which leaves IPI unset for the item.
     */
    private NFNotaInfoItemImpostoIPI getIPI(NFeDetalhe item, Configuracao conf) {

        if (item.getCstIpi().equals(NFNotaInfoSituacaoTributariaIPI.OUTRAS_SAIDAS.getCodigo())) {
            NFNotaInfoItemImpostoIPI ipi = new NFNotaInfoItemImpostoIPI();
            NFNotaInfoItemImpostoIPITributado iPITributado = new NFNotaInfoItemImpostoIPITributado();
            iPITributado.setPercentualAliquota(item.getAliquotaIpi());
            iPITributado.setSituacaoTributaria(NFNotaInfoSituacaoTributariaIPI.OUTRAS_SAIDAS);
            iPITributado.setValorBaseCalculo(item.getBaseCalculoIpi());
            iPITributado.setValorTributo(item.getValorIpi());
            
            ipi.setCodigoEnquadramento("999");
            ipi.setTributado(iPITributado);
            return ipi;

        }
        return null;
    }

    /**
     * Mirrors `getCofins` with one difference in the path without the presumed-profit flag. There
     * the item's PIS CST is checked first: cumulative or differentiated-rate codes go straight to
     * the rate group. Only afterwards does the product's PIS situation decide. A null return
     * leaves PIS unset, and the tax-substitution case is handled earlier in `getImposto`.
     */
    private NFNotaInfoItemImpostoPIS getPis(NFeDetalhe item, Configuracao conf) {

        if(conf.getEmpresaNFe().getLucroPresumido()){
            
            
            NFNotaInfoSituacaoTributariaPIS situacaoTributaria = NFNotaInfoSituacaoTributariaPIS.valueOfCodigo(item.getCstPis());
            // As in the COFINS path, unaccepted CSTs are written as other operations with the
            // item's rate, base and value, and the situation is forced.
            if (!NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_CUMULATIVO_NAO_CUMULATIVO.equals(situacaoTributaria) && 
                !NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_ALIQUOTA_DIFERENCIADA.equals(situacaoTributaria)) {
                
                NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
                
                NFNotaInfoItemImpostoPISOutrasOperacoes pISOutrasOperacoes = new NFNotaInfoItemImpostoPISOutrasOperacoes();
                pISOutrasOperacoes.setPercentualAliquota(item.getAliquotaPisPercentual());
                pISOutrasOperacoes.setSituacaoTributaria(NFNotaInfoSituacaoTributariaPIS.OUTRAS_OPERACOES);
                pISOutrasOperacoes.setValorBaseCalculo(item.getValorBaseCalculoPis());
                pISOutrasOperacoes.setValorTributo(item.getValorPis());

                pis.setOutrasOperacoes(pISOutrasOperacoes);
                return pis;
                
            }else{
                
                NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
                
                NFNotaInfoItemImpostoPISAliquota aliquota = new NFNotaInfoItemImpostoPISAliquota();
                aliquota.setPercentualAliquota(item.getAliquotaPisPercentual());
                aliquota.setSituacaoTributaria(NFNotaInfoSituacaoTributariaPIS.valueOfCodigo(item.getCstPis()));
                aliquota.setValorBaseCalculo(item.getValorBaseCalculoPis());
                aliquota.setValorTributo(item.getValorPis());
                pis.setAliquota(aliquota);
                
                return pis;
                
            }
            
        }

        
        
        // Runs only without the presumed-profit flag. The CST is looked up from the item, not from
        // the product, so an item can reach the rate group even when its product's situation
        // differs.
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
        }

        // Remaining cases follow the product's situation. Single-phase zero-rate, exempt,
        // no-incidence and zero-rate products go to the non-taxed group. Other operations get
        // zeros. Anything else returns null.
        if (item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO)) {
            NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
            NFNotaInfoItemImpostoPISNaoTributado pISNaoTributado = new NFNotaInfoItemImpostoPISNaoTributado();
            pISNaoTributado.setSituacaoTributaria(item.getProduto().getPis());
            pis.setNaoTributado(pISNaoTributado);
            return pis;
        } else if (!item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_ISENTA_CONTRIBUICAO)
                && !item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_SEM_INCIDENCIA_CONTRIBUICAO)
                && !item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_ALIQUOTA_ZERO)) {

            if (item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_CUMULATIVO_NAO_CUMULATIVO)) {
                NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
                NFNotaInfoItemImpostoPISAliquota aliquota = new NFNotaInfoItemImpostoPISAliquota();
                aliquota.setPercentualAliquota(item.getAliquotaPisPercentual());
                aliquota.setSituacaoTributaria(item.getProduto().getPis());
                aliquota.setValorBaseCalculo(item.getValorBaseCalculoPis());
                aliquota.setValorTributo(item.getValorPis());
                pis.setAliquota(aliquota);
                return pis;
            } else if (item.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OUTRAS_OPERACOES)) {
                NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
                NFNotaInfoItemImpostoPISOutrasOperacoes pISOutrasOperacoes = new NFNotaInfoItemImpostoPISOutrasOperacoes();
                pISOutrasOperacoes.setPercentualAliquota(BigDecimal.ZERO);
                pISOutrasOperacoes.setSituacaoTributaria(NFNotaInfoSituacaoTributariaPIS.OUTRAS_OPERACOES);
                pISOutrasOperacoes.setValorBaseCalculo(BigDecimal.ZERO);
                pISOutrasOperacoes.setValorTributo(BigDecimal.ZERO);

                pis.setOutrasOperacoes(pISOutrasOperacoes);
                return pis;
            } else {
                return null;
            }
        } else {
            NFNotaInfoItemImpostoPIS pis = new NFNotaInfoItemImpostoPIS();
            NFNotaInfoItemImpostoPISNaoTributado pISNaoTributado = new NFNotaInfoItemImpostoPISNaoTributado();
            pISNaoTributado.setSituacaoTributaria(item.getProduto().getPis());
            pis.setNaoTributado(pISNaoTributado);
            return pis;
        }
    }

    /**
     * Fills the identification group from the header, the emitter and fixed values. Exceptions
     * thrown here, such as parse failures of the check digit or series, reach the caller of
     * `getNFNota` unwrapped, because this call is outside the item loop's try block. The
     * referenced-documents list is written up to three times, and each later write replaces the
     * earlier one.
     */
    private NFNotaInfoIdentificacao getIdentificacao(NFeCabecalho info, NFeEmitente emitente, NFeDestinatario destinatario, Configuracao conf, List<NFeDocumento> documentos, List<NFeDetalhe> itens) throws MaximaException {

        // The configuration wrapper supplies the environment setting derived from `conf`.
        NFeConfigMaxima maxima = new NFeConfigMaxima(conf);
        
        NFNotaInfoIdentificacao ident = new NFNotaInfoIdentificacao();
        ident.setAmbiente(maxima.getAmbiente());
        ident.setCodigoMunicipio(emitente.getMunicipio().getCodigoIBGE());
        ident.setCodigoRandomico(info.getCodigoNumerico());
        ident.setDataHoraEmissao(MaximaDate.convert(info.getDataEmissao()));
        // The check digit is stored as text and parsed here, so it must be a plain integer string.
        ident.setDigitoVerificador(Integer.valueOf(info.getDigitoChaveAcesso()));
        ident.setFinalidade(NFFinalidade.valueOfCodigo(info.getFinalidadeEmissao().getCodigo()));

        List<NFInfoReferenciada> nFInfoReferenciadas = getDocumentos(documentos);

        // Access keys of referenced documents are attached first. The SAT and ECF checks below may
        // replace this list entirely.
        if (nFInfoReferenciadas != null && !nFInfoReferenciadas.isEmpty()) {
            ident.setReferenciadas(nFInfoReferenciadas);
        }

        // When the emitter and recipient are in the same state, the CFOPs decide the destination.
        // Any item whose CFOP starts with "6" or "2" marks the operation interstate, and the scan
        // stops there. For example, CFOPs 5102 and 6102 in a same-state note give interstate,
        // while 5102 alone gives internal. Different states are always interstate.
        if (emitente.getUf().equals(destinatario.getUf())) {

            boolean operacaoExterna = false;
            for (NFeDetalhe det : itens) {
                String cfop = det.getCfop().toString();
                if (cfop.startsWith("6") || cfop.startsWith("2")) {
                    operacaoExterna = true;
                    break;
                }
            }

            if (operacaoExterna) {
                ident.setIdentificadorLocalDestinoOperacao(NFIdentificadorLocalDestinoOperacao.OPERACAO_INTERESTADUAL);
            } else {
                ident.setIdentificadorLocalDestinoOperacao(NFIdentificadorLocalDestinoOperacao.OPERACAO_INTERNA);
            }
        } else {
            ident.setIdentificadorLocalDestinoOperacao(NFIdentificadorLocalDestinoOperacao.OPERACAO_INTERESTADUAL);
        }

        ident.setIndicadorPresencaComprador(NFIndicadorPresencaComprador.NAO_APLICA);
        ident.setModelo(DFModelo.NFE);
        ident.setNaturezaOperacao(info.getNaturezaOperacao());
        ident.setNumeroNota(info.getNumero().trim());
        ident.setOperacaoConsumidorFinal(info.getConsumidorFinal());
        ident.setProgramaEmissor(NFProcessoEmissor.CONTRIBUINTE);

        // The series is parsed and printed again, which drops leading zeros: "001" becomes "1". A
        // non-numeric series throws `NumberFormatException`.
        Integer serie = Integer.parseInt(info.getSerie());

        ident.setSerie(serie.toString());
        ident.setTipo(info.getTipoOperacao());
        ident.setTipoEmissao(NFTipoEmissao.EMISSAO_NORMAL);
        ident.setTipoImpressao(NFTipoImpressao.DANFE_NORMAL_RETRATO);
        ident.setUf(DFUnidadeFederativa.valueOfCodigo(emitente.getMunicipio().getEstado().getSigla()));
        // The emitter-application version is a fixed string, not read from configuration.
        ident.setVersaoEmissor("5.00");
        
        // When a SAT receipt key is present, the referenced list becomes a single entry holding
        // that key, replacing any referenced notes set earlier.
        if(info.getCupomSatRef() !=null && !info.getCupomSatRef().isEmpty()){
            
            NFInfoReferenciada ref = new NFInfoReferenciada();
            ref.setChaveAcesso(info.getCupomSatRef());

            List<NFInfoReferenciada> referenciadaList = new ArrayList<>();
            referenciadaList.add(ref);

            ident.setReferenciadas(referenciadaList);
        }
        
        // When an ECF number is present, this single-entry list replaces whatever was set before,
        // including a SAT reference. The COO is passed through the zero-padding helper with width
        // 6, and the model code is fixed.
        if((info.getCupomECF() != null && !info.getCupomECF().isEmpty())){

            NFInfoCupomFiscalReferenciado refCupom = new NFInfoCupomFiscalReferenciado();
            refCupom.setModeloDocumentoFiscal("2D");
            refCupom.setNumeroContadorOrdemOperacao(MaximaUtils.completaZeroEsquerda(info.getCupomCOO(), 6));
            refCupom.setNumeroOrdemSequencialECF(info.getCupomECF());

            NFInfoReferenciada ref = new NFInfoReferenciada();
            ref.setCupomFiscalReferenciado(refCupom);

            List<NFInfoReferenciada> referenciadaList = new ArrayList<>();
            referenciadaList.add(ref);

            ident.setReferenciadas(referenciadaList);
        }
        return ident;
    }

    /**
     * Maps each document to a reference holding its access key, keeping the list order. An empty
     * input yields an empty list, never null. A null input throws, since `isEmpty` is called on it
     * directly.
     */
    private List<NFInfoReferenciada> getDocumentos(List<NFeDocumento> documentoList) {

        List<NFInfoReferenciada> notasReferenciadas = new ArrayList<>();

        if (!documentoList.isEmpty()) {
            documentoList.stream().map((doc) -> {
                NFInfoReferenciada infoReferenciada = new NFInfoReferenciada();
                infoReferenciada.setChaveAcesso(doc.getChaveAcesso());
                return infoReferenciada;
            }).forEachOrdered((infoReferenciada) -> {
                notasReferenciadas.add(infoReferenciada);
            });
        }

        return notasReferenciadas;
    }

    /**
     * Always builds exactly one payment entry from the header. No payment means a zero amount and
     * no indicator. Any other method uses the note total and the header's payment condition. The
     * payment method must be non-null, because it is compared with `equals` on the value just set.
     */
    private NFNotaInfoPagamento getPagamentos(NFeCabecalho nfe) {
        
        NFNotaInfoPagamento pgto = new NFNotaInfoPagamento();
        
        List<NFNotaInfoFormaPagamento> detalhamentoFormasPagamento = new ArrayList<>();
        
        NFNotaInfoFormaPagamento formaPagamento = new NFNotaInfoFormaPagamento();
        
        formaPagamento.setMeioPagamento(nfe.getFormaPagamento());
        
        if(formaPagamento.getMeioPagamento().equals(NFMeioPagamento.SEM_PAGAMENTO)){
            formaPagamento.setValorPagamento(BigDecimal.ZERO);
        }else{
            formaPagamento.setValorPagamento(nfe.getValorTotal());
            formaPagamento.setIndicadorFormaPagamento(nfe.getCondicaoPagamento());
        }

        // Debit card, credit card and PIX get a card subgroup marked as separately integrated. No
        // other card data is filled.
        if(formaPagamento.getMeioPagamento().equals(NFMeioPagamento.CARTAO_DEBITO) || formaPagamento.getMeioPagamento().equals(NFMeioPagamento.CARTAO_CREDITO) || formaPagamento.getMeioPagamento().equals(NFMeioPagamento.PIX)){
            NFNotaInfoCartao inforCartao = new NFNotaInfoCartao();
            inforCartao.setTipoIntegracao(NFTipoIntegracaoPagamento.SEPARADO);
            formaPagamento.setCartao(inforCartao);
        }
            
        detalhamentoFormasPagamento.add(formaPagamento);
        
        pgto.setDetalhamentoFormasPagamento(detalhamentoFormasPagamento);
        
        return pgto;
    }

    /**
     * Builds the recipient group and may set `icmsDestino`, which later controls the
     * destination-state ICMS group. The address country is fixed, and the state is taken from the
     * recipient municipality's state abbreviation. The document number, company name and
     * municipality code must be non-null, since they are measured or trimmed without checks.
     */
    private NFNotaInfoDestinatario getDestinatario(NFeDestinatario destinatario, NFeCabecalho nfe) {
       
        NFEndereco endereco = new NFEndereco();
        endereco.setBairro(MaximaUtils.getText(destinatario.getBairro()));
        endereco.setCep(MaximaUtils.removeCaracteres(destinatario.getCep()));
        endereco.setCodigoMunicipio(destinatario.getMunicipio().getCodigoIBGE().trim());
        endereco.setCodigoPais("1058");
        endereco.setDescricaoMunicipio(MaximaUtils.getText(destinatario.getMunicipio().getNome()));
        endereco.setDescricaoPais("BRASIL");
        endereco.setLogradouro(MaximaUtils.getText(destinatario.getLogradouro()));
        endereco.setNumero(MaximaUtils.getText(destinatario.getNumero()));
        endereco.setTelefone(MaximaUtils.removeCaracteres(destinatario.getTelefone()));
        endereco.setUf(DFUnidadeFederativa.valueOfCodigo(destinatario.getMunicipio().getEstado().getSigla()));

        NFNotaInfoDestinatario dest = new NFNotaInfoDestinatario();

        // The length is measured before punctuation is removed. For example, "123.456.789-01" has
        // 14 characters and so goes into the CNPJ field, while "12345678901" has 11 and goes into
        // CPF. Either way the stored value is stripped of formatting characters.
        if (destinatario.getCpfCnpj().length() < 14) {
            dest.setCpf(MaximaUtils.removeCaracteres(destinatario.getCpfCnpj()));
        } else {
            dest.setCnpj(MaximaUtils.removeCaracteres(destinatario.getCpfCnpj()));
        }

        dest.setEndereco(endereco);
        dest.setRazaoSocial(destinatario.getRazaoSocial().trim());

        String IE = MaximaUtils.removeCaracteres(destinatario.getIe());
        
        // For a CNPJ, a filled registration other than "ISENTO" (in any letter case) marks a
        // contributor and is written out. A null, empty or exempt registration marks a
        // non-contributor and sets `icmsDestino`.
        if(dest.getCnpj() != null){
            if(IE != null && !IE.isEmpty() && !IE.toUpperCase().equals("ISENTO")){
                dest.setIndicadorIEDestinatario(NFIndicadorIEDestinatario.CONTRIBUINTE_ICMS);
                dest.setInscricaoEstadual(IE);
            }else{
                dest.setIndicadorIEDestinatario(NFIndicadorIEDestinatario.NAO_CONTRIBUINTE);
                icmsDestino = true;
            }
        }else{
                
            // For a CPF, the client's contributor flag decides instead of the registration text.
            // The header's client must therefore be set, and the flag must be non-null.
            if(nfe.getCliente().getContribuinteIcms()){
                dest.setIndicadorIEDestinatario(NFIndicadorIEDestinatario.CONTRIBUINTE_ICMS);
                dest.setInscricaoEstadual(IE);
            }else{
                icmsDestino = true;
                dest.setIndicadorIEDestinatario(NFIndicadorIEDestinatario.NAO_CONTRIBUINTE);
            }
        }
        return dest;
    }

    /**
     * Builds the emitter group. Unlike the recipient, the address state comes from the configured
     * company's municipality, not from the emitter entity. The emitter's document, stripped of
     * formatting, always goes into the CNPJ field. The municipal registration is added only when
     * the configured company has a non-empty one, and the tax regime is copied from that same
     * configuration.
     */
    private NFNotaInfoEmitente getEmitente(NFeEmitente emitente, Configuracao conf) {


        NFEndereco endereco = new NFEndereco();
        endereco.setBairro(MaximaUtils.getText(emitente.getBairro()));
        endereco.setCep(MaximaUtils.removeCaracteres(emitente.getCep()));
        endereco.setCodigoMunicipio(emitente.getMunicipio().getCodigoIBGE());
        endereco.setCodigoPais("1058");
        endereco.setDescricaoMunicipio(MaximaUtils.getText(emitente.getMunicipio().getNome()));
        endereco.setDescricaoPais("BRASIL");
        endereco.setLogradouro(MaximaUtils.getText(emitente.getLogradouro()));
        endereco.setNumero(MaximaUtils.getText(emitente.getNumero()));
        endereco.setTelefone(MaximaUtils.removeCaracteres(emitente.getTelefone()));
        endereco.setUf(DFUnidadeFederativa.valueOfCodigo(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla()));

        NFNotaInfoEmitente emit = new NFNotaInfoEmitente();
        emit.setCnpj(MaximaUtils.removeCaracteres(emitente.getCpfCnpj()));
        
        if(conf.getEmpresaNFe().getInscMunicipal() != null && !conf.getEmpresaNFe().getInscMunicipal().isEmpty()){
            emit.setInscricaoMunicipal(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getInscMunicipal()));
        }
        
        emit.setEndereco(endereco);
        emit.setInscricaoEstadual(MaximaUtils.removeCaracteres(emitente.getIe()));
        emit.setRazaoSocial(MaximaUtils.getText(emitente.getRazaoSocial()));
        emit.setRegimeTributario(conf.getEmpresaNFe().getRegime());
        
        return emit;
    }

}
