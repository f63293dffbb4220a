/*
 * When the sync button is pressed, reads every product category, unit, product and complement from
 * the local services and POSTs each one to a REST API under a fixed base URI. Each entity is
 * wrapped in its matching form object, serialized to JSON with Gson and sent as its own blocking
 * request. The four groups go out in a fixed order: categories, units, products, then complements.
 * A failed request does not stop the loop; the next record is still sent.
 */
package br.com.jalrira.food.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.estoque.form.CategoriaProdutoForm;
import br.com.jalrira.estoque.form.ProdutoComplementoForm;
import br.com.jalrira.estoque.form.ProdutoForm;
import br.com.jalrira.estoque.form.UnidadeForm;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoComplemento;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoComplementoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.UnidadeService;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * Spring builds this controller and injects the services, while the FXML loader fills in
 * btnSincroniza.
 */
@Controller
public class SincronizaFoodController extends MaximaController implements Initializable {

    @Autowired
    @Lazy
    private StageManager stageManager;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    @Autowired
    private UnidadeService unidadeService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private ProdutoComplementoService produtoComplementoService;

    /**
     * Bound by fx:id when the FXML is loaded and null before that, which is why the handler is
     * attached in initialize rather than in a constructor.
     */
    @FXML
    private Button btnSincroniza;

    private final String URI_BASE = "http://localhost:8080/maximafood/";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The FXML loader calls initialize after @FXML injection, so btnSincroniza is non-null at
        // this point.
        registraAcoes();
    }

    /**
     * Each call finishes all of its POSTs before the next one starts, because every request uses
     * the blocking execute().
     */
    private void sincronizaDados() {
        sincronizaCategoriasProduto();
        sincronizaUnidades();
        sincronizaProdutos();
        sincronizaComplementos();
    }

    private void sincronizaComplementos() {
        List<ProdutoComplemento> complementos = produtoComplementoService.listaTodos();
        complementos.forEach(complemento -> {
            ProdutoComplementoForm form = new ProdutoComplementoForm(complemento);
            String uri = URI_BASE + "api/produtos/complementos";

            // Gson serializes the form object's fields, so the JSON shape follows
            // ProdutoComplementoForm, not the entity.
            final RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(form));
            final Request request = new Request.Builder().url(uri).post(body).build();
            final OkHttpClient client = new OkHttpClient();
            // try-with-resources closes the response and frees its connection. An HTTP error
            // status does not throw here; it takes the else branch. Only I/O failures reach the
            // catch block.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    System.out.println("== SUCESSO: " + response);
                } else {
                    System.out.println("== FALHA: " + response);
                }
            } catch (IOException ex) {
                // The message is null, so the log entry's detail comes from the exception itself.
                Logger.getLogger(SincronizaFoodController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    /**
     * Same per-record POST pattern as complements, sending each ProdutoForm to api/produtos and
     * printing success or failure to standard output.
     */
    private void sincronizaProdutos() {
        List<Produto> produtos = produtoService.listaTodos();
        produtos.forEach(prod -> {
            ProdutoForm form = new ProdutoForm(prod);
            String uri = URI_BASE + "api/produtos";

            final RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(form));
            final Request request = new Request.Builder().url(uri).post(body).build();
            final OkHttpClient client = new OkHttpClient();
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    System.out.println("== SUCESSO: " + response);
                } else {
                    System.out.println("== FALHA: " + response);
                }
            } catch (IOException ex) {
                Logger.getLogger(SincronizaFoodController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    private void sincronizaUnidades() {
        List<Unidade> unidades = unidadeService.listaTodas();
        unidades.forEach(un -> {
            UnidadeForm form = new UnidadeForm(un);
            String uri = URI_BASE + "api/unidades";

            final RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(form));
            final Request request = new Request.Builder().url(uri).post(body).build();
            final OkHttpClient client = new OkHttpClient();
            // Unlike products and complements, nothing is printed for either outcome here. Only an
            // IOException leaves a trace, in the log.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                }
            } catch (IOException ex) {
                Logger.getLogger(SincronizaFoodController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    private void sincronizaCategoriasProduto() {
        List<CategoriaProduto> categorias = categoriaProdutoService.listaTodas();
        categorias.forEach(cat -> {
            CategoriaProdutoForm form = new CategoriaProdutoForm(cat);
            String uri = URI_BASE + "api/categorias-produtos";

            final RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(form));
            final Request request = new Request.Builder().url(uri).post(body).build();
            final OkHttpClient client = new OkHttpClient();
            // As with units, the response status is not reported. A non-2xx reply passes silently
            // and the loop moves to the next category.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                }
            } catch (IOException ex) {
                Logger.getLogger(SincronizaFoodController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    private void registraAcoes() {
        // The handler runs on the JavaFX application thread, so the interface waits until every
        // request in sincronizaDados has returned.
        btnSincroniza.setOnAction(evt -> sincronizaDados());
    }
}
