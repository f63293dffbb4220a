/*
 * Delegates ProdutoObservacao persistence to its repository, with one transaction per call and
 * read-only ones for lookups. save and update both stamp ultimaAlteracao. Only save also forces
 * the entity active.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.estoque.modelo.ProdutoObservacao;
import br.com.jalrira.estoque.repository.ProdutoObservacaoRepository;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProdutoObservacaoServiceImpl implements ProdutoObservacaoService{
    @Autowired
    private ProdutoObservacaoRepository produtoObservacaoRepository;
    
    /**
     * Every saved entity is marked active, so saving an inactive one reactivates it.
     */
    @Override
    public ProdutoObservacao save(ProdutoObservacao entity) {
        entity.setAtivo(Boolean.TRUE);
        entity.setUltimaAlteracao(LocalDateTime.now());
        entity = produtoObservacaoRepository.save(entity);
        return entity;
    }

    /**
     * Keeps the ativo value the caller set, unlike save.
     */
    @Override
    public ProdutoObservacao update(ProdutoObservacao entity) {
        entity.setUltimaAlteracao(LocalDateTime.now());
        return produtoObservacaoRepository.save(entity);
    }

    /**
     * Removes the row itself; no flag is used.
     */
    @Override
    public void delete(ProdutoObservacao entity) {
        produtoObservacaoRepository.delete(entity);
    }

    @Override
    public void delete(Long id) {
        produtoObservacaoRepository.deleteById(id);
    }

    /**
     * Throws NoSuchElementException for an unknown id rather than returning null.
     */
    @Override
    @Transactional(readOnly = true)
    public ProdutoObservacao find(Long id) {
        return produtoObservacaoRepository.findById(id).get();
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProdutoObservacao> findAll() {
        return produtoObservacaoRepository.findAll();
    }
    
    /**
     * Deletes all listed entities in one batch query without loading them first.
     */
    @Override
    public void deleteInBatch(List<ProdutoObservacao> users) {
        produtoObservacaoRepository.deleteInBatch(users);
    }
    
}
