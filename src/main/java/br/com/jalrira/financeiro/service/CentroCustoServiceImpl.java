/*
 * Implements CentroCustoService by passing each call to CentroCustoRepository inside a Spring
 * transaction. Reads are read-only; search wraps the term in wildcards, and the combo list is
 * prefixed with a null entry.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.repository.CentroCustoRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CentroCustoServiceImpl implements CentroCustoService {

    @Autowired
    private CentroCustoRepository centroCustoRepository;

    @Override
    @Transactional(readOnly = true)
    public List<CentroCusto> list() {
        return centroCustoRepository.list();
    }

    @Override
    @Transactional(readOnly = true)
    public CentroCusto load(long id) {
        // getOne returns a JPA reference, so an absent id fails only when the entity is first
        // accessed, not here.
        return centroCustoRepository.getOne(id);
    }

    @Override
    public CentroCusto save(CentroCusto centroCusto) throws MaximaException {
        return centroCustoRepository.save(centroCusto);
    }

    @Override
    public void deleteById(Long id) {
        centroCustoRepository.deleteById(id);
    }

    @Override
    public List<CentroCusto> pesquisa(String valor) {
        // Wraps the term in % wildcards, e.g. "adm" becomes "%adm%".
        return centroCustoRepository.pesquisa("%" + valor + "%");
    }

    @Override
    public List<CentroCusto> combo() {
        List<CentroCusto> list = new ArrayList<>();
        // The null entry always comes first, ahead of all repository rows.
        list.add(null);
        list.addAll(centroCustoRepository.list());
        return list;
    }

}
