/*
 * Delegates ProdutoComplemento persistence to its repository, with one transaction per call and
 * read-only ones for lookups. save and update both stamp ultimaAlteracao. Only save also forces
 * the entity active.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.estoque.modelo.ProdutoComplemento;
import br.com.jalrira.estoque.repository.ProdutoComplementoRepository;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProdutoComplementoServiceImpl implements ProdutoComplementoService{
    @Autowired
    private ProdutoComplementoRepository produtoComplementoRepository;
    
    /**
     * Every saved entity is marked active, so saving an inactive one reactivates it.
     */
    @Override
    public ProdutoComplemento save(ProdutoComplemento entity) {
        entity.setAtivo(Boolean.TRUE);
        entity.setUltimaAlteracao(LocalDateTime.now());
        entity = produtoComplementoRepository.save(entity);
        return entity;
    }

    /**
     * Leaves ativo as given, unlike save.
     */
    @Override
    public ProdutoComplemento update(ProdutoComplemento entity) {
        entity.setUltimaAlteracao(LocalDateTime.now());
        return produtoComplementoRepository.save(entity);
    }

    /**
     * Both delete methods remove the row rather than flagging it.
     */
    @Override
    public void delete(ProdutoComplemento entity) {
        produtoComplementoRepository.delete(entity);
    }

    @Override
    public void delete(Long id) {
        produtoComplementoRepository.deleteById(id);
    }

    /**
     * Throws NoSuchElementException when no row has the id instead of returning null.
     */
    @Override
    @Transactional(readOnly = true)
    public ProdutoComplemento find(Long id) {
        return produtoComplementoRepository.findById(id).get();
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProdutoComplemento> findAll() {
        return produtoComplementoRepository.findAll();
    }
    
    /**
     * Spring Data's deleteInBatch removes the listed entities in a single query, without loading
     * them one by one.
     */
    @Override
    public void deleteInBatch(List<ProdutoComplemento> users) {
        produtoComplementoRepository.deleteInBatch(users);
    }

    /**
     * listaTodos runs the repository's own query, not findAll.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ProdutoComplemento> listaTodos() {
        return produtoComplementoRepository.listaTodos();
    }
    
    
}
