/*
 * Builds EPL2 command strings for each product label layout, to be sent as raw text to a thermal
 * printer. A public method opens a buffer through cabecalho or cabecalhoPontos, which set up the
 * page. It then appends text fields through texto and barcodes through barras at dot coordinates,
 * and closes with rodape. rodape appends the print-count command, or discards the whole block when
 * the count is not a positive number. Multi-column layouts repeat the same fields at x offsets of
 * one column width and print whole rows, so some convert a label count into rows. Shared helpers
 * wrap names, format prices and installments, and compute the left margin from configuration.
 */
package br.com.jalrira.estoque.core;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Comandos EPL2 (impressoras térmicas de etiqueta Elgin/Argox, 203 dpi = 8 pontos por mm)
 * para os modelos de etiqueta de produto. Cada método devolve o texto completo a enviar à impressora.
 */
public class ProdutoEtiqueta {

    /**
     * Dots per millimetre at 203 dpi. Every size in mm is multiplied by it, so 30 mm gives 240
     * dots.
     */
    private static final int PONTOS_MM = 8;

    private ProdutoEtiqueta() {
    }

    /**
     * The name is wrapped in two 28-character lines. The barcode sits at y 56, 60 dots high with
     * readable text, and the price in font 4 at y 170. An empty second name line is skipped by
     * texto.
     */
    public static String etiqueta_40_30_1_coluna(Configuracao conf, Produto produto, String quantidade) {
        StringBuilder sb = cabecalho(40, 30, false);
        int x = margem(null);
        String[] nome = linhas(produto.getNome(), 28, 2);
        texto(sb, x, 8, 2, 1, nome[0]);
        texto(sb, x, 28, 2, 1, nome[1]);
        barras(sb, x, 56, 2, 60, true, produto.getCodigo());
        texto(sb, x, 170, 4, 1, preco(produto));
        return rodape(sb, quantidade);
    }

    /**
     * The 50 x 30 layout lives in blocoPreco50x30 so the one- and two-column variants share it.
     * The variant without price below passes false, and the reference then takes the price's
     * place.
     */
    public static String etiqueta_50_30_1_coluna(Configuracao conf, Produto produto, String quantidade) {
        StringBuilder sb = cabecalho(50, 30, false);
        blocoPreco50x30(sb, margem(null), conf, produto, true);
        return rodape(sb, quantidade);
    }

    public static String etiqueta_50_30_Sem_Preco(Configuracao conf, Produto produto, String quantidade) {
        StringBuilder sb = cabecalho(50, 30, false);
        blocoPreco50x30(sb, margem(null), conf, produto, false);
        return rodape(sb, quantidade);
    }

    /**
     * Duas etiquetas 50 x 30 por linha: a quantidade é de etiquetas, impressa em linhas de duas.
     */
    public static String etiqueta_50_30_2_coluna(Configuracao conf, Produto produto, String quantidade) {
        // Columns are 52 mm apart, giving 416 dots each and an 832-dot row, which is exactly the
        // width cap applied in cabecalhoPontos.
        int colunaLargura = 52 * PONTOS_MM;
        StringBuilder sb = cabecalhoPontos(2 * colunaLargura, 30 * PONTOS_MM, false);
        int x = margem(null);
        blocoPreco50x30(sb, x, conf, produto, true);
        blocoPreco50x30(sb, x + colunaLargura, conf, produto, true);
        // The quantity counts labels, so it is rounded up to rows of two. For example, 5 labels
        // print 3 rows.
        return rodape(sb, String.valueOf(linhasImpressao(quantidade, 2)));
    }

    public static String etiqueta_60_30_1_coluna(Configuracao conf, Produto produto, String quantidade) {
        StringBuilder sb = cabecalho(60, 30, false);
        int x = margem(null);
        // Lines here hold 44 characters, against 28 on the 40 mm label. The reference goes right
        // of the barcode at x + 280 (35 mm) and is cut to 14 characters.
        String[] nome = linhas(produto.getNome(), 44, 2);
        texto(sb, x, 8, 2, 1, nome[0]);
        texto(sb, x, 28, 2, 1, nome[1]);
        barras(sb, x, 56, 2, 60, true, produto.getCodigo());
        if (temTexto(produto.getReferencia())) {
            texto(sb, x + 280, 64, 2, 1, "REF: " + MaximaUtils.limitaTexto(produto.getReferencia(), 14));
        }
        texto(sb, x, 170, 4, 1, preco(produto));
        return rodape(sb, quantidade);
    }

    public static String etiqueta_60_40_1_coluna(Configuracao conf, Produto produto, String quantidade) {
        StringBuilder sb = cabecalho(60, 40, false);
        int x = margem(null);
        // The company name in font 3 at the top pushes the name down to y 44 and the barcode to y
        // 96. The price is printed at double size at y 240.
        texto(sb, x, 8, 3, 1, MaximaUtils.limitaTexto(nomeEmpresa(conf), 34));
        String[] nome = linhas(produto.getNome(), 44, 2);
        texto(sb, x, 44, 2, 1, nome[0]);
        texto(sb, x, 64, 2, 1, nome[1]);
        barras(sb, x, 96, 2, 80, true, produto.getCodigo());
        if (temTexto(produto.getReferencia())) {
            texto(sb, x + 280, 104, 2, 1, "REF: " + MaximaUtils.limitaTexto(produto.getReferencia(), 14));
        }
        texto(sb, x, 240, 4, 2, preco(produto));
        return rodape(sb, quantidade);
    }

    /**
     * 60 x 40 com o preço à vista e o valor das parcelas configuradas (Configuração -> etiqueta parcelas).
     */
    public static String etiqueta_60_40_parcelado(Configuracao conf, Produto produto, String quantidade) {
        StringBuilder sb = cabecalho(60, 40, false);
        int x = margem(null);
        texto(sb, x, 8, 3, 1, MaximaUtils.limitaTexto(nomeEmpresa(conf), 34));
        String[] nome = linhas(produto.getNome(), 44, 2);
        texto(sb, x, 44, 2, 1, nome[0]);
        texto(sb, x, 64, 2, 1, nome[1]);
        barras(sb, x, 96, 2, 70, true, produto.getCodigo());
        if (temTexto(produto.getReferencia())) {
            texto(sb, x + 280, 104, 2, 1, "REF: " + MaximaUtils.limitaTexto(produto.getReferencia(), 14));
        }
        // Without configured installments the price stays at double size at y 232. With them, the
        // price moves up to y 204 at normal size and "ou Nx R$ ..." goes below it at y 250.
        String parcelas = parcelas(conf, produto);
        if (parcelas.isEmpty()) {
            texto(sb, x, 232, 4, 2, preco(produto));
        } else {
            texto(sb, x, 204, 4, 1, preco(produto));
            texto(sb, x, 250, 3, 1, "ou " + parcelas);
        }
        return rodape(sb, quantidade);
    }

    /**
     * Etiqueta de gôndola (prateleira) 100 x 30: descrição e preço em destaque.
     */
    public static String etiqueta_gondola(Configuracao conf, Produto produto, String quantidade) {
        StringBuilder sb = cabecalho(100, 30, false);
        // The height in dots is passed so blocoGondola can place the barcode and price 100 dots
        // above the bottom. That gives y 140 here (240 - 100) and y 180 on the 35 mm version.
        blocoGondola(sb, margem(null), produto, 30 * PONTOS_MM);
        return rodape(sb, quantidade);
    }

    /**
     * Etiqueta de gôndola (prateleira) 100 x 35.
     */
    public static String etiqueta_gondola_35(Configuracao conf, Produto produto, String quantidade) {
        StringBuilder sb = cabecalho(100, 35, false);
        blocoGondola(sb, margem(null), produto, 35 * PONTOS_MM);
        return rodape(sb, quantidade);
    }

    /**
     * Tag de roupa 33 x 55, duas por linha: a quantidade já vem em linhas.
     */
    public static String etiqueta_roupa_33_55_2(Configuracao conf, Produto produto, String quantidade) {
        // Columns are 35 mm, or 280 dots each. The quantity is used as rows without rounding,
        // unlike the two-column 50 x 30 layout.
        int colunaLargura = 35 * PONTOS_MM;
        StringBuilder sb = cabecalhoPontos(2 * colunaLargura, 55 * PONTOS_MM, false);
        int x = margem(null);
        for (int coluna = 0; coluna < 2; coluna++) {
            int cx = x + coluna * colunaLargura;
            texto(sb, cx, 16, 2, 1, MaximaUtils.limitaTexto(nomeEmpresa(conf), 22));
            // The name takes three 24-character lines in font 1. y advances by 26 even when there
            // is no reference, so the size line keeps its place.
            String[] nome = linhas(produto.getNome(), 24, 3);
            texto(sb, cx, 56, 1, 1, nome[0]);
            texto(sb, cx, 74, 1, 1, nome[1]);
            texto(sb, cx, 92, 1, 1, nome[2]);
            int y = 120;
            if (temTexto(produto.getReferencia())) {
                texto(sb, cx, y, 2, 1, "REF: " + MaximaUtils.limitaTexto(produto.getReferencia(), 16));
            }
            y += 26;
            String tamanho = tamanho(produto);
            if (!tamanho.isEmpty()) {
                texto(sb, cx, y, 3, 1, "TAM: " + MaximaUtils.limitaTexto(tamanho, 8));
            }
            barras(sb, cx, 190, 1, 70, true, produto.getCodigo());
            texto(sb, cx, 320, 4, 1, preco(produto));
        }
        return rodape(sb, quantidade);
    }

    /**
     * Tag de roupa 50 x 75, duas por linha: a quantidade já vem em linhas.
     */
    public static String etiqueta_roupa_50_75_2(Configuracao conf, Produto produto, String quantidade) {
        // All three 50 x 75 variants share roupa5075; only the column count and the
        // print-direction flag differ.
        return roupa5075(conf, produto, quantidade, 2, false);
    }

    /**
     * Igual à 50 x 75 de duas colunas, impressa de cabeça para baixo (rolo invertido na impressora).
     */
    public static String etiqueta_roupa_50_75_2_INVERTIDA(Configuracao conf, Produto produto, String quantidade) {
        return roupa5075(conf, produto, quantidade, 2, true);
    }

    public static String etiqueta_roupa_50_75_1(Configuracao conf, Produto produto, String quantidade) {
        return roupa5075(conf, produto, quantidade, 1, false);
    }

    /**
     * Etiqueta 33 x 18, três por linha. A quantidade é de etiquetas: as linhas completas vão num único
     * comando e a sobra numa linha só com as colunas que faltam.
     */
    public static String etiqueta_33_18_3(Produto produto, int quantidade, String impressora) {
        // Here the quantity is an int count of labels. The printer name is passed so margem can
        // pick the offset; the other layouts call margem(null).
        return etiqueta33x18(produto, quantidade, impressora, true);
    }

    public static String etiqueta_33_18_3_SEM_PRECO(Produto produto, int quantidade, String impressora) {
        return etiqueta33x18(produto, quantidade, impressora, false);
    }

    /**
     * Etiqueta de joia (rabicho): código de barras numa aba, descrição e preço na outra.
     */
    public static String joia(Configuracao conf, Produto produto, String quantidade) {
        // The strip is 92 x 12 mm. The second flap starts 30 mm (240 dots) right of the margin,
        // with name, reference and price stacked there.
        StringBuilder sb = cabecalhoPontos(92 * PONTOS_MM, 12 * PONTOS_MM, false);
        int x = margem(null);
        barras(sb, x, 8, 1, 48, false, produto.getCodigo());
        texto(sb, x, 62, 1, 1, MaximaUtils.limitaTexto(produto.getCodigo(), 20));
        int aba = x + 30 * PONTOS_MM;
        texto(sb, aba, 6, 1, 1, MaximaUtils.limitaTexto(produto.getNome(), 20));
        if (temTexto(produto.getReferencia())) {
            texto(sb, aba, 28, 1, 1, "REF: " + MaximaUtils.limitaTexto(produto.getReferencia(), 15));
        }
        texto(sb, aba, 52, 2, 1, preco(produto));
        return rodape(sb, quantidade);
    }

    /**
     * Etiqueta 25 x 15, quatro por linha: a quantidade já vem em linhas.
     */
    public static String etiqueta_25_15_5(Configuracao conf, Produto produto, String quantidade) {
        // Four 26 mm columns give 832 dots, the width cap. The quantity is rows and is sent
        // unchanged.
        int colunaLargura = 26 * PONTOS_MM;
        StringBuilder sb = cabecalhoPontos(4 * colunaLargura, 15 * PONTOS_MM, false);
        int x = margem(null);
        for (int coluna = 0; coluna < 4; coluna++) {
            int cx = x + coluna * colunaLargura;
            texto(sb, cx, 4, 1, 1, MaximaUtils.limitaTexto(produto.getNome(), 18));
            barras(sb, cx, 24, 1, 40, false, produto.getCodigo());
            texto(sb, cx, 68, 1, 1, MaximaUtils.limitaTexto(produto.getCodigo(), 18));
            texto(sb, cx, 88, 2, 1, preco(produto));
        }
        return rodape(sb, quantidade);
    }

    /**
     * Personalizada "duradiadores": 100 x 50, referência (aplicação) em destaque.
     */
    public static String etiqueta_du_radiadores(Configuracao conf, Produto produto, String quantidade) {
        // No price is printed on this layout. The reference is the largest element (font 4, double
        // size), and the barcode uses narrow width 3 and height 120.
        StringBuilder sb = cabecalho(100, 50, false);
        int x = margem(null);
        texto(sb, x, 12, 3, 1, MaximaUtils.limitaTexto(nomeEmpresa(conf), 50));
        String[] nome = linhas(produto.getNome(), 48, 2);
        texto(sb, x, 52, 3, 1, nome[0]);
        texto(sb, x, 80, 3, 1, nome[1]);
        if (temTexto(produto.getReferencia())) {
            texto(sb, x, 120, 4, 2, "REF: " + MaximaUtils.limitaTexto(produto.getReferencia(), 20));
        }
        barras(sb, x, 190, 3, 120, true, produto.getCodigo());
        return rodape(sb, quantidade);
    }

    /**
     * Personalizada "deluxe_brinco": cartela de brinco 35 x 50 com furos no alto; texto na metade de baixo.
     */
    public static String deluxe_brinco(Configuracao conf, Produto produto, String quantidade) {
        // Every field starts at y 192 (24 mm) or lower, so the upper part of the 50 mm card stays
        // free.
        StringBuilder sb = cabecalho(35, 50, false);
        int x = margem(null);
        texto(sb, x, 192, 2, 1, MaximaUtils.limitaTexto(nomeEmpresa(conf), 24));
        texto(sb, x, 220, 1, 1, MaximaUtils.limitaTexto(produto.getNome(), 25));
        barras(sb, x, 244, 1, 56, false, produto.getCodigo());
        texto(sb, x, 304, 1, 1, MaximaUtils.limitaTexto(produto.getCodigo(), 25));
        texto(sb, x, 330, 3, 1, preco(produto));
        return rodape(sb, quantidade);
    }

    /**
     * Draws one 50 x 30 label starting at x. With comPreco the price goes at y 176 in font 4.
     * Otherwise the reference, if present, takes that spot in font 3, and the spot stays empty
     * when there is no reference.
     */
    private static void blocoPreco50x30(StringBuilder sb, int x, Configuracao conf, Produto produto, boolean comPreco) {
        texto(sb, x, 8, 2, 1, MaximaUtils.limitaTexto(nomeEmpresa(conf), 36));
        String[] nome = linhas(produto.getNome(), 36, 2);
        texto(sb, x, 34, 1, 1, nome[0]);
        texto(sb, x, 52, 1, 1, nome[1]);
        barras(sb, x, 76, 2, 60, true, produto.getCodigo());
        if (comPreco) {
            texto(sb, x, 176, 4, 1, preco(produto));
        } else if (temTexto(produto.getReferencia())) {
            texto(sb, x, 176, 3, 1, "REF: " + MaximaUtils.limitaTexto(produto.getReferencia(), 20));
        }
    }

    /**
     * The name goes on the left in two 40-character lines of font 3. The area from x + 420 holds
     * the unit line and the double-size price, at the same y as the barcode. The unit line is left
     * out when the product has no unit or its sigla comes back empty.
     */
    private static void blocoGondola(StringBuilder sb, int x, Produto produto, int altura) {
        String[] nome = linhas(produto.getNome(), 40, 2);
        texto(sb, x, 10, 3, 1, nome[0]);
        texto(sb, x, 38, 3, 1, nome[1]);
        int yBarras = altura - 100;
        barras(sb, x, yBarras, 2, 60, true, produto.getCodigo());
        String unidade = produto.getUnidade() != null ? MaximaUtils.getText(produto.getUnidade().getSigla()) : "";
        if (!unidade.isEmpty()) {
            texto(sb, x + 420, 76, 2, 1, "PRECO POR " + MaximaUtils.limitaTexto(unidade, 6));
        }
        texto(sb, x + 420, altura - 100, 4, 2, preco(produto));
    }

    /**
     * The name lines, installments and size are computed once, outside the loop, since every
     * column prints the same product. Each label gets the barcode twice, at y 200 and y 430. With
     * no installments the price moves 170 dots right; with installments, price and " ou Nx R$ ..."
     * share y 530 in font 3.
     */
    private static String roupa5075(Configuracao conf, Produto produto, String quantidade, int colunas, boolean invertida) {
        int colunaLargura = 50 * PONTOS_MM;
        // invertida switches the direction command from ZB to ZT in cabecalhoPontos.
        StringBuilder sb = cabecalhoPontos(colunas * colunaLargura, 75 * PONTOS_MM, invertida);
        int x = margem(null);
        String[] nome = linhas(produto.getNome(), 30, 2);
        String parcelas = parcelas(conf, produto);
        String tamanho = tamanho(produto);
        for (int coluna = 0; coluna < colunas; coluna++) {
            int cx = x + coluna * colunaLargura;
            texto(sb, cx, 65, 3, 1, MaximaUtils.limitaTexto(nomeEmpresa(conf), 25));
            texto(sb, cx, 110, 2, 1, nome[0]);
            texto(sb, cx, 130, 2, 1, nome[1]);
            barras(sb, cx, 200, 2, 70, true, produto.getCodigo());
            if (temTexto(produto.getReferencia())) {
                texto(sb, cx, 330, 4, 1, "REF:  " + MaximaUtils.limitaTexto(produto.getReferencia(), 18));
            }
            if (!tamanho.isEmpty()) {
                texto(sb, cx, 380, 4, 1, "TAM:  " + MaximaUtils.limitaTexto(tamanho, 10));
            }
            barras(sb, cx, 430, 2, 70, true, produto.getCodigo());
            if (parcelas.isEmpty()) {
                texto(sb, cx + 170, 530, 4, 1, preco(produto));
            } else {
                texto(sb, cx, 530, 3, 1, preco(produto));
                texto(sb, cx + 143, 530, 3, 1, " ou " + parcelas);
            }
        }
        return rodape(sb, quantidade);
    }

    /**
     * Splits a label count into full rows and a remainder. For example, 7 labels give one block
     * with P2 for two full rows of three, then a second block with one column and P1. The result
     * can therefore hold two complete command blocks; a zero or negative count returns an empty
     * string.
     */
    private static String etiqueta33x18(Produto produto, int quantidade, String impressora, boolean comPreco) {
        if (quantidade <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int linhasCompletas = quantidade / 3;
        int sobra = quantidade % 3;
        if (linhasCompletas > 0) {
            sb.append(linha33x18(produto, 3, impressora, comPreco, linhasCompletas));
        }
        if (sobra > 0) {
            sb.append(linha33x18(produto, sobra, impressora, comPreco, 1));
        }
        return sb.toString();
    }

    private static String linha33x18(Produto produto, int colunas, String impressora, boolean comPreco, int linhas) {
        int colunaLargura = 35 * PONTOS_MM;
        StringBuilder sb = cabecalhoPontos(3 * colunaLargura, 18 * PONTOS_MM, false);
        int x = margem(impressora);
        // With the price there is room for only one name line. Without it the name takes two
        // lines, and the barcode and code text move down 18 dots.
        String[] nome = linhas(produto.getNome(), 24, comPreco ? 1 : 2);
        for (int coluna = 0; coluna < colunas; coluna++) {
            int cx = x + coluna * colunaLargura;
            texto(sb, cx, 4, 1, 1, nome[0]);
            int y = 22;
            if (!comPreco) {
                texto(sb, cx, y, 1, 1, nome[1]);
                y += 18;
            }
            // The barcode is 54 dots high with the price and 60 without. y then advances by the
            // height plus 4 dots, to 58 or 64.
            barras(sb, cx, y, 1, comPreco ? 54 : 60, false, produto.getCodigo());
            y += comPreco ? 58 : 64;
            texto(sb, cx, y, 1, 1, MaximaUtils.limitaTexto(produto.getCodigo(), 24));
            if (comPreco) {
                // The price is shifted 104 dots (13 mm) so it sits right of the code text, 4 dots
                // lower.
                texto(sb, cx + 8 * 13, y + 4, 2, 1, preco(produto));
            }
        }
        return rodape(sb, String.valueOf(linhas));
    }

    private static StringBuilder cabecalho(int larguraMm, int alturaMm, boolean invertida) {
        return cabecalhoPontos(larguraMm * PONTOS_MM, alturaMm * PONTOS_MM, invertida);
    }

    /**
     * Opens each command block: the leading newline and N clear the image buffer. Then come the
     * character set, the width capped at 832 dots, and the label length with a 24-dot gap. Speed,
     * density, print direction, options and a final N follow before any field is added. A wider
     * row, such as 3 x 280 = 840 on the 33 x 18 layout, is clamped to 832.
     */
    private static StringBuilder cabecalhoPontos(int largura, int altura, boolean invertida) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nN\n");
        sb.append("I8,A,001\n");
        sb.append("q").append(Math.min(largura, 832)).append("\n");
        sb.append("Q").append(altura).append(",024\n");
        sb.append("S3\n");
        sb.append("D10\n");
        sb.append(invertida ? "ZT\n" : "ZB\n");
        sb.append("JF\n");
        sb.append("O\n");
        sb.append("N\n");
        return sb;
    }

    /**
     * Appends P with the copy count and returns the whole block. A null, blank, non-numeric or
     * non-positive quantity returns an empty string instead, dropping the header and fields
     * already built, so nothing is printed.
     */
    private static String rodape(StringBuilder sb, String quantidade) {
        long copias;
        try {
            copias = Long.parseLong(quantidade == null ? "" : quantidade.trim());
        } catch (NumberFormatException ex) {
            copias = 0;
        }
        if (copias <= 0) {
            return "";
        }
        sb.append("P").append(copias).append("\n");
        return sb.toString();
    }

    /**
     * Emits an A command with x, y, rotation 0, the font, the same multiplier horizontally and
     * vertically, normal print and the quoted text. Null or empty text adds nothing, which is how
     * unused name lines disappear.
     */
    private static void texto(StringBuilder sb, int x, int y, int fonte, int multiplicador, String texto) {
        if (texto == null || texto.isEmpty()) {
            return;
        }
        sb.append("A").append(x).append(",").append(y).append(",0,").append(fonte).append(",")
                .append(multiplicador).append(",").append(multiplicador).append(",N,")
                .append('"').append(limpa(texto)).append('"').append("\n");
    }

    /**
     * Código de barras Code 128 (modo automático A/B/C), com ou sem o texto legível embaixo.
     */
    private static void barras(StringBuilder sb, int x, int y, int largura, int altura, boolean legivel, String codigo) {
        // Emits barcode type 1 with the wide bar twice the narrow width; legivel selects B
        // (readable text) or N. A null or blank code adds no barcode at all.
        if (codigo == null || codigo.trim().isEmpty()) {
            return;
        }
        sb.append("B").append(x).append(",").append(y).append(",0,1,").append(largura).append(",")
                .append(largura * 2).append(",").append(altura).append(",").append(legivel ? "B" : "N").append(",")
                .append('"').append(limpa(codigo.trim())).append('"').append("\n");
    }

    /**
     * Accents are removed, then backslashes are doubled before quotes are escaped. That way the
     * backslash added for a quote is not doubled again, and no quote can end the quoted field
     * early.
     */
    private static String limpa(String texto) {
        return MaximaUtils.removeAcentos(texto).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Margem esquerda em pontos; impressoras Argox (pelo nome ou pela propriedade etiqueta_tipo) imprimem deslocadas.
     */
    private static int margem(String impressora) {
        // The base margin is 16 dots (2 mm). Another 20 dots are added when etiqueta_tipo equals
        // the alternative type, ignoring case, or when the given printer name contains it. Callers
        // passing null depend on the property alone.
        int margem = 2 * PONTOS_MM;
        String tipo = MaximaConfig.getInstance().getProperty("etiqueta_tipo", "elgin");
        if (tipo.equalsIgnoreCase("argox") || (impressora != null && impressora.toLowerCase().contains("argox"))) {
            margem += 20;
        }
        return margem;
    }

    /**
     * Quebra o texto em até "quantidade" linhas de "tamanho" caracteres (linhas vazias quando sobra espaço).
     */
    private static String[] linhas(String texto, int tamanho, int quantidade) {
        // Breaks at the last space at or before position tamanho; with no such space, or one only
        // at index 0, it cuts hard at tamanho. For example, "CAMISA POLO MASCULINA AZUL" with 12
        // and 2 gives "CAMISA POLO" and "MASCULINA"; text beyond the last line is dropped. Unused
        // slots hold "", never null.
        String[] linhas = new String[quantidade];
        String resto = texto == null ? "" : texto.trim();
        for (int i = 0; i < quantidade; i++) {
            if (resto.length() > tamanho) {
                int corte = resto.lastIndexOf(' ', tamanho);
                if (corte <= 0) {
                    corte = tamanho;
                }
                linhas[i] = resto.substring(0, corte).trim();
                resto = resto.substring(corte).trim();
            } else {
                linhas[i] = resto;
                resto = "";
            }
        }
        return linhas;
    }

    /**
     * Ceiling division, so 5 labels in 2 columns gives (5 + 2 - 1) / 2 = 3. A non-numeric value
     * gives 0 and a negative count gives 0 or less, and rodape rejects all of these.
     */
    private static long linhasImpressao(String quantidade, int colunas) {
        try {
            long etiquetas = Long.parseLong(quantidade == null ? "" : quantidade.trim());
            return (etiquetas + colunas - 1) / colunas;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static String preco(Produto produto) {
        return "R$ " + MaximaNumber.formataNumero(produto.getPrecoVenda());
    }

    /**
     * "Nx R$ valor" com o número de parcelas da configuração; vazio quando não configurado.
     */
    private static String parcelas(Configuracao conf, Produto produto) {
        // Divides the price by the configured count at two decimals with half-even rounding, so
        // 100.00 / 3 gives 33.33, shown as "3x R$ " plus the formatted value. A null or
        // non-positive count, or a null price, returns "". Callers use that empty result to choose
        // the layout without installments.
        BigDecimal numeroParcelas = conf.getEtiquetaParcelas();
        if (numeroParcelas == null || numeroParcelas.compareTo(BigDecimal.ZERO) <= 0 || produto.getPrecoVenda() == null) {
            return "";
        }
        BigDecimal precoParcela = produto.getPrecoVenda().divide(numeroParcelas, 2, RoundingMode.HALF_EVEN);
        return MaximaNumber.quantidadeToString(numeroParcelas) + "x R$ " + MaximaNumber.bigDecimalToString(precoParcela, 2);
    }

    /**
     * Prefers the size category's sigla, trimmed. When it is blank, it falls back to the
     * description through getText. A product without a size category gives "".
     */
    private static String tamanho(Produto produto) {
        if (produto.getCategoriaProdutoTamanho() == null) {
            return "";
        }
        String sigla = produto.getCategoriaProdutoTamanho().getSigla();
        return temTexto(sigla) ? sigla.trim() : MaximaUtils.getText(produto.getCategoriaProdutoTamanho().getDescricao());
    }

    private static String nomeEmpresa(Configuracao conf) {
        return MaximaUtils.getText(conf.getNomeEmpresa());
    }

    /**
     * Whitespace-only text counts as empty, so such references and sizes are not printed.
     */
    private static boolean temTexto(String texto) {
        return texto != null && !texto.trim().isEmpty();
    }
}
