/*
 * Spring-managed JavaFX controller for the monthly birthday report. The user picks a month from a
 * combo, and the button loads the customers born in that month, turns each into an
 * AniversarianteBean, sorts them and shows a Jasper report. initialize sets the button icon and
 * action and fills the month list, then stores the user's permitted actions in the inherited acoes
 * field. geraRelatorio stops with a warning at each failure point: no month chosen, a failing
 * lookup, an empty result, or a report error.
 */
package br.com.jalrira.geral.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Mes;
import br.com.jalrira.geral.service.ClienteService;

import java.net.URL;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioAniversarianteController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private ClienteService clienteService;

    @Autowired
    private UsuarioService usuarioService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private ComboBox<Mes> comboMes;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        inicializa();
    }

    @Override
    public void inicializa() {
        // This uses the same permission key as the customers-by-city report, so both screens read
        // the same set of allowed actions for the user.
        super.acoes = this.usuarioService.acoes(
                this.stageManager.getUsuario(),
                PermissaoControle.RelatorioCliente);
    }

    /**
     * Runs from the button click on the JavaFX application thread. The service query and report
     * filling therefore run synchronously, and the window does not respond until they finish.
     */
    private void geraRelatorio() {

        //recupera o mês selecionado
        Mes mes = this.comboMes.getSelectionModel().getSelectedItem();

        // The combo starts with no selection, because loadCombos sets its items but no value. A
        // click before choosing a month ends here.
        if (mes == null) {
            MaximaAlert.aviso(this.stageManager,
                    "Selecione um mês para gerar o relatório.");
            return;
        }

        //Lista de aniversariantes levantada por esse objeto
        List<Cliente> clienteList = new ArrayList<>();

        //tenta recuperar lista de aniversariantes
        try {
            //levanta lista
            clienteList = this.clienteService.listaDeAniversariantes(mes.getValor());

            //imprime execão
        } catch (Exception ex) {
            // Any exception from the lookup, checked or unchecked, is logged and its message shown
            // to the user, and the method returns without building a report.
            Logger.getLogger(
                    RelatorioAniversarianteController.class.getName()).
                    log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(this.stageManager,
                    "Ops. Ocorreu um erro ao recuperar lista de aniversariantes.\n"
                    + ex.getMessage());
            return;
        }

        //não encontrou clientes
        if (clienteList.isEmpty()) {
            // An empty list ends the run here, so no empty report window opens.
            MaximaAlert.aviso(this.stageManager,
                    "Nenhum cliente encontrado no período digitado.");
            return;
        }

        //Bean para mandar pro relatório
        List<AniversarianteBean> list = new ArrayList<>();

        //itera sobre a lista de aniversariantes
        for (Cliente cliente : clienteList) {

            //cria uma instancia de relatorio bean
            AniversarianteBean bean = new AniversarianteBean(
                    cliente.getNome(),
                    "-",
                    cliente.getDataNascimento().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")),
                    cliente.getTelefone(),
                    cliente.getCelular1());

            //adiciona em uma lista
            list.add(bean);
        }

        //Ordena listra por ordem de data do aniversário
        Collections.sort(list);

        //busca configurações do sistema
        Configuracao conf = this.configuracaoService.load();

        // By now list holds one bean per customer: the name in aniversariante, "-" in cliente, and
        // the birth date as dd-MM-yyyy text. It is sorted through compareTo, so rows within a
        // month run by day, for example 03-… before 21-…. Every customer needs a non-null birth
        // date, or the format call in the loop throws. conf is loaded outside this try, so errors
        // from it are not caught here.
        try {

            //parâmetros para o relatório
            Map<String, Object> params = new HashMap<>();
            // The report title is the fixed prefix followed by the month's toString in upper case.
            params.put("DESCRICAO", "ANIVERSARIANTES - MÊS DE " + mes.toString()
                    .toUpperCase());

            // The company line joins the upper-cased company name and the unchanged phone with " |
            // ".
            params.put("EMPRESA", conf.getNomeEmpresa().toUpperCase() + " | "
                    + conf.getTelefoneEmpresa());

            //instancia data source
            JRDataSource jrds
                    = new JRBeanCollectionDataSource(list);

            //imprime relatório
            new PrintReport().showReport(
                    "/jasper/geral/cliente/aniversariantes.jasper",
                    jrds,
                    params);

            //imprime execão
        } catch (JRException ex) {

            //Imprime exceçãop no console
            Logger.getLogger("").log(Level.SEVERE, null, ex);

            //avisa o usuário
            MaximaAlert.aviso(this.stageManager,
                    "Ocorreu um erro ao gerar relatório.\n"
                    + ex.getMessage());

            //imprime execão
        } catch (ClassNotFoundException | SQLException ex) {

            //Imprime exceçãop no console
            Logger.getLogger(RelatorioClienteController.class.getName())
                    .log(Level.SEVERE, null, ex);

            //avisa o usuário
            MaximaAlert.aviso(this.stageManager,
                    "Ocorreu um erro ao gerar relatório.\n"
                    + ex.getMessage());
        }
    }

    /**
     * Gives the only button the confirm icon.
     */
    private void carregaIcones() {
        //configura botão tipo confirma
        this.btnGeraRelatorio.setGraphic(
                new MaximaIcone().getIconeConfirma());
    }

    private void loadMascaras() {

    }

    /**
     * The click is the only action this screen wires. It runs the whole report flow.
     */
    private void registraAcoes() {
        //evento click do botão
        this.btnGeraRelatorio.setOnAction((event) -> this.geraRelatorio());

    }

    /**
     * Every Mes constant is listed in declaration order, and none is preselected.
     */
    private void loadCombos() {

        //carrega os meses no combo
        this.comboMes.setItems(FXCollections.observableArrayList(Mes.values()));
    }

}
