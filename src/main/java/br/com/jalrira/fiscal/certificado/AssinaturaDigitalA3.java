package br.com.jalrira.fiscal.certificado;

import br.com.jalrira.core.MaximaException;

import com.fincatto.documentofiscal.utils.DFAssinaturaDigital;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Assinatura digital (XMLDSig) dos documentos da NF-e / NFC-e com o certificado configurado (A1 ou A3).
 */
public class AssinaturaDigitalA3 {

    /**
     * Assina as notas (infNFe) de um lote enviNFe.
     */
    public String assinaEnviNFe(String xml, String senha, String alias) throws MaximaException {
        return assina(xml, "infNFe", senha, alias);
    }

    /**
     * Assina um evento (infEvento): cancelamento, carta de correção, manifestação do destinatário.
     */
    public String assinaCancNFe(String xml, String senha, String alias) throws MaximaException {
        return assina(xml, "infEvento", senha, alias);
    }

    /**
     * Assina o elemento tagInfo (infInut) do documento tag (inutNFe).
     */
    public String assinaInutilizacao(String tag, String xml, String senha, String tagInfo, String alias) throws MaximaException {
        if (xml == null || !xml.contains("<" + tag)) {
            throw new MaximaException("AVISO: Documento xml não contém o elemento " + tag + ".");
        }
        return assina(xml, tagInfo, senha, alias);
    }

    private String assina(String xml, String elemento, String senha, String alias) throws MaximaException {
        if (xml == null || !xml.contains("<" + elemento)) {
            throw new MaximaException("AVISO: Documento xml não contém o elemento " + elemento + " para assinar.");
        }
        MaximaCertificado certificado = new MaximaCertificado();
        try {
            certificado.loadCertificado(alias, senha);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
            Logger.getLogger(AssinaturaDigitalA3.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao carregar o certificado digital.\n" + ex.getMessage());
        }
        try {
            // um documento já assinado (o XML processado de uma nota) recebe uma assinatura nova no lugar da anterior
            String semAssinatura = xml.replaceAll("(?s)<(?:\\w+:)?Signature\\b.*?</(?:\\w+:)?Signature>", "");
            return new DFAssinaturaDigital(certificado.getConfig()).assinarDocumento(semAssinatura, elemento);
        } catch (Exception ex) {
            Logger.getLogger(AssinaturaDigitalA3.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaException("AVISO: Falha ao assinar o documento xml.\n" + ex.getMessage());
        }
    }
}
