/*
 * Lists raw-material entries for a date range, a text filter and an include-deleted checkbox, and
 * lets the user add one manually, import one from an NF-e 4.0 XML file, edit one by double-click
 * or delete the selected one. initialize loads the configuration, sets the current month as the
 * default range, binds the columns, fills the table and only then wires the buttons. Every dialog
 * opens modally with showAndWait and is followed by loadTabela, so the table and the total label
 * are rebuilt after any change. loadTabela is the single refresh path, and it refills the same
 * observable list each time.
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
import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;
import br.com.jalrira.estoque.service.EntradaMateriaPrimaService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;

import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.fincatto.documentofiscal.utils.DFPersister;

import java.io.File;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class EntradaMateriaPrimaController extends MaximaController implements Initializable {
    //BOTÕES
    @FXML private Button btnEntradaManual;
    @FXML private Button btnImportaXml;
    @FXML private Button btnDelete;
    //TABELA
    @FXML private TableView<EntradaMateriaPrima> tabela;
    @FXML private TableColumn<EntradaMateriaPrima, String> colFornecedor;
    @FXML private TableColumn<EntradaMateriaPrima, String> colNota;
    @FXML private TableColumn<EntradaMateriaPrima, String> colObservacao;
    @FXML private TableColumn<EntradaMateriaPrima, String> colData;
    @FXML private TableColumn<EntradaMateriaPrima, BigDecimal> colTotal;
    //FILTROS
    @FXML private DatePicker tfInicio;
    @FXML private DatePicker tfFim;
    @FXML private TextField tfFiltro;
    @FXML private Button btnPesquisa;
    @FXML private Label lblTotal;
    @FXML private CheckBox ccbExcluida;
    
    /**
     * Owner window for every alert and dialog opened here; injected lazily.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    
    @Autowired
    private EntradaMateriaPrimaService entradaMateriaPrimaService;
    
    @Autowired
    private ConfiguracaoService configuracaoService;
    
    /**
     * Backing list of the table, created once in initialize and cleared and refilled by each
     * loadTabela call.
     */
    private ObservableList<EntradaMateriaPrima> entradaMateriaPrimaList;
    
    /**
     * Loaded once in initialize; importaXml reads the incoming-invoice folder from it, so a later
     * change to the configuration is not seen by this instance.
     */
    private Configuracao conf;

    /**
     * Order matters here: the dates and the list must exist before loadTabela, which rejects null
     * dates and clears the list, and the columns are bound before rows arrive.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.conf = configuracaoService.load();
        carregaIcones();
        this.tfInicio.setValue(MaximaDate.getPrimeiroDiaMes());
        this.tfFim.setValue(MaximaDate.getUltimoDiaMes());
        entradaMateriaPrimaList = FXCollections.observableArrayList();
        tabela.setOnMouseClicked((MouseEvent evt) -> {
            if (evt.getClickCount() == 2) {
                //inserir método de editar aqui
            }
        });
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    /**
     * Stops with an alert at the first failing check: no folder configured, folder missing and not
     * creatable, no file chosen (silently), unreadable XML, no note inside, or an access key
     * already stored. Only when every check passes does it open the import dialog.
     */
    private void importaXml() {
        if (this.conf.getCaminhoNFeEntrada() == null || this.conf.getCaminhoNFeEntrada().isEmpty()) {
            MaximaAlert.aviso(stageManager,
                    "AVISO: Caminho para nota fiscal de entrada não configurado.\n"
                    + "Não é possível continuar.");
            return;
        }
        File diretorioXml = new File(conf.getCaminhoNFeEntrada());
        if (!diretorioXml.exists()) {
            // mkdir creates only the last folder of the path, so a missing parent folder makes it
            // return false and the import ends here.
            boolean sucesso = diretorioXml.mkdir();
            if (!sucesso) {
                MaximaAlert.aviso(stageManager,
                        "Erro: Diretório para armazenar os XML de entrada não encontrado.\n"
                        + "Não foi possível criar a pasta.\n"
                        + "Não é possível continuar.");
                return;
            }
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(diretorioXml);
        fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter("Nota Fiscal de Entrada", ".xml"));
        File arquivoXml = fileChooser.showOpenDialog(btnImportaXml.getScene().getWindow());
        if (arquivoXml == null) {
            return;
        }
        NFNotaProcessada notaProcessada;
        try {
            // Any exception while mapping the XML to the NF-e object, of whatever kind, is logged
            // and turned into an alert rather than propagated.
            notaProcessada = new DFPersister().read(NFNotaProcessada.class, arquivoXml);
        } catch (Exception ex) {
            Logger.getLogger(EntradaMateriaPrimaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager,
                    "Erro: Não foi possível parsear o arquivo xml para objeto nota fiscal.\n"
                    + "Verifique se o arquivo xml é uma nota fiscal eletrônica 4.0\n"
                    + "Não é possível continuar.");
            return;
        }
        if (notaProcessada.getNota() == null) {
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível carregar a nota fiscal.");
            return;
        }
        // Duplicate guard: the access key of the chosen note is looked up, and any stored entry
        // with that key blocks a second import.
        if (entradaMateriaPrimaService.getByChaveAcesso(notaProcessada.getNota().getInfo().getChaveAcesso()) != null) {
            MaximaAlert.aviso(stageManager, "AVISO: Nota fiscal já cadastrada no sistema.");
            return;
        }
        try {
            Stage importaXmlForm = new MaximaDialogFX().createWindowVBox(stageManager,
                    "/fxml/estoque/entradaMateriaPrima/EntradaMateriaPrimaImportaXml.fxml",
                    "Importação Nota Fiscal de Entrada");
            
            // The cast expects the dialog stage's user data to hold the controller of the loaded
            // FXML; a different type would throw a ClassCastException, which this catch block does
            // not handle.
            EntradaMateriaPrimaImportaXmlController controller = (EntradaMateriaPrimaImportaXmlController) importaXmlForm.getUserData();
            // The import controller receives both the parsed note info and the whole processed
            // note as text.
            controller.inicializa(notaProcessada.getNota().getInfo(), notaProcessada.toString());
            
            // Blocks until the import dialog closes, then reloads whether or not anything was
            // saved.
            importaXmlForm.showAndWait();
            loadTabela();
            
        } catch (IOException ex) {
            Logger.getLogger(EntradaMateriaPrimaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager,
                    "Erro: Não foi possível abrir o módulo de importação de nota fiscal de entrada.\n"
                    + "Erro no arquivo: EntradaMateriaPrimaImporta.fxml.\n"
                    + "Não é possível continuar.");
        }
    }

    /**
     * Needs a selected row and refuses entries flagged as deleted; Boolean.TRUE.equals treats a
     * null flag as not deleted, so such rows can still be edited.
     */
    private void edita() {
        EntradaMateriaPrima entradaMateriaPrima = tabela.getSelectionModel().getSelectedItem();
        if (entradaMateriaPrima == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma entrada de materiaPrima.");
            return;
        }      
        if (Boolean.TRUE.equals(entradaMateriaPrima.getExcluida())) {
            MaximaAlert.aviso(stageManager, "Aviso: Entrada de materiaPrima já excluida do banco de dados.\nNão pode ser editada.");
            return;
        }
        abreForm(entradaMateriaPrima);
    }
    
    /**
     * Passing null tells the form to start a new entry instead of editing one.
     */
    private void entradaManual() {
        abreForm(null);
    }

    /**
     * Shared by manual entry and editing; the table is reloaded after the modal form closes, and
     * an FXML load failure only logs and shows an alert.
     */
    private void abreForm(EntradaMateriaPrima entradaMateriaPrima) {
        try {
            Stage form = new MaximaDialogFX().createWindowVBox(stageManager,
                    "/fxml/estoque/entradaMateriaPrima/EntradaMateriaPrimaForm.fxml",
                    "Cadastro de Entrada de Matéria Prima");
            
            EntradaMateriaPrimaFormController controller = (EntradaMateriaPrimaFormController) form.getUserData();
            controller.inicializaEntrada(entradaMateriaPrima);
            
            form.showAndWait();
            
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(EntradaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir form de entrada de produto.");
        }
    }

    /**
     * Needs a selection and a yes answer; the table reloads only after a successful delete, and a
     * MaximaException keeps the current rows and shows its message.
     */
    private void delete() {
        EntradaMateriaPrima entradaMateriaPrima = tabela.getSelectionModel().getSelectedItem();
        if (entradaMateriaPrima == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma entrada de materiaPrima para remover.");
            return;
        }
        //Confirma a remoção do registro
        if (!MaximaAlert.SIM_NAO(stageManager,"Deseja remover a entrada de materiaPrima?")) return;

        try {
            entradaMateriaPrimaService.delete(entradaMateriaPrima);
            MaximaAlert.informe(stageManager, "Entrada de materiaPrima removida com sucesso.");
            loadTabela();
            
        } catch (MaximaException ex) {
            Logger.getLogger(EntradaMateriaPrimaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível remover a entrada de materiaPrima.\nCausa:" + ex.getMessage());
        }
    }

    /**
     * Each property name must match a getter on EntradaMateriaPrima, for example "numeroNota"
     * reads getNumeroNota; a name with no matching getter leaves that column's cells empty instead
     * of failing.
     */
    private void setColumnProperties() {
        colNota.setCellValueFactory(new PropertyValueFactory("numeroNota"));
        colData.setCellValueFactory(new PropertyValueFactory("dataEmissao"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory("fornecedor"));
        colObservacao.setCellValueFactory(new PropertyValueFactory("observacao"));
        colTotal.setCellValueFactory(new PropertyValueFactory("total"));

        //FORMATA A DATA
        colData.setCellFactory(new ColumnDateFormatter<>());

        //FORMATA O VALOR MONETÁRIO
        colTotal.setCellFactory(new ColumnNumberFormatter());

        lblTotal.setAlignment(Pos.CENTER_RIGHT);

    }

    /**
     * The list is cleared before the date checks, so an invalid range leaves the table empty while
     * the total label keeps its previous text.
     */
    private void loadTabela() {
        entradaMateriaPrimaList.clear();
        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();
        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }
        // Equal dates pass, so a single-day range such as the 5th to the 5th is accepted.
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }
        // Wraps the trimmed text in percent signs, so " abc " becomes "%abc%" and an empty field
        // becomes "%%".
        String filtro = "%";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "%";
        // The list and the total are fetched by two calls with the same range, deleted flag and
        // filter, so the label sums the same rows shown in the table.
        List<EntradaMateriaPrima> list = entradaMateriaPrimaService.lista(inicio, fim, this.ccbExcluida.isSelected(), filtro);
        entradaMateriaPrimaList.addAll(list);
        tabela.setItems(entradaMateriaPrimaList);
        // Formatted with two decimal places and prefixed with "R$ ".
        lblTotal.setText("R$ " + MaximaNumber.bigDecimalToString(entradaMateriaPrimaService.totalLista(inicio, fim, ccbExcluida.isSelected(), filtro), 2));
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnEntradaManual.setGraphic(maximaIcone.getIconeNovo());
        btnDelete.setGraphic(maximaIcone.getIconeDelete());
        btnPesquisa.setGraphic(maximaIcone.getPesquisa());
    }
    
    /**
     * Called last in initialize, after the first load, so no handler can fire before the table has
     * rows.
     */
    private void registraAcoes() {
        btnEntradaManual.setOnAction(evt -> {
            entradaManual();
        });
        
        btnImportaXml.setOnAction(evt -> {
            importaXml();
        });
        
        btnDelete.setOnAction(evt -> {
            delete();
        });
        
        btnPesquisa.setOnAction(evt -> {
            loadTabela();
        });
        
        // Enter in the filter field runs the same search as the search button.
        tfFiltro.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
        
        // A node holds a single mouse-clicked handler, so this replaces the empty one set in
        // initialize, and a double-click now opens the selected row for editing.
        tabela.setOnMouseClicked(evt -> {
            if (evt.getClickCount() == 2) {
                edita();
            }
        });
    }

}
