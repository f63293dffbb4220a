/*
 * Loads the issuer's digital certificate, either from a PKCS12 file (.pfx/.p12) or from a PKCS11
 * token or the Windows personal store, and checks that it has a private key and is within its
 * validity period. It then registers it for https in commons-httpclient. loadCertificado is the
 * only path that fills the instance fields, and getConfig reads them. The static helpers choose
 * the source and open the store, and they are also used on their own to list certificates. The two
 * nested classes build an SSLContext that always presents this single key and chain as the client
 * identity.
 */
package br.com.jalrira.fiscal.certificado;

import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;

import com.fincatto.documentofiscal.DFConfig;
import com.fincatto.documentofiscal.DFUnidadeFederativa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Certificado digital do emitente.
 * <p>
 * O alias configurado pode ser o nome de um arquivo A1 (.pfx/.p12) da pasta de certificados
 * (propriedade certificado_diretorio, padrão C:/Maxima/certificado/) ou um caminho para ele; caso
 * contrário é o alias de um certificado do token A3 (propriedade certificado_pkcs11: arquivo de
 * configuração do SunPKCS11) ou, no Windows, do repositório pessoal do sistema (Windows-MY).
 * Ao carregar, o certificado passa a ser usado nas conexões https com os webservices da SEFAZ.
 */
public class MaximaCertificado {

    /**
     * Shared by every instance and created once per JVM by provedorPkcs11; it stays registered in
     * Security after the first PKCS11 load.
     */
    private static Provider provedorPkcs11;

    /**
     * Assigned together with alias and senha only after every check in loadCertificado passes, so
     * a failed load keeps the previously loaded certificate.
     */
    private KeyStore keyStore;
    private String alias;
    private String senha;

    /**
     * Picks the source from the alias and opens the store with the password. It resolves which
     * entry to use, requires a key entry, a readable private key and a currently valid
     * certificate, and only then stores the result and replaces the https protocol.
     * UnrecoverableKeyException from getKey and KeyStoreException propagate unwrapped; I/O,
     * certificate and provider errors become MaximaException.
     */
    public void loadCertificado(String alias, String senha) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, MaximaException {

        if (alias == null || alias.trim().isEmpty()) {
            throw new MaximaException("AVISO: Certificado digital não configurado.");
        }
        // A null or empty password reaches the KeyStore as a null pin rather than an empty array,
        // and the same pin is reused for getKey and the socket factory.
        char[] pin = senha == null || senha.isEmpty() ? null : senha.toCharArray();
        // Non-null only for a .pfx/.p12 name that exists as a file. For example, "empresa.pfx"
        // resolves to the certificate folder; if that file is absent, the same string is then
        // looked up as a store alias.
        File arquivo = arquivoA1(alias);
        KeyStore ks;
        String entrada;
        try {
            if (arquivo != null) {
                ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(arquivo)) {
                    ks.load(in, pin);
                }
                // For a file, the configured alias is the file name, so the entry used is the
                // first key entry the PKCS12 store enumerates, not the alias text.
                entrada = primeiraChave(ks);
            } else {
                // Without a PKCS11 configuration on a non-Windows system there is no store to
                // search, so a non-file alias cannot be resolved.
                if (!temRepositorio()) {
                    throw new MaximaException("AVISO: Certificado digital não encontrado: " + alias
                            + "\nInforme um arquivo A1 (.pfx/.p12) da pasta " + diretorio()
                            + " ou configure o token A3 (certificado_pkcs11).");
                }
                ks = repositorio(pin);
                entrada = alias;
            }
        } catch (IOException | CertificateException ex) {
            // A wrong PKCS12 password surfaces as an IOException from load, so it shares this
            // message with unreadable or malformed files.
            throw new MaximaException("AVISO: Senha do certificado digital incorreta ou certificado inválido.\n" + ex.getMessage());
        } catch (NoSuchProviderException ex) {
            throw new MaximaException("AVISO: Repositório de certificados digitais indisponível.\n" + ex.getMessage());
        }

        // entrada is null when the file holds no key entry; for a store it fails when the alias is
        // absent or names only a certificate.
        if (entrada == null || !ks.isKeyEntry(entrada)) {
            throw new MaximaException("AVISO: Certificado digital não encontrado: " + alias);
        }
        if (ks.getKey(entrada, pin) == null) {
            throw new MaximaException("AVISO: Chave privada do certificado digital não encontrada: " + alias);
        }
        X509Certificate cert = (X509Certificate) ks.getCertificate(entrada);
        // checkValidity uses the current time; the message formats getNotAfter in the system time
        // zone with the dd/MM/yyyy pattern.
        if (!valido(cert)) {
            throw new MaximaException("AVISO: Certificado digital fora do prazo de validade ("
                    + cert.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + ").");
        }

        this.keyStore = ks;
        this.alias = entrada;
        this.senha = senha;

        // The fields are already assigned at this point, so a KeyManagementException here leaves
        // them holding the new certificate while the previous https registration stays in place.
        try {
            // Registration is global for commons-httpclient; each successful load replaces the
            // https handler for the whole process, with 443 as the default port.
            Protocol.registerProtocol("https", new Protocol("https", new CertificadoSocketFactory(ks, entrada, pin), 443));
        } catch (KeyManagementException ex) {
            throw new MaximaException("AVISO: Não foi possível preparar a conexão segura com o certificado digital.\n" + ex.getMessage());
        }
    }

    /**
     * KeyStore do certificado configurado, que a biblioteca nfe recebe (NFeConfigMaxima) para a conexão com a SEFAZ.
     */
    public static KeyStore carregaKeyStore(String alias, String senha) throws KeyStoreException {
        // The instance is discarded after the call, but its https registration remains in effect
        // for the process.
        MaximaCertificado certificado = new MaximaCertificado();
        try {
            certificado.loadCertificado(alias, senha);
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | MaximaException ex) {
            // Checked failures are folded into KeyStoreException with the original message and
            // cause, so callers see one exception type.
            throw new KeyStoreException(ex.getMessage(), ex);
        }
        return certificado.keyStore;
    }

    /**
     * Configuração da biblioteca nfe com este certificado (assinatura digital dos documentos).
     */
    DFConfig getConfig() {
        // The anonymous class reads the enclosing fields on each call, so it reflects the last
        // successful load; before any load it returns a null keystore and alias.
        return new DFConfig() {
            @Override
            public DFUnidadeFederativa getCUF() {
                return null;
            }

            @Override
            public KeyStore getCertificadoKeyStore() {
                return keyStore;
            }

            @Override
            public String getCertificadoAlias() {
                return alias;
            }

            @Override
            public String getCertificadoSenha() {
                // A null password is exposed as an empty string.
                return senha == null ? "" : senha;
            }

            @Override
            public KeyStore getCadeiaCertificadosKeyStore() {
                return null;
            }

            @Override
            public String getCadeiaCertificadosSenha() {
                return null;
            }
        };
    }

    /**
     * Read from MaximaConfig on every call, so a changed property takes effect at the next lookup;
     * the value is used as a parent directory in new File, with or without a trailing slash.
     */
    static String diretorio() {
        return MaximaConfig.getInstance().getProperty("certificado_diretorio", "C:/Maxima/certificado/");
    }

    /**
     * Case-insensitive, so "EMPRESA.P12" matches; nome must be non-null.
     */
    static boolean isArquivoA1(String nome) {
        String n = nome.toLowerCase();
        return n.endsWith(".pfx") || n.endsWith(".p12");
    }

    /**
     * Há repositório de certificados do sistema: token A3 configurado ou Windows.
     */
    static boolean temRepositorio() {
        // A blank certificado_pkcs11 counts as absent; on Windows this returns true even without a
        // token, and repositorio then opens Windows-MY.
        String config = MaximaConfig.getInstance().getProperty("certificado_pkcs11");
        return (config != null && !config.trim().isEmpty())
                || System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Abre o token A3 (SunPKCS11) ou o repositório pessoal do Windows.
     */
    static KeyStore repositorio(char[] pin) throws KeyStoreException, NoSuchProviderException,
            IOException, NoSuchAlgorithmException, CertificateException {
        String config = MaximaConfig.getInstance().getProperty("certificado_pkcs11");
        KeyStore ks;
        // The PKCS11 configuration takes precedence over the Windows store when both are
        // available.
        if (config != null && !config.trim().isEmpty()) {
            ks = KeyStore.getInstance("PKCS11", provedorPkcs11(config.trim()));
            // Loading a PKCS11 store with the pin logs in to the token; a null pin is passed
            // through as is, for example when listing aliases.
            ks.load(null, pin);
        } else {
            ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            // The Windows store is opened without a password, so the pin is not used on this
            // branch.
            ks.load(null, null);
        }
        return ks;
    }

    /**
     * Returns false both for an expired certificate and for one whose start date is still in the
     * future.
     */
    static boolean valido(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (CertificateException ex) {
            return false;
        }
    }

    /**
     * synchronized so that concurrent first calls configure and add a single provider; config is
     * applied only on the first call and later calls return that provider whatever they pass.
     */
    private static synchronized Provider provedorPkcs11(String config) throws NoSuchProviderException {
        if (provedorPkcs11 == null) {
            Provider base = Security.getProvider("SunPKCS11");
            if (base == null) {
                throw new NoSuchProviderException("SunPKCS11");
            }
            // Provider.configure returns a new provider instance bound to the configuration file;
            // the base SunPKCS11 provider itself stays unconfigured.
            provedorPkcs11 = base.configure(config);
            Security.addProvider(provedorPkcs11);
        }
        return provedorPkcs11;
    }

    /**
     * Absolute paths are used as given and relative names are resolved against diretorio();
     * returns null for non-A1 names and for paths that are not regular files.
     */
    private static File arquivoA1(String alias) {
        if (!isArquivoA1(alias)) {
            return null;
        }
        File arquivo = new File(alias);
        if (!arquivo.isAbsolute()) {
            arquivo = new File(diretorio(), alias);
        }
        return arquivo.isFile() ? arquivo : null;
    }

    /**
     * Returns the first alias in the store's enumeration order that holds a key, skipping
     * trusted-certificate entries; null if there is none.
     */
    private static String primeiraChave(KeyStore ks) throws KeyStoreException {
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String a = aliases.nextElement();
            if (ks.isKeyEntry(a)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Conexões https (commons-httpclient, usado pelos webservices da biblioteca nfe) autenticadas com o certificado.
     */
    private static class CertificadoSocketFactory implements ProtocolSocketFactory {

        private final SSLContext sslContext;

        CertificadoSocketFactory(KeyStore ks, String alias, char[] pin) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            // The chain falls back to a one-element array holding the entry's own certificate when
            // the store returns no chain.
            PrivateKey chave = (PrivateKey) ks.getKey(alias, pin);
            Certificate[] cadeia = ks.getCertificateChain(alias);
            X509Certificate[] cadeiaX509 = new X509Certificate[cadeia == null ? 1 : cadeia.length];
            if (cadeia == null) {
                cadeiaX509[0] = (X509Certificate) ks.getCertificate(alias);
            } else {
                for (int i = 0; i < cadeia.length; i++) {
                    cadeiaX509[i] = (X509Certificate) cadeia[i];
                }
            }
            this.sslContext = SSLContext.getInstance("TLS");
            // Null trust managers and SecureRandom make SSLContext.init use the JSSE defaults, so
            // server certificates are checked against the default trust store.
            this.sslContext.init(new KeyManager[]{new CertificadoKeyManager(alias, chave, cadeiaX509)}, null, null);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                HttpConnectionParams params) throws IOException {
            // An unconnected socket is created first so that the connection timeout from params
            // can be applied; a null params or a timeout of 0 means connect waits without a limit.
            Socket socket = sslContext.getSocketFactory().createSocket();
            socket.bind(new InetSocketAddress(localAddress, localPort));
            socket.connect(new InetSocketAddress(host, port), params == null ? 0 : params.getConnectionTimeout());
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            // No timeout is applied on this path; the connection is made inside createSocket.
            return sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return sslContext.getSocketFactory().createSocket(host, port);
        }
    }

    /**
     * Offers one fixed identity: every alias query answers with the stored alias, and the key and
     * chain lookups ignore the alias they are given.
     */
    private static class CertificadoKeyManager implements X509KeyManager {

        private final String alias;
        private final PrivateKey chave;
        private final X509Certificate[] cadeia;

        CertificadoKeyManager(String alias, PrivateKey chave, X509Certificate[] cadeia) {
            this.alias = alias;
            this.chave = chave;
            this.cadeia = cadeia;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            // keyType and issuers are not consulted, so the certificate is offered even when the
            // server's accepted issuers or key type differ.
            return new String[]{alias};
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return alias;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return new String[]{alias};
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return alias;
        }

        /**
         * Returns the same array for any alias argument, including one this manager never
         * reported.
         */
        @Override
        public X509Certificate[] getCertificateChain(String a) {
            return cadeia;
        }

        @Override
        public PrivateKey getPrivateKey(String a) {
            return chave;
        }
    }
}
