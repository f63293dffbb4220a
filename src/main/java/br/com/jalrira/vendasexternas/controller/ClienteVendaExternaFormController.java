/*
 * Shows a pending external-sale client in a form and, on save, copies the fields into a Cliente
 * record and passes both objects to the service for confirmation. FXML calls initialize, which
 * clears the current record and loads the icon, the save action, the municipality list and the
 * money mask. The caller must then call inicializa with a non-null record before showing the
 * window, because salva reads that record without a null check. salva fills the Cliente first,
 * validaForm checks it, and only a valid Cliente reaches the service. On success the window
 * closes; on failure it stays open with an alert.
 */
package br.com.jalrira.vendasexternas.controller;

import br.com.jalrira.componentes.fx.MaximaAutoComplete;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.utils.MaximaCnpjCpf;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;
import br.com.jalrira.vendasexternas.modelo.ClienteVendaExterna;
import br.com.jalrira.vendasexternas.service.ClienteVendaExternaService;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 * <p>
 * Classe responsável por tratar as informações do formulário de edição do
 * cliente.
 *
 */
@Controller
public class ClienteVendaExternaFormController extends MaximaController implements Initializable {

    //components
    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfFantasia;
    @FXML
    private TextField tfCpfCnpj;
    @FXML
    private TextField tfInscricaoEstadual;
    @FXML
    private TextField tfEndereco;
    @FXML
    private TextField tfEnderecoNumero;
    @FXML
    private TextField tfBairro;
    @FXML
    private TextField tfComplemento;
    @FXML
    private TextField tfCep;
    @FXML
    private TextField tfCidade;
    @FXML
    private TextField tfTelefone;
    @FXML
    private TextField tfEmail;
    /**
     * Has a monetary mask applied in carregaMascaras; salva parses its text with
     * moneyToBigDecimal.
     */
    @FXML
    private TextField tfLimiteCredito;
    @FXML
    private TextField tfVendedor;
    /**
     * The only source of the saved municipality. tfCidade only displays the pending record's city,
     * and salva does not read it.
     */
    @FXML
    private ComboBox<Municipio> cbbMunicipio;
    @FXML
    private Button btnSalva;
    //end components
    // domains
    @Autowired
    private ClienteVendaExternaService clienteVendaExternaService;
    @Autowired
    private MunicipioService municipioService;
    /**
     * Set by inicializa and read by salva; initialize resets it to null.
     */
    private ClienteVendaExterna clienteVendaExterna;
    /**
     * Built in salva: either the Cliente already linked to the pending record or a new one.
     * validaForm reads it.
     */
    private Cliente cliente;
    private MaximaAutoComplete<Object> maximaAutoComplete;
    // end domains

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Leaves no record from an earlier use. inicializa must supply one before salva can work.
        clienteVendaExterna = null;
        carregaIcones();
        registraAcoes();
        carregaCombos();
        carregaMascaras();
    }

    private void salva() {
        // If the pending record is already linked to a Cliente, that object is updated in place;
        // otherwise a new one is created.
        cliente = clienteVendaExterna.getCliente();
        if (cliente == null) {
            cliente = new Cliente();
        }
        // Every save marks the client active and not negativado, and sets dataCadastro to today,
        // even when updating an existing Cliente.
        cliente.setAtivo(Boolean.TRUE);
        cliente.setBairro(MaximaUtils.getText(tfBairro.getText()));
        // CEP, CPF/CNPJ, inscrição estadual and telefone pass through removeCaracteres, while the
        // free-text fields pass through getText. validaForm works on these stored results.
        cliente.setCep(MaximaUtils.removeCaracteres(tfCep.getText()));
        cliente.setComplemento(MaximaUtils.getText(tfComplemento.getText()));
        // CPF and CNPJ share the cpf field. validaForm tells them apart by length.
        cliente.setCpf(MaximaUtils.removeCaracteres(tfCpfCnpj.getText()));
        cliente.setDataCadastro(LocalDate.now());
        cliente.setEmail(MaximaUtils.getText(tfEmail.getText()));
        cliente.setEndereco(MaximaUtils.getText(tfEndereco.getText()));
        cliente.setFantasia(MaximaUtils.getText(tfFantasia.getText()));
        cliente.setLimite(MaximaNumber.moneyToBigDecimal(tfLimiteCredito.getText()));
        cliente.setMunicipio(cbbMunicipio.getSelectionModel().getSelectedItem());
        cliente.setNegativado(Boolean.FALSE);
        cliente.setNome(MaximaUtils.getText(tfNome.getText()));
        cliente.setNumero(MaximaUtils.getText(tfEnderecoNumero.getText()));
        // The inscrição estadual is stored in the rg field, and validaForm reads it from there.
        cliente.setRg(MaximaUtils.removeCaracteres(tfInscricaoEstadual.getText()));
        cliente.setTelefone(MaximaUtils.removeCaracteres(tfTelefone.getText()));
        cliente.setUltimaAlteracao(LocalDateTime.now());
        // Validation runs after the fields are copied, so a rejected form has already changed the
        // Cliente object in memory, including the one linked to the pending record.
        if (!validaForm()) {
            return;
        }
        try {
            // On success the window is found through tfNome's scene and closed. On a
            // MaximaException it stays open so the user can correct the data.
            clienteVendaExternaService.confirma(clienteVendaExterna, cliente);
            MaximaAlert.mensagemInformativa("Cliente confirmado com sucesso.");
            Stage stage = (Stage) tfNome.getScene().getWindow();
            stage.close();
        } catch (MaximaException ex) {
            Logger.getLogger(ClienteVendaExternaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Erro: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Método responsável por carregar dados iniciais da tela.
     *
     * @param clienteVendaExterna cliente a ser editado.
     */
    public void inicializa(ClienteVendaExterna clienteVendaExterna) {
        // The record is stored even when null, but the fields are filled only for a non-null
        // record.
        this.clienteVendaExterna = clienteVendaExterna;
        if (clienteVendaExterna != null) {
            tfNome.setText(clienteVendaExterna.getNome());
            // Fantasia always starts blank for the user to fill. The combo box is not preselected
            // from the record either.
            tfFantasia.setText("");
            tfCpfCnpj.setText(clienteVendaExterna.getCpfCnpj());
            tfInscricaoEstadual.setText(clienteVendaExterna.getInscricaoEstadual());
            tfEndereco.setText(clienteVendaExterna.getEndereco());
            tfEnderecoNumero.setText(clienteVendaExterna.getNumero());
            tfBairro.setText(clienteVendaExterna.getBairro());
            tfComplemento.setText(clienteVendaExterna.getComplemento());
            tfCep.setText(clienteVendaExterna.getCep());
            tfCidade.setText(clienteVendaExterna.getCidade());
            tfTelefone.setText(clienteVendaExterna.getTelefone());
            tfEmail.setText(clienteVendaExterna.getEmail());
            // Selecting and focusing the name lets the user overwrite it straight away.
            tfNome.selectAll();
            tfNome.requestFocus();
        }
    }

    /**
     * Método responsável por carregar lista de combobox do formulário.
     */
    private void carregaCombos() {
        // Loaded once when the form initializes, with every municipality the service returns.
        cbbMunicipio.setItems(FXCollections.observableArrayList(municipioService.list()));
    }

    /**
     * Método responsável por carregar icones dos componentes.
     */
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * Método responsável por organizar as ações da tela.
     */
    private void registraAcoes() {
        btnSalva.setOnAction(event -> {
            salva();
        });
    }

    /**
     * Método responsável por carregar máscara da tela.
     */
    private void carregaMascaras() {
        MaximaMask.monetaryField(tfLimiteCredito);
    }

    /**
     * Collects every error into one message so the user sees all problems in a single alert, and
     * returns true only when none were found.
     */
    private boolean validaForm() {
        String msgErro = "";
        if (cliente == null) {
            MaximaAlert.alerta("Informe os dados corretos do cliente.");
            return false;
        }
        // valida cnpj
        if (cliente.getCpf() != null && !cliente.getCpf().isEmpty() && !MaximaCnpjCpf.isValid(cliente.getCpf())) {
            msgErro += "Campo CNPJ/CPF inválido.\n";
        }
        // valida inscrição estadual
        if (cliente.getCpf() != null && cliente.getCpf().length() == 14 && (cliente.getRg() == null || cliente.getRg().isEmpty())) {
            msgErro += "Campo Inscrição Estadual é obrigatório.\n";
        }
        // valida municipio
        if (cliente.getMunicipio() == null) {
            msgErro += "Campo Município é obrigatório.\n";
        }
        // valida telefone
        if (cliente.getTelefone() == null || cliente.getTelefone().isEmpty()) {
            msgErro += "Campo Telefone é obrigatório.\n";
        }
        // valida mensagem de alerta
        if (!msgErro.isEmpty()) {
            MaximaAlert.alerta(msgErro);
            return false;
        }
        return true;
    }

}
