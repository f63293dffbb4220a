/*
 * Lists MovimentacaoEntrada records for a date range, a text filter and an optional
 * FormaPagamento, and shows the gross and net sums of the rows found. initialize wires the FXML
 * controls and runs a first search, and inicializa loads the user's allowed actions for
 * PermissaoControle.Recebimento into the inherited acoes. Every search goes through loadTabela,
 * which refills one observable list bound to the table. Creating a record through the form dialog
 * and reversing the selected row both end by calling loadTabela so the grid and totals reflect the
 * change.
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
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.service.MovimentacaoEntradaService;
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
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class MovimentacaoEntradaController extends MaximaController implements Initializable {

    @FXML
    private TableView<MovimentacaoEntrada> tabela;
    @FXML
    private TableColumn<MovimentacaoEntrada, String> colDataRecebimento;
    @FXML
    private TableColumn<MovimentacaoEntrada, String> colCliente;
    @FXML
    private TableColumn<MovimentacaoEntrada, String> colFormaPagamento;
    @FXML
    private TableColumn<MovimentacaoEntrada, String> colHistorico;
    @FXML
    private TableColumn<MovimentacaoEntrada, BigDecimal> colValor;
    @FXML
    private TableColumn<MovimentacaoEntrada, BigDecimal> colValorLiquido;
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
    private Button btnRecebimento;
    @FXML
    private Button btnImprime;
    @FXML
    private Label lblTotal;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private MovimentacaoEntradaService movimentacaoEntradaService;
    @Autowired
    private UsuarioService usuarioService;
    
    /**
     * Created once in initialize and reused, with loadTabela clearing and refilling it, so the
     * table always shows this same list instance.
     */
    private ObservableList<MovimentacaoEntrada> movimentacaoEntradaList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Both dates start at today, giving a one-day range; they must be set before loadTabela
        // runs, because it refuses to search when either date is null.
        tfInicio.setValue(LocalDate.now());
        tfFim.setValue(LocalDate.now());
        // Must exist before the first loadTabela call, which starts by calling clear() on it.
        movimentacaoEntradaList = FXCollections.observableArrayList();
        
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {

            }
        });

        // Icons and column factories are set before the first load, but carregaCombos runs after
        // it, so the initial search passes a null FormaPagamento.
        carregaIcones();
        setColumnProperties();

        loadTabela();
        
        registraAcoes();
        carregaCombos();
    }

    @Override
    public void inicializa() {
        // The resulting acoes is what PermissaoControleValida checks in novoRecebimento and
        // estornaRecebimento, so this must run before those buttons are used.
        this.acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Recebimento);
    }
    
    
    /**
     * Gera um novo recebimento
     */
    private void novoRecebimento () {
		// Returns without opening the form when the user's acoes lack ADD.
		if ( !PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD) ) {
			return;
		}
        try {
            Stage form = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/movimentacaoEntrada/RecebimentoDiretoForm.fxml", "Novo Recebimento");
            
            // createWindowForm leaves the form's controller in the Stage's user data, and the cast
            // expects that FXML to declare RecebimentoDiretoFormController.
            RecebimentoDiretoFormController controller = (RecebimentoDiretoFormController) form.getUserData();
            controller.inicializa(null);
            
            // showAndWait blocks until the dialog closes, so the reload below sees anything the
            // form saved.
            form.showAndWait();
            
            this.loadTabela();
        } catch (IOException ex) {
            // An IOException while building the window is logged and reported, and the table is
            // not reloaded.
            Logger.getLogger(MovimentacaoEntradaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o módulo de novo recebimento.");
        }
    }

    
    /**
     * Estorna o recebimento selecionado.
     */
    private void estornaRecebimento () {
		// Returns silently as far as this method goes when the user's acoes lack DELETE.
		if ( !PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE) ) {
			return;
		}

        // A row must be selected; with none, the user is warned and nothing else happens.
        MovimentacaoEntrada recebimento = tabela.getSelectionModel().getSelectedItem();
        if ( recebimento == null ) {
            MaximaAlert.aviso(stageManager, "Selecione um recebimento para estornar.");
            return;
        }
        
        // The service is called only when the user answers yes.
        if ( MaximaAlert.SIM_NAO(stageManager, "Deseja estornar o recebimento selecionado?" ) ) {
            try {
                this.movimentacaoEntradaService.estorna(recebimento);
                MaximaAlert.informe(stageManager, "Recebimento estornado com sucesso.");
                
                this.loadTabela();
            } catch (MaximaValidacaoException ex) {
                Logger.getLogger(MovimentacaoEntradaController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        }
        
    }
    
    
    /**
     * Seta as propriedades das colunas
     */
    private void setColumnProperties () {
        // PropertyValueFactory reads the bean getter for each name, so "dataMovimento" reads
        // getDataMovimento() from each row.
        colDataRecebimento.setCellValueFactory(new PropertyValueFactory("dataMovimento"));
        colCliente.setCellValueFactory(new PropertyValueFactory("cliente"));
        colHistorico.setCellValueFactory(new PropertyValueFactory("historico"));
		colFormaPagamento.setCellValueFactory(new PropertyValueFactory("formaPagamentoDesc"));
        colValor.setCellValueFactory(new PropertyValueFactory("total"));
        colValorLiquido.setCellValueFactory(new PropertyValueFactory("valorLiquido"));
        
        // The value factories supply raw values and these cell factories format them for display;
        // only the date and the two money columns are formatted.
        colDataRecebimento.setCellFactory(new ColumnDateFormatter());
        colValor.setCellFactory(new ColumnNumberFormatter());
        colValorLiquido.setCellFactory(new ColumnNumberFormatter());
        
        lblTotal.setAlignment(Pos.CENTER_RIGHT);
	}
    
    
    /**
     * Carrega a tabela com os registros correspondentes a pesquisa
     */
    private void loadTabela () {
        
        // Cleared before validation, so a rejected search leaves the table empty rather than
        // showing the previous results.
        this.movimentacaoEntradaList.clear();
        
        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();
        
        if ( inicio == null || fim == null ) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }
        
        // Equal start and end dates are accepted; only a start after the end is rejected.
        if ( inicio.isAfter(fim) ) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }
        
        // The trimmed filter text is wrapped in percent signs, so "  Silva " becomes "%Silva%".
        String filtro = "%";
        if ( tfFiltro.getText() != null ) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";
        
        // The selected FormaPagamento is null when nothing is chosen in the combo.
        List<MovimentacaoEntrada> list = this.movimentacaoEntradaService.lista(
                inicio, 
                fim, 
                filtro, 
                cbbFormaPagamento.getSelectionModel().getSelectedItem()
        );
        this.movimentacaoEntradaList.addAll(list);
        this.tabela.setItems(this.movimentacaoEntradaList);
        
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal totalLiquido = BigDecimal.ZERO;
        for ( MovimentacaoEntrada entrada : this.movimentacaoEntradaList ) {
            // Both sums start at zero and add each row's value, so every row must have non-null
            // total and valorLiquido or add throws a NullPointerException.
            total = total.add(entrada.getTotal());            
            totalLiquido = totalLiquido.add(entrada.getValorLiquido());            
        }
        lblTotal.setText("VALOR TOTAL: R$ "+MaximaNumber.bigDecimalToString(total, 2));
        
        // Shows the gross and net sums side by side, each formatted by bigDecimalToString with 2
        // as its second argument.
        lblTotal.setText("BRUTO: R$ "+MaximaNumber.bigDecimalToString((total != null ? total : BigDecimal.ZERO), 2) + " | LÍQUIDO: R$ "+MaximaNumber.bigDecimalToString((totalLiquido != null ? totalLiquido : total), 2));
    }
    
    
    /**
     * Carrega os icones
     */
    private void carregaIcones() {
        // One icon provider supplies both button graphics.
        MaximaIcone maximaIcone = new MaximaIcone();
        
        btnPesquisa.setGraphic(maximaIcone.getPesquisa());
        btnEstorna.setGraphic(maximaIcone.getIconeDelete());
    }

    
    /**
     * Registra as ações dos componentes
     */
    private void registraAcoes() {
        // Pressing Enter in the filter field runs the same search as the search button.
        tfFiltro.setOnKeyPressed(evt -> {
            if ( evt.getCode() == KeyCode.ENTER ) {
                this.loadTabela();
            }
        });
        
        btnPesquisa.setOnAction(event -> {
            this.loadTabela();
        });
        
        btnEstorna.setOnAction(event -> {
           this.estornaRecebimento();
        });
        
        btnRecebimento.setOnAction(event -> {
            this.novoRecebimento();
        });
        
        btnImprime.setOnAction(event -> {
            try {
                // Printing needs a selected row; with none, the user is warned and the service is
                // not called.
                MovimentacaoEntrada recebimento = tabela.getSelectionModel().getSelectedItem();
                if ( recebimento == null ) {
                    MaximaAlert.aviso(stageManager, "Selecione um recebimento para imprimir.");
                    return;
                }
                
                this.movimentacaoEntradaService.imprimeComprovante(recebimento);
            } catch (MaximaValidacaoException ex) {
                Logger.getLogger(MovimentacaoEntradaController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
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
