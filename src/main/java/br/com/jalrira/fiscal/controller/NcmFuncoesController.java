/*
 * Parses an NCM code given as text with Long.parseLong, which throws on non-digits, and loads the
 * matching Ncm through NcmService.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.fiscal.modelo.Ncm;
import br.com.jalrira.fiscal.service.NcmService;

public class NcmFuncoesController {

    private final NcmService ncmService;

    public NcmFuncoesController(NcmService ncmService) {
        this.ncmService = ncmService;
    }

    public Ncm load(String ncm) {
        return this.ncmService.loadByNCM(Long.parseLong(ncm));
    }

}
