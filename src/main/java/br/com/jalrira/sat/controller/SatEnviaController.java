/*
 * Turns a saved sale (VendaProduto with items and billing entries) or a standalone SatCFe into the
 * SAT input XML, and parses the device's pipe-separated reply. Both entry points fill the private
 * ItemCupom and Pagamento holders; tax codes come from Produto through tributacaoProduto. montaXml
 * then validates these and writes ide, emit, dest, one det per item (icms and contribuicao pick
 * the tax groups), total, pgto and infAdic. Text passes through texto or semMascara and numbers
 * through valor before tag writes them unescaped. Every method is static, and no state is shared
 * between calls.
 */
package br.com.jalrira.sat.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.fiscal.modelo.Ncm;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.sat.core.ControleArquivos;
import br.com.jalrira.sat.core.ControleDados;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.modelo.SatCFeItem;
import br.com.jalrira.sat.modelo.SatCFePagamento;
import br.com.jalrira.sat.util.SatUtils;
import br.com.jalrira.sat.xml.modelo.DetalhamentoProdutosCFe;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.nfe400.classes.NFRegimeTributario;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Monta o XML de dados da venda do CF-e SAT (leiaute de entrada do SAT) e trata a resposta da emissão.
 */
public class SatEnviaController {

    /**
     * Overwritten by every successful tratarResultadoVenda call. It is public, so other classes
     * can reach the latest CF-e at this path.
     */
    public static final String ULTIMO_CUPOM = "C:/Maxima/ultimoCupom.xml";
    /**
     * tratarResultadoVenda compares this with field 1 of the reply. Any other code raises
     * MaximaValidacaoException.
     */
    private static final String RETORNO_SUCESSO = "06000";

    /**
     * Item do cupom já com os valores e a tributação que vão para o XML.
     */
    private static class ItemCupom {

        /**
         * When this is blank after texto, det writes the item's sequence number as cProd instead.
         */
        String codigo;
        /**
         * Only convertCupomAvulsoToXmlCupom fills this. Items from a sale leave it null, so they
         * get no cEAN tag.
         */
        String ean;
        String descricao;
        String ncm;
        /**
         * Must reduce to exactly four characters in semMascara, or det throws and no XML is
         * produced.
         */
        String cfop;
        String unidade;
        BigDecimal quantidade;
        BigDecimal valorUnitario;
        BigDecimal desconto;
        /**
         * The sale path fills this from the item's freight. It is written as vOutro only when
         * greater than zero.
         */
        BigDecimal outros;
        /**
         * Used as vBC in the PIS/COFINS Aliq and Outr groups and as the base for
         * tributosAproximados. When it is null, the approximate tributes are zero.
         */
        BigDecimal valorItem;
        String origem;
        /**
         * A three-character code selects the ICMSSN groups. Anything else, including null, which
         * becomes "00", selects the regime-normal groups in icms.
         */
        String icms;
        BigDecimal aliquotaIcms;
        String pis;
        BigDecimal aliquotaPis;
        String cofins;
        BigDecimal aliquotaCofins;
        String informacoes;
    }

    private static class Pagamento {

        final String codigo;
        final BigDecimal valor;

        /**
         * Only the SAT code of the payment form is kept, not the form itself.
         */
        Pagamento(FormaPagamento forma, BigDecimal valor) {
            // A null form uses FormaPagamento.OUTROS, so a billing entry without a payment
            // condition still yields a cMP code.
            this.codigo = (forma == null ? FormaPagamento.OUTROS : forma).getCodigoSat();
            this.valor = valor;
        }
    }

    /**
     * Items with a null or non-positive quantity are skipped. An item without a Produto aborts
     * with a validation error. Billing entries whose value is null or not positive are dropped.
     * The emitter CNPJ and IE are read from the getCpf and getRg of the configured empresaNFe. The
     * additional info starts with the sale id.
     */
    public static String convertVendaProdutoToXmlCupom(NcmService ncmService, VendaProduto vendaProduto, List<VendaProdutoItem> itens,
            List<VendaProdutoFaturamento> faturamentos, Configuracao conf, String numeroCaixa, String cpf, String nome) throws MaximaValidacaoException {
        // The regime is decided once and applies to every item of this cupom.
        boolean simples = isSimplesNacional(conf);
        List<ItemCupom> itensCupom = new ArrayList<>();
        for (VendaProdutoItem vendaItem : itens) {
            // Skipped items are not numbered. montaXml counts nItem only over the items kept here.
            if (vendaItem.getQuantidade() == null || vendaItem.getQuantidade().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            Produto produto = vendaItem.getProduto();
            if (produto == null) {
                throw new MaximaValidacaoException("AVISO: Item da venda sem produto: " + vendaItem.getDescricao());
            }
            ItemCupom item = new ItemCupom();
            item.codigo = produto.getCodigo();
            // A blank item description falls back to the product name.
            item.descricao = vendaItem.getDescricao() != null && !vendaItem.getDescricao().trim().isEmpty() ? vendaItem.getDescricao() : produto.getNome();
            // The unit falls back in this order: the item unit if not blank, then the product
            // unit's sigla, then "UN".
            item.unidade = vendaItem.getUnidade() != null && !vendaItem.getUnidade().trim().isEmpty() ? vendaItem.getUnidade()
                    : (produto.getUnidade() != null ? produto.getUnidade().getSigla() : "UN");
            item.quantidade = vendaItem.getQuantidade();
            item.valorUnitario = vendaItem.getPrecoUnitario();
            item.desconto = vendaItem.getDesconto();
            item.outros = vendaItem.getFrete();
            item.valorItem = vendaItem.getPrecoTotal();
            item.informacoes = vendaItem.getObservacao();
            // Called after the commercial values, it sets ncm, cfop, origem, icms, pis, cofins and
            // their rates from the product.
            tributacaoProduto(item, produto, simples);
            itensCupom.add(item);
        }

        List<Pagamento> pagamentos = new ArrayList<>();
        for (VendaProdutoFaturamento fat : faturamentos) {
            if (fat.getValor() == null || fat.getValor().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // With no payment condition the form stays null, and Pagamento turns that into OUTROS.
            FormaPagamento forma = fat.getCondicaoRecebimento() == null ? null : fat.getCondicaoRecebimento().getFormaPagamento();
            pagamentos.add(new Pagamento(forma, fat.getValor()));
        }

        // For a sale with id 42 and observation "entregar", this gives "Venda: 42 - entregar". A
        // blank observation leaves only "Venda: 42".
        String informacoes = "Venda: " + vendaProduto.getId();
        if (vendaProduto.getObservacao() != null && !vendaProduto.getObservacao().trim().isEmpty()) {
            informacoes += " - " + vendaProduto.getObservacao().trim();
        }

        // When no empresaNFe is configured, both values are null. montaXml then rejects the
        // missing CNPJ.
        String cnpjEmitente = conf.getEmpresaNFe() == null ? null : conf.getEmpresaNFe().getCpf();
        String ieEmitente = conf.getEmpresaNFe() == null ? null : conf.getEmpresaNFe().getRg();
        return montaXml(ncmService, conf, conf.getSatCnpjSoftwareHouse(), conf.getSatChaveAssinada(), cnpjEmitente, ieEmitente,
                numeroCaixa, cpf, nome, itensCupom, pagamentos, informacoes);
    }

    /**
     * Unlike the sale path, items are not filtered by quantity, and outros is always zero. The
     * software house, signature, CNPJ and IE recorded on the cupom win over the configuration when
     * they are not blank. No additional info is sent.
     */
    public static String convertCupomAvulsoToXmlCupom(NcmService ncmService, SatCFe cupom, List<SatCFeItem> itens,
            List<SatCFePagamento> pagamentosCupom, Configuracao conf, String numeroCaixa, String cpf, String nome) throws MaximaValidacaoException {
        boolean simples = isSimplesNacional(conf);
        List<ItemCupom> itensCupom = new ArrayList<>();
        for (SatCFeItem cfeItem : itens) {
            ItemCupom item = new ItemCupom();
            item.codigo = cfeItem.getCodigo();
            item.ean = cfeItem.getEan13();
            item.descricao = cfeItem.getDescricao();
            item.unidade = cfeItem.getUnidade();
            item.quantidade = cfeItem.getQuantidade();
            item.valorUnitario = cfeItem.getValorUnitario();
            item.desconto = cfeItem.getDesconto();
            item.outros = BigDecimal.ZERO;
            item.valorItem = cfeItem.getValorTotalItem();
            Produto produto = cfeItem.getProduto();
            if (produto != null) {
                tributacaoProduto(item, produto, simples);
            } else if (simples) {
                item.icms = "102";
            }
            // a tributação gravada no item do cupom prevalece
            item.ncm = valorOu(cfeItem.getNcm(), item.ncm);
            item.cfop = valorOu(cfeItem.getCfop(), item.cfop);
            item.origem = valorOu(cfeItem.getOrigem(), item.origem);
            // The recorded code is accepted only if its length matches the regime: three
            // characters under Simples, two under the normal regime. For example, "102" under the
            // normal regime is ignored, and the product's CST is kept.
            if (cfeItem.getCson() != null && !cfeItem.getCson().trim().isEmpty()
                    && (simples ? cfeItem.getCson().trim().length() == 3 : cfeItem.getCson().trim().length() == 2)) {
                item.icms = cfeItem.getCson().trim();
            }
            item.pis = valorOu(cfeItem.getPis(), item.pis);
            item.cofins = valorOu(cfeItem.getCofins(), item.cofins);
            itensCupom.add(item);
        }

        List<Pagamento> pagamentos = new ArrayList<>();
        for (SatCFePagamento pgto : pagamentosCupom) {
            // Payments with a null or non-positive value are left out. If all are, montaXml
            // rejects the cupom.
            if (pgto.getValor() != null && pgto.getValor().compareTo(BigDecimal.ZERO) > 0) {
                pagamentos.add(new Pagamento(pgto.getFormaPagamento(), pgto.getValor()));
            }
        }

        return montaXml(ncmService, conf,
                valorOu(cupom.getCnpjSoftwareHouse(), conf.getSatCnpjSoftwareHouse()),
                valorOu(cupom.getChaveAssinada(), conf.getSatChaveAssinada()),
                valorOu(cupom.getCnpjEmitente(), conf.getEmpresaNFe() == null ? null : conf.getEmpresaNFe().getCpf()),
                valorOu(cupom.getIeEmitente(), conf.getEmpresaNFe() == null ? null : conf.getEmpresaNFe().getRg()),
                numeroCaixa, cpf, nome, itensCupom, pagamentos, null);
    }

    /**
     * Interpreta a resposta de EnviarDadosVenda: em caso de sucesso grava o CF-e em C:/Maxima/ultimoCupom.xml
     * (e na pasta de XML do SAT configurada, em subpastas AAAA-MM) e devolve o XML do CF-e.
     */
    public static byte[] tratarResultadoVenda(String retorno, Configuracao conf) throws MaximaValidacaoException {
        if (retorno == null || retorno.trim().isEmpty()) {
            throw new MaximaValidacaoException("AVISO: O equipamento SAT não respondeu ao envio do cupom fiscal.");
        }
        // Index use below: 1 is the return code, 2 a sub-code, 3 the message, 4 and 5 a code and
        // message shown as SEFAZ, 6 the Base64 CF-e, 7 a value whose first eight characters give
        // the file date, and 8 the key with a "CFe" prefix.
        String[] campos = ControleDados.quebrarString(retorno.trim(), "|");
        if (campos.length < 2) {
            throw new MaximaValidacaoException("AVISO: Resposta inválida do equipamento SAT.\n" + retorno);
        }
        String codigo = campos[1].trim();
        String mensagem = campos.length > 3 ? campos[3].trim() : "";
        String mensagemSefaz = campos.length > 5 ? campos[5].trim() : "";
        // The SEFAZ message is saved as a warning before the success check, so it is recorded for
        // both emitted and refused cupons.
        if (!mensagemSefaz.isEmpty()) {
            String codigoSefaz = campos[4].trim();
            SatUtils.salvarAviso((codigoSefaz.isEmpty() ? "" : codigoSefaz + " - ") + mensagemSefaz);
        }
        // Success needs code 06000, at least nine fields and a non-empty field 6. On a refusal,
        // the message takes the form "code-subcode: message", with the SEFAZ text on a further
        // line when one exists.
        if (!RETORNO_SUCESSO.equals(codigo) || campos.length < 9 || campos[6].trim().isEmpty()) {
            String erro = "Cupom fiscal não emitido pelo equipamento SAT.\n" + codigo;
            if (campos.length > 2 && !campos[2].trim().isEmpty()) {
                erro += "-" + campos[2].trim();
            }
            erro += ": " + mensagem;
            if (!mensagemSefaz.isEmpty()) {
                erro += "\nSEFAZ: " + mensagemSefaz;
            }
            throw new MaximaValidacaoException(erro);
        }

        String xml;
        try {
            // The MIME decoder ignores line breaks inside the Base64 text. Characters outside the
            // Base64 alphabet raise IllegalArgumentException, which is turned into a validation
            // error.
            xml = new String(Base64.getMimeDecoder().decode(campos[6].trim()), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(SatEnviaController.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaValidacaoException("AVISO: Arquivo do CF-e devolvido pelo SAT inválido.");
        }
        // Adds an XML declaration when the decoded text lacks one, so the returned bytes begin
        // with one.
        if (!xml.startsWith("<?xml")) {
            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml;
        }
        byte[] arquivo = xml.getBytes(StandardCharsets.UTF_8);

        // A failed write here raises an exception even though the device has already emitted the
        // cupom. The caller then gets no bytes.
        if (!ControleArquivos.escreverBytesArquivo(ULTIMO_CUPOM, arquivo)) {
            throw new MaximaValidacaoException("AVISO: Cupom fiscal emitido, mas não foi possível gravar o arquivo " + ULTIMO_CUPOM + ".");
        }

        // The monthly archive copy is written only when caminhoSAT is set. The result of that
        // write is not checked.
        if (conf != null && conf.getCaminhoSAT() != null && !conf.getCaminhoSAT().trim().isEmpty()) {
            String pasta = conf.getCaminhoSAT().trim();
            if (!pasta.endsWith("/") && !pasta.endsWith("\\")) {
                pasta += "/";
            }
            // If field 7 is missing, or SatUtils.dateStringToLocalDate returns null, the current
            // date chooses the folder. The folder name has a four-digit year and a two-digit
            // month, so March becomes "-03".
            LocalDate data = campos.length > 7 ? SatUtils.dateStringToLocalDate(MaximaUtils.limitaTexto(campos[7].trim(), 8)) : null;
            if (data == null) {
                data = LocalDate.now();
            }
            // Removing "CFe" leaves the bare key as the file name, so the copy is saved as
            // "<key>.xml".
            String chave = campos[8].trim().replace("CFe", "");
            ControleArquivos.escreverBytesArquivo(pasta + String.format("%04d-%02d", data.getYear(), data.getMonthValue()) + "/" + chave + ".xml", arquivo);
        }
        return arquivo;
    }

    /**
     * Null-safe: returns the CST of the PIS group, or null when the group is absent.
     */
    public static String getPis(DetalhamentoProdutosCFe.PIS pis) {
        return pis == null ? null : pis.getCST();
    }

    public static String getCofins(DetalhamentoProdutosCFe.COFINS cofins) {
        return cofins == null ? null : cofins.getCST();
    }

    public static String getOrigem(DetalhamentoProdutosCFe.ICMS icms) {
        return icms == null ? null : icms.getOrig();
    }

    /**
     * CSOSN do item (Simples Nacional) ou, no regime normal, o CST do ICMS.
     */
    public static String getCsosn(DetalhamentoProdutosCFe.ICMS icms) {
        if (icms == null) {
            return null;
        }
        // When the group carries both, the CSOSN is returned.
        return icms.getCSOSN() != null ? icms.getCSOSN() : icms.getCST();
    }

    // ------------------------------------------------------------------ montagem do XML

    private static String montaXml(NcmService ncmService, Configuracao conf, String cnpjSoftwareHouse, String assinatura,
            String cnpjEmitente, String ieEmitente, String numeroCaixa, String cpf, String nome,
            List<ItemCupom> itens, List<Pagamento> pagamentos, String informacoes) throws MaximaValidacaoException {
        // The checks run in order (software house and signature, emitter, items, payments), and
        // the first failure stops the build.
        if (semMascara(cnpjSoftwareHouse).isEmpty() || assinatura == null || assinatura.trim().isEmpty()) {
            throw new MaximaValidacaoException("AVISO: CNPJ da software house e assinatura do SAT não configurados.");
        }
        if (semMascara(cnpjEmitente).isEmpty()) {
            throw new MaximaValidacaoException("AVISO: Empresa emitente do cupom fiscal não configurada.");
        }
        if (itens.isEmpty()) {
            throw new MaximaValidacaoException("AVISO: Nenhum item para emitir o cupom fiscal.");
        }
        if (pagamentos.isEmpty()) {
            throw new MaximaValidacaoException("AVISO: Nenhum pagamento informado para o cupom fiscal.");
        }

        StringBuilder xml = new StringBuilder();
        // The input layout version is fixed at "0.07" for every XML built here.
        xml.append("<CFe><infCFe versaoDadosEnt=\"0.07\">");

        xml.append("<ide>");
        tag(xml, "CNPJ", semMascara(cnpjSoftwareHouse));
        tag(xml, "signAC", assinatura.trim());
        // The register number is left-padded to three characters, so "1" becomes "001".
        tag(xml, "numeroCaixa", MaximaUtils.completaZeroEsquerda(semMascara(numeroCaixa), 3));
        xml.append("</ide>");

        xml.append("<emit>");
        tag(xml, "CNPJ", semMascara(cnpjEmitente));
        // IE is always written, even when empty. IM is written only when the company has a
        // non-empty value.
        tag(xml, "IE", semMascara(ieEmitente));
        String im = conf.getEmpresaNFe() == null ? null : semMascara(conf.getEmpresaNFe().getInscMunicipal());
        if (im != null && !im.isEmpty()) {
            tag(xml, "IM", im);
        }
        // indRatISSQN is fixed at N in every cupom.
        tag(xml, "indRatISSQN", "N");
        xml.append("</emit>");

        String documento = semMascara(cpf);
        // A recipient is identified only when the unmasked document has 11 characters (CPF) or 14
        // (CNPJ). Anything else, including null, gives an empty dest element, and the name is
        // dropped with it.
        if (documento.length() == 11 || documento.length() == 14) {
            xml.append("<dest>");
            tag(xml, documento.length() == 11 ? "CPF" : "CNPJ", documento);
            String nomeDest = texto(nome, 60);
            if (!nomeDest.isEmpty()) {
                tag(xml, "xNome", nomeDest);
            }
            xml.append("</dest>");
        } else {
            xml.append("<dest/>");
        }

        BigDecimal tributosTotal = BigDecimal.ZERO;
        // nItem starts at 1 and follows the order of the list passed in.
        int numero = 1;
        for (ItemCupom item : itens) {
            // Each item's approximate tribute amount goes into its own det and is added to the
            // total. For example, items of 10.00 and 5.55 give a vCFeLei12741 of 15.55.
            BigDecimal tributos = tributosAproximados(ncmService, item);
            tributosTotal = tributosTotal.add(tributos);
            det(xml, numero++, item, tributos);
        }

        xml.append("<total>");
        tag(xml, "vCFeLei12741", valor(tributosTotal, 2));
        xml.append("</total>");

        xml.append("<pgto>");
        // One MP group is written per Pagamento, in list order, with the amounts as given.
        for (Pagamento pgto : pagamentos) {
            xml.append("<MP>");
            tag(xml, "cMP", pgto.codigo);
            tag(xml, "vMP", valor(pgto.valor, 2));
            xml.append("</MP>");
        }
        xml.append("</pgto>");

        // Only the sale path passes informacoes. The standalone path passes null, so its XML has
        // no infAdic.
        String infCpl = texto(informacoes, 5000);
        if (!infCpl.isEmpty()) {
            xml.append("<infAdic>");
            tag(xml, "infCpl", infCpl);
            xml.append("</infAdic>");
        }

        xml.append("</infCFe></CFe>");
        return xml.toString();
    }

    private static void det(StringBuilder xml, int numero, ItemCupom item, BigDecimal tributos) throws MaximaValidacaoException {
        String descricao = texto(item.descricao, 120);
        String cfop = semMascara(item.cfop);
        // A missing or malformed CFOP on any item aborts the whole cupom. The error message names
        // the item's cleaned description.
        if (cfop.length() != 4) {
            throw new MaximaValidacaoException("AVISO: CFOP inválido ou não informado no produto: " + descricao);
        }
        xml.append("<det nItem=\"").append(numero).append("\">");
        xml.append("<prod>");
        tag(xml, "cProd", texto(item.codigo, 60).isEmpty() ? String.valueOf(numero) : texto(item.codigo, 60));
        String ean = semMascara(item.ean);
        // cEAN is written only for values of 8, 12, 13 or 14 digits. Other values are omitted
        // rather than rejected.
        if (ean.matches("\\d{8}|\\d{12,14}")) {
            tag(xml, "cEAN", ean);
        }
        tag(xml, "xProd", descricao);
        String ncm = semMascara(item.ncm);
        // NCM is written only when it has exactly eight characters. Otherwise the tag is omitted.
        if (ncm.length() == 8) {
            tag(xml, "NCM", ncm);
        }
        tag(xml, "CFOP", cfop);
        // The unit is cut to six characters and uppercased. A blank unit becomes "UN".
        tag(xml, "uCom", texto(item.unidade, 6).isEmpty() ? "UN" : texto(item.unidade, 6).toUpperCase());
        tag(xml, "qCom", valor(item.quantidade, 4));
        BigDecimal unitario = item.valorUnitario == null ? BigDecimal.ZERO : item.valorUnitario;
        // Three decimals are used only when the price has more than two significant decimals: 2.50
        // becomes "2.50", 1.255 stays "1.255", and 1.2345 rounds half-even to "1.234".
        tag(xml, "vUnCom", valor(unitario, unitario.stripTrailingZeros().scale() > 2 ? 3 : 2));
        tag(xml, "indRegra", "A");
        // Discount and other charges are written only when greater than zero. Null or zero leaves
        // the tag out.
        if (positivo(item.desconto)) {
            tag(xml, "vDesc", valor(item.desconto, 2));
        }
        if (positivo(item.outros)) {
            tag(xml, "vOutro", valor(item.outros, 2));
        }
        xml.append("</prod>");

        xml.append("<imposto>");
        tag(xml, "vItem12741", valor(tributos, 2));
        icms(xml, item);
        contribuicao(xml, "PIS", item.pis, item.aliquotaPis, item);
        contribuicao(xml, "COFINS", item.cofins, item.aliquotaCofins, item);
        xml.append("</imposto>");

        String informacoes = texto(item.informacoes, 500);
        if (!informacoes.isEmpty()) {
            tag(xml, "infAdProd", informacoes);
        }
        xml.append("</det>");
    }

    private static void icms(StringBuilder xml, ItemCupom item) {
        // A blank origin is sent as "0".
        String origem = semMascara(item.origem);
        if (origem.isEmpty()) {
            origem = "0";
        }
        String codigo = semMascara(item.icms);
        xml.append("<ICMS>");
        // Three-character codes are Simples codes. 101 and 103 are sent as 102; 201, 202 and 203
        // are sent as 500. Any other three-character code goes unchanged into ICMSSN102, except
        // 900, which goes into ICMSSN900 with the rate.
        if (codigo.length() == 3) {
            // Simples Nacional: o SAT aceita 102, 300, 400, 500 (grupo ICMSSN102) e 900
            switch (codigo) {
                case "101":
                case "103":
                    codigo = "102";
                    break;
                case "201":
                case "202":
                case "203":
                    codigo = "500";
                    break;
                default:
                    break;
            }
            if ("900".equals(codigo)) {
                xml.append("<ICMSSN900>");
                tag(xml, "Orig", origem);
                tag(xml, "CSOSN", codigo);
                tag(xml, "pICMS", valor(item.aliquotaIcms, 2));
                xml.append("</ICMSSN900>");
            } else {
                xml.append("<ICMSSN102>");
                tag(xml, "Orig", origem);
                tag(xml, "CSOSN", codigo);
                xml.append("</ICMSSN102>");
            }
        } else {
            // Regime normal: CST 00, 20, 90 (grupo ICMS00) ou 40, 41, 50, 60 (grupo ICMS40)
            if (codigo.isEmpty()) {
                // An empty code, for example from a product without ICMS taxation in the normal
                // regime, is sent as "00".
                codigo = "00";
            }
            if ("00".equals(codigo) || "20".equals(codigo) || "90".equals(codigo)) {
                xml.append("<ICMS00>");
                tag(xml, "Orig", origem);
                tag(xml, "CST", codigo);
                tag(xml, "pICMS", valor(item.aliquotaIcms, 2));
                xml.append("</ICMS00>");
            } else {
                // 10, 30 and 70 are sent as 60 inside ICMS40. Other codes, such as 40, 41 or 50,
                // or any code of unexpected length, go into ICMS40 unchanged.
                if ("10".equals(codigo) || "30".equals(codigo) || "70".equals(codigo)) {
                    codigo = "60";
                }
                xml.append("<ICMS40>");
                tag(xml, "Orig", origem);
                tag(xml, "CST", codigo);
                xml.append("</ICMS40>");
            }
        }
        xml.append("</ICMS>");
    }

    /**
     * Grupo PIS ou COFINS conforme o CST: Aliq (01, 02, 05), Qtde (03), NT (04, 06 a 09), SN (49) ou Outr (demais).
     */
    private static void contribuicao(StringBuilder xml, String grupo, String cst, BigDecimal aliquota, ItemCupom item) {
        // The CST is padded to two characters ("1" becomes "01"), and "00" is treated as "49". A
        // null CST therefore ends up in the SN group.
        String codigo = MaximaUtils.completaZeroEsquerda(semMascara(cst), 2);
        if ("00".equals(codigo)) {
            codigo = "49";
        }
        BigDecimal aliq = aliquota == null ? BigDecimal.ZERO : aliquota;
        // The stored percentage becomes a fraction with four decimals, so 1.65 becomes 0.0165 and
        // 7.6 becomes 0.0760.
        String percentual = aliq.divide(new BigDecimal("100"), 4, RoundingMode.HALF_EVEN).toPlainString();
        xml.append("<").append(grupo).append(">");
        switch (codigo) {
            case "01":
            case "02":
            case "05":
                xml.append("<").append(grupo).append("Aliq>");
                tag(xml, "CST", codigo);
                tag(xml, "vBC", valor(item.valorItem, 2));
                tag(xml, "p" + grupo, percentual);
                xml.append("</").append(grupo).append("Aliq>");
                break;
            case "03":
                xml.append("<").append(grupo).append("Qtde>");
                tag(xml, "CST", codigo);
                tag(xml, "qBCProd", valor(item.quantidade, 4));
                // The Qtde group takes the rate as stored, with four decimals, and does not divide
                // it by 100.
                tag(xml, "vAliqProd", valor(aliq, 4));
                xml.append("</").append(grupo).append("Qtde>");
                break;
            case "04":
            case "06":
            case "07":
            case "08":
            case "09":
                xml.append("<").append(grupo).append("NT>");
                tag(xml, "CST", codigo);
                xml.append("</").append(grupo).append("NT>");
                break;
            case "49":
                xml.append("<").append(grupo).append("SN>");
                tag(xml, "CST", codigo);
                xml.append("</").append(grupo).append("SN>");
                break;
            // Every CST not listed above, such as 99 (the default for a product without PIS/COFINS
            // in the normal regime), goes into the Outr group with base and rate.
            default:
                xml.append("<").append(grupo).append("Outr>");
                tag(xml, "CST", codigo);
                tag(xml, "vBC", valor(item.valorItem, 2));
                tag(xml, "p" + grupo, percentual);
                xml.append("</").append(grupo).append("Outr>");
                break;
        }
        xml.append("</").append(grupo).append(">");
    }

    private static void tributacaoProduto(ItemCupom item, Produto produto, boolean simples) {
        item.ncm = produto.getNcm();
        item.cfop = produto.getCfop();
        // Without an origin on the product, the item is sent with origin "0".
        item.origem = produto.getOrigem() == null ? "0" : produto.getOrigem().getCodigo();
        if (simples) {
            // Under Simples, a product without icmsSN is sent as 102. Under the normal regime, a
            // missing tributacaoICMS leaves icms null, and icms() writes it as "00".
            item.icms = produto.getIcmsSN() == null ? "102" : produto.getIcmsSN().getCodigo();
        } else {
            item.icms = produto.getTributacaoICMS() == null ? null : produto.getTributacaoICMS().getCodigo();
        }
        item.aliquotaIcms = produto.getAliquotaICMS();
        // When the product has no PIS (and, below, no COFINS), the default is 49 under Simples and
        // 99 under the normal regime.
        item.pis = produto.getPis() == null ? (simples ? "49" : "99") : produto.getPis().getCodigo();
        item.aliquotaPis = produto.getAliquotaPis();
        item.cofins = produto.getCofins() == null ? (simples ? "49" : "99") : produto.getCofins().getCodigo();
        item.aliquotaCofins = produto.getAliquotaCofins();
    }

    /**
     * Valor aproximado dos tributos do item (Lei 12.741/2012) pelas alíquotas da tabela de NCM.
     */
    private static BigDecimal tributosAproximados(NcmService ncmService, ItemCupom item) {
        String codigo = semMascara(item.ncm);
        // Returns zero when there is no service, no NCM, no item value, an NCM that is not numeric
        // after unmasking, or no table entry. The cupom then reports zero for that item.
        if (ncmService == null || codigo.isEmpty() || item.valorItem == null) {
            return BigDecimal.ZERO;
        }
        Ncm ncm;
        try {
            ncm = ncmService.loadByNCM(Long.parseLong(codigo));
        } catch (NumberFormatException ex) {
            return BigDecimal.ZERO;
        }
        if (ncm == null) {
            return BigDecimal.ZERO;
        }
        // Origins 1, 2, 3 and 8 use the import rate, and all others use the national rate. State
        // and municipal rates are always added.
        boolean importado = "1".equals(item.origem) || "2".equals(item.origem) || "3".equals(item.origem) || "8".equals(item.origem);
        BigDecimal aliquota = soma(importado ? ncm.getAliqImp() : ncm.getAliqNac(), ncm.getAliqEstadual(), ncm.getAliqMunicipal());
        // For example, an item value of 100.00 with national 13.45, state 18 and no municipal rate
        // gives 31.45% and 31.45, rounded half-even to two decimals.
        return item.valorItem.multiply(aliquota).divide(new BigDecimal("100"), 2, RoundingMode.HALF_EVEN);
    }

    private static boolean isSimplesNacional(Configuracao conf) {
        NFRegimeTributario regime = conf.getEmpresaNFe() == null ? null : conf.getEmpresaNFe().getRegime();
        // Anything other than exactly NORMAL counts as Simples, including a missing company or a
        // missing regime.
        return regime == null || !NFRegimeTributario.NORMAL.equals(regime);
    }

    /**
     * Null values are skipped, so three nulls give zero.
     */
    private static BigDecimal soma(BigDecimal... valores) {
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal v : valores) {
            if (v != null) {
                total = total.add(v);
            }
        }
        return total;
    }

    private static boolean positivo(BigDecimal valor) {
        return valor != null && valor.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * A non-blank value is returned trimmed. The default is returned as it came, without trimming.
     */
    private static String valorOu(String valor, String padrao) {
        return valor == null || valor.trim().isEmpty() ? padrao : valor.trim();
    }

    private static String valor(BigDecimal valor, int casas) {
        // Null is written as zero. Rounding is half-even, so 2.345 becomes "2.34" and 2.355
        // becomes "2.36".
        return (valor == null ? BigDecimal.ZERO : valor).setScale(casas, RoundingMode.HALF_EVEN).toPlainString();
    }

    /**
     * Só letras e dígitos do campo (CNPJ, CPF, CFOP, NCM...); nulo vira vazio.
     */
    private static String semMascara(String valor) {
        return MaximaUtils.getText(MaximaUtils.removeCaracteres(valor));
    }

    /**
     * Texto para o XML: sem quebras de linha, espaços repetidos e caracteres reservados do XML.
     */
    private static String texto(String valor, int tamanho) {
        if (valor == null) {
            return "";
        }
        // "&" becomes "E", angle brackets and quotes are removed, and whitespace runs collapse, so
        // "Pão & Leite\n <G>" becomes "Pão E Leite G". The text is trimmed again after the cut
        // because the cut can leave a trailing space.
        String limpo = valor.replace("&", "E").replaceAll("[<>\"']", "").replaceAll("\\s+", " ").trim();
        return MaximaUtils.limitaTexto(limpo, tamanho).trim();
    }

    private static void tag(StringBuilder xml, String nome, String valor) {
        // The value is appended without escaping, so callers must pass it through texto,
        // semMascara or valor first. A null value produces an empty element.
        xml.append('<').append(nome).append('>').append(valor == null ? "" : valor).append("</").append(nome).append('>');
    }
}
