/*
 * Lets the user choose an existing sales order to open for editing, either by typing its code or
 * by picking it in a search window. Both paths reload the order through VendaProdutoService and
 * reject it when it is missing, deleted, inactive or already invoiced. On success they close this
 * window and leave the order in a field, which the caller reads with getVendaProduto once the
 * window has closed. inicializa clears that field and the text box before each use, so a result
 * from an earlier opening is not handed back again.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PedidoVendaAbreFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfCodigoVenda;

    @FXML
    private Button btnSalva;
    @FXML
    private Button btnPesquisa;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private VendaProdutoService vendaProdutoService;

    /**
     * Holds the accepted order. It is non-null only after confirma or pesquisa pass every check,
     * and it is set back to null whenever a check rejects the loaded order.
     */
    private VendaProduto vendaProduto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
    }

    @Override
    public void inicializa() {
        // Cleared so that a caller whose user closes the window without choosing reads null
        // instead of a previous order.
        vendaProduto = null;
        tfCodigoVenda.setText("");
        tfCodigoVenda.requestFocus();
    }

    public VendaProduto getVendaProduto() {
        return vendaProduto;
    }

    private void confirma() {
        String codigoVenda = MaximaUtils.getText(tfCodigoVenda.getText());
        // validaForm only checks for emptiness. A blank code marks the field with the error style
        // and returns here silently, with no alert.
        if (!validaForm(codigoVenda)) {
            return;
        }
        Long codigo;
        try {
            // Input such as "12a", or a number outside the Long range, throws here and shows the
            // invalid-code warning.
            codigo = Long.parseLong(codigoVenda);
        } catch (NumberFormatException numberFormatException) {
            MaximaAlert.aviso(stageManager, "Código informado inváildo.");
            return;
        }

        vendaProduto = vendaProdutoService.getById(codigo);
        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Pedido de Venda não encontrado.");
            tfCodigoVenda.requestFocus();
            tfCodigoVenda.selectAll();
            return;
        }
        // Deleted and inactive orders are refused alike. The field is nulled so that
        // getVendaProduto never exposes a rejected order.
        if (vendaProduto.isExcluida() || !vendaProduto.isAtivo()) {
            MaximaAlert.aviso(stageManager, "Pedido de Venda excluído. Não pode ser alterado.");
            tfCodigoVenda.requestFocus();
            tfCodigoVenda.selectAll();
            vendaProduto = null;
            return;
        }
        if (vendaProduto.isFaturado()) {
            MaximaAlert.aviso(stageManager, "Pedido de Venda já faturado. Não pode ser alterado.");
            tfCodigoVenda.requestFocus();
            tfCodigoVenda.selectAll();
            vendaProduto = null;
            return;
        }

        // Closing the window is the success signal, and the caller then reads getVendaProduto. The
        // button is used only to reach the window that owns this scene.
        Stage form = (Stage) btnPesquisa.getScene().getWindow();
        form.close();

    }

    private void pesquisa() {
        try {
            Stage formPesquisa = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/vendaProduto/VendaProdutoPesquisa.fxml", "Pesquisar venda");
            VendaProdutoPesquisaController controller = (VendaProdutoPesquisaController) formPesquisa.getUserData();
            controller.inicializa(false);
            // Blocks until the search window closes, then reads the selection from that window's
            // controller.
            formPesquisa.showAndWait();
            VendaProduto selecionada = controller.getVendaProduto();
            if (selecionada == null) {
                MaximaAlert.aviso(stageManager, "Nenhum pedido foi selecionado.");
                return;
            }
            // Reloaded by id instead of using the search result directly, so the checks below run
            // against the stored record.
            vendaProduto = vendaProdutoService.getById(selecionada.getId());
            if (vendaProduto == null) {
                MaximaAlert.aviso(stageManager, "Pedido de Venda não encontrado.");
                tfCodigoVenda.requestFocus();
                tfCodigoVenda.selectAll();
                return;
            }
            if (vendaProduto.isExcluida() || !vendaProduto.isAtivo()) {
                MaximaAlert.aviso(stageManager, "Pedido de Venda excluído. Não pode ser alterado.");
                tfCodigoVenda.requestFocus();
                tfCodigoVenda.selectAll();
                vendaProduto = null;
                return;
            }
            if (vendaProduto.isFaturado()) {
                MaximaAlert.aviso(stageManager, "Pedido de Venda já faturado. Não pode ser alterado.");
                tfCodigoVenda.requestFocus();
                tfCodigoVenda.selectAll();
                vendaProduto = null;
                return;
            }
            Stage form = (Stage) btnPesquisa.getScene().getWindow();
            form.close();
        } catch (IOException ex) {
            // A failure to load the search layout is logged and reported. This window stays open,
            // so the user can still type a code.
            Logger.getLogger(PedidoVendaAbreFormController.class.getSimpleName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir a pesquisa de vendas.");
        }
    }

    private boolean validaForm(String codigoVenda) {
        boolean valido = true;

        if (codigoVenda == null || codigoVenda.isEmpty()) {
            tfCodigoVenda.getStyleClass().add("error");
            valido = false;
        } else {
            tfCodigoVenda.getStyleClass().remove("error");
        }

        return valido;
    }

    private void carregaCombos() {

    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void registraAcoes() {

        // The button actions and the Enter handlers below all end in one of the two flows, so
        // validation and closing rules live only in confirma and pesquisa.
        btnSalva.setOnAction(event -> confirma());
        btnPesquisa.setOnAction(event -> pesquisa());

        // Pressing Enter on the confirm button or in the code field runs confirma, so the form
        // works from the keyboard alone.
        btnSalva.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });

        tfCodigoVenda.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });

    }
}
