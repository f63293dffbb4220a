/*
 * Stand-in for JRimum Bopepo (org.jrimum.bopepo.view, not served by any registry here): draws a boleto as PDF.
 * The drawing is handed on to caelum-stella-boleto: the boleto's título, cedente, sacado and bank account become a
 * Stella boleto, rendered by Stella's GeradorDeBoleto (JasperReports). A template that is a compiled Jasper report
 * (.jasper) replaces Stella's default layout and receives the extra texts and images as report parameters; any other
 * template (e.g. Bopepo's PDF forms) is not usable by Stella, so the default layout is drawn.
 */
package org.jrimum.bopepo.view;

import br.com.caelum.stella.boleto.Beneficiario;
import br.com.caelum.stella.boleto.Datas;
import br.com.caelum.stella.boleto.Endereco;
import br.com.caelum.stella.boleto.Pagador;
import br.com.caelum.stella.boleto.bancos.Bancos;
import br.com.caelum.stella.boleto.transformer.GeradorDeBoleto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jrimum.bopepo.Boleto;
import org.jrimum.domkee.financeiro.banco.febraban.Cedente;
import org.jrimum.domkee.financeiro.banco.febraban.ContaBancaria;
import org.jrimum.domkee.financeiro.banco.febraban.Sacado;
import org.jrimum.domkee.financeiro.banco.febraban.Titulo;

public class BoletoViewer {

    private final Boleto boleto;
    private final File template;

    public BoletoViewer(Boleto boleto, String template) {
        this.boleto = boleto;
        this.template = template == null ? null : new File(template);
    }

    public byte[] getPdfAsByteArray() {
        br.com.caelum.stella.boleto.Boleto stella = toStella();
        // A null path or a path that is not an existing file also falls back to Stella's default
        // layout, with no error. A file is taken as a Jasper report only if its name ends in
        // .jasper, in any letter case. Bopepo's own viewer would instead load the template it is
        // given as a PDF form.
        if (template == null || !template.isFile() || !template.getName().toLowerCase().endsWith(".jasper")) {
            return new GeradorDeBoleto(stella).geraPDF();
        }
        Map<String, Object> parametros = new HashMap<>();
        parametros.putAll(boleto.getTextosExtras());
        parametros.putAll(boleto.getImagensExtras());
        try (InputStream jasper = new FileInputStream(template)) {
            return new GeradorDeBoleto(jasper, parametros, stella).geraPDF();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private br.com.caelum.stella.boleto.Boleto toStella() {
        Titulo titulo = boleto.getTitulo();
        ContaBancaria conta = titulo.getContaBancaria();
        Cedente cedente = titulo.getCedente();
        Sacado sacado = titulo.getSacado();

        String codigoConta = conta.getNumeroDaConta() == null ? null : String.valueOf(conta.getNumeroDaConta().getCodigoDaConta());
        Beneficiario beneficiario = Beneficiario.novoBeneficiario()
                .comNomeBeneficiario(cedente == null ? null : cedente.getNome())
                .comDocumento(cedente == null ? null : cedente.getCprf())
                .comCodigoBeneficiario(codigoConta)
                .comNumeroConvenio(codigoConta)
                .comDigitoCodigoBeneficiario(conta.getNumeroDaConta() == null ? null : conta.getNumeroDaConta().getDigitoDaConta())
                .comNossoNumero(titulo.getNossoNumero())
                .comDigitoNossoNumero(vazioParaNulo(titulo.getDigitoDoNossoNumero()));
        if (conta.getAgencia() != null) {
            beneficiario.comAgencia(String.valueOf(conta.getAgencia().getCodigo()))
                    .comDigitoAgencia(conta.getAgencia().getDigitoVerificador());
        }
        if (conta.getCarteira() != null) {
            beneficiario.comCarteira(String.valueOf(conta.getCarteira().getCodigo()));
        }

        Pagador pagador = Pagador.novoPagador()
                .comNome(sacado.getNome())
                .comDocumento(sacado.getCprf());
        if (!sacado.getEnderecos().isEmpty()) {
            org.jrimum.domkee.comum.pessoa.endereco.Endereco end = sacado.getEnderecos().get(0);
            String logradouro = end.getLogradouro() == null ? "" : end.getLogradouro();
            if (end.getNumero() != null && !end.getNumero().trim().isEmpty()) {
                logradouro += ", " + end.getNumero().trim();
            }
            pagador.comEndereco(Endereco.novoEndereco()
                    .comLogradouro(logradouro)
                    .comBairro(end.getBairro())
                    .comCep(end.getCep() == null ? null : end.getCep().getCep())
                    .comCidade(end.getLocalidade())
                    .comUf(end.getUF() == null ? null : end.getUF().getSigla()));
        }

        Datas datas = Datas.novasDatas()
                .comDocumento(calendario(titulo.getDataDoDocumento()))
                .comProcessamento(Calendar.getInstance())
                .comVencimento(calendario(titulo.getDataDoVencimento()));

        br.com.caelum.stella.boleto.Boleto stella = br.com.caelum.stella.boleto.Boleto.novoBoleto()
                .comBanco(Bancos.getPorNumero(conta.getBanco().getCodigo()))
                .comDatas(datas)
                .comBeneficiario(beneficiario)
                .comPagador(pagador)
                .comValorBoleto(titulo.getValor())
                .comNumeroDoDocumento(titulo.getNumeroDoDocumento())
                .comAceite(titulo.getAceite() == Titulo.Aceite.A);
        if (titulo.getTipoDeDocumento() != null) {
            stella.comEspecieDocumento(titulo.getTipoDeDocumento().getSigla());
        }
        if (boleto.getLocalPagamento() != null) {
            stella.comLocaisDePagamento(boleto.getLocalPagamento());
        }
        return stella;
    }

    private static Calendar calendario(Date data) {
        Calendar calendario = Calendar.getInstance();
        if (data != null) {
            calendario.setTime(data);
        }
        return calendario;
    }

    private static String vazioParaNulo(String valor) {
        return valor == null || valor.trim().isEmpty() ? null : valor.trim();
    }
}
