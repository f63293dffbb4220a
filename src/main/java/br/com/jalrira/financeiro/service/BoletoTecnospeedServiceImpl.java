/*
 * Builds the bank remittance file. It loads the configuration and requires a boleto bank, takes
 * the boletos pending remessa, renders them with SantanderRemessa, writes the text to disk, and
 * then flags each boleto as sent. Flags are set only after the write succeeds, so a failed write
 * leaves every boleto pending for the next run.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaFile;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.boleto.SantanderRemessa;
import br.com.jalrira.financeiro.modelo.BoletoEmitido;
import br.com.jalrira.financeiro.repository.BancoBoletoRepository;
import br.com.jalrira.financeiro.repository.BoletoEmitidoRepository;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class BoletoTecnospeedServiceImpl implements BoletoTecnospeedService {

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private BoletoEmitidoRepository boletoEmitidoRepository;

    @Autowired
    private BancoBoletoRepository bancoBoletoRepository;

    @Override
    public void geraRemessa() throws MaximaValidacaoException {
        Configuracao conf = configuracaoService.load();
        // The configuration is checked before any query, so nothing is read or changed when no
        // bank is set.
        if (conf.getBancoBoleto() == null) {
            throw new MaximaValidacaoException("AVISO: Banco para emissão de boleto não configurado.");
        }

        List<BoletoEmitido> boletosEmitidos = boletoEmitidoRepository.remessa();

        String texto = SantanderRemessa.gera(conf, boletosEmitidos);

        try {
            // The file always goes to this fixed path. An IOException is logged and then rethrown
            // as a validation exception that carries its message.
            MaximaFile.escreveTexto("C:/Maxima/remessa.rem", texto);
        } catch (IOException ex) {
            Logger.getLogger(BoletoTecnospeedServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaValidacaoException("ERRO: Falha ao escrever arquivo de remessa.\n" + ex.getMessage());
        }

        // map sets the remessa flag on each boleto, and forEachOrdered saves them one by one in
        // list order.
        boletosEmitidos.stream().map((boleto) -> {
            boleto.setRemessa(true);
            return boleto;
        }).forEachOrdered((boleto) -> {
            boletoEmitidoRepository.save(boleto);
        });

    }

}
