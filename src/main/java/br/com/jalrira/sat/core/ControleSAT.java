package br.com.jalrira.sat.core;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acesso ao equipamento SAT pela biblioteca (DLL/.so) do fabricante, via JNA.
 * As respostas são devolvidas como o SAT as entrega: campos separados por "|"
 * (numeroSessao|codigoRetorno|...).
 */
public class ControleSAT {

    public static final String TIMEOUT = "Timeout.";

    private static final long TEMPO_CONSULTA = 5000L;

    /**
     * Funções da biblioteca do SAT (Especificação de Requisitos do SAT).
     */
    public interface BibliotecaSAT extends Library {

        String ConsultarSAT(int numeroSessao);

        String EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda);

        String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento);
    }

    private final String dll;
    private final BibliotecaSAT sat;
    private final Random random = new Random();
    private int ultimaSessao;

    /**
     * Carrega a biblioteca do fabricante (ex.: "dllsat" = dllsat.dll / libdllsat.so).
     *
     * @throws UnsatisfiedLinkError quando a biblioteca não é encontrada
     */
    public ControleSAT(String dll) {
        this.dll = dll;
        Map<String, Object> opcoes = new HashMap<>();
        opcoes.put(Library.OPTION_STRING_ENCODING, "UTF-8");
        if (Platform.isWindows() && !Platform.is64Bit()) {
            // DLLs de 32 bits dos fabricantes usam a convenção stdcall
            opcoes.put(Library.OPTION_CALLING_CONVENTION, Function.ALT_CONVENTION);
        }
        this.sat = Native.load(dll, BibliotecaSAT.class, opcoes);
    }

    /**
     * Consulta o SAT (ConsultarSAT). Devolve "Timeout." se o equipamento não responder em 5 segundos;
     * em operação a resposta traz o código 08000.
     */
    public String processarComandoPing() {
        final int sessao = novaSessao();
        FutureTask<String> tarefa = new FutureTask<>(() -> sat.ConsultarSAT(sessao));
        Thread thread = new Thread(tarefa, "sat-consulta");
        thread.setDaemon(true);
        thread.start();
        try {
            String resultado = tarefa.get(TEMPO_CONSULTA, TimeUnit.MILLISECONDS);
            return resultado == null ? TIMEOUT : resultado;
        } catch (TimeoutException ex) {
            tarefa.cancel(true);
            return TIMEOUT;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return TIMEOUT;
        } catch (ExecutionException ex) {
            Logger.getLogger(ControleSAT.class.getName()).log(Level.SEVERE, null, ex.getCause());
            return "Falha na execução da biblioteca do SAT (" + dll + "): " + ex.getCause().getMessage();
        }
    }

    /**
     * Envia os dados da venda (EnviarDadosVenda). Resposta de sucesso:
     * numeroSessao|06000|0000|mensagem|cod|mensagemSEFAZ|arquivoCFeBase64|timeStamp|chaveConsulta|valorTotal|CPFCNPJ|assinaturaQRCODE
     */
    public synchronized String processarComandoEmitirCFe(String codigoAtivacao, String dadosVenda) {
        try {
            return sat.EnviarDadosVenda(novaSessao(), codigoAtivacao, dadosVenda);
        } catch (UnsatisfiedLinkError ex) {
            throw new IllegalStateException("Função EnviarDadosVenda não encontrada na biblioteca do SAT (" + dll + ").", ex);
        }
    }

    /**
     * Cancela a última venda (CancelarUltimaVenda). A chave é enviada no formato "CFe" + 44 dígitos.
     */
    public synchronized String processarComandoCancelarCFe(String codigoAtivacao, String chave, String dadosCancelamento) {
        String chaveCFe = chave == null ? "" : chave.trim();
        if (!chaveCFe.startsWith("CFe")) {
            chaveCFe = "CFe" + chaveCFe;
        }
        try {
            return sat.CancelarUltimaVenda(novaSessao(), codigoAtivacao, chaveCFe, dadosCancelamento);
        } catch (UnsatisfiedLinkError ex) {
            throw new IllegalStateException("Função CancelarUltimaVenda não encontrada na biblioteca do SAT (" + dll + ").", ex);
        }
    }

    /**
     * Número de sessão de 6 dígitos, diferente do último usado.
     */
    private synchronized int novaSessao() {
        int sessao;
        do {
            sessao = 100000 + random.nextInt(900000);
        } while (sessao == ultimaSessao);
        ultimaSessao = sessao;
        return sessao;
    }

    @Override
    public String toString() {
        return "ControleSAT[" + dll + "]";
    }
}
