/*
 * Resolves a state's ICMS group by turning the state's sigla into a DFUnidadeFederativa and
 * querying the repository. A missing row becomes a MaximaException, so callers never receive null.
 * Because rollbackFor names this checked exception, Spring rolls back the class-level transaction
 * when it is thrown.
 */
package br.com.jalrira.nfe.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.fiscal.modelo.GrupoICMS;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.nfe.repository.GrupoICMSRepository;

import com.fincatto.documentofiscal.DFUnidadeFederativa;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = {MaximaException.class})
public class GrupoICMSServiceImpl implements GrupoICMSService {

    @Autowired
    private GrupoICMSRepository grupoICMSRepository;

    @Override
    public GrupoICMS getByEstado(Estado estado) throws MaximaException {
        GrupoICMS grupoICMS = grupoICMSRepository.get(DFUnidadeFederativa.valueOfCodigo(estado.getSigla()));
        // An unconfigured state is reported as an error rather than returned as null.
        if (grupoICMS == null) {
            throw new MaximaException("Grupo ICMS não configurado no banco de dados.");
        }
        return grupoICMS;
    }

}
