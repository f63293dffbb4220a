/*
 * Lists MovimentacaoSaida records for a date range, a text filter and an optional FormaPagamento,
 * and shows the sum of their totals. initialize sets icons, default dates and columns, runs a
 * first search and then registers handlers and fills the combo. inicializa loads the user's
 * allowed actions for PermissaoControle.Pagamento into the inherited acoes, which the new and
 * reverse handlers check. Each search goes through loadTabela, which refills one shared observable
 * list bound to the table, and both opening the new-record form and reversing a row end by calling
 * it again.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoSaida;
import br.com.jalrira.financeiro.service.MovimentacaoSaidaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaNumber;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class MovimentacaoSaidaController extends MaximaController implements Initializable {

    @FXML
    private TableView<MovimentacaoSaida> tabela;
    @FXML
    private TableColumn<MovimentacaoSaida, String> colDataPagamento;
    @FXML
    private TableColumn<MovimentacaoSaida, String> colFornecedor;
    @FXML
    private TableColumn<MovimentacaoSaida, String> colFormaPagamento;
    @FXML
    private TableColumn<MovimentacaoSaida, String> colHistorico;
    @FXML
    private TableColumn<MovimentacaoSaida, BigDecimal> colValor;
    @FXML
    private DatePicker tfInicio;
    @FXML
    private DatePicker tfFim;
    @FXML
    private TextField tfFiltro;
    @FXML
    private ComboBox<FormaPagamento> cbbFormaPagamento;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Button btnEstorna;
    @FXML
    private Button btnNovo;
    @FXML
    private Label lblTotal;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private MovimentacaoSaidaService movimentacaoSaidaService;
    @Autowired
    private UsuarioService usuarioService;
    
    /**
     * Created once in initialize and reused, with each loadTabela clearing and refilling it, so
     * the table keeps the same list instance.
     */
    private ObservableList<MovimentacaoSaida> movimentacaoSaidaList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // Today as both start and end must be in place before loadTabela, which rejects null
        // dates.
        tfInicio.setValue(LocalDate.now());
        tfFim.setValue(LocalDate.now());
        // Must exist before the first loadTabela, which calls clear() on it.
        movimentacaoSaidaList = FXCollections.observableArrayList();
        
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {

            }
        });

        setColumnProperties();

        // The combo is filled only afterwards by carregaCombos, so this first search passes a null
        // FormaPagamento.
        loadTabela();
        
        registraAcoes();
        carregaCombos();
    }

    @Override
    public void inicializa() {
        // These acoes are what novoPagamento and estornaPagamento check, so this must run before
        // their buttons are used.
        this.acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Pagamento);
    }
    
    
    /**
     * Gera um novo pagamento
     */
    private void novoPagamento () {
		// Without ADD in the user's acoes, no form is opened.
		if ( !PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD) ) {
			return;
		}
        try {
            Stage pagamentoForm = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/movimentacaoSaida/PagamentoDiretoForm.fxml", "Novo Pagamento");
            // showAndWait blocks until the dialog is closed, so the reload below picks up whatever
            // the form saved.
            pagamentoForm.showAndWait();
            
            this.loadTabela();
        } catch (IOException ex) {
            // An IOException while building the form window is logged and reported, and the table
            // is not reloaded.
            Logger.getLogger(MovimentacaoSaidaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de novo pagamento.");
        }
    }

    
    /**
     * Estorna o pagamento selecionado.
     */
    private void estornaPagamento () {
		// Without DELETE in the user's acoes, nothing is reversed.
		if ( !PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE) ) {
			return;
		}

        // A selected row is required; with none, the user is warned and the method returns.
        MovimentacaoSaida recebimento = tabela.getSelectionModel().getSelectedItem();
        if ( recebimento == null ) {
            MaximaAlert.aviso(stageManager, "Selecione um pagamento para estornar.");
            return;
        }
        
        try {
            // The service is called only when this prompt returns true.
            if ( MaximaAlert.SIM_NAO_CANCELA(stageManager, "Deseja estornar o pagamento selecionado?" ) ) {
                try {
                    this.movimentacaoSaidaService.estorna(recebimento);
                    MaximaAlert.informe(stageManager, "Pagamento estornado com sucesso.");

                    this.loadTabela();
                } catch (MaximaValidacaoException ex) {
                    Logger.getLogger(MovimentacaoSaidaController.class.getName()).log(Level.SEVERE, null, ex);
                    MaximaAlert.aviso(stageManager, ex.getMessage());
                }
            }
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(MovimentacaoSaidaController.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    
    /**
     * Seta as propriedades das colunas
     */
    private void setColumnProperties () {
        // Each name is read through its bean getter, for example "fornecedor" through
        // getFornecedor().
        colDataPagamento.setCellValueFactory(new PropertyValueFactory("dataMovimento"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory("fornecedor"));
        colHistorico.setCellValueFactory(new PropertyValueFactory("historico"));
		colFormaPagamento.setCellValueFactory(new PropertyValueFactory("formaPagamento"));
        colValor.setCellValueFactory(new PropertyValueFactory("total"));
        
        // Only the date and value columns get formatting cell factories; the others show the raw
        // property value.
        colDataPagamento.setCellFactory(new ColumnDateFormatter());
        colValor.setCellFactory(new ColumnNumberFormatter());
        
        lblTotal.setAlignment(Pos.CENTER_RIGHT);
	}
    
    
    /**
     * Carrega a tabela com os registros correspondentes a pesquisa
     */
    private void loadTabela () {
        
        // Cleared before the date checks, so a rejected search leaves the table empty.
        this.movimentacaoSaidaList.clear();
        
        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();
        
        if ( inicio == null || fim == null ) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }
        
        // A start date equal to the end date is allowed; only a start after the end is rejected.
        if ( inicio.isAfter(fim) ) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }
        
        // The trimmed filter text is wrapped in percent signs, so " Papel" becomes "%Papel%".
        String filtro = "%";
        if ( tfFiltro.getText() != null ) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";
        
        // The FormaPagamento argument is null when nothing is selected in the combo.
        List<MovimentacaoSaida> list = this.movimentacaoSaidaService.lista(
                inicio, 
                fim, 
                filtro, 
                cbbFormaPagamento.getSelectionModel().getSelectedItem()
        );
        this.movimentacaoSaidaList.addAll(list);
        this.tabela.setItems(this.movimentacaoSaidaList);
        
        BigDecimal total = BigDecimal.ZERO;
        for ( MovimentacaoSaida saida : this.movimentacaoSaidaList ) {
            // Starts from zero and adds each row's total; a row with a null total would make add
            // throw a NullPointerException.
            total = total.add(saida.getTotal());
        }
        // The label shows the sum formatted by bigDecimalToString with 2 as its second argument.
        lblTotal.setText("VALOR TOTAL: R$ "+MaximaNumber.bigDecimalToString(total, 2));
    }
    
    
    /**
     * Carrega os icones
     */
    private void carregaIcones() {
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
        btnEstorna.setGraphic(new MaximaIcone().getIconeDelete());
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
    }

    
    /**
     * Registra as ações dos componentes
     */
    private void registraAcoes() {
        // Each button delegates to a private method, so the permission and selection checks live
        // in one place.
        btnNovo.setOnAction(event -> {
            this.novoPagamento();
        });
        
        btnPesquisa.setOnAction(event -> {
            this.loadTabela();
        });
        
        btnEstorna.setOnAction(event -> {
           this.estornaPagamento();
        });
        
        // Enter in the filter field triggers the same search as the search button.
        tfFiltro.setOnKeyPressed((KeyEvent event) -> {
            if ( event.getCode() == KeyCode.ENTER ) {
                this.loadTabela();
            }
        });
    }

    
    /**
     * Carrega os combos
     */
    private void carregaCombos() {
        // FORMAS DE PAGAMENTO
        cbbFormaPagamento.setItems(FXCollections.observableArrayList(FormaPagamentoUtils.listCombo()));
    }
}
