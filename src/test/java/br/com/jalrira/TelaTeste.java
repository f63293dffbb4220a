package br.com.jalrira;

import br.com.jalrira.administrativo.repository.UsuarioRepository;
import br.com.jalrira.config.StageManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.springframework.context.ApplicationContext;

/**
 * Telas nos testes (sob Xvfb): o toolkit JavaFX, o palco principal e o StageManager do contexto com o
 * usuário admin logado, como o Projeto e o Login os deixam; e a execução de um passo na thread do JavaFX.
 */
public final class TelaTeste {

    private TelaTeste() {
    }

    /**
     * Can be called repeatedly: once the toolkit runs, Platform.startup throws
     * IllegalStateException, which is swallowed. Turning implicit exit off keeps the toolkit alive
     * after a test closes its last window.
     */
    public static synchronized void inicia() {
        try {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
        } catch (IllegalStateException jaIniciado) {
            // o toolkit já está no ar (outro teste da mesma JVM)
        }
    }

    public static StageManager stageManager(ApplicationContext contexto) throws Exception {
        inicia();
        StageManager stageManager = naTela(() -> {
            Stage palco = new Stage();
            palco.setScene(new Scene(new Pane(), 1024, 768));
            StageManager bean = contexto.getBean(StageManager.class, palco); // singleton: fica o palco da primeira chamada
            bean.getStage().show();
            return bean;
        });
        // Sets the seeded user 1 as the logged user, as Login would.
        stageManager.setUsuario(contexto.getBean(UsuarioRepository.class).findById(1L).get());
        return stageManager;
    }

    /** Executa o passo na thread do JavaFX e devolve o seu resultado (ou a sua exceção). */
    public static <T> T naTela(Callable<T> passo) throws Exception {
        CompletableFuture<T> resultado = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                resultado.complete(passo.call());
            } catch (Throwable erro) {
                resultado.completeExceptionally(erro);
            }
        });
        // Throws TimeoutException after 60 s if the FX thread is blocked. The step's own exception
        // arrives wrapped in ExecutionException.
        return resultado.get(60, TimeUnit.SECONDS);
    }

    /** Espera a ação (um clique na thread do JavaFX) mostrar o MaximaAlert.informe, fecha-o como o OK e espera o fim da ação. */
    public static void fechaInforme(CompletableFuture<Void> acao) throws Exception {
        // Polls up to 300 × 200 ms = 60 s, hiding any window titled INFORMATIVO. The action stays
        // blocked on that alert until it is hidden.
        for (int i = 0; i < 300 && !acao.isDone(); i++) {
            Thread.sleep(200);
            naTela(() -> {
                Window.getWindows().stream().filter(j -> j instanceof Stage && "INFORMATIVO".equals(((Stage) j).getTitle()))
                        .findFirst().ifPresent(Window::hide);
                return null;
            });
        }
        // If the alert never appeared or the action hangs, this fails after another 60 s.
        acao.get(60, TimeUnit.SECONDS);
    }
}
