/*
 * Builds button icons from PNG resources, with each getter choosing a file name and a square size
 * and delegating to one private helper. Decoded images live in a static map keyed only by file
 * name. Every size of one icon and every instance of this class share a single Image, and each
 * call wraps it in a new ImageView that does the scaling.
 */
package br.com.jalrira.core;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

// Ícones dos botões, lidos de /icones/<nome>.png e exibidos no tamanho pedido.
public class MaximaIcone {

    /**
     * computeIfAbsent on a ConcurrentHashMap runs the loader at most once per name, even with
     * concurrent callers.
     */
    private static final Map<String, Image> IMAGENS = new ConcurrentHashMap<>();

    /**
     * A new view is built per call because a JavaFX node can sit in only one parent at a time.
     */
    private ImageView icone(String nome, double tamanho) {
        ImageView view = new ImageView();
        URL url = MaximaIcone.class.getResource("/icones/" + nome + ".png");
        // When the PNG is missing, the view stays empty but still gets its size, so the layout is
        // kept and nothing is thrown.
        if (url != null) {
            view.setImage(IMAGENS.computeIfAbsent(nome, n -> new Image(url.toExternalForm())));
        }
        view.setFitWidth(tamanho);
        view.setFitHeight(tamanho);
        // With the ratio preserved, a non-square PNG fits inside the tamanho x tamanho box: a
        // 32x16 image at size 16 shows as 16x8.
        view.setPreserveRatio(true);
        view.setSmooth(true);
        return view;
    }

    public ImageView getIconeConfirma() {
        return icone("confirma", 16);
    }

    public ImageView getIconeDelete() {
        return icone("delete", 16);
    }

    public ImageView getIconeNovo() {
        return icone("novo", 16);
    }

    public ImageView getPesquisa() {
        return icone("pesquisa", 16);
    }

    public ImageView edita() {
        return icone("edita", 16);
    }

    public ImageView getIconeAtualiza() {
        return icone("atualiza", 16);
    }

    public ImageView print() {
        return icone("print", 16);
    }

    public ImageView iconeVisualizar() {
        return icone("visualizar", 16);
    }

    public ImageView getPdf() {
        return icone("pdf", 16);
    }

    public ImageView getIconeMoney() {
        return icone("money", 16);
    }

    public ImageView fechamentoCaixa() {
        return icone("fechamento_caixa", 16);
    }

    public ImageView duplca() {
        return icone("duplica", 16);
    }

    /**
     * This is the same cancela image as the 28 and 40 variants, with only the size differing; the
     * cache holds one copy.
     */
    public ImageView cancel_24() {
        return icone("cancela", 24);
    }

    public ImageView adiciona_28() {
        return icone("add", 28);
    }

    public ImageView cancela_28() {
        return icone("cancela", 28);
    }

    public ImageView pesquisa_28() {
        return icone("pesquisa", 28);
    }

    public ImageView cliente_pesquisa_28() {
        return icone("cliente_pesquisa", 28);
    }

    public ImageView cart_28() {
        return icone("cart", 28);
    }

    public ImageView cesta_28() {
        return icone("cesta", 28);
    }

    public ImageView icone_confirma_40() {
        return icone("confirma", 40);
    }

    public ImageView icone_cancela_40() {
        return icone("cancela", 40);
    }

    public ImageView icone_confirma_48() {
        return icone("confirma", 48);
    }

    public ImageView icone_pesquisa_48() {
        return icone("pesquisa", 48);
    }

    public ImageView icone_usuario_48() {
        return icone("usuario", 48);
    }

    public ImageView icone_money_48() {
        return icone("money", 48);
    }

    public ImageView icone_delete_48() {
        return icone("delete", 48);
    }

    public ImageView icone_add_48() {
        return icone("add", 48);
    }

    public ImageView icone_entrega_64() {
        return icone("entrega", 64);
    }

}
