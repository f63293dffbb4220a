/*
 * Spring service that saves each Garcon together with a Vendedor record mirroring its name and
 * phone, and reads waiters through GarcomRepository. Both repositories are used within one
 * class-level transaction.
 */
package br.com.jalrira.food.service;

import br.com.jalrira.food.modelo.Garcon;
import br.com.jalrira.food.repository.GarcomRepository;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.repository.VendedorRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class GarcomServiceImpl implements GarcomService {

    @Autowired
    private GarcomRepository garcomRepository;
    @Autowired 
    private VendedorRepository vendedorRepository;

    @Override
    public Garcon save(Garcon entity) {
        // A waiter already linked to a Vendedor reuses it, so repeated saves update that record
        // instead of creating another one.
        Vendedor vendedor = entity.getVendedor();
        if(vendedor == null) {
            vendedor = new Vendedor();
        }
        vendedor.setNome(entity.getNome());
        vendedor.setTelefone(entity.getTelefone());
        // cpf is overwritten with an empty string on every save, including when the Vendedor
        // already existed.
        vendedor.setCpf("");
        // The Vendedor is saved first so the Garcon is persisted pointing at the stored instance;
        // a runtime failure in the second save rolls back the first under the class transaction.
        vendedor = vendedorRepository.save(vendedor);
        entity.setVendedor(vendedor);
        return garcomRepository.save(entity);
    }

    @Override
    public Garcon update(Garcon entity) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void delete(Garcon entity) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void delete(Long id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteInBatch(List<Garcon> entities) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Transactional(readOnly = true)
    @Override
    public Garcon find(Long id) {
        return garcomRepository.findById(id).get();
    }

    @Override
    public List<Garcon> findAll() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Garcon> listaPorNome(String nome, boolean ativo) {
        return garcomRepository.listaPorNome(nome, ativo);
    }
}
