/*
 * Drives the order billing form: it shows an order's totals, collects payment entries by receipt
 * condition, optionally applies a discount through a dialog, and closes the order through the
 * sales service. initialize only builds the screen, so the caller must then pass the order to
 * inicializaPedido before any button is used, because almost every handler reads pedido. The
 * recebimentos list holds the session's payments, and loadFaturamento rebuilds the table and the
 * received, remaining and change fields from it and the order total after every change.
 * finalizaFaturamento then trusts those displayed fields rather than recomputing them.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.controller.AutorizacaoController;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDescontoException;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * Being a Spring bean is what gets the services below injected, while the FXML-annotated fields
 * are filled by the JavaFX loader.
 */
@SuppressWarnings("unused")
@Controller
public class PedidoFaturamentoFormController extends MaximaController implements Initializable {

   /**
    * The order being billed is null until inicializaPedido runs, and after a discount it is
    * replaced by the order the service returns.
    */
   private Pedido pedido;
   /**
    * A new observable copy of recebimentos is built on each loadFaturamento call, so edits must go
    * through recebimentos or they are lost on the next reload.
    */
   private ObservableList<VendaProdutoFaturamento> faturamentoList;
   /**
    * Holds the payment entries of this session, each with a numItem unique among them, and is
    * handed to fechamentoPDV when billing is finalized.
    */
   private List<VendaProdutoFaturamento> recebimentos;

   @FXML
   private TableView<VendaProdutoFaturamento> tabela;

   @FXML
   private TableColumn<VendaProdutoFaturamento, String> colCondicaoRecebimento;

   @FXML
   private TableColumn<VendaProdutoFaturamento, BigDecimal> colValor;

   @FXML
   private TextField tfVendedor;

   @FXML
   private TextField tfCliente;

   @FXML
   private TextField tfClienteVale;

   @FXML
   private TextField tfDataVenda;

   @FXML
   private TextField tfValorProdutos;

   @FXML
   private TextField tfValorFrete;

   @FXML
   private TextField tfValorDesconto;

   @FXML
   private TextField tfValorTotal;

   @FXML
   private TextField tfValorRecebimento;

   @FXML
   private TextField tfValorRecebido;

   @FXML
   private TextField tfValorRestante;

   @FXML
   private TextField tfValorTroco;

   @FXML
   private TextField tfObservacao;

   @FXML
   private ComboBox<CondicaoRecebimento> cbbCondicaoRecebimento;

   @FXML
   private Button btnSalva;

   @FXML
   private Button btnAddRecebimento;

   @FXML
   private Button btnDesconto;

   /**
    * Loaded once at initialize, while desconto reads the configuration again from the service
    * instead of using this copy.
    */
   private Configuracao conf;

   /**
    * Lazy injection resolves the stage manager on first use rather than when this bean is created.
    */
   @Lazy
   @Autowired
   private StageManager stageManager;

   @Autowired
   private VendaProdutoService vendaProdutoService;

   @Autowired
   private ConfiguracaoService configuracaoService;

   @Autowired
   private CondicaoRecebimentoService condicaoRecebimentoService;

   @Autowired
   private PedidoService pedidoService;

   /**
    * Runs when the FXML is loaded, before any order exists, so it only sets up data sources,
    * handlers, masks and columns and registers this controller as the current stage's user data.
    */
   @Override
   public void initialize(URL location, ResourceBundle resources) {
      conf = configuracaoService.load();
      stageManager.getStage().setUserData(this);
      carregaCombos();
      carregaIcones();
      registraAcoes();
      carregaMascaras();
      setColumnProperties();
   }

   /**
    * Stays null until finalizaFaturamento succeeds, so a caller reading the getter after the
    * window closes gets null if billing was abandoned or failed.
    */
   private VendaProduto vendaProduto;

   public VendaProduto getVendaProduto() {
      return vendaProduto;
   }

   /**
    * The body is empty, so a close request goes ahead with no extra step and the entries in
    * recebimentos are not saved.
    */
   private void closeWindowEvent(WindowEvent event) {
   }

   /**
    * Replaces any previous entries with an empty list, so calling it again starts billing fresh,
    * and it needs the form to already sit in a window because it reaches the Stage through the
    * save button's scene.
    */
   public void inicializaPedido(Pedido novoPedido) {
      recebimentos = new ArrayList<>();
      pedido = novoPedido;
      carregaValores();
      // carrega o evento qnd a janela for fechada.
      Stage stage = (Stage) btnSalva.getScene().getWindow();
      stage.setOnCloseRequest(event -> closeWindowEvent(event));
   }

   /**
    * Billing is allowed only when the remaining field parses to zero or less, which
    * loadFaturamento produces by clamping overpayment to zero, while an unparsable field gives
    * null and shows the insufficient-value warning. On a MaximaException the window stays open
    * with its entries intact so the user can retry.
    */
   private void finalizaFaturamento() {
      BigDecimal valorRestante = MaximaNumber.moneyToBigDecimal(tfValorRestante.getText());
      if (valorRestante != null && valorRestante.compareTo(BigDecimal.ZERO) <= 0) {
         try {
            vendaProduto = vendaProdutoService.fechamentoPDV(pedido, pedido.getCliente(), recebimentos, MaximaNumber.moneyToBigDecimal(tfValorTroco.getText()));
            MaximaAlert.informe(stageManager, "Pedido faturado com sucesso.");
            // feacha janela.
            Stage stage = (Stage) btnSalva.getScene().getWindow();
            stage.close();
         } catch (MaximaException ex) {
            Logger.getLogger(PedidoFaturamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
         }
      } else {
         MaximaAlert.aviso(stageManager, "O valor recebido não é suficiente para finalizar o faturamento.");
      }
   }

   /**
    * Also runs after a discount; it resets the entry fields, and loadFaturamento at the end
    * recomputes totals from recebimentos, so payments already added survive a discount. The
    * vendedor is optional here but the client is read without a null check.
    */
   public void carregaValores() {
      if (pedido.getVendedor() != null) {
         tfVendedor.setText(pedido.getVendedor().getNome());
      }
      tfCliente.setText(pedido.getCliente().getNome());
      tfClienteVale.setText(MaximaNumber.formataNumero(pedido.getCliente().getVale()));
      tfDataVenda.setText(MaximaDate.getData(pedido.getDataEmissao()));
      tfValorProdutos.setText(MaximaNumber.bigDecimalToString(pedido.getValorProdutos(), 2));
      tfValorFrete.setText(MaximaNumber.bigDecimalToString(pedido.getFrete(), 2));
      tfValorDesconto.setText(MaximaNumber.bigDecimalToString(pedido.getDesconto(), 2));
      tfValorTotal.setText(MaximaNumber.bigDecimalToString(pedido.getTotal(), 2));
      // These zero placeholders are overwritten at once by loadFaturamento below.
      tfValorRecebido.setText("0,00");
      tfValorRestante.setText(tfValorTotal.getText());
      tfValorTroco.setText("0,00");
      reiniciaRecebimento();
      loadFaturamento();
   }

   /**
    * Opens the discount dialog modally, sends the new value to the order service with an
    * authorization flag, then reloads every field from the returned order.
    */
   private void desconto() {
      try {
         Stage formDesconto = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) btnDesconto.getScene().getWindow(),
               "/fxml/estoque/vendaProduto/DescontoForm.fxml", "");
         DescontoFormController controller = (DescontoFormController) formDesconto.getUserData();
         // calcula o percentual de desconto para passa para o form de desconto.
         BigDecimal percentual = pedido.getDesconto().multiply(new BigDecimal(100)).divide(pedido.getValorProdutos(), 2, RoundingMode.HALF_EVEN);
         // The dialog starts from the product value and the current discount, as both a percentage
         // and an amount.
         controller.inicializa(pedido.getValorProdutos(), percentual, pedido.getDesconto());
         formDesconto.showAndWait();
         // recebe o valor do desconto.
         BigDecimal valorDesconto = controller.getDesconto();
         // calcula o percentual de desconto aplicado.
         BigDecimal percentualDesconto = valorDesconto.multiply(new BigDecimal(100)).divide(pedido.getValorProdutos(), 2, RoundingMode.HALF_EVEN);
         // recebe o percentual de desconto permitido pela configuração.
         BigDecimal descontoPermitido = configuracaoService.load().getDescontoAtualPermitido();
         // Authorization is asked for only when the applied percentage is strictly above the
         // limit, so with a limit of 10.00 a discount of exactly 10.00 is sent with permissao
         // false and no prompt.
         boolean permissao = false;
         // se o percentual aplicado for maior que o permitido é feito a verificação de permissão.
         if (percentualDesconto.compareTo(descontoPermitido) > 0) {
            // verifica permissão.
            permissao = new AutorizacaoController().solicitarAutorizacao(stageManager, (Stage) btnDesconto.getScene().getWindow());
         }
         // Any exception from the service lands in the catches below before the assignment, so
         // pedido and the screen keep their previous values.
         pedido = pedidoService.atualizaDesconto(pedido, valorDesconto, permissao);
         carregaValores();
         // seta o foco para o o próximo campo.
         cbbCondicaoRecebimento.requestFocus();
      } catch (IOException ex) {
         Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
         MaximaAlert.aviso(stageManager, "AVISO: Erro ao abrir desconto.");
      } catch (MaximaException ex) {
         Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
         MaximaAlert.aviso(stageManager, ex.getMessage());
      } catch (MaximaDescontoException ex) {
         Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
         MaximaAlert.aviso(stageManager, ex.getMessage());
      }
   }

   /**
    * Both fields are checked before returning, so the user sees every invalid field highlighted at
    * once rather than one at a time.
    */
   private void addRecebimento() {
      // verificar selecao da condicao de recebimento.
      boolean valido = true;
      CondicaoRecebimento condicaoRecebimento = (CondicaoRecebimento) cbbCondicaoRecebimento.getSelectionModel().getSelectedItem();
      if (condicaoRecebimento == null) {
         cbbCondicaoRecebimento.getStyleClass().add("error");
         valido = false;
      } else {
         cbbCondicaoRecebimento.getStyleClass().remove("error");
      }
      // validar se o valor é maior que zero.
      BigDecimal valor = MaximaNumber.moneyToBigDecimal(tfValorRecebimento.getText());
      if (valor == null || valor.compareTo(BigDecimal.ZERO) <= 0) {
         tfValorRecebimento.getStyleClass().add("error");
         valido = false;
      } else {
         tfValorRecebimento.getStyleClass().remove("error");
      }
      // se algum campo for invalido não salva.
      if (!valido) {
         return;
      }
      // verifica se o valor recebido é maior que o restante.
      BigDecimal valorRestante = MaximaNumber.moneyToBigDecimal(tfValorRestante.getText());
      BigDecimal valorTroco = BigDecimal.ZERO;
      // Example: remaining 50 and an entry of 70 gives change of 20, accepted only if the
      // condition allows change and has at most one installment.
      if (valor.compareTo(valorRestante) > 0) {
         // verifica se a condição de recebimento permite troco.
         if (!condicaoRecebimento.getPermiteTroco() || condicaoRecebimento.getParcelas().intValue() > 1) {
            MaximaAlert.aviso(stageManager, "Essa forma de recebimento não permite troco.");
            return;
         }
         valorTroco = valor.subtract(valorRestante);
      }
      // monta o objeto de faturamento.
      VendaProdutoFaturamento faturamento = new VendaProdutoFaturamento();
      faturamento.setCondicaoRecebimento(condicaoRecebimento);
      faturamento.setDataEmissao(LocalDateTime.now());
      faturamento.setDataEntrada(LocalDate.now());
      faturamento.setValor(valor);
      faturamento.setValorTroco(valorTroco);
      faturamento.setHistorico(MaximaUtils.getText(tfObservacao.getText()));
      // adiciona o faturamento a lista de recebimento.
      if (recebimentos == null) {
         recebimentos = new ArrayList<>();
      }
      // The next number is the highest existing numItem plus one, skipping null ones: entries 1
      // and 3 give 4, and after removing 3 from 1, 2, 3 the number 3 is used again.
      int proximoItem = 1;
      for (VendaProdutoFaturamento fat : recebimentos) {
         if (fat.getNumItem() != null && fat.getNumItem() >= proximoItem) {
            proximoItem = fat.getNumItem() + 1;
         }
      }
      faturamento.setNumItem(proximoItem);
      recebimentos.add(faturamento);
      // reinicia os campos de recebimento.
      reiniciaRecebimento();
      // adiciona na tabela o recebimento.
      loadFaturamento();
   }

   /**
    * Clears the selection and the typed amount and note, then puts focus back on the condition
    * combo for the next entry.
    */
   private void reiniciaRecebimento() {
      cbbCondicaoRecebimento.getSelectionModel().select(null);
      tfValorRecebimento.setText("");
      tfObservacao.setText("");
      cbbCondicaoRecebimento.requestFocus();
   }

   /**
    * Matches the selected row by numItem instead of by identity, and the break right after
    * removing is needed because continuing the for-each over a modified ArrayList would throw
    * ConcurrentModificationException.
    */
   private void deleteItem() {
      VendaProdutoFaturamento selecionado = tabela.getSelectionModel().getSelectedItem();
      if (selecionado == null) {
         return;
      }
      int count = 0;
      for (VendaProdutoFaturamento fat : recebimentos) {
         if (fat.getNumItem().equals(selecionado.getNumItem())) {
            recebimentos.remove(count);
            break;
         }
         count++;
      }
      loadFaturamento();
   }

   /**
    * The Delete key and the context menu item both route to deleteItem, so removal behaves the
    * same from either.
    */
   private void registraAcoes() {
      btnDesconto.setOnAction((evt) -> {
         desconto();
      });
      btnAddRecebimento.setOnAction((evt) -> {
         addRecebimento();
      });
      btnSalva.setOnAction(event -> {
         finalizaFaturamento();
      });

      tabela.setContextMenu(getTableMenu());
      tabela.setOnKeyPressed(evt -> {
         if (evt.getCode() == KeyCode.DELETE) {
            deleteItem();
         }
      });
   }

   private ContextMenu getTableMenu() {
      ContextMenu cm = new ContextMenu();
      MenuItem menuRemove = new MenuItem("Remover Item");
      menuRemove.setOnAction(evt -> deleteItem());
      cm.getItems().add(menuRemove);
      return cm;
   }

   /**
    * Example: an order total of 100 with entries of 60 and 50 gives 110 received, a remaining
    * value of -10 that is clamped to 0, and change of 10. This change comes from the totals, not
    * from the valorTroco stored on each entry.
    */
   private void loadFaturamento() {
      faturamentoList = FXCollections.observableArrayList();
      faturamentoList.clear();
      BigDecimal totalRecebimento = BigDecimal.ZERO;
      if (recebimentos != null) {
         faturamentoList.addAll(recebimentos);
         // soma os valores.
         for (VendaProdutoFaturamento fat : recebimentos) {
            totalRecebimento = totalRecebimento.add(fat.getValor());
         }
      }
      // preenche tabela.
      tabela.setItems(faturamentoList);
      // atualiza valores em tela.
      tfValorRecebido.setText(MaximaNumber.bigDecimalToString(totalRecebimento, 2));
      // verifica valor restante.
      BigDecimal totalRestante = pedido.getTotal().subtract(totalRecebimento);
      BigDecimal troco = BigDecimal.ZERO;
      if (totalRestante.compareTo(BigDecimal.ZERO) < 0) {
         troco = totalRecebimento.subtract(pedido.getTotal());
         totalRestante = BigDecimal.ZERO;
      }
      tfValorRestante.setText(MaximaNumber.bigDecimalToString(totalRestante, 2));
      tfValorTroco.setText(MaximaNumber.bigDecimalToString(troco, 2));
   }

   /**
    * The value factories read the entry's getters by property name, and the raw Callback cast lets
    * the number formatter serve as the cell factory of a BigDecimal column.
    */
   private void setColumnProperties() {
      colCondicaoRecebimento.setCellValueFactory(new PropertyValueFactory<>("condicaoRecebimento"));
      colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
      colValor.setCellFactory((Callback) new ColumnNumberFormatter());
   }

   private void carregaIcones() {
      MaximaIcone maximaIcone = new MaximaIcone();
      btnSalva.setGraphic(maximaIcone.getIconeConfirma());
      btnAddRecebimento.setGraphic(maximaIcone.getIconeNovo());
   }

   /**
    * Every receipt condition is loaded once when the form is built, so conditions added later
    * appear only after the form is opened again.
    */
   private void carregaCombos() {
      // carrega combo - condicao pagamento.
      List<CondicaoRecebimento> condicaoRecebimentos = condicaoRecebimentoService.list();
      cbbCondicaoRecebimento.setItems(FXCollections.observableArrayList(condicaoRecebimentos));
   }

   /**
    * Display fields get the monetary mask too, so values written by code and the typed payment
    * amount share one money format for moneyToBigDecimal to parse back.
    */
   private void carregaMascaras() {
      MaximaMask.monetaryField(tfValorProdutos);
      MaximaMask.monetaryField(tfValorFrete);
      MaximaMask.monetaryField(tfValorDesconto);
      MaximaMask.monetaryField(tfValorTotal);
      MaximaMask.monetaryField(tfValorRecebimento);
      MaximaMask.monetaryField(tfValorRecebido);
      MaximaMask.monetaryField(tfValorRestante);
      MaximaMask.monetaryField(tfValorTroco);
   }
}
