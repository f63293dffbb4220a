/*
 * Form dialog that creates or edits one monthly fee. The list controller loads it, then calls
 * inicializa with the selected fee or null, and load copies that entity into the fields. Saving
 * runs getMensalidade to copy the fields back onto the entity, then validaForm to mark missing
 * values, then the service save, and finally closes the window. The client is chosen by typing a
 * code and pressing Enter, or through a search dialog, and is held in the cliente field until
 * save.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.modelo.Mensalidade;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;
import br.com.jalrira.financeiro.service.MensalidadeService;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class MensalidadeFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfClienteCodigo;
    @FXML
    private TextField tfClienteDescricao;
    @FXML
    private TextField tfDataInicio;
    @FXML
    private TextField tfDiaVencimento;
    @FXML
    private TextField tfValorInicial;
    @FXML
    private TextField tfValorAtual;
    @FXML
    private TextField tfUltimaAlteracao;
    @FXML
    private ComboBox<CondicaoRecebimento> cbbCondicaoRecebimento;
    @FXML
    private CheckBox ccbAtivo;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnCliente;

    /**
     * The fee being edited. It is null for a new record until the first save attempt creates an
     * instance.
     */
    private Mensalidade mensalidade;
    /**
     * Client chosen on the form; validaForm rejects the save while this is null.
     */
    private Cliente cliente;
    @Autowired
    private ClienteService clienteService;
    @Autowired
    private MensalidadeService mensalidadeService;
    @Autowired
    private CondicaoRecebimentoService condicaoRecebimentoService;
    @Lazy
    @Autowired
    private StageManager stageManager;

    /**
     * FXML calls this before inicializa, so the condition combo is already filled when load tries
     * to select the fee's condition.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaMascaras();
        carregaCombos();
    }

    /**
     * Must be called after the dialog is created and before it is shown; passing null leaves every
     * field blank for a new record.
     */
    public void inicializa(Mensalidade mensalidade) {
        this.mensalidade = mensalidade;
        tfClienteCodigo.requestFocus();
        load();
    }

    private void load() {
        if (mensalidade == null) {
            return;
        }

        ccbAtivo.setSelected(mensalidade.getAtivo());
        cliente = mensalidade.getCliente();
        tfDataInicio.setText(MaximaDate.getData(mensalidade.getDataInicio()));
        tfDiaVencimento.setText(mensalidade.getDiaVencimento().toString());
        tfUltimaAlteracao.setText(MaximaDate.getDataHora(mensalidade.getUltimaAlteracao()));
        tfValorAtual.setText(MaximaNumber.bigDecimalToString(mensalidade.getValorAtual(), 2));
        tfValorInicial.setText(MaximaNumber.bigDecimalToString(mensalidade.getValorInicial(), 2));

        // Works only when the fee's condition matches one of the items loaded by carregaCombos.
        cbbCondicaoRecebimento.getSelectionModel().select(mensalidade.getCondicaoRecebimento());

        loadDadosCliente();
    }

    /**
     * Copies the form onto the same instance given to inicializa, or onto a new one. A save
     * retried after a failed validation therefore reuses that instance instead of creating
     * another.
     */
    private void getMensalidade() {
        if (mensalidade == null) {
            mensalidade = new Mensalidade();
        }

        mensalidade.setAtivo(ccbAtivo.isSelected());
        mensalidade.setCliente(cliente);
        mensalidade.setDataInicio(MaximaDate.convertToLocalDate(tfDataInicio.getText()));
        try {
            mensalidade.setDiaVencimento(Integer.parseInt(tfDiaVencimento.getText()));
        } catch (NumberFormatException e) {
            // dia vazio ou inválido: fica nulo e é apontado na validação
            mensalidade.setDiaVencimento(null);
        }
        // Each save stamps the current time, whatever the shown last-change field contains.
        mensalidade.setUltimaAlteracao(LocalDateTime.now());
        // validaForm treats a null result from the money conversion as a missing value.
        mensalidade.setValorAtual(MaximaNumber.moneyToBigDecimal(tfValorAtual.getText()));
        mensalidade.setValorInicial(MaximaNumber.moneyToBigDecimal(tfValorInicial.getText()));
        mensalidade.setCondicaoRecebimento(cbbCondicaoRecebimento.getSelectionModel().getSelectedItem());
    }

    private void salva() {
        // Validation reads the entity, not the fields, so the form values must be copied onto it
        // first.
        getMensalidade();
        if (!validaForm()) {
            return;
        }

        try {
            mensalidadeService.save(mensalidade);
            MaximaAlert.informe(stageManager, "Mensalidade cadastrada com sucesso.");
            // Closing this window ends showAndWait in the list controller, which then reloads its
            // table.
            Stage stage = (Stage) btnSalva.getScene().getWindow();
            stage.close();
        } catch (MaximaException ex) {
            Logger.getLogger(MensalidadeFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: " + ex.getMessage());
        }
    }

    private void carregaMascaras() {
        MaximaMask.monetaryField(tfValorInicial);
        MaximaMask.monetaryField(tfValorAtual);
        MaximaMask.dateField(tfDataInicio);
        MaximaMask.numericField(tfDiaVencimento);
    }

    /**
     * An empty code does nothing. A numeric code that finds a client selects it directly. A
     * non-numeric code, or one with no match, opens the search dialog with the typed text. For
     * example, "12" with a match loads client 12, while "ana" opens the dialog filtered by "ana".
     */
    private void pesquisaCliente() {
        String clienteCodigo = tfClienteCodigo.getText().trim();
        if (clienteCodigo.isEmpty()) {
            return;
        }

        try {
            Long clienteCodigoNumero = Long.valueOf(clienteCodigo);
            Cliente clientePesquisa = clienteService.getById(clienteCodigoNumero);
            if (clientePesquisa != null) {
                cliente = clientePesquisa;
                loadDadosCliente();
                return;
            }
        } catch (NumberFormatException e) {
            // código não numérico: segue para a pesquisa de clientes
        }

        pesquisaClienteForm();
    }

    private void pesquisaClienteForm() {
        // Whatever the dialog returns replaces the current client, including null, which clears
        // the client fields.
        cliente = new ClientePesquisaForm().getCliente(stageManager, btnCliente.getScene(), tfClienteCodigo.getText());
        loadDadosCliente();
    }

    /**
     * Moves focus to the start date once a client is set, or back to the code field when none is
     * set, so the keyboard flow follows the form order.
     */
    private void loadDadosCliente() {
        if (cliente != null) {
            tfClienteCodigo.setText(cliente.getId().toString());
            tfClienteDescricao.setText(cliente.getNome().toUpperCase());
            tfDataInicio.requestFocus();
        } else {
            tfClienteCodigo.setText("");
            tfClienteDescricao.setText("");
            tfClienteCodigo.requestFocus();
        }
    }

    /**
     * Runs every check without stopping early, so all missing fields get the "error" style at
     * once. The style is removed from fields that are now filled.
     */
    private boolean validaForm() {
        boolean valido = true;
        if (cliente == null) {
            tfClienteCodigo.getStyleClass().add("error");
            tfClienteDescricao.getStyleClass().add("error");
            valido = false;
        } else {
            tfClienteCodigo.getStyleClass().remove("error");
            tfClienteDescricao.getStyleClass().remove("error");
        }

        if (mensalidade.getDataInicio() == null) {
            valido = false;
            tfDataInicio.getStyleClass().add("error");
        } else {
            tfDataInicio.getStyleClass().remove("error");
        }

        if (mensalidade.getDiaVencimento() == null) {
            valido = false;
            tfDiaVencimento.getStyleClass().add("error");
        } else {
            tfDiaVencimento.getStyleClass().remove("error");
        }

        if (mensalidade.getValorInicial() == null) {
            valido = false;
            tfValorInicial.getStyleClass().add("error");
        } else {
            tfValorInicial.getStyleClass().remove("error");
        }

        if (mensalidade.getValorAtual() == null) {
            valido = false;
            tfValorAtual.getStyleClass().add("error");
        } else {
            tfValorAtual.getStyleClass().remove("error");
        }

        if (mensalidade.getCondicaoRecebimento() == null) {
            valido = false;
            cbbCondicaoRecebimento.getStyleClass().add("error");
        } else {
            cbbCondicaoRecebimento.getStyleClass().remove("error");
        }

        return valido;
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnCliente.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void carregaCombos() {
        // Fills the combo with the conditions the service returns for an empty filter; it is
        // loaded once per dialog.
        cbbCondicaoRecebimento.setItems(FXCollections.observableArrayList(condicaoRecebimentoService.pesquisa("")));
    }

    private void registraAcoes() {
        btnSalva.setOnAction((ActionEvent event) -> {
            salva();
        });

        btnCliente.setOnAction((ActionEvent event) -> {
            pesquisaClienteForm();
        });

        // Enter in the code field tries a direct lookup first, while the button always opens the
        // search dialog.
        tfClienteCodigo.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaCliente();
            }
        });
    }

}
