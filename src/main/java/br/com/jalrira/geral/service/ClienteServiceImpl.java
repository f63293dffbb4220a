/*
 * Implements ClienteService over ClienteRepository: it adds LIKE wildcards to search text, chooses
 * between active-only and all-row queries, and guards save, delete and import. The class-level
 * transaction rolls back on MaximaException, while reads run in read-only transactions. Both save
 * and importa write through clienteRepository, but only save marks the row unsynchronised and
 * keeps the stored vale and bonus.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.controller.ClienteImportaDto;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.repository.ClienteRepository;
import br.com.jalrira.geral.repository.MunicipioRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class ClienteServiceImpl implements ClienteService {

    @Autowired
    private ClienteRepository clienteRepository;
    @Autowired
    private MunicipioRepository municipioRepository;

    @Override
    @Transactional(readOnly = true)
    public List<Cliente> listaDeAniversariantes(int mes) {
        return clienteRepository.listaDeAniversariantes(mes);
    }

    @Override
    @Transactional(readOnly = true)
    public Cliente getById(Long id) {
        Optional<Cliente> cliente = clienteRepository.findById(id);
        if (cliente.isPresent()) {
            return cliente.get();
        } else {
            return null;
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Cliente getByCpf(String cpf) throws MaximaException {
        // listaPorCpf uses LIKE, so a cpf containing % or _ can match several clients and reach
        // the exception branch.
        List<Cliente> clientes = clienteRepository.listaPorCpf(cpf);
        if (clientes.isEmpty()) {
            return null;
        } else if (clientes.size() == 1) {
            return clientes.get(0);
        } else {
            // More than one active client with the same document is treated as an error rather
            // than picking one of them.
            throw new MaximaException("Mais de um cliente cadastrado para o CPF/CNPJ informado.");
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<Cliente> list(String pesquisa, Boolean ativo) {
        // Only an explicit false switches to pesquisaTodos; for example, ativo null with pesquisa
        // 'ana' runs pesquisa('%ana%') over active clients. A null pesquisa becomes the text null
        // inside the pattern.
        if (ativo != null && !ativo) {
            return clienteRepository.pesquisaTodos("%" + pesquisa + "%");
        }
        return clienteRepository.pesquisa("%" + pesquisa + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public List<Cliente> list(Long municipioId, String pesquisa, Boolean ativo) {
        // Follows the same ativo rule as the two-argument list, with the municipality id passed
        // through unchanged.
        if (ativo != null && !ativo) {
            return clienteRepository.pesquisaTodos("%" + pesquisa + "%", municipioId);
        }
        return clienteRepository.pesquisa("%" + pesquisa + "%", municipioId);
    }

    @Override
    public Cliente save(Cliente cliente) throws MaximaException {
        //Mantém vale e bônus já gravados no banco
        if (cliente.getId() != null) {
            // For an existing id, the stored row is reloaded and its vale and bonus overwrite
            // whatever the caller sent; if no row has that id, Optional.get throws
            // NoSuchElementException.
            Cliente clienteBD = clienteRepository.findById(cliente.getId()).get();
            cliente.setVale(clienteBD.getVale());
            cliente.setBonus(clienteBD.getBonus());
        }

        // Every save marks the client as unsynchronised, so clienteRepository.sincronizar picks it
        // up again as long as it has a seller.
        cliente.setSincronizado(Boolean.FALSE);
        cliente = clienteRepository.save(cliente);
        return cliente;
    }

    @Override
    public void delete(Cliente cliente) throws MaximaException {
        // getOne returns a reference by id. Deleting it and flushing at once forces the database
        // constraint check inside this try, so a foreign-key violation becomes a MaximaException
        // and the transaction rolls back.
        cliente = clienteRepository.getOne(cliente.getId());
        try {
            clienteRepository.delete(cliente);
            clienteRepository.flush();
        } catch (DataIntegrityViolationException e) {
            throw new MaximaException("Cliente não pode ser excluído.\nExiste vínculos no banco de dados.");
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<Cliente> pesquisa(String valor) {
        return clienteRepository.pesquisa("%" + valor + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public List<Cliente> listaPorCidades(String pesquisa) {
        return clienteRepository.listaPorCidades("%" + pesquisa + "%");
    }

    @Override
    @Transactional(readOnly = true)
    public List<Cliente> listaSincronizar() {
        return clienteRepository.sincronizar();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Cliente> lista(Municipio municipio, Vendedor vendedor) {
        // Either argument may be null; each null argument drops its filter from the report query.
        return clienteRepository.relatorio(municipio, vendedor);
    }

    @Override
    public Cliente importa(ClienteImportaDto clienteDto) {
        // Resolves the municipality by exact IBGE code.
        Municipio municipio = municipioRepository.getByIbge(clienteDto.getCodigoIbge());
        //Município padrão quando o código IBGE não é encontrado
        if (municipio == null) {
            // The fixed id must exist in the table; otherwise Optional.get throws and the import
            // fails.
            municipio = municipioRepository.findById(14839L).get();
        }
        Cliente cliente = clienteDto.converter(municipio);
        // Unlike save, this does not set sincronizado, so the flag keeps whatever value the
        // converter produced.
        return clienteRepository.save(cliente);
    }
}
