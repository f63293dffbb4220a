/*
 * A TimerTask that raises an alert with a fixed marker text each time a Timer runs it.
 */
package br.com.jalrira.controller;

import br.com.jalrira.core.MaximaAlert;

import java.util.TimerTask;

public class SincronizacaoTask extends TimerTask {

    @Override
    public void run() {
        MaximaAlert.alerta("***************** SINC ****************");
    }

}
