/*
 * Declares lookup by number, filtered listing, saving and chave-based deletion of Ncm records.
 */
package br.com.jalrira.fiscal.service;

import br.com.jalrira.fiscal.modelo.Ncm;

import java.util.List;

public interface NcmService {

    public Ncm loadByNCM(long ncm);

    public List<Ncm> lista(String filtro);

    public Ncm salva(Ncm ncm);

    public void deleteChaveDiferenteDe(String chave);
}
