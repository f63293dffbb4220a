/*
 * Shows this machine's local IP address and whether the local comanda web API answers, and
 * refreshes both each time inicializa runs. The close button only closes the window.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaWebAPI;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import okhttp3.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PDVTouchServidorApiController extends MaximaController implements Initializable {

	@Lazy
	@Autowired
	private StageManager stageManager;

	@FXML
	private Button btnFechar;
	@FXML
	private Label labelStatus;
	@FXML
	private Label labelEnderecoIp;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		registraAcoes();
	}
	
	@Override
	public void inicializa() {
		atualizaDados();
	}
	
	private void atualizaDados() {
		InetAddress myIP = null;
		try {
			// If the local host cannot be resolved, the error is logged at SEVERE and the label
			// shows a fixed not-found message instead.
			myIP = InetAddress.getLocalHost();
		} catch (UnknownHostException ex) {
			Logger.getLogger(PDVTouchServidorApiController.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		String enderecoIp = "Endereço IP não encontrado.";
		if (myIP != null) {
			enderecoIp = myIP.getHostAddress();
		}
		labelEnderecoIp.setText(enderecoIp);

		String status = getStatus();
		labelStatus.setText(status);
		
	}
	
	/**
	 * Reports Disponível only when the GET returns without an IOException, is successful, has a
	 * body and has code exactly 200. For example, a 204 passes isSuccessful but still yields
	 * Indisponível.
	 */
	private String getStatus() {
		Response response;

		try {
			// Queries the api/comanda path on port 8087 of this same machine; a connection failure
			// lands in the catch.
			response = new MaximaWebAPI("http://localhost:8087/").enviaSolicitacaoGet("api/comanda");
		} catch (IOException ex) {
			return "Indisponível";
		}
		
		
		if (!response.isSuccessful()) {
			return "Indisponível";
		}

		if (response.body() == null || response.code() != 200) {
			return "Indisponível";
		}
		
		
		return "Disponível";
	}

	private void registraAcoes() {
		btnFechar.setOnAction(evt -> fechaForm());
    }

    private void fechaForm() {
        Stage form = (Stage) btnFechar.getScene().getWindow();
        form.close();
    }
}
