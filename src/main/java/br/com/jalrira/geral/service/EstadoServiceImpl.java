/*
 * Implements EstadoService over EstadoRepository. save marks each state unsynchronised so it
 * reappears in listaSincronizar, and searches wrap the text in LIKE wildcards.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.repository.EstadoRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class EstadoServiceImpl implements EstadoService {

    @Autowired
    private EstadoRepository estadoRepository;

    @Override
    public List<Estado> list() {
        return estadoRepository.list();
    }

    @Override
    @Transactional(readOnly = true)
    public Estado load(long id) {
        // Returns null rather than an empty Optional when the id is absent.
        Optional<Estado> estado = estadoRepository.findById(id);
        if (estado.isPresent()) {
            return estado.get();
        } else {
            return null;
        }
    }

    @Override
    public Estado save(Estado estado) throws MaximaException {
        estado.setSincronizado(Boolean.FALSE);
        estado = estadoRepository.save(estado);
        return estado;
    }

    @Override
    public void deleteById(Long id) throws MaximaException {
        // There is no existence check or error translation here; anything the repository throws
        // propagates unchanged.
        estadoRepository.deleteById(id);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Estado> lista(String valor) {
        // For example, 'pa' becomes '%pa%', which matches any state name containing those letters.
        return estadoRepository.pesquisa("%" + valor + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public List<Estado> listaSincronizar() {
        return estadoRepository.sincronizar();
    }

}
