/*
 * Builds and signs the XML request that voids (inutilizes) one NFC-e number. geraXml takes the
 * current two-digit year and a fixed justification and passes them to geraDadosInutilizacao, which
 * fills the library's inutilization data object and its identifier. The object's toString output
 * is then passed to AssinaturaDigitalA3, which signs the "infInut" element using the certificate
 * password and alias from Configuracao.
 */
package br.com.jalrira.nfce.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.fiscal.certificado.AssinaturaDigitalA3;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.DFModelo;
import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe400.classes.evento.inutilizacao.NFEnviaEventoInutilizacao;
import com.fincatto.documentofiscal.nfe400.classes.evento.inutilizacao.NFEventoInutilizacaoDados;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

public class NFCeInutilizacaoXml {

    private static final String VERSAO_SERVICO = "4.00";
    private static final String NOME_SERVICO = "INUTILIZAR";
    
    public String geraXml(String cnpj, String serie, String numero, DFUnidadeFederativa uf , Configuracao conf) throws Exception{
        LocalDate localDate = LocalDate.now();
        // The "yy" pattern gives two digits; for example, the year 2025 gives "25", which is
        // parsed to 25.
        String anoTxt = DateTimeFormatter.ofPattern("yy").format(localDate);
        Integer ano = Integer.parseInt(anoTxt);
        // The same numero is passed as both the start and the end, so the voided range is exactly
        // one number.
        NFEnviaEventoInutilizacao evento = this.geraDadosInutilizacao(
                ano, cnpj, serie, numero, numero, "Número não utilizado devido a erro de preenchimento.", DFModelo.NFCE, uf);
        return  new AssinaturaDigitalA3().assinaInutilizacao("inutNFe", evento.toString(), conf.getSenhaCertificado(), "infInut", conf.getAliasCertificado());
    }
    
    private NFEnviaEventoInutilizacao geraDadosInutilizacao(final int anoInutilizacaoNumeracao,
			final String cnpjEmitente, final String serie,
			final String numeroInicial, final String numeroFinal,
			final String justificativa, final DFModelo modelo,DFUnidadeFederativa uf) {
        NFEnviaEventoInutilizacao inutilizacao = new NFEnviaEventoInutilizacao();
        
        NFEventoInutilizacaoDados dados = new NFEventoInutilizacaoDados();
        DFAmbiente ambiente = DFAmbiente.PRODUCAO;
        // The environment defaults to production. It switches to homologation only when the
        // "nfambiente" property is present and equals "homologacao", ignoring case.
        if ((MaximaConfig.getInstance().getProperty("nfambiente")!=null) && 
                (MaximaConfig.getInstance().getProperty("nfambiente").equalsIgnoreCase("homologacao"))){
            ambiente = DFAmbiente.HOMOLOGACAO;
        }
        dados.setAmbiente(ambiente);
        dados.setAno(anoInutilizacaoNumeracao);
        dados.setCnpj(cnpjEmitente);
        dados.setJustificativa(justificativa);
        dados.setModeloDocumentoFiscal(modelo.getCodigo());
        dados.setNomeServico(NFCeInutilizacaoXml.NOME_SERVICO);
        dados.setNumeroNFInicial(numeroInicial);
        dados.setNumeroNFFinal(numeroFinal);
        dados.setSerie(serie);
        dados.setUf(uf);
        
        // Left-padding gives the identifier fixed-width fields. For example, numero "123" becomes
        // "000000123" and serie "1" becomes "001". leftPad never shortens longer input.
        String numeroInicialTamanhoMaximo = StringUtils.leftPad(numeroInicial, 9, "0");
        String numeroFinalTamanhoMaximo = StringUtils.leftPad(numeroFinal, 9, "0");
        String serieTamanhoMaximo = StringUtils.leftPad(serie, 3, "0");
        
        // The UF code, year and CNPJ are concatenated without padding, so their length depends on
        // the values passed in.
        dados.setIdentificador("ID"+uf.getCodigoIbge() + anoInutilizacaoNumeracao + cnpjEmitente+modelo.getCodigo()+serieTamanhoMaximo+numeroInicialTamanhoMaximo+numeroFinalTamanhoMaximo);

        inutilizacao.setVersao(new BigDecimal(NFCeInutilizacaoXml.VERSAO_SERVICO));
        inutilizacao.setDados(dados);
        
		return inutilizacao;
	}

    
}
