/*
 * Drives a JavaFX form that exports CF-e SAT files for a date range. initialize sets the icon,
 * wires the save action and applies date masks. Pressing the button runs salva, which validates
 * both dates and then calls SatCFeService.exporta with the parsed dates and the SAT path from the
 * loaded configuration. On success it confirms and closes the window; a MaximaValidacaoException
 * is logged and shown as a warning, and the window stays open.
 */
package br.com.jalrira.sat.controller;

import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.sat.service.SatCFeService;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class CFeSATExportaController extends MaximaController implements Initializable {

	@FXML private TextField tfDataInicial;
	@FXML private TextField tfDataFinal;
	@FXML private Button btnSalva;

	@Autowired @Lazy private StageManager stageManager;
	@Autowired private SatCFeService satCFeService;
	@Autowired private ConfiguracaoService configuracaoService;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		carregaIcones();
		registraAcoes();
		carregaMascaras();
		carregaCombos();
	}

	@Override
	public void inicializa() {
	}

	private void salva() {
		if (!validaForm()) {
			return;
		}
		try {
			// The dates are parsed again here rather than handed over from validaForm.
			satCFeService.exporta(
					MaximaDate.convertToLocalDate(tfDataInicial.getText()),
					MaximaDate.convertToLocalDate(tfDataFinal.getText()),
					configuracaoService.load().getCaminhoSAT()
			);
			MaximaAlert.informe(stageManager, "Arquivos exportados com sucesso.");
			// The stage is reached through the button's scene, and it closes only after a
			// successful export.
			Stage form = (Stage) btnSalva.getScene().getWindow();
			form.close();
		} catch (MaximaValidacaoException ex) {
			Logger.getLogger(CFeSATExportaController.class.getName()).log(Level.SEVERE, null, ex);
			MaximaAlert.aviso(stageManager, "Ocorreu um erro ao exportar os arquivos.");
		}
	}

	private void carregaMascaras() {
		MaximaMask.dateField(tfDataInicial);
		MaximaMask.dateField(tfDataFinal);
	}

	/**
	 * Adds the error style to each field whose text does not parse to a date and removes it
	 * otherwise. For example, a start on the 10th and an end on the 1st of the same month both
	 * parse, fail the order check, and mark only the final field.
	 */
	private boolean validaForm() {
		boolean valido = true;
		LocalDate dataInicial = MaximaDate.convertToLocalDate(tfDataInicial.getText());
		LocalDate dataFinal = MaximaDate.convertToLocalDate(tfDataFinal.getText());
		if (dataInicial == null) {
			tfDataInicial.getStyleClass().add("error");
			valido = false;
		} else {
			tfDataInicial.getStyleClass().remove("error");
		}
		if (dataFinal == null) {
			tfDataFinal.getStyleClass().add("error");
			valido = false;
		} else {
			tfDataFinal.getStyleClass().remove("error");
		}
		// The order check runs only when both dates parsed, so isAfter never receives null.
		if (valido) {
			if (dataInicial.isAfter(dataFinal)) {
				tfDataFinal.getStyleClass().add("error");
				valido = false;
			} else {
				tfDataFinal.getStyleClass().remove("error");
			}
		}
		return valido;
	}

	private void carregaIcones() {
		btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
	}

	private void carregaCombos() {
	}

	private void registraAcoes() {
		this.btnSalva.setOnAction((ActionEvent event) -> {
			salva();
		});
	}

}
