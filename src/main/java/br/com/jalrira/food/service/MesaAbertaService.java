/*
 * Read-only lookup of MesaAberta records cancelled within a date range, passing both LocalDate
 * bounds through MaximaDate.getDate to produce the values the repository query takes.
 */
package br.com.jalrira.food.service;

import br.com.jalrira.food.modelo.MesaAberta;
import br.com.jalrira.food.repository.MesaAbertaRepository;
import br.com.jalrira.utils.MaximaDate;

import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MesaAbertaService {

    @Autowired
    private MesaAbertaRepository mesaAbertaRepository;

    @Transactional(readOnly = true)
    public List<MesaAberta> listaCanceladas(LocalDate dataInicial, LocalDate dataFinal) {
        // Each bound is converted separately; whether the range includes its ends depends on the
        // repository query.
        return mesaAbertaRepository.listaCanceladas(MaximaDate.getDate(dataInicial), MaximaDate.getDate(dataFinal));
    }

}
