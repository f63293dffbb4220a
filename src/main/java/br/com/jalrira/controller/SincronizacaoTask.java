/*
 * Each time the timer fires, a fixed alert message is shown on the JavaFX thread.
 */
package br.com.jalrira.controller;

import br.com.jalrira.core.MaximaAlert;

import java.util.TimerTask;

import javafx.application.Platform;

public class SincronizacaoTask extends TimerTask {

    @Override
    public void run() {
        // Timer runs tasks off the JavaFX thread, so the alert is queued with Platform.runLater.
        Platform.runLater(() -> MaximaAlert.alerta("***************** SINC ****************"));
    }

}
