/*
 * Wraps one prebuilt Task in a JavaFX Service so it can be started and observed in the background.
 * createTask hands back that same instance on every call.
 */
package br.com.jalrira.nfe.controller;

import br.com.jalrira.core.MaximaResposta;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class NotaFiscalEnviaTask extends Service<MaximaResposta> {
    
    private final Task task;
    
    public NotaFiscalEnviaTask(Task task) {
        this.task = task;
    }
    
    @Override
    protected Task<MaximaResposta> createTask() {
        return task;
    }
}
