/*
 * Scales an image to fit a fixed box without distortion, centring it on white.
 */
package br.com.jalrira.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class MaximaImage {

    /**
     * Redimensiona a imagem para largura x altura, mantendo a proporção: a imagem
     * fica centralizada sobre fundo branco. O resultado é RGB (pode ser gravado em JPG).
     */
    public static BufferedImage resizeImage(BufferedImage original, int largura, int altura) {
        // The smaller ratio wins so both sides fit. For 800x400 into 200x200, min(0.25, 0.5) =
        // 0.25, which gives 200x100 drawn at y = (200 - 100) / 2 = 50.
        double escala = Math.min((double) largura / original.getWidth(), (double) altura / original.getHeight());
        // Math.max keeps a very thin image from rounding to zero pixels.
        int novaLargura = Math.max(1, (int) Math.round(original.getWidth() * escala));
        int novaAltura = Math.max(1, (int) Math.round(original.getHeight() * escala));

        // The output is always exactly largura x altura and has no alpha, so transparent source
        // areas show the white fill below.
        BufferedImage resultado = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = resultado.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, largura, altura);
            g.drawImage(original, (largura - novaLargura) / 2, (altura - novaAltura) / 2, novaLargura, novaAltura, null);
        } finally {
            g.dispose();
        }
        return resultado;
    }

}
