/*
 * Shows the NCM records from NcmService in a JavaFX table filtered by the search field, and
 * rebuilds those records from a remote JSON table. initialize injects icons and cell factories,
 * fills the table once, then binds the handlers. The new button runs atualizaNcm through novo,
 * which turns failures into alerts; the search button and Enter in the field reload the list, and
 * a double click on a row calls edita. An import stamps every saved record with one key and then
 * asks the service to delete records carrying any other key.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.dto.NcmDto;
import br.com.jalrira.fiscal.dto.TabelaNcmDto;
import br.com.jalrira.fiscal.modelo.Ncm;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.utils.MaximaUtils;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.RestTemplate;

@Controller
public class NcmController extends MaximaController implements Initializable {

    /**
     * Injected as a lazy proxy, so the StageManager bean is resolved on first use; here it only
     * serves as the owner of the alerts shown by novo.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @FXML
    private Button btnNovo;
    @FXML
    private Button btnPesquisa;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private TableView<Ncm> tabela;
    @FXML
    private TableColumn<Ncm, String> colNcm;
    @FXML
    private TableColumn<Ncm, String> colDescricao;
    @Autowired
    private NcmService ncmService;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.carregaIcones();
        this.setColumnProperties();
        this.loadTabela();
        this.registraAcoes();
    }

    /**
     * A MaximaException shows its own message. Any RuntimeException gets the generic import alert,
     * for example a failed request, bad JSON, or a non-numeric 8-character code rejected by
     * Long.parseLong.
     */
    private void novo() {
        try {
            this.atualizaNcm();
        } catch (MaximaException ex) {
            Logger.getLogger(NcmController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        } catch (RuntimeException ex) {
            Logger.getLogger(NcmController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ops, erro. Falha ao importar a tabela NCM.");
        }
    }

    private void edita() {
    }

    /**
     * Downloads the NCM JSON, saves each 8-digit code, then removes records not seen in this run.
     * An exception stops the loop before the delete, so records saved so far keep the new key
     * while older ones stay.
     */
    public void atualizaNcm() throws MaximaException {
        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));

        headers.add("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36");
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        // The URL comes from the ncm_tabela_url setting, falling back to the literal default when
        // it is not configured.
        ResponseEntity<String> response = restTemplate.exchange(
                MaximaConfig.getInstance().getProperty("ncm_tabela_url", "https://tabelas-fiscais.example/ncm.json"),
                HttpMethod.GET,
                entity,
                String.class);

        // RestTemplate's default error handler already throws on 4xx and 5xx, so this rejects the
        // remaining non-200 codes, such as 204.
        if (response.getStatusCodeValue() != 200) {
            throw new MaximaException("Ops, erro. Falha ao efetuar download do JSON.");
        }

        Gson gson = new Gson();

        TabelaNcmDto tabelaNcmDto = gson.fromJson(response.getBody(), TabelaNcmDto.class);
        List<NcmDto> itens = tabelaNcmDto.getNomenclaturas();
        if (itens != null) {
            int contador = 0;
            // The current time in milliseconds written in base 36 gives one key per import run,
            // shared by every record saved below.
            String chaveImportacao = Long.toString(System.currentTimeMillis(), 36);
            for (NcmDto ncmDto : itens) {
                // Dots are stripped before the length check, so "0101.21.00" becomes "01012100"
                // and is kept, while "01.01" becomes "0101" and is skipped.
                String codigoNcm = ncmDto.getCodigo().replace(".", "");
                if (codigoNcm.length() == 8) {
                    Ncm ncm = this.ncmService.loadByNCM(Long.parseLong(codigoNcm));
                    // Only a code not yet stored gets these default rates; an existing record
                    // keeps its rates and has just its code, description and key updated.
                    if (ncm == null) {
                        ncm = new Ncm();
                        ncm.setAliqEstadual(new BigDecimal(18));
                        ncm.setAliqNac(new BigDecimal(13.45));
                        ncm.setAliqImp(new BigDecimal(0));
                        ncm.setAliqMunicipal(new BigDecimal(0));
                    }
                    ncm.setNcm(Long.parseLong(codigoNcm));
                    // The description is passed through limitaTexto with a limit of 255.
                    ncm.setDescricao(MaximaUtils.limitaTexto(ncmDto.getDescricao(), 255));
                    ncm.setChave(chaveImportacao);
                    ncm = this.ncmService.salva(ncm);
                    System.out.println(ncm.getNcm());
                    contador++;
                }
            }
            // remove os NCMs que não vieram nesta importação
            this.ncmService.deleteChaveDiferenteDe(chaveImportacao);
        }
    }

    private void loadTabela() {
        // The current text of the search field is passed to the service as the filter.
        this.tabela.setItems(FXCollections.observableList(this.ncmService.lista(this.tfPesquisa.getText())));
    }

    private void carregaIcones() {
        this.btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        this.btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void setColumnProperties() {
        this.colNcm.setCellValueFactory(new PropertyValueFactory<>("ncm"));
        this.colDescricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));
    }

    private void registraAcoes() {
        this.btnNovo.setOnAction(e -> novo());
        this.btnPesquisa.setOnAction(e -> loadTabela());
        this.tfPesquisa.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                this.loadTabela();
            }
        });
        // Only a double click triggers edita; single clicks just select the row.
        this.tabela.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                edita();
            }
        });
    }

}
