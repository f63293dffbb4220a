/*
 * Supplies the NF-e library with this installation's settings: the environment from the
 * application properties, the issuing state from the NF-e company's municipality, and the
 * certificate data from the saved Configuracao. The environment, state and certificate keystore
 * are looked up again on each call, so a changed property or configuration takes effect on the
 * next request. One saved password serves the certificate, the chain and the A3 token.
 */
package br.com.jalrira.fiscal.config;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.fiscal.certificado.CertificadoTipo;
import br.com.jalrira.fiscal.certificado.MaximaCertificado;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe.NFeConfig;

import java.security.KeyStore;
import java.security.KeyStoreException;

public class NFeConfigMaxima extends NFeConfig {

    private final Configuracao conf;

    public static String VERSAO_NFE = "4.00";

    public NFeConfigMaxima(Configuracao conf) {
        this.conf = conf;
    }

    @Override
    public DFAmbiente getAmbiente() {
        String ambiente = MaximaConfig.getInstance().getProperty("nfambiente");
        // Production is the default: a missing, blank or "producao" value (in any case) gives
        // PRODUCAO, and any other text, such as "homologacao", selects HOMOLOGACAO.
        if (ambiente == null || ambiente.isEmpty() || ambiente.equalsIgnoreCase("producao")) {
            return DFAmbiente.PRODUCAO;
        }
        else {
            return DFAmbiente.HOMOLOGACAO;
        }
    }

    @Override
    public DFUnidadeFederativa getCUF() {
        // Looks the federative unit up by the state's sigla; a null company, municipality or state
        // along this chain throws NullPointerException.
        return DFUnidadeFederativa.valueOfCodigo(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla());
    }

    private KeyStore keyStoreCertificado = null;
    private KeyStore keyStoreCadeia = null;

    @Override
    public String getCertificadoSenha() {
        return conf.getSenhaCertificado();
    }

    @Override
    public String getCadeiaCertificadosSenha() {
        return conf.getSenhaCertificado();
    }

    @Override
    public KeyStore getCertificadoKeyStore() throws KeyStoreException {
        // Builds a new KeyStore on every call from the saved alias and password, so a changed
        // certificate choice needs no restart.
        return MaximaCertificado.carregaKeyStore(conf.getAliasCertificado(), conf.getSenhaCertificado());
    }

    @Override
    public KeyStore getCadeiaCertificadosKeyStore() throws KeyStoreException {
        return this.keyStoreCadeia;
    }

    @Override
    public NFTipoEmissao getTipoEmissao() {
        return NFTipoEmissao.EMISSAO_NORMAL;
    }

    public CertificadoTipo getCertificadoTipo() {
        return CertificadoTipo.A3;
    }

    public String getCertificadoA3Senha() {
        return conf.getSenhaCertificado();
    }

    @Override
    public int getTimeoutRequisicaoEmMillis() {
        // The whole request gets 60000 ms, while the socket read timeout below is 30000 ms.
        return 60 * 1000;
    }

    @Override
    public int getSoTimeoutEmMillis() {
        return 30 * 1000;
    }
}
