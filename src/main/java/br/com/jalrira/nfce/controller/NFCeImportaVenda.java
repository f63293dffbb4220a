/*
 * Converts a point-of-sale sale (VendaProduto with its items and payment entries) into the NFC-e
 * model objects: header, emitter, recipient, detail lines and payments. getNFCe fills the header
 * with fixed operation settings, totals summed from the items and a number read from the sale's
 * cash register, then builds the access key through setChaveAcesso. getEmitente copies the
 * configured company into an emitter, getDestinatario builds an optional recipient, getItensNFe
 * maps each sale item to a numbered detail with PIS/COFINS and approximate tax values, and
 * pagamentos maps payment entries. The methods share only the injected Configuracao, and each
 * returns a separate object for the caller to combine.
 */
package br.com.jalrira.nfce.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.fiscal.core.NFeUtil;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.fiscal.modelo.Ncm;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.nfce.modelo.NFCeDestinatario;
import br.com.jalrira.nfce.modelo.NFCeDetalhe;
import br.com.jalrira.nfce.modelo.NFCeEmitente;
import br.com.jalrira.nfce.modelo.NFCePagamento;
import br.com.jalrira.nfce.service.NFCeService;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.NFFinalidade;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFTipo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFOperacaoConsumidorFinal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-note state, so one instance can build several notes; each public method can be
 * called independently and in any order.
 */
public class NFCeImportaVenda {

    //<editor-fold defaultstate="collapsed" desc="Priviedades">
    private final Configuracao conf;
    private final NFCeService nFCeService;

//</editor-fold>
    
    public NFCeImportaVenda(Configuracao configuracao, NFCeService nFCeService) {
        // conf is read by every builder; getEmitente checks it for null, but getNFCe and
        // setChaveAcesso dereference it without a check.
        this.conf = configuracao;
        this.nFCeService = nFCeService;
    }

    private String getCodigoNumero() {
        // Math.random() is below 1, so the product truncates to a value from 0 to 99999998, which
        // may have fewer than 8 digits.
        long cod = (long) (Math.random() * 99999999);
        String codigo = String.valueOf(cod);
        // Redraws until the value has exactly 8 digits (at least 10000000), so a draw such as 4321
        // is discarded instead of zero-padded; the result always fills the 8-character cNF slot.
        while (codigo.length() < 8) {
            cod = (long) (Math.random() * 99999999);
            codigo = String.valueOf(cod);
        }
        return codigo;
    }

    /**
     * Needs the header's emission date, company, model code, series, number and emission type
     * already set; getNFCe sets them all before calling this.
     */
    private NFCeCabecalho setChaveAcesso(NFCeCabecalho nfce) {
        /*
        Chave de acesso é composta:
        cUF - 01 - 02 - código da UF do Emitente do Dcumento Fiscal
        AAMM - 03 - 06 - Ano e mês de emissão do DFe
        CNPJ - 07 - 20 - CNPJ do emitende do DFe
        mod - 21 - 22 - Modelo do documento fiscal
        serie - 23 - 25 - série do documento
        nNF - 26 - 34 - Número do documento
        tpEmis - 35 - 35 - Forma de emissão da NFe (ex. 1=Normal)
        cNF - 36 - 43 - Código numérico que compões a Chave de Acesso
        cDV - 44 - 44 - Deígito verificador
        */
        String ibge = DFUnidadeFederativa.valueOfCodigo(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla()).getCodigoIbge();

        // Year and month come from the same emission date, each as two digits, so a note emitted
        // in March of year 24 contributes "24" then "03".
        String ano = nfce
                .getDataEmissao()
                .format(DateTimeFormatter.ofPattern("yy"));
        String mes = nfce
                .getDataEmissao()
                .format(DateTimeFormatter.ofPattern("MM"));
        // The CNPJ part is the company's getCpf value concatenated exactly as stored, with no
        // character removal, unlike getEmitente, which strips it.
        String cnpj = nfce.getEmpresa().getCpf();
        String codModelo = nfce.getCodigoModelo();
        // The header's series holds 2 digits, as getNFCe pads it, and is widened to 3 here for the
        // key, so "01" becomes "001"; the number is widened to 9 the same way.
        String serie = MaximaUtils.completaZeroEsquerda(nfce.getSerie().trim(), 3);
        String numero = MaximaUtils.completaZeroEsquerda(nfce.getNumero().trim(), 9);
        String codNumerico = nfce.getCodigoNumerico();
        // An existing numeric code is reused, so rebuilding the key for the same header keeps its
        // cNF, and only a blank one gets a fresh random code.
        if (codNumerico == null || codNumerico.isEmpty()) {
            codNumerico = this.getCodigoNumero();
        }
        String chaveAcesso = ibge + ano + mes + cnpj + codModelo
                + serie + numero + nfce.getTipoEmissao().getCodigo() + codNumerico;

        // The check digit is computed over the 43-character body and stored separately;
        // chaveAcesso itself does not include it.
        String digChaveAcesso = NFeUtil.modulo11(chaveAcesso).toString();

        nfce.setChaveAcesso(chaveAcesso);
        nfce.setDigitoChaveAcesso(digChaveAcesso);
        // Writes the code back so a generated value stays on the header and matches the key.
        nfce.setCodigoNumerico(codNumerico);
        return nfce;
    }

    public NFCeCabecalho getNFCe(VendaProduto vendaProduto, List<VendaProdutoItem> itens) throws MaximaException {
        // The series comes from the "nfserie" configuration property, falling back to "01".
        String serie = MaximaConfig.getInstance().getProperty("nfserie", "01");
        NFCeCabecalho nfce = new NFCeCabecalho();
        nfce.setEmpresa(conf.getEmpresaNFe());
        // The note number is read from the cash register of the sale's cash movement; a null value
        // fails at toString below.
        Integer numero = vendaProduto
                .getMovimentoCaixa()
                .getCaixa()
                .getNfceNumero();

        nfce.setNumero(numero.toString());

        BigDecimal valorDesconto = BigDecimal.ZERO;
        BigDecimal valorProdutos = BigDecimal.ZERO;
        BigDecimal valorTotal = BigDecimal.ZERO;

        // Discount and total are plain sums of the item values, while the products value sums unit
        // price times quantity rounded per item to 2 places HALF_EVEN, e.g. 1.335 × 3 = 4.005
        // gives 4.00; an empty list leaves all three at zero.
        for (VendaProdutoItem item : itens) {
            valorDesconto = valorDesconto.add(item.getDesconto());
            valorProdutos = valorProdutos.add(item.getPrecoUnitario()
                    .multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
            valorTotal = valorTotal.add(item.getPrecoTotal());
        }

        // The emission date is the current time and feeds the key's year and month below.
        nfce.setDataEmissao(LocalDateTime.now());
        nfce.setDataEntradaSaida(null);
        nfce.setHoraEntradaSaida(null);
        // The model code is stored here and also becomes the mod part of the access key.
        nfce.setCodigoModelo("65");
        nfce.setTipoOperacao(NFTipo.SAIDA);
        nfce.setFinalidadeEmissao(NFFinalidade.NORMAL);
        nfce.setTipoEmissao(NFTipoEmissao.EMISSAO_NORMAL);
        nfce.setNaturezaOperacao("VENDA");
        // The note starts in the EM_DIGITACAO status.
        nfce.setStatusNota(NFeStatus.EM_DIGITACAO);
        nfce.setSerie(MaximaUtils.completaZeroEsquerda(serie, 2));
        nfce.setValorFrete(BigDecimal.ZERO);
        nfce.setValorDespesasAcessorias(BigDecimal.ZERO);
        nfce.setValorSeguro(BigDecimal.ZERO);
        nfce.setValorDesconto(valorDesconto);
        nfce.setValorTotal(valorTotal);
        nfce.setValorTotalProdutos(valorProdutos);
        nfce.setInformacoesAddContribuinte("");
        // All tax totals on the header start at zero; only discount, total and products value come
        // from the items.
        nfce.setBaseCalculoIcms(BigDecimal.ZERO);
        nfce.setValorIpi(BigDecimal.ZERO);
        nfce.setValorCofins(BigDecimal.ZERO);
        nfce.setValorPis(BigDecimal.ZERO);
        nfce.setValorIcms(BigDecimal.ZERO);
        nfce.setBaseCalculoIcmsSt(BigDecimal.ZERO);
        nfce.setValorIcmsSt(BigDecimal.ZERO);
        nfce.setConsumidorFinal(NFOperacaoConsumidorFinal.SIM);
        nfce.setCliente(vendaProduto.getCliente());
        nfce.setCondicaoPagamento(null);
        nfce.setFormaPagamento(null);
        nfce.setModalidadeFrete(null);
        nfce.setValorTributosEstadual(BigDecimal.ZERO);

        String obsVenda = vendaProduto.getObservacao();
        if (obsVenda == null) {
            obsVenda = "";
        } else {
            obsVenda = "#" + obsVenda;
        }

        
        // Must run last, after the date, company, model, series, number and emission type are set,
        // because the key is built from them.
        nfce = this.setChaveAcesso(nfce);

        return nfce;
    }

    public NFCeEmitente getEmitente() {
        // Returns null instead of throwing when no company is configured for NFC-e.
        if ((conf == null) || (conf.getEmpresaNFe() == null)) {
            return null;
        } else {
            NFCeEmitente emitente = new NFCeEmitente();
            emitente.setBairro(MaximaUtils.getText(conf.getEmpresaNFe().getBairro()));
            emitente.setCep(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCep()));
            // The municipality IBGE code is parsed as an int, so a non-numeric value throws
            // NumberFormatException.
            emitente.setCodigoMunicipio(Integer.parseInt(conf.getEmpresaNFe().getMunicipio().getCodigoIBGE()));
            emitente.setCodigoPais(1058);
            emitente.setCpfCnpj(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()));
            // Trade name and phone are optional and set only when present and non-empty; otherwise
            // the emitter keeps whatever default it has.
            if ((conf.getEmpresaNFe().getFantasia() != null) && (!conf.getEmpresaNFe().getFantasia().isEmpty())) {
                emitente.setFantasia(MaximaUtils.getText(conf.getEmpresaNFe().getFantasia()));
            }
            emitente.setIe(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getRg()));
            emitente.setLogradouro(MaximaUtils.getText(conf.getEmpresaNFe().getEndereco()));
            emitente.setMunicipio(conf.getEmpresaNFe().getMunicipio());
            emitente.setNomeMunicipio(MaximaUtils.getText(conf.getEmpresaNFe().getMunicipio().getNome()));
            emitente.setNomePais("BRASIL");
            emitente.setNumero(MaximaUtils.getText(conf.getEmpresaNFe().getNumero()));
            // The company name is cut by limitaTexto with a limit of 60 before it is used as the
            // razão social.
            emitente.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(conf.getEmpresaNFe().getNome()), 60));
            if ((conf.getEmpresaNFe().getTelefone() != null) && (!conf.getEmpresaNFe().getTelefone().isEmpty())) {
                emitente.setTelefone(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getTelefone()));
            }
            emitente.setUf(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla());
            return emitente;
        }
    }

    public NFCeDestinatario getDestinatario(String cpfCnpj, String nome) {
        // Without a CPF/CNPJ no recipient is built and null is returned; the name alone is not
        // enough and is not checked.
        if ((cpfCnpj == null) || (cpfCnpj.isEmpty())) {
            return null;
        } else {
            NFCeDestinatario dest = new NFCeDestinatario();
            dest.setRazaoSocial(nome);
            dest.setCpfCnpj(MaximaUtils.removeCaracteres(cpfCnpj));
            return dest;
        }
    }

    public List<NFCeDetalhe> getItensNFe(VendaProduto vendaProduto, List<VendaProdutoItem> list, NcmService ncmService) {
        List<NFCeDetalhe> itens = new ArrayList<>();
        int count = 1;
        // Items are numbered from 1 in list order, so the detail order follows the order of the
        // sale items.
        for (VendaProdutoItem vendaItem : list) {
            NFCeDetalhe item = new NFCeDetalhe();
            item.setProduto(vendaItem.getProduto());
            // The product's CFOP text is parsed as an int and throws NumberFormatException if it
            // is not numeric.
            item.setCfop(Integer.parseInt(vendaItem.getProduto().getCfop()));
            item.setCodigoProduto(vendaItem.getProduto().getCodigo());
            item.setNcm(vendaItem.getProduto().getNcm());
            item.setGtin(null);
            item.setGtinUnidadeTributavel(null);
            item.setNomeProduto(vendaItem.getDescricao());
            item.setOrigemMercadoria(vendaItem.getProduto().getOrigem().getCodigo());
            item.setQuantidadeComercial(vendaItem.getQuantidade());
            item.setUnidadeComercial(vendaItem.getProduto().getUnidade().getSigla().toUpperCase());
            item.setValorBrutoProdutos(vendaItem.getPrecoTotalBruto());
            item.setValorUnitarioComercial(vendaItem.getPrecoUnitario());
            item.setValorTotal(vendaItem.getPrecoTotal());
            item.setValorDesconto(vendaItem.getDesconto());
            item.setUnidadeTributavel(vendaItem.getProduto().getUnidade().getSigla().toUpperCase());
            // Taxable unit, quantity and unit value mirror the commercial ones, so both sets
            // always agree for every item.
            item.setQuantidadeTributavel(item.getQuantidadeComercial());
            item.setValorUnitarioTributacao(item.getValorUnitarioComercial());
            item.setValorSubtotal(vendaItem.getPrecoTotal());
            item.setCsosn(vendaItem.getProduto().getIcmsSN().getCodigo());
            item.setInformacoesAdicionais(vendaItem.getObservacao());
            
            // Zero base, rate and value plus the CST are set only for the three listed PIS
            // situations; for any other situation these PIS fields are not set by this method.
            if (vendaItem.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_ISENTA_CONTRIBUICAO)
                    || vendaItem.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_SEM_INCIDENCIA_CONTRIBUICAO)
                    || vendaItem.getProduto().getPis().equals(NFNotaInfoSituacaoTributariaPIS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO)
                    ) {
                item.setValorBaseCalculoPis(BigDecimal.ZERO);
                item.setAliquotaPisPercentual(BigDecimal.ZERO);
                item.setValorPis(BigDecimal.ZERO);
                item.setCstPis(vendaItem.getProduto().getPis().getCodigo());
            }
            // Applies the same three-situation rule to COFINS; other situations leave the COFINS
            // fields untouched here.
            if (vendaItem.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_ISENTA_CONTRIBUICAO)
                    || vendaItem.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_SEM_INCIDENCIA_CONTRIBUICAO)
                    || vendaItem.getProduto().getCofins().equals(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_TRIBUTAVEL_MONOFASICA_ALIQUOTA_ZERO)
                    ) {
                item.setCstCofins(vendaItem.getProduto().getCofins().getCodigo());
                item.setBaseCalculoCofins(BigDecimal.ZERO);
                item.setAliquotaCofinsPercentual(BigDecimal.ZERO);
                item.setValorCofins(BigDecimal.ZERO);

            }

            // One NCM lookup per item, by the item's NCM parsed as a long; an NCM that is not
            // numeric throws NumberFormatException.
            Ncm ncm = ncmService.loadByNCM(Long.parseLong(item.getNcm()));
            // Without a registered NCM all three approximate tax values are zero; with one,
            // national and state values come from calculaPercentual on the item total with the
            // NCM's rates, and the municipal value is always zero.
            if (ncm == null) {
                item.setTributoNacional(BigDecimal.ZERO);
                item.setTributoEstadual(BigDecimal.ZERO);
                item.setTributoMunicipal(BigDecimal.ZERO);
            } else {
                item.setTributoNacional(MaximaNumber.calculaPercentual(item.getValorTotal(), ncm.getAliqNac()));
                item.setTributoEstadual(MaximaNumber.calculaPercentual(item.getValorTotal(), ncm.getAliqEstadual()));
                item.setTributoMunicipal(BigDecimal.ZERO);
            }
            item.setNumeroItem(count);
            itens.add(item);
            count++;
        }
        return itens;
    }

    public List<NFCePagamento> pagamentos(List<VendaProdutoFaturamento> faturamentos) {
        List<NFCePagamento> lista = new ArrayList<>();
        // Builds one payment per billing entry in the same order, copying condition, entry date,
        // value and change; an empty list gives an empty list.
        faturamentos.forEach(fat -> {
            NFCePagamento pagamento = new NFCePagamento();
            pagamento.setCondicaoRecebimento(fat.getCondicaoRecebimento());
            pagamento.setDataEntrada(fat.getDataEntrada());
            pagamento.setValor(fat.getValor());
            pagamento.setValorTroco(fat.getValorTroco());
            lista.add(pagamento);
        });
        return lista;
    }

}
