package br.com.jalrira.fiscal.certificado;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Lista dos certificados digitais disponíveis neste computador.
 */
public class OnCert {

    /**
     * Aliases dos certificados do token A3 / repositório do Windows e os arquivos A1 (.pfx/.p12) da pasta de
     * certificados. Com somenteValidos, omite os certificados do repositório fora do prazo de validade (os
     * arquivos A1 só podem ser abertos com a senha: são sempre listados).
     */
    public static String[] funcListaCertificados(boolean somenteValidos) throws NoSuchProviderException,
            IOException, NoSuchAlgorithmException, CertificateException {

        List<String> lista = new ArrayList<>();
        if (MaximaCertificado.temRepositorio()) {
            try {
                KeyStore ks = MaximaCertificado.repositorio(null);
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Certificate cert = ks.getCertificate(alias);
                    if (cert instanceof X509Certificate
                            && (!somenteValidos || MaximaCertificado.valido((X509Certificate) cert))) {
                        lista.add(alias);
                    }
                }
            } catch (KeyStoreException ex) {
                throw new IOException(ex);
            }
        }

        File[] arquivos = new File(MaximaCertificado.diretorio()).listFiles(
                (dir, nome) -> MaximaCertificado.isArquivoA1(nome));
        if (arquivos != null) {
            List<String> nomes = new ArrayList<>();
            Arrays.stream(arquivos).filter(File::isFile).forEach(f -> nomes.add(f.getName()));
            Collections.sort(nomes);
            lista.addAll(nomes);
        }
        return lista.toArray(new String[0]);
    }
}
