/*
 * Records and removes issued boletos while keeping the boleto flag of each linked
 * ContaReceberParcela in step, and offers read-only queries for remessa, filtered listings and
 * their total. The class transaction rolls back on MaximaException as well as on runtime
 * exceptions, so a failure partway through a batch undoes the earlier saves in that batch.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.financeiro.modelo.BoletoEmitido;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.repository.BoletoEmitidoRepository;
import br.com.jalrira.financeiro.repository.ContaReceberParcelaRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class BoletoEmitidoServiceImpl implements BoletoEmitidoService {

    @Autowired
    private BoletoEmitidoRepository boletoEmitidoRepository;

    @Autowired
    private ContaReceberParcelaRepository contaReceberParcelaRepository;

    @Override
    public List<BoletoEmitido> add(List<BoletoEmitido> boletos) {
        List<BoletoEmitido> retorno = new ArrayList<>();
        for (BoletoEmitido boleto : boletos) {
            // get() throws NoSuchElementException when the parcel id is not stored, which rolls
            // back the whole batch.
            ContaReceberParcela parcela = contaReceberParcelaRepository.findById(boleto.getContaReceberParcela().getId()).get();
            parcela.setBoleto(Boolean.TRUE);
            contaReceberParcelaRepository.save(parcela);
            // The saved instance replaces the loop variable, so the returned list holds the
            // persisted entities rather than the ones passed in.
            boleto = boletoEmitidoRepository.save(boleto);
            retorno.add(boleto);
        }
        return retorno;
    }

    @Override
    public void delete(List<BoletoEmitido> boletos) throws MaximaException {
        boletos.forEach(boleto -> {
            // Each parcel's flag is cleared before its boleto row is deleted, and both steps share
            // the same transaction.
            ContaReceberParcela parcela = contaReceberParcelaRepository.findById(boleto.getContaReceberParcela().getId()).get();
            parcela.setBoleto(Boolean.FALSE);
            contaReceberParcelaRepository.save(parcela);
            boletoEmitidoRepository.deleteById(boleto.getId());
        });
    }

    @Override
    @Transactional(readOnly = true)
    public List<BoletoEmitido> remessa() {
        return boletoEmitidoRepository.remessa();
    }

    @Override
    @Transactional(readOnly = true)
    public List<BoletoEmitido> lista(LocalDate inicio, LocalDate fim, String filtro) {
        // The filter gets % wildcards on both sides before the query runs, e.g. "silva" becomes
        // "%silva%".
        return boletoEmitidoRepository.lista(inicio, fim, "%" + filtro + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal total(LocalDate inicio, LocalDate fim, String filtro) {
        BigDecimal total = boletoEmitidoRepository.total(inicio, fim, "%" + filtro + "%");
        // A null sum from the repository becomes zero, so callers always receive a number.
        if (total == null) {
            total = BigDecimal.ZERO;
        }
        return total;
    }

}
