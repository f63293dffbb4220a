/*
 * Passes each Ncm query and write straight to NcmRepository inside Spring transactions. Reads are
 * marked read-only, while saving and deletion use the class-level read-write default.
 */
package br.com.jalrira.fiscal.service;

import br.com.jalrira.fiscal.modelo.Ncm;
import br.com.jalrira.fiscal.repository.NcmRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class NcmServiceImpl implements NcmService {

    @Autowired
    private NcmRepository ncmRepository;

    @Override
    @Transactional(readOnly = true)
    public Ncm loadByNCM(long ncm) {
        return ncmRepository.getByNCM(ncm);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Ncm> lista(String filtro) {
        List<Ncm> ncmList;
        // A null or empty filter lists every record. Text that parses as a long searches by
        // number, so "8471" becomes 8471L. Any other text is wrapped in % wildcards, so "cafe"
        // becomes "%cafe%".
        if (filtro == null || filtro.isEmpty()) {
            ncmList = ncmRepository.lista();
        } else {
            try {
                // Text such as "84.71" or "8471 " fails to parse and takes the wildcard text
                // search instead.
                Long ncm = Long.parseLong(filtro);
                ncmList = ncmRepository.lista(ncm);
            } catch (NumberFormatException e) {
                ncmList = ncmRepository.lista("%" + filtro + "%");
            }
        }
        return ncmList;
    }

    @Override
    public Ncm salva(Ncm ncm) {
        return ncmRepository.save(ncm);
    }

    @Override
    public void deleteChaveDiferenteDe(String chave) {
        ncmRepository.deleteChaveDiferenteDe(chave);

    }

}
