/*
 * Asks how much of one product to sell, by a tap on 1 to 10, a typed quantity and unit price, a
 * gift (brinde) choice, or a weight read from a scale through a native library loaded with JNA.
 * The caller runs inicializa with the product, shows the window, then reads getQuantidade,
 * getValorUnitario and getBrinde once it closes. Every way out ends in fechaForm. Cancelling
 * leaves quantidade null, a gift sets quantidade to one and brinde to true, and any other
 * confirmation also takes the price from tfValorUnitario.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.ToledoDll;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.utils.MaximaNumber;

import com.sun.jna.Native;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PDVTouchQuantidadeController extends MaximaController implements Initializable {

	@Lazy
	@Autowired
	private StageManager stageManager;

	private Produto produto;

	@FXML
	private Button btnBrinde;
	@FXML
	private Button btn1;
	@FXML
	private Button btn2;
	@FXML
	private Button btn3;
	@FXML
	private Button btn4;
	@FXML
	private Button btn5;
	@FXML
	private Button btn6;
	@FXML
	private Button btn7;
	@FXML
	private Button btn8;
	@FXML
	private Button btn9;
	@FXML
	private Button btn10;
	@FXML
	private Button btnFechar;

	@FXML
	private Button btnConfirma;

	@FXML
	private Button btnBalanca;

	@FXML
	private Label labelDescricaoProduto;

	@FXML
	private TextField tfQuantidade;
	@FXML
	private TextField tfValorUnitario;

	private BigDecimal quantidade;
	private BigDecimal valorUnitario;
	private Boolean brinde;
	
	/**
	 * Handle to the scale library. It stays null when no port is configured or loading failed, and
	 * capturarPesoBalanca retries the setup while it is null.
	 */
	private ToledoDll balancaToledo;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
		registraAcoes();
		btnBrinde.getStyleClass().add("btn-green");
		btn1.getStyleClass().add("btn-dark-blue-qtd");
		btn2.getStyleClass().add("btn-dark-blue-qtd");
		btn3.getStyleClass().add("btn-dark-blue-qtd");
		btn4.getStyleClass().add("btn-dark-blue-qtd");
		btn5.getStyleClass().add("btn-dark-blue-qtd");
		btn6.getStyleClass().add("btn-dark-blue-qtd");
		btn7.getStyleClass().add("btn-dark-blue-qtd");
		btn8.getStyleClass().add("btn-dark-blue-qtd");
		btn9.getStyleClass().add("btn-dark-blue-qtd");
		btn10.getStyleClass().add("btn-dark-blue-qtd");

		btnConfirma.setGraphic(new MaximaIcone().icone_confirma_48());

	}

	public void inicializa(Produto produto) {
		inicializaBalanca();
		
		this.produto = produto;
		this.brinde = false;
		labelDescricaoProduto.setText(this.produto.getNome().toUpperCase());

		// valida se permite brinde
		if (MaximaConfig.getInstance().getProperty("touch_brinde", "s").equalsIgnoreCase("n")) {
			btnBrinde.setVisible(false);;
		}
		
		tfQuantidade.setText("");
		// Prefills the product's sale price with two decimals, so Enter or btnConfirma can accept
		// it unchanged.
		tfValorUnitario.setText(MaximaNumber.bigDecimalToString(this.produto.getPrecoVenda(), 2));
		tfQuantidade.requestFocus();
	}
	
	private void inicializaBalanca() {
		String porta = MaximaConfig.getBalancaPorta();
		if (porta.isEmpty()) {
			return;
		}
		
		inicializaBalancaToledo();
	}
	
	private void inicializaBalancaToledo() {
		String portaBalanca = MaximaConfig.getBalancaPorta();
		if (portaBalanca == null || portaBalanca.isEmpty()) {
			return;
		}
		
		// A non-numeric port is reported to the operator, and no library load is attempted.
		Integer portaCom = null;
		try {
			portaCom = Integer.parseInt(portaBalanca);
		} catch (NumberFormatException numberFormatException) {
			MaximaAlert.aviso(stageManager, "A porta da balança deve ser um NÚMERO inteiro.");
			return;
		}

		try {
			// If loading throws, the field is not assigned and keeps its earlier value, which is
			// null on first use.
			this.balancaToledo = (ToledoDll)Native.loadLibrary("P05", ToledoDll.class);
			System.out.println("=== balanca toledo: " + this.balancaToledo);

			this.balancaToledo.DeterminaUmStopBit();
			
			// abrir porta de comunicação
			int retorno = this.balancaToledo.AbrePorta(portaCom, 0, 1, 0);
			System.out.println("Retorno abre porta: " + retorno);
			
			// Only 1 counts as success. On any other result the operator is warned, but
			// balancaToledo stays set, so later reads are still tried.
			if (retorno != 1) {
				MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir porta de comunicação com a balança.");
			}
		} catch (UnsatisfiedLinkError e) {
			System.out.println("--- erro ao inicializar balança ---");
		} catch(Exception e ) {
			MaximaAlert.aviso(stageManager, "Ocorreu um ao carregar a dll para balança.");
		}  		
	}

	public BigDecimal getQuantidade() {
		return this.quantidade;
	}

	public BigDecimal getValorUnitario() {
		return this.valorUnitario;
	}
	
	public Boolean getBrinde() {
		return this.brinde;
	}
	
	private void setBrinde() {
		this.brinde = true;
		// A gift always counts as a single unit and closes without reading tfValorUnitario.
		this.quantidade = BigDecimal.ONE;
		fechaForm();
	}
	
	private void setQuantidade(BigDecimal valor) {
		this.quantidade = valor;
		// The price is parsed from the field at confirmation time, so the caller receives any
		// edits made after inicializa.
		this.valorUnitario = MaximaNumber.quantidadeToBigDecimal(tfValorUnitario.getText());
		fechaForm();
	}

	private void registraAcoes() {
		btnBrinde.setOnAction(evt -> setBrinde());

		btn1.setOnAction(evt -> setQuantidade(new BigDecimal(1)));

		btn2.setOnAction(evt -> setQuantidade(new BigDecimal(2)));

		btn3.setOnAction(evt -> setQuantidade(new BigDecimal(3)));

		btn4.setOnAction(evt -> setQuantidade(new BigDecimal(4)));

		btn5.setOnAction(evt -> setQuantidade(new BigDecimal(5)));

		btn6.setOnAction(evt -> setQuantidade(new BigDecimal(6)));

		btn7.setOnAction(evt -> setQuantidade(new BigDecimal(7)));

		btn8.setOnAction(evt -> setQuantidade(new BigDecimal(8)));

		btn9.setOnAction(evt -> setQuantidade(new BigDecimal(9)));

		btn10.setOnAction(evt -> setQuantidade(new BigDecimal(10)));

		btnFechar.setOnAction(evt -> cancela());

		// Enter on an empty quantity does nothing. Otherwise focus moves to the price with its
		// text selected, so typing replaces it.
		tfQuantidade.setOnKeyPressed(evt -> {
			if (evt.getCode() == KeyCode.ENTER) {
				if (tfQuantidade.getText() == null || tfQuantidade.getText().isEmpty()) {
					return;
				}
				tfValorUnitario.requestFocus();
				tfValorUnitario.selectAll();
			}
		});

		// Enter on a non-empty price confirms with the typed quantity, which completes the
		// keyboard path of quantity, Enter, price, Enter.
		tfValorUnitario.setOnKeyPressed(evt -> {
			if (evt.getCode() == KeyCode.ENTER) {
				if (tfValorUnitario.getText() == null || tfValorUnitario.getText().isEmpty()) {
					return;
				}
				BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
				setQuantidade(quantidade);
			}
		});

		btnConfirma.setOnAction(evt -> {
			if (tfQuantidade.getText() == null || tfQuantidade.getText().isEmpty()) {
				return;
			}
			BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
			setQuantidade(quantidade);
		});
		
		btnBalanca.setOnAction(evt -> capturarPesoBalanca());
	}

	private void capturarPesoBalanca() {
		System.out.println("--- capturar peso balança ---");
		// Retries the setup once per tap. If the library is still not loaded, the tap ends here,
		// and any warning comes from the setup itself.
		if (this.balancaToledo == null) {
			inicializaBalancaToledo();
		}
		
		if (this.balancaToledo == null) {
			return;
		}
		
		byte[] peso = new byte[6];		
		String local = "C:\\Maxima\\";
		// The call fills the six-byte buffer; any return other than 1 is treated as a failed
		// reading.
		int ret = this.balancaToledo.PegaPeso(0, peso, local);
		System.out.println("Retorno Pega Peso: " + ret);
		if (ret != 1) {
			MaximaAlert.aviso(stageManager, "Ocorreu um erro ao capturar peso da balança.");
			return;
		}

        // The bytes are turned into text with the platform's default charset before MaximaNumber
        // parses them.
        BigDecimal quantidadePeso = MaximaNumber.convertStringToNumberToledo(new String(peso));
 
        // The weight only fills the quantity field; the operator still confirms with Enter on the
        // price or with btnConfirma.
        tfQuantidade.setText(MaximaNumber.quantidadeToString(quantidadePeso));
	}
	
	private void cancela() {
		// A null quantidade is how the caller tells a cancel from a choice.
		this.quantidade = null;
		fechaForm();
	}

	private void fechaForm() {
		// btn1 serves only to reach the window that hosts the dialog.
		Stage form = (Stage) btn1.getScene().getWindow();
		form.close();
	}
}
