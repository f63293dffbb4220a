/*
 * Lists every seller product launch and lets the user create, delete and refresh them. All changes
 * are followed by loadTabela, which refills the one observable list from
 * VendedorProdutoLancamentoService.list(). A new launch is entered in a separate modal form, and
 * the table reloads after that window closes. Deletion works on the row selected in the table and
 * asks for confirmation first. Both a double click on a row and the Editar button lead to
 * editaVendedorProdutoLancamento.
 */
package br.com.jalrira.vendasexternas.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoLancamento;
import br.com.jalrira.vendasexternas.service.VendedorProdutoLancamentoService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 *
 *
 */
@Controller
public class VendedorProdutoLancamentoController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @FXML
    private Button btnNovo;
    @FXML
    private Button btnEdita;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnAtualiza;
    @FXML
    private TableView<VendedorProdutoLancamento> tabela;
    @FXML
    private TableColumn<VendedorProdutoLancamento, String> colData;
    @FXML
    private TableColumn<VendedorProdutoLancamento, String> colVendedor;
    @FXML
    private TableColumn<VendedorProdutoLancamento, String> colValorTotal;

    @Autowired
    private VendedorProdutoLancamentoService vendedorProdutoLancamentoService;

    /**
     * Created in initialize and refilled in place by loadTabela.
     */
    private ObservableList<VendedorProdutoLancamento> vendedorProdutoLancamentoList;

    /**
     * Initializes the controller class.
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();

        vendedorProdutoLancamentoList = FXCollections.observableArrayList();
        tabela.setOnMouseClicked((MouseEvent event) -> {
            // A click count of exactly 2 routes to the edit handler; single clicks only change the
            // selection.
            if (event.getClickCount() == 2) {
                editaVendedorProdutoLancamento();
            }
        });
        setColumnProperties();
        // The table is filled as soon as the FXML loads. Columns are bound first, and the list
        // exists by then.
        loadTabela();
        registraAcoes();
    }

    /**
     * Novo lançamento de produto para o vendedor
     */
    @SuppressWarnings("NonPublicExported")
    private void novoVendedorProdutoLancamento() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(this.stageManager, "/fxml/vendasExternas/vendedorProduto/VendedorProdutoLancamentoForm.fxml", "Novo Lançamento");
            VendedorProdutoLancamentoFormController controller = (VendedorProdutoLancamentoFormController) stage.getUserData();
            // null is passed to the form here; this is the path the "Novo Lançamento" window uses.
            controller.inicializa(null);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(VendedorProdutoLancamentoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir form vendedorProdutoLancamento.\n" + ex.getMessage());
        }

        // Runs whether the dialog saved, was cancelled or failed to open; a reload after a failure
        // just shows the same rows.
        loadTabela();
    }

    /**
     * Edição de lançamento de produto do vendedor (sem ação)
     */
    private void editaVendedorProdutoLancamento() {
    }

    /**
     * Deleta um lançamento de produto do vendedor
     */
    private void deleteVendedorProdutoLancamento() {
        // Acts on the table's current selection; with no selected row the user is warned and
        // nothing is deleted.
        VendedorProdutoLancamento vendedorProdutoLancamento = tabela.getSelectionModel().getSelectedItem();
        if (vendedorProdutoLancamento == null) {
            MaximaAlert.alerta("Selecione um vendedorProdutoLancamento para remover.");
            return;
        }

        // The prompt names the launch's seller. The service delete runs only if the user confirms.
        if (MaximaAlert.confirmacao("Deseja remover o lançamento para o vendedor: '" + vendedorProdutoLancamento.getVendedor().getNome() + "'?")) {
            this.vendedorProdutoLancamentoService.delete(vendedorProdutoLancamento);
            MaximaAlert.confirmacao("Lançamento deletado com sucesso.");
        }

        // The table reloads even if the user declined.
        loadTabela();
    }

    /**
     * Carrega a tabela com os lançamentos de produto do vendedor
     */
    private void loadTabela() {
        this.vendedorProdutoLancamentoList.clear();
        // No filter is applied: every launch the service returns is shown.
        this.vendedorProdutoLancamentoList.addAll(this.vendedorProdutoLancamentoService.list());
        this.tabela.setItems(vendedorProdutoLancamentoList);
    }

    /**
     * Carrega os ícones dos botões
     */
    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    /**
     * Define as propriedades da tabela
     */
    private void setColumnProperties() {
        // No cell factory is set on this column, so the date shows as the default cell renders the
        // value.
        this.colData.setCellValueFactory(new PropertyValueFactory<>("dataLancamento"));
        // Bound to the whole seller object. The default cell shows the object's toString(), not a
        // chosen field.
        this.colVendedor.setCellValueFactory(new PropertyValueFactory<>("vendedor"));
        this.colValorTotal.setCellValueFactory(new PropertyValueFactory<>("valorTotal"));

        // Only the total value column gets number formatting.
        this.colValorTotal.setCellFactory(new ColumnNumberFormatter());
    }

    /**
     * Registra a ação dos botão, menus, etc.
     */
    private void registraAcoes() {
        btnNovo.setOnAction(event -> novoVendedorProdutoLancamento());
        btnEdita.setOnAction(event -> editaVendedorProdutoLancamento());
        btnDelete.setOnAction(event -> deleteVendedorProdutoLancamento());
        // Refresh just reloads the table from the service; selection is not preserved explicitly.
        btnAtualiza.setOnAction(event -> loadTabela());
    }
}
