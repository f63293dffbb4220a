/*
 * Sends one sale to an ERP over HTTP. It reloads the sale, gives its cash movement a UUID if it
 * has none, and builds a VendaPdvForm holding the items, billings, receivable, installments (each
 * with its receipts) and the SAT coupon if there is one. It then POSTs that form and marks the
 * sale synced on a 2xx reply. Any failure during the POST is logged and rethrown as a
 * MaximaValidacaoException. A private helper posts each pending cash movement on its own and
 * stores the ERP id that comes back.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.form.VendaPdvForm;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.repository.VendaProdutoFaturamentoRepository;
import br.com.jalrira.estoque.repository.VendaProdutoItemRepository;
import br.com.jalrira.estoque.repository.VendaProdutoRepository;
import br.com.jalrira.financeiro.dto.MovimentoCaixaDto;
import br.com.jalrira.financeiro.form.MovimentoCaixaForm;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.repository.ContaReceberParcelaRepository;
import br.com.jalrira.financeiro.repository.MovimentacaoEntradaRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaRepository;
import br.com.jalrira.sat.repository.SatCFeItemRepository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The class-level transaction covers every repository save made during a call, with rollback
 * configured for MaximaException.
 */
@Service
@Transactional(rollbackFor = MaximaException.class)
public class SincronizacaoErpServiceImpl implements SincronizacaoErpService {

    /**
     * The base address is built once per instance from the "servidor_ip" config property (default
     * localhost) on port 8082. Endpoint paths such as "vendas" are appended directly, so it must
     * keep its trailing slash.
     */
    private final String URL = "http://"
            + MaximaConfig.getInstance().getProperty("servidor_ip", "localhost")
            + ":8082/";
    @Autowired
    private MovimentoCaixaRepository movimentoCaixaRepository;
    @Autowired
    private VendaProdutoRepository vendaProdutoRepository;
    @Autowired
    private VendaProdutoItemRepository vendaProdutoItemRepository;
    @Autowired
    private VendaProdutoFaturamentoRepository vendaProdutoFaturamentoRepository;
    @Autowired
    private ContaReceberParcelaRepository contaReceberParcelaRepository;
    @Autowired
    private MovimentacaoEntradaRepository movimentacaoEntradaRepository;
    @Autowired
    private SatCFeItemRepository cupomItemRepository;

    /**
     * The sale is reloaded by id, so the argument only needs its id. Since this runs outside the
     * try block, Optional.get() throws NoSuchElementException directly if no row exists.
     */
    @Override
    public void sincronizaErp(VendaProduto venda) throws MaximaValidacaoException {

        /* 
          recarrega a venda a ser sincronizada
         */
        venda = vendaProdutoRepository.findById(venda.getId()).get();

        /* 
             * gera o uuid do movimento de caixa quando ausente
         */
        MovimentoCaixa movimentoCaixa = venda.getMovimentoCaixa();
        // A UUID is generated only when absent, so repeated calls for the same sale send the same
        // value.
        if (movimentoCaixa.getUuid() == null) {
            movimentoCaixa.setUuid(UUID.randomUUID().toString());
            movimentoCaixa = movimentoCaixaRepository.save(movimentoCaixa);
            // The saved movement is reattached so that the form built below carries the new UUID.
            venda.setMovimentoCaixa(movimentoCaixa);
        }

        VendaPdvForm vendaPdvForm = new VendaPdvForm();
        vendaPdvForm.setVendaProduto(venda);
        vendaPdvForm.setItens(vendaProdutoItemRepository.listaPorVenda(venda.getId()));
        vendaPdvForm.setFaturamentos(vendaProdutoFaturamentoRepository.lista(venda.getId()));
        vendaPdvForm.setContaReceber(venda.getContaReceber());

        // The sale must have a receivable; its installments are fetched by that receivable's id.
        List<ContaReceberParcela> parcelas = contaReceberParcelaRepository.listPorContaReceber(venda.getContaReceber().getId());

        // Receipts are attached to each installment before the list goes on the form, so the
        // payload nests receipts per installment.
        for (ContaReceberParcela parc : parcelas) {
            /* Movimentos */
            List<MovimentacaoEntrada> recebimentos = movimentacaoEntradaRepository.listByContaReceberParcela(parc.getId());
            parc.setRecebimentos(recebimentos);
        }

        vendaPdvForm.setParcelas(parcelas);

        // The coupon and its items are set only when the sale has a SAT coupon; otherwise those
        // form fields stay unset.
        if (venda.getSatCFe() != null) {
            vendaPdvForm.setCupom(venda.getSatCFe());
            vendaPdvForm.setCupomItens(cupomItemRepository.listaPorCupom(venda.getSatCFe().getId()));
        }

        RestTemplate restTemplate = new RestTemplate();

        try {
            ResponseEntity<Object> responseEntityStr = restTemplate.postForEntity(URL + "vendas",
                    vendaPdvForm, Object.class);
            // RestTemplate's default error handler throws RestClientException on 4xx/5xx, so those
            // go to the catch. Only a 2xx reply sets the synced flag and saves the sale.
            if (responseEntityStr.getStatusCode().is2xxSuccessful()) {
                venda.setSincronizadoErp(Boolean.TRUE);
                venda = vendaProdutoRepository.save(venda);
                System.out.println("--- venda id: " + venda.getId());

            }
        } catch (RestClientException restClientException) {
            Logger.getLogger(SincronizacaoErpServiceImpl.class.getSimpleName()).log(Level.SEVERE, null, restClientException);
            // Both branches log the error and wrap its message in MaximaValidacaoException, the
            // single checked type callers see.
            throw new MaximaValidacaoException("Falha na sicroniza\u00e7\u00e3o da venda.\n" + restClientException.getLocalizedMessage());
        } catch (Exception ex) {
            Logger.getLogger(SincronizacaoErpServiceImpl.class.getSimpleName()).log(Level.SEVERE, null, ex);
            throw new MaximaValidacaoException("Falha na sicroniza\u00e7\u00e3o da venda.\n" + ex.getLocalizedMessage());
        }
    }

    /**
     * pdvId is set to the local id before each movement is posted. Only URISyntaxException is
     * caught per movement, so a RestClientException from one POST propagates and stops the
     * remaining iterations.
     */
    private void sincronizaMovimentoCaixa() {
        List<MovimentoCaixa> movimentoCaixas = movimentoCaixaRepository.listaSincronizarErp();

        // A null or empty list returns without sending any request.
        if (movimentoCaixas == null || movimentoCaixas.isEmpty()) {
            return;
        }

        movimentoCaixas.forEach((movimentoCaixa) -> {
            try {
                movimentoCaixa.setPdvId(movimentoCaixa.getId());
                RestTemplate restTemplate = new RestTemplate();
                URI uri = new URI(URL + "movimentoCaixa");
                ResponseEntity<MovimentoCaixaDto> result = restTemplate.postForEntity(uri, new MovimentoCaixaForm(movimentoCaixa), MovimentoCaixaDto.class);
                // This checks for exactly 200, unlike the 2xx check in sincronizaErp, so a 201
                // reply leaves the movement's synced flag unset. The ERP id is copied only when a
                // body was returned.
                if (result.getStatusCodeValue() == 200) {
                    MovimentoCaixaDto movimentoCaixaDto = result.getBody();
                    if (movimentoCaixaDto != null) {
                        movimentoCaixa.setErpId(movimentoCaixaDto.getId());
                    }

                    movimentoCaixa.setSincronizadoErp(Boolean.TRUE);
                    movimentoCaixaRepository.save(movimentoCaixa);
                }

            } catch (URISyntaxException ex) {
                Logger.getLogger(SincronizacaoErpServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

}
