/*
 * Reads the terminal's key=value settings once, on first use, into a Properties instance that the
 * whole program shares. The file name comes from the maxima.config system property or defaults to
 * maxima.properties in the working directory. Static getters wrap single keys with their defaults,
 * and on/off options count as on only when the value is "s" in either case. Because the instance
 * is cached, edits to the file take effect only after a restart, and a missing or unreadable file
 * leaves every getter on its default.
 */
package br.com.jalrira.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configurações locais do terminal, lidas do arquivo maxima.properties da pasta de trabalho
 * (ou do arquivo indicado pela propriedade de sistema "maxima.config").
 */
public class MaximaConfig {

    /**
     * Evaluated once when the class loads, so the system property must be set before that.
     */
    public static final String ARQUIVO = System.getProperty("maxima.config", "maxima.properties");

    /**
     * Null until the first getInstance call creates it.
     */
    private static MaximaConfig instance;

    private final Properties properties = new Properties();

    private MaximaConfig() {
        // Read through a UTF-8 reader because Properties.load on a raw stream assumes ISO-8859-1,
        // which would garble accented values.
        try (Reader reader = new InputStreamReader(new FileInputStream(ARQUIVO), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException ex) {
            // Loading is never retried: the cached instance keeps whatever was read, possibly
            // nothing at all.
            Logger.getLogger(MaximaConfig.class.getName()).log(Level.SEVERE, "Arquivo de configuração não encontrado: " + ARQUIVO, ex);
        }
    }

    /**
     * synchronized so two threads calling at the same moment still share one instance and one file
     * read.
     */
    public static synchronized MaximaConfig getInstance() {
        if (instance == null) {
            instance = new MaximaConfig();
        }
        return instance;
    }

    public String getProperty(String chave) {
        return properties.getProperty(chave);
    }

    /**
     * The default applies only to a missing key; a key present with an empty value returns the
     * empty string.
     */
    public String getProperty(String chave, String padrao) {
        return properties.getProperty(chave, padrao);
    }

    private static Boolean ativo(String chave) {
        // Examples: "s" or "S" gives true, while "sim", "n" or a missing key (default "n") gives
        // false.
        return getInstance().getProperty(chave, "n").equalsIgnoreCase("s");
    }

    public static long getCaixaId() {
        // A missing key gives caixa 1; a non-numeric value throws NumberFormatException to the
        // caller.
        return Long.parseLong(getInstance().getProperty("caixa_id", "1"));
    }

    public static String getNfceDiretorio() {
        return getInstance().getProperty("nfce_diretorio", "C:/Maxima/nfce/");
    }

    /**
     * Both CSC settings default to an empty string, so callers receive "" rather than null when
     * they are unset.
     */
    public static String getNfceCscId() {
        return getInstance().getProperty("nfce_csc_id", "");
    }

    public static String getNfceCsc() {
        return getInstance().getProperty("nfce_csc", "");
    }

    public static String getCupomTipo() {
        return getInstance().getProperty("cupom_tipo", "nfce");
    }

    public static String getBalancaPorta() {
        return getInstance().getProperty("balanca_porta", "");
    }

    public static String getJasperPedido() {
        return getInstance().getProperty("jasper_pedido", "VendaProduto.jasper");
    }

    public static String getVendasExternasServidorUrl() {
        // The default points to a server on this same machine, port 8090.
        return getInstance().getProperty("vendas_externas_servidor_url", "http://localhost:8090/");
    }

    public static String modeloEtiquetaPersonalizada() {
        return getInstance().getProperty("etiqueta_modelo_personalizada", "");
    }

    public static Boolean getDino() {
        return ativo("dino");
    }

    public static Boolean getDeluxe() {
        return ativo("deluxe");
    }

    public static Boolean getAlteraEstoque() {
        return ativo("altera_estoque");
    }

    public static Boolean getProdutoPesquisa() {
        return ativo("produto_pesquisa");
    }

    public static Boolean getProdutoPesquisaTodos() {
        return ativo("produto_pesquisa_todos");
    }

    public static Boolean getOrcamento() {
        return ativo("orcamento");
    }

    public static Boolean getOS() {
        return ativo("os");
    }

    public static Boolean getF1() {
        return ativo("pdv_f1");
    }

    public static Boolean getEntradaProdutoTouch() {
        return ativo("entrada_produto_touch");
    }

    public static Boolean getBoletoCarne() {
        return ativo("boleto_carne");
    }

    public static Boolean pdvImprimeDireto() {
        return ativo("pdv_imprime_direto");
    }

    public static Boolean pdvVendedorObrigatorio() {
        return ativo("pdv_vendedor_obrigatorio");
    }

    public static Boolean menuFood() {
        return ativo("menu_food");
    }

    public static Boolean menuVendasExternas() {
        return ativo("menu_vendas_externas");
    }

    public static Boolean menuMensalidade() {
        return ativo("menu_mensalidade");
    }

    public static Boolean menuMateriaPrima() {
        return ativo("menu_materia_prima");
    }
}
