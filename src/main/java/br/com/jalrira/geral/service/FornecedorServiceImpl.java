/*
 * Implements FornecedorService over FornecedorRepository and MunicipioRepository. Lookups and
 * searches reach only active suppliers, delete only clears the ativo flag, and importa resolves
 * the municipality by city name and state before converting the DTO.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.controller.ClienteImportaDto;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.repository.FornecedorRepository;
import br.com.jalrira.geral.repository.MunicipioRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class FornecedorServiceImpl implements FornecedorService {

    @Autowired
    private MunicipioRepository municipioRepository;
    @Autowired
    private FornecedorRepository fornecedorRepository;

    @Override
    @Transactional(readOnly = true)
    public Fornecedor getById(Long id) {
        Optional<Fornecedor> fornecedor = fornecedorRepository.findById(id);
        if (fornecedor.isPresent()) {
            return fornecedor.get();
        } else {
            return null;
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Fornecedor getByCnpj(String cnpj) throws MaximaValidacaoException {
        // The repository query filters on ativo = true, so an inactive supplier with this CNPJ
        // yields null here.
        List<Fornecedor> list = fornecedorRepository.getByCnpj(cnpj);
        if (list.isEmpty()) {
            return null;
        } else if (list.size() > 1) {
            throw new MaximaValidacaoException("Existe mais de um fornecedor cadastrado para o mesmo cnpj.");
        } else {
            return list.get(0);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<Fornecedor> list(String pesquisa) {
        // Matches both the name and the trade name.
        return fornecedorRepository.pesquisa("%" + pesquisa + "%");
    }

    @Override
    public Fornecedor save(Fornecedor fornecedor) throws MaximaException {
        return fornecedorRepository.save(fornecedor);
    }

    @Override
    public void delete(Fornecedor fornecedor) throws MaximaException {
        //Exclusão lógica: apenas desativa o fornecedor
        fornecedor = fornecedorRepository.findById(fornecedor.getId()).get();
        // The entity is reloaded by id first, and an absent id makes Optional.get throw; only the
        // stored row's ativo flag changes, so other edits on the passed object are not written.
        fornecedor.setAtivo(Boolean.FALSE);
        fornecedorRepository.save(fornecedor);
    }

    @Override
    public Fornecedor importa(ClienteImportaDto clienteDto) {
        // Both values are used as LIKE patterns with no wildcards added. No match gives null,
        // which goes to the converter with no fallback, and several matches raise an error.
        Municipio municipio = municipioRepository.getByCidadeUF(clienteDto.getMunicipio(), clienteDto.getUf());
        Fornecedor cliente = clienteDto.converterToFornecedor(municipio);
        return fornecedorRepository.save(cliente);
    }
}
