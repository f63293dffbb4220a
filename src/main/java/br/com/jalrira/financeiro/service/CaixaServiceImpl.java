/*
 * Stores Caixa records, stamping them as active and recently changed on every save, and lists only
 * the active ones. It also advances each caixa's NFC-e counter with a read, increment and save
 * inside one transaction.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.financeiro.modelo.Caixa;
import br.com.jalrira.financeiro.repository.CaixaRepository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class CaixaServiceImpl implements CaixaService {

    @Autowired
    private CaixaRepository caixaRepository;

    @Override
    public Caixa save(Caixa entity) throws MaximaException {
        // Every save forces ativo to TRUE and refreshes ultimaAlteracao, so this method cannot
        // store an inactive caixa.
        entity.setAtivo(Boolean.TRUE);
        entity.setUltimaAlteracao(LocalDateTime.now());
        return caixaRepository.save(entity);
    }

    @Override
    @Transactional(readOnly = true)
    public Caixa find(Long id) {
        // A missing id gives null instead of an exception.
        Optional<Caixa> caixa = caixaRepository.findById(id);
        if (caixa.isPresent()) {
            return caixa.get();
        }
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Caixa> lista() {
        return caixaRepository.listaAtivos();
    }

    @Override
    public void incrementaNfce(Long caixaId) {
        // get() throws when the id is absent. The counter is read, raised by one (e.g. 41 becomes
        // 42) and saved, and the printed value is the stored one.
        Caixa caixa = caixaRepository.findById(caixaId).get();
        caixa.setNfceNumero(caixa.getNfceNumero() + 1);
        caixa = caixaRepository.save(caixa);

        System.out.println("=== Próximo NFCe: " + caixa.getNfceNumero());
    }

}
