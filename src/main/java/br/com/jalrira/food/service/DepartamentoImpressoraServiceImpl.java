/*
 * Spring service that stamps DepartamentoImpressora entities with a timestamp before handing them
 * to DepartamentoImpressoraRepository, and builds a combo list of active records. Every method
 * runs in the class-level transaction, and reads are marked read-only.
 */
package br.com.jalrira.food.service;

import br.com.jalrira.food.modelo.DepartamentoImpressora;
import br.com.jalrira.food.repository.DepartamentoImpressoraRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DepartamentoImpressoraServiceImpl implements DepartamentoImpressoraService {

    @Autowired
    private DepartamentoImpressoraRepository departamentoImpressoraRepository;

    @Override
    public DepartamentoImpressora save(DepartamentoImpressora entity) {
        // New records always start active, whatever ativo the caller set; update leaves ativo as
        // given, so only update can change it.
        entity.setAtivo(Boolean.TRUE);
        entity.setUltimaAlteracao(LocalDateTime.now());
        return departamentoImpressoraRepository.save(entity);
    }

    @Override
    public DepartamentoImpressora update(DepartamentoImpressora entity) {
        entity.setUltimaAlteracao(LocalDateTime.now());
        return departamentoImpressoraRepository.save(entity);
    }

    @Override
    public void delete(DepartamentoImpressora entity) {
        departamentoImpressoraRepository.delete(entity);
    }

    @Override
    public void delete(Long id) {
        departamentoImpressoraRepository.deleteById(id);
    }

    @Transactional(readOnly = true)
    @Override
    public DepartamentoImpressora find(Long id) {
        // Optional.get throws NoSuchElementException when no row has this id, rather than
        // returning null.
        return departamentoImpressoraRepository.findById(id).get();
    }

    @Transactional(readOnly = true)
    @Override
    public List<DepartamentoImpressora> findAll() {
        return departamentoImpressoraRepository.findAll();
    }

    @Override
    public void deleteInBatch(List<DepartamentoImpressora> users) {
        departamentoImpressoraRepository.deleteInBatch(users);
    }

    @Transactional(readOnly = true)
    @Override
    public List<DepartamentoImpressora> listaCombo() {
        List<DepartamentoImpressora> lista = new ArrayList<>();
        // A leading null entry gives the combo an empty choice ahead of the active records, so
        // index 0 never holds a department; with no active records the list is just [null].
        lista.add(null);
        lista.addAll(departamentoImpressoraRepository.listaAtivos());
        return lista;
    }

}
