/*
 * Implements BancoBoletoService by passing each call to BancoBoletoRepository inside a Spring
 * transaction, which is read-only for list and load.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.financeiro.modelo.BancoBoleto;
import br.com.jalrira.financeiro.repository.BancoBoletoRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BancoBoletoServiceImpl implements BancoBoletoService {

    @Autowired
    private BancoBoletoRepository bancoBoletoRepository;

    @Override
    @Transactional(readOnly = true)
    public List<BancoBoleto> list() {
        return bancoBoletoRepository.list();
    }

    @Override
    @Transactional(readOnly = true)
    public BancoBoleto load(long id) {
        // A missing id gives null rather than an exception, so callers must check the result.
        Optional<BancoBoleto> objeto = bancoBoletoRepository.findById(id);
        if (objeto.isPresent()) {
            return objeto.get();
        }
        return null;
    }

    @Override
    public BancoBoleto save(BancoBoleto bancoBoleto) {
        return bancoBoletoRepository.save(bancoBoleto);
    }

    @Override
    public void deleteById(Long id) {
        bancoBoletoRepository.deleteById(id);
    }

    @Override
    public List<BancoBoleto> pesquisa(String valor) {
        // Wraps the term in % wildcards for a substring match, e.g. "ita" becomes "%ita%".
        return bancoBoletoRepository.pesquisa("%" + valor + "%");
    }

    @Override
    public List<BancoBoleto> combo() {
        List<BancoBoleto> list = new ArrayList<>();
        // The first element is always null, ahead of every repository row, so callers that walk
        // the list must allow for it.
        list.add(null);
        list.addAll(bancoBoletoRepository.list());
        return list;
    }

}
