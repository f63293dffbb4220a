/*
 * Keeps raw-material records with unique codes. salva stamps the change time, rejects a code held
 * by a different record, saves, and on a first insert writes a CADASTRO statement entry holding
 * the opening stock. The other methods pass lookups and searches straight to the repository.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.estoque.modelo.MateriaPrimaExtrato;
import br.com.jalrira.estoque.modelo.MateriaPrimaExtratoTipo;
import br.com.jalrira.estoque.repository.MateriaPrimaExtratoRepository;
import br.com.jalrira.estoque.repository.MateriaPrimaRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * MaximaException is checked, and Spring rolls back only unchecked exceptions by default, so
 * rollbackFor makes a rejected save undo its transaction.
 */
@Service
@Transactional(rollbackFor = {MaximaException.class})
public class MateriaPrimaServiceImpl implements MateriaPrimaService {

    @Autowired
    private MateriaPrimaRepository materiaPrimaRepository;
    @Autowired
    private MateriaPrimaExtratoRepository materiaPrimaExtratoRepository;

    @Override
    public MateriaPrima salva(MateriaPrima materiaPrima) throws MaximaException {
        materiaPrima.setUltimaAlteracao(LocalDateTime.now());
        MateriaPrima existe = materiaPrimaRepository.getByCodigo(materiaPrima.getCodigo());
        // A match on the record's own id is an update of that record, so it passes.
        if (existe != null) {
            if (materiaPrima.getId() == null) {
                throw new MaximaException("Código já cadastrado para outro materiaPrima.");
            } else {
                if (!materiaPrima.getId().equals(existe.getId())) {
                    throw new MaximaException("Código já cadastrado para outro materiaPrima.");
                }
            }
        }
        // Taken before saving, because the save gives a new record its id, and afterwards every
        // record would look old.
        boolean novo = materiaPrima.getId() == null;
        materiaPrima = materiaPrimaRepository.save(materiaPrima);

        if (novo) {
            // The opening entry is built from the saved record, with estoqueAtual as both the
            // moved amount and the resulting balance and a zero in between.
            MateriaPrimaExtrato extrato = new MateriaPrimaExtrato(materiaPrima,
                    LocalDate.now(),
                    materiaPrima.getEstoqueAtual(),
                    "NOVO",
                    BigDecimal.ZERO,
                    materiaPrima.getEstoqueAtual(),
                    MateriaPrimaExtratoTipo.CADASTRO);

            materiaPrimaExtratoRepository.save(extrato);
        }
        return materiaPrima;
    }

    @Override
    public MateriaPrima getByCodigo(String codigo) {
        return materiaPrimaRepository.getByCodigo(codigo);
    }

    @Override
    public List<MateriaPrima> pesquisa(String valor) {
        // Wraps the term for a substring match, so "aço" is searched as "%aço%".
        return materiaPrimaRepository.pesquisa("%" + valor + "%");
    }

    @Override
    public List<MateriaPrima> listaSped() {
        return materiaPrimaRepository.listaSped();
    }

}
