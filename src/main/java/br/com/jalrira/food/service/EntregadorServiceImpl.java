/*
 * Spring service for Entregador that passes save, find and name lookups straight to
 * EntregadorRepository inside a class-level transaction. No timestamps or defaults are set here,
 * so the caller's entity is stored as given.
 */
package br.com.jalrira.food.service;

import br.com.jalrira.delivery.modelo.Entregador;
import br.com.jalrira.food.repository.EntregadorRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class EntregadorServiceImpl implements EntregadorService {
 
    @Autowired
    EntregadorRepository entregadorRepository;

    @Override
    public Entregador save(Entregador entity) {
        return entregadorRepository.save(entity);
    }

    @Override
    public Entregador update(Entregador entity) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void delete(Entregador entity) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void delete(Long id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteInBatch(List<Entregador> entities) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Transactional(readOnly = true)
    @Override
    public Entregador find(Long id) {
        // Optional.get throws NoSuchElementException when the id is not stored.
        return entregadorRepository.findById(id).get();
    }

    @Override
    public List<Entregador> findAll() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Not marked read-only, so the lookup runs in the class-level read-write transaction; matching
     * on nome and ativo is left entirely to the repository query.
     */
    @Override
    public List<Entregador> listaPorNome(String nome, boolean ativo) {
        return entregadorRepository.listaPorNome(nome, ativo);
    }

}
