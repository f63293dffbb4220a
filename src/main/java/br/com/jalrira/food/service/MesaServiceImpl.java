/*
 * Spring service for Comanda that sets status defaults and timestamps around MesaRepository saves
 * and generates runs of sequentially numbered comandas. Every method shares a class-level
 * transaction that also rolls back on MaximaException, so a failed geraComandas call leaves no
 * partial batch.
 */
package br.com.jalrira.food.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.food.modelo.Comanda;
import br.com.jalrira.food.repository.MesaRepository;
import br.com.jalrira.utils.MaximaUtils;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class MesaServiceImpl implements MesaService {

    @Autowired
    private MesaRepository mesaRepository;

    @Override
    public Comanda save(Comanda entity) {
        // A new comanda starts free and active; for an existing one, ocupado, impresso and
        // responsavel are reloaded from the stored row so an edit cannot change them, while the
        // other fields come from the caller.
        if(entity.getId() == null) {
            entity.setOcupado(Boolean.FALSE);
            entity.setAtivo(Boolean.TRUE);
        } else {
            // Optional.get throws NoSuchElementException if the id is no longer stored.
            Comanda mesaAberta = mesaRepository.findById(entity.getId()).get();
            entity.setOcupado(mesaAberta.getOcupado());
            entity.setImpresso(mesaAberta.getImpresso());
            entity.setResponsavel(mesaAberta.getResponsavel());
        }
        entity.setUltimaAlteracao(LocalDateTime.now());
        return mesaRepository.save(entity);
    }

    @Override
    public Comanda update(Comanda entity) {
        entity.setUltimaAlteracao(LocalDateTime.now());
        return mesaRepository.save(entity);
    }

    @Override
    public void delete(Comanda entity) {
        mesaRepository.delete(entity);
    }

    @Override
    public void delete(Long id){
        mesaRepository.deleteById(id);
    }

    @Transactional(readOnly = true)
    @Override
    public Comanda find(Long id) {
        return mesaRepository.findById(id).get();
    }

    @Transactional(readOnly = true)
    @Override
    public List<Comanda> findAll() {
        return mesaRepository.findAll();
    }

    @Override
    public void deleteInBatch(List<Comanda> users) {
        mesaRepository.deleteInBatch(users);
    }

    @Override
    public void geraComandas(int quantidade, int numeroInicial, int digitos, boolean mesa) throws MaximaException{
        // Numbers run from numeroInicial upward: quantidade 3 and numeroInicial 7 check and create
        // names built from 7, 8 and 9, each formatted with digitos; quantidade 0 or less saves
        // nothing.
        for(int i = 1; i <= quantidade; i++) {
            String nome = MaximaUtils.completaZeroEsquerda(String.valueOf(numeroInicial), digitos);
            // A name already present stops the whole run, and the rollback rule undoes the
            // comandas saved earlier in this call.
            if(!mesaRepository.listaPorNome(nome).isEmpty()) {
                throw new MaximaException("Não é possível cadastrar mesas a partir do número inicial informado.\nComanda [ " + nome + " ] já cadastrada no sistema.");
            }
            Comanda comanda = new Comanda();
            comanda.setNome(nome);
            comanda.setAtivo(Boolean.TRUE);
            comanda.setImpresso(Boolean.FALSE);
            comanda.setOcupado(Boolean.FALSE);
            comanda.setResponsavel("");
            comanda.setUltimaAlteracao(LocalDateTime.now());
            comanda.setMesa(mesa);
            mesaRepository.save(comanda);
            // Incrementing after the save keeps the next name one above the last created.
            ++numeroInicial;
        }
    }

    @Override
    public List<Comanda> listaOcupadas() {
        return mesaRepository.listaComandasOcupadas();
    }

    @Transactional(readOnly = true)
    @Override
    public List<Comanda> listaOcupadasOrderEmissao() {
        return mesaRepository.listaComandasOcupadasOrderEmissao();
    }    
}
