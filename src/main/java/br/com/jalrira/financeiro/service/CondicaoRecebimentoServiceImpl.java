/*
 * Manages CondicaoRecebimento records. Each save clears the sincronizado flag, deletion only marks
 * the record inactive, and listaSincronizar returns whatever the repository's sincronizar query
 * selects. Lookups by id throw rather than return null when the record is absent.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CondicaoRecebimentoServiceImpl implements CondicaoRecebimentoService {

    @Autowired
    private CondicaoRecebimentoRepository condicaoRecebimentoRepository;

    @Override
    @Transactional(readOnly = true)
    public List<CondicaoRecebimento> list() {
        return condicaoRecebimentoRepository.list();
    }

    @Override
    @Transactional(readOnly = true)
    public CondicaoRecebimento load(long id) {
        // get() throws NoSuchElementException for an unknown id, unlike the other services' load
        // methods, which return null.
        return condicaoRecebimentoRepository.findById(id).get();
    }

    @Override
    public CondicaoRecebimento save(CondicaoRecebimento condicaoRecebimento) {
        // sincronizado is reset to false on every save, whatever value the caller set.
        condicaoRecebimento.setSincronizado(false);
        return condicaoRecebimentoRepository.save(condicaoRecebimento);
    }

    @Override
    public void deleteById(Long id) {
        // The row is not removed; it is reloaded, set to ativo FALSE and saved again. An unknown
        // id throws.
        CondicaoRecebimento condicaoRecebimento = condicaoRecebimentoRepository.findById(id).get();
        condicaoRecebimento.setAtivo(Boolean.FALSE);
        condicaoRecebimentoRepository.save(condicaoRecebimento);
    }

    @Override
    public List<CondicaoRecebimento> pesquisa(String valor) {
        return condicaoRecebimentoRepository.pesquisa("%" + valor + "%");
    }

    @Override
    public List<CondicaoRecebimento> listaSincronizar() {
        return condicaoRecebimentoRepository.sincronizar();
    }

}
