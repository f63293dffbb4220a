/*
 * Edits one order item in a JavaFX form. The form shows the item's unit price, quantity, discount,
 * freight, total and note, and also its seller, then sends the new values to
 * PedidoService.editaItem. The FXML loader calls initialize to wire icons, masks and key handlers;
 * inicializa(item) must be called afterwards to load the item and its seller. Every key release in
 * quantity, discount, discount percent or freight recomputes the total from the current field
 * texts. A seller is chosen by typing a numeric code or through a search dialog.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.geral.controller.VendedorPesquisaController;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
public class PedidoItemEditaFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfProduto;
    @FXML
    private TextField tfValorUnitario;
    @FXML
    private TextField tfQuantidade;
    @FXML
    private TextField tfDesconto;
    @FXML
    private TextField tfTotalItem;
    @FXML
    private TextField tfObservacao;
    @FXML
    private TextField tfVendedorPesquisa;
    @FXML
    private TextField tfVendedorNome;
    @FXML
    private TextField tfFrete;
    @FXML
    private TextField tfDescontoP;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnVendedorPesquisa;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private PedidoService pedidoService;
    @Autowired
    private VendedorService vendedorService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    
    /**
     * Set only by inicializa and read by confirma and by getPrecoUnitarioInformado, so inicializa
     * must run before any handler fires.
     */
    private PedidoItem pedidoItem;
    /**
     * Seller to save with the item. It starts as the item's own seller, is replaced by each lookup
     * and is null after a code that is not found; it is passed to editaItem as it stands.
     */
    private Vendedor vendedor;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
        carregaMascaras();
    }

    /**
     * Reads the configuration on each call. When sale price blocking is on, the unit price field
     * is disabled, so the price stays as loaded from the item.
     */
    public void inicializa(PedidoItem item) {
        Configuracao conf = configuracaoService.load();
        if (conf.getBloqueaPrecoVenda()) {
            tfValorUnitario.setDisable(true);
        }
        this.pedidoItem = item;
        this.vendedor = item.getVendedor();

        loadDadosVendedor();

        tfProduto.setText(pedidoItem.getDescricao());
        tfValorUnitario.setText(MaximaNumber.bigDecimalToString(pedidoItem.getPrecoUnitario(), 2));
        tfQuantidade.setText(pedidoItem.getQuantidade().toString());
        tfDesconto.setText(MaximaNumber.bigDecimalToString(pedidoItem.getDesconto(), 2));
        tfFrete.setText(MaximaNumber.bigDecimalToString(pedidoItem.getFrete(), 2));
        tfTotalItem.setText(MaximaNumber.bigDecimalToString(pedidoItem.getPrecoTotal(), 2));
        tfObservacao.setText(pedidoItem.getObservacao());
        
        // Runs after the discount, freight and price fields are filled, because the percentage is
        // computed from their texts.
        calculaPercentualDescontoItem();

        // Focus ends on quantity even when loadDadosVendedor has just sent it to the seller code
        // field.
        tfQuantidade.requestFocus();
        tfQuantidade.selectAll();
    }

    /**
     * Computes percent = discount × 100 / (unit price × quantity + freight), with the gross value
     * rounded HALF_EVEN and the result HALF_UP, both to 2 places. Example: price 10.00, quantity
     * 3, freight 5.00 give 35.00; discount 7.00 gives 700 / 35 = 20.00. A missing or non-positive
     * discount shows 0. A positive discount on a zero gross makes divide throw
     * ArithmeticException.
     */
    private void calculaPercentualDescontoItem() {
        BigDecimal descontoPerc = BigDecimal.ZERO;
        BigDecimal descontoItem = MaximaNumber.moneyToBigDecimal(tfDesconto.getText());
        BigDecimal frete = MaximaNumber.moneyToBigDecimal(tfFrete.getText());
        if (frete == null) {
            frete = BigDecimal.ZERO;
        }
        BigDecimal totalBruto = getPrecoUnitarioInformado().multiply(MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText())).add(frete).setScale(2, RoundingMode.HALF_EVEN);
        if (descontoItem != null && descontoItem.compareTo(BigDecimal.ZERO) > 0) {
            descontoPerc = (descontoItem.multiply(new BigDecimal("100")).divide(totalBruto, 2, RoundingMode.HALF_UP));
        }
        tfDescontoP.setText(MaximaNumber.bigDecimalToString(descontoPerc, 2));
    }

    /**
     * Values go to the service as parsed, without the zero defaults that the calculations apply.
     * On MaximaException the error is logged and shown and the form stays open for correction.
     */
    private void confirma() {
        try {
            pedidoService.editaItem(pedidoItem, vendedor,
                    MaximaNumber.moneyToBigDecimal(tfValorUnitario.getText()),
                    MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText()),
                    MaximaNumber.moneyToBigDecimal(tfDesconto.getText()),
                    MaximaNumber.moneyToBigDecimal(tfFrete.getText()),
                    MaximaUtils.getText(tfObservacao.getText()));
            MaximaAlert.informe(stageManager, "Item editado com sucesso.");
            // The window is found through the save button's scene. It closes only after the
            // service accepted the edit.
            Stage form = (Stage) btnSalva.getScene().getWindow();
            form.close();
        } catch (MaximaException ex) {
            Logger.getLogger(PedidoItemEditaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Total = unit price × quantity − discount + freight, rounded HALF_EVEN to 2 places. Example:
     * 10.00 × 3 − 7.00 + 5.00 = 28.00. Empty discount and freight count as zero, but quantity has
     * no default.
     */
    private void calculaTotal() {
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        BigDecimal desconto = MaximaNumber.moneyToBigDecimal(tfDesconto.getText());
        if (desconto == null) {
            desconto = BigDecimal.ZERO;
        }
        BigDecimal frete = MaximaNumber.moneyToBigDecimal(tfFrete.getText());
        if (frete == null) {
            frete = BigDecimal.ZERO;
        }

        BigDecimal totalItem = getPrecoUnitarioInformado().multiply(quantidade).subtract(desconto).add(frete).setScale(2, RoundingMode.HALF_EVEN);

        tfTotalItem.setText(MaximaNumber.bigDecimalToString(totalItem, 2));
    }

    /**
     * Falls back to the item's stored price when the typed text parses to null, for example when
     * it is empty.
     */
    private BigDecimal getPrecoUnitarioInformado() {
        BigDecimal preco = MaximaNumber.moneyToBigDecimal(tfValorUnitario.getText());
        return preco != null ? preco : pedidoItem.getPrecoUnitario();
    }

    private boolean validaForm(String codigoVenda) {
        boolean valido = true;
        return valido;
    }

    private void carregaCombos() {
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void carregaMascaras() {
        MaximaMask.monetaryField(tfFrete);
        MaximaMask.monetaryField(tfDesconto);
        MaximaMask.monetaryField(tfValorUnitario);
        MaximaMask.monetaryField(tfDescontoP);
    }

    /**
     * ENTER moves focus along quantity, discount, freight, note and the save button; ENTER on the
     * button confirms.
     */
    private void registraAcoes() {

        btnSalva.setOnAction(event -> confirma());

        btnSalva.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });

        // Key release is used so that the field text already holds the typed character.
        tfQuantidade.setOnKeyReleased(event -> {
            calculaTotal();
        });

        // Converte o percentual informado em valor de desconto sobre o total bruto do item
        tfDescontoP.setOnKeyReleased(event -> {
            // The percentage applies to the same gross base that calculaPercentualDescontoItem
            // uses (price × quantity + freight). The discount value from calculaPercentual is
            // written back, and then the total is recomputed from it.
            BigDecimal descontoP = MaximaNumber.moneyToBigDecimal(tfDescontoP.getText());
            BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
            BigDecimal frete = MaximaNumber.moneyToBigDecimal(tfFrete.getText());
            if (frete == null) {
                frete = BigDecimal.ZERO;
            }
            BigDecimal totalItem = getPrecoUnitarioInformado().multiply(quantidade).add(frete).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal desc = MaximaNumber.calculaPercentual(totalItem, descontoP);
            tfDesconto.setText(MaximaNumber.bigDecimalToString(desc, 2));
            calculaTotal();
        });

        // This is the reverse direction of the percent handler. setText does not fire key events,
        // so the two handlers cannot trigger each other.
        tfDesconto.setOnKeyReleased(event -> {
            calculaTotal();
            calculaPercentualDescontoItem();
        });
        // Freight changes the total here, but the percent field keeps its previous value.
        tfFrete.setOnKeyReleased(event -> {
            calculaTotal();
        });

        tfQuantidade.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                tfDesconto.requestFocus();
                tfDesconto.selectAll();
            }
        });
        tfDesconto.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                tfFrete.requestFocus();
                tfFrete.selectAll();
            }
        });
        tfFrete.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                tfObservacao.requestFocus();
                tfObservacao.selectAll();
            }
        });
        tfObservacao.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                btnSalva.requestFocus();
            }
        });

        tfVendedorPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaVendedor();
            }
        });
        btnVendedorPesquisa.setOnAction(event -> pesquisaVendedorForm());
    }

    /**
     * An empty code does nothing. A numeric code loads the seller; if none is found, the seller is
     * cleared and a warning is shown. Any other text opens the search dialog.
     */
    private void pesquisaVendedor() {
        String vendedorCodigo = tfVendedorPesquisa.getText().trim();
        if (vendedorCodigo.isEmpty()) {
            return;
        }
        try {
            Long vendedorCodigoNumero = Long.valueOf(vendedorCodigo);
            Vendedor vendedorPesquisa = vendedorService.load(vendedorCodigoNumero);
            if (vendedorPesquisa != null) {
                this.vendedor = vendedorPesquisa;
            } else {
                // The seller is cleared before loadDadosVendedor so that both seller fields end up
                // empty.
                this.vendedor = null;
                MaximaAlert.aviso(stageManager, "Código de vendedor não encontrado.");
                tfVendedorPesquisa.requestFocus();
                tfVendedorPesquisa.selectAll();
            }
            loadDadosVendedor();
        } catch (NumberFormatException e) {
            pesquisaVendedorForm();
        }
    }

    private void pesquisaVendedorForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/vendedor/VendedorPesquisa.fxml", "Pesquisa de vendedor");
            VendedorPesquisaController controller = (VendedorPesquisaController) stage.getUserData();
            // The search value must be set before showAndWait, which blocks until the dialog
            // closes. The selection is read afterwards; if it is null, the current seller is kept.
            controller.setValorPesquisa(tfVendedorPesquisa.getText().trim());
            stage.showAndWait();
            Vendedor vendedorPesquisa = controller.getVendedorSelecionado();
            if (vendedorPesquisa != null) {
                this.vendedor = vendedorPesquisa;
                loadDadosVendedor();
            }
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'VendedorPesquisa'");
        }
    }

    /**
     * With a seller, fills the code and the uppercased name and moves focus to quantity. Without
     * one, clears both fields and focuses the code field.
     */
    private void loadDadosVendedor() {
        if (this.vendedor != null) {
            tfVendedorPesquisa.setText(this.vendedor.getId().toString());
            tfVendedorNome.setText(this.vendedor.getNome().toUpperCase());
            tfQuantidade.requestFocus();
            tfQuantidade.selectAll();
        } else {
            tfVendedorNome.setText("");
            tfVendedorPesquisa.setText("");
            tfVendedorPesquisa.requestFocus();
        }
    }

}
