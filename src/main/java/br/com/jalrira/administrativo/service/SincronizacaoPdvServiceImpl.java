/*
 * Copies reference data from a remote server into local storage by sending one HTTP GET per entity
 * type and saving each returned record through that type's service. sincronizaPDV runs the steps
 * in a fixed order: estados, municipios, empresas, caixas, centro de custos, condições de
 * recebimento, unidades, categorias de produto and produtos. Each step builds its request from the
 * URL field, reads a JSON array into an entity array and saves the items one at a time. Every step
 * reports success as a Boolean instead of throwing, and the first false stops the chain.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.financeiro.modelo.Caixa;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.service.CaixaService;
import br.com.jalrira.financeiro.service.CentroCustoService;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Empresa;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.geral.service.EstadoService;
import br.com.jalrira.geral.service.MunicipioService;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
@Transactional
public class SincronizacaoPdvServiceImpl implements SincronizacaoPdvService {

    /**
     * One injected service per entity type; each step passes the records it downloads to the save
     * method of the matching service and touches no other state.
     */
    @Autowired
    private EstadoService estadoService;
    @Autowired
    private MunicipioService municipioService;
    @Autowired
    private ClienteService clienteService;
    @Autowired
    private CentroCustoService centroCustoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private UnidadeService unidadeService;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private EmpresaService empresaService;
    @Autowired
    private CaixaService caixaService;
    @Autowired
    private CondicaoRecebimentoService condicaoRecebimentoService;
    /**
     * ip local ou ip do servidor do sistema + porta
     */
    private final String URL = "http://"
            + MaximaConfig.getInstance().getProperty("servidor_ip", "localhost")
            + ":8082/";

    /**
     * Returns true only when every step it calls returns true; any failure gives false with no
     * detail, and the cause is only visible in the log or on standard output.
     */
    @Override
    public Boolean sincronizaPDV() {
        // The initial true is overwritten at once by the first step; it only keeps the && chain
        // below well defined.
        Boolean sucesso = true;
        System.out.println("========== 1");
        // Estados run first and a failure here returns at once, skipping every other step and
        // every progress print.
        sucesso = sincronizaEstados();
        if (!sucesso) {
            return false;
        }
        System.out.println("========== 21");
        // && short-circuits, so once sucesso is false no later sincroniza method runs, though the
        // prints still do. Example: if sincronizaCaixas returns false, the four steps from centro
        // de custos to produtos are skipped and false is returned.
        sucesso = sucesso && sincronizaMunicipios();
        System.out.println("========== 3");
        sucesso = sucesso && sincronizaEmpresas();
        System.out.println("========== 4");
        sucesso = sucesso && sincronizaCaixas();
        System.out.println("========== 5");
        System.out.println("========== 6");
        sucesso = sucesso && sincronizaCentroCustos();
        System.out.println("========== 7");
        sucesso = sucesso && sincronizaCondicaoRecebimentos();
        System.out.println("========== 8");
        sucesso = sucesso && sincronizaUnidades();
        System.out.println("========== 9");
        sucesso = sucesso && sincronizaCategoriaProduto();
        System.out.println("========== 01");
        sucesso = sucesso && sincronizaProdutos();
        System.out.println("======= finalizou -------");
        return sucesso;
    }

    /**
     * Fetches the product list and saves each product in array order, stopping at the first save
     * error.
     */
    private Boolean sincronizaProdutos() {
        // A new RestTemplate with default settings is built on every call, so no connection
        // settings or timeouts are shared between steps.
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<Produto[]> response = null;

        try {
            response = restTemplate.getForEntity(URL + "produtos", Produto[].class
            );
        } catch (RestClientException restClientException) {
            return false;
        }

        // A reply with no body counts as failure, but an empty JSON array passes this check; the
        // loop then does nothing and the method returns true.
        if (response == null || response.getBody() == null) {
            return false;
        }

        Produto produtos[] = response.getBody();

        for (Produto produto : produtos) {
            // Prints each product name to standard output before saving it, which traces how far
            // the loop got if a save fails.
            System.out.println("== produto: " + produto.getNome());
            try {
                produtoService.save(produto);
            } catch (MaximaException ex) {
                // The exception goes to java.util.logging at SEVERE with no message. Products
                // saved earlier in this loop are not undone here, and the remaining ones are not
                // attempted.
                Logger.getLogger(SincronizacaoPdvServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Same fetch-and-save pattern as the other array steps, for product categories from the
     * categoriaProdutos path. It runs just before sincronizaProdutos in the chain.
     */
    private Boolean sincronizaCategoriaProduto() {
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<CategoriaProduto[]> response = null;

        try {
            response = restTemplate.getForEntity(URL + "categoriaProdutos", CategoriaProduto[].class
            );
        } catch (RestClientException restClientException) {
            return false;
        }

        if (response == null || response.getBody() == null) {
            return false;
        }

        CategoriaProduto categoriaProdutos[] = response.getBody();

        for (CategoriaProduto categoriaProduto : categoriaProdutos) {
            try {
                categoriaProdutoService.save(categoriaProduto);
            } catch (MaximaException ex) {
                Logger.getLogger(SincronizacaoPdvServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Unlike the array steps, this reads a single Configuracao object. The response is not
     * null-checked, and a null body saves nothing and still returns true.
     */
    private Boolean sincronizaConfiguracao() {
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<Configuracao> response = null;

        try {
            response = restTemplate.getForEntity(URL + "/configuracao", Configuracao.class
            );
        } catch (RestClientException restClientException) {
            return false;
        }

        Configuracao configuracao = response.getBody();

        // Only a non-null body is saved; only a MaximaException from the save turns the result
        // into false.
        if (configuracao != null) {
            try {
                configuracaoService.save(configuracao);
            } catch (MaximaException ex) {
                Logger.getLogger(SincronizacaoPdvServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Downloads units of measure from the unidades path and saves them one by one, returning false
     * on the first save error.
     */
    private Boolean sincronizaUnidades() {
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<Unidade[]> response = null;

        try {
            response = restTemplate.getForEntity(URL + "unidades", Unidade[].class
            );
        } catch (RestClientException restClientException) {
            return false;
        }

        if (response == null || response.getBody() == null) {
            return false;
        }

        Unidade unidades[] = response.getBody();

        for (Unidade unidade : unidades) {
            try {
                unidadeService.save(unidade);
            } catch (MaximaException ex) {
                Logger.getLogger(SincronizacaoPdvServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Downloads cost centres from the centroCustos path and saves them in order, with the same
     * fail-fast handling as the other array steps.
     */
    private Boolean sincronizaCentroCustos() {
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<CentroCusto[]> response = null;

        try {
            response = restTemplate.getForEntity(URL + "centroCustos", CentroCusto[].class
            );
        } catch (RestClientException restClientException) {
            return false;
        }

        if (response == null || response.getBody() == null) {
            return false;
        }

        CentroCusto centroCustos[] = response.getBody();

        for (CentroCusto centroCusto : centroCustos) {
            try {
                centroCustoService.save(centroCusto);
            } catch (MaximaException ex) {
                Logger.getLogger(SincronizacaoPdvServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Differs from the other steps: a failed client save is logged and the loop goes on to the
     * next client, so after a body is received the method returns true even if every save failed.
     */
    private Boolean sincronizaClientes() {
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<Cliente[]> response = null;

        try {
            response = restTemplate.getForEntity(URL + "clientes", Cliente[].class
            );
        } catch (RestClientException restClientException) {
            return false;
        }

        if (response == null || response.getBody() == null) {
            return false;
        }
        Cliente clientes[] = response.getBody();

        for (Cliente cliente : clientes) {
            try {
                clienteService.save(cliente);
            } catch (MaximaException ex) {
                Logger.getLogger(SincronizacaoPdvServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return true;
    }

    /**
     * Runs second in the chain, right after estados, and saves each município from the municipios
     * path, stopping at the first save error.
     */
    private Boolean sincronizaMunicipios() {
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<Municipio[]> response = null;

        try {
            response = restTemplate.getForEntity(URL + "municipios", Municipio[].class
            );
        } catch (RestClientException restClientException) {
            return false;
        }

        if (response == null || response.getBody() == null) {
            return false;
        }

        Municipio municipos[] = response.getBody();

        for (Municipio municipio : municipos) {
            try {
                municipioService.save(municipio);
            } catch (MaximaException ex) {
                Logger.getLogger(SincronizacaoPdvServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        return true;
    }

    /**
     * First step of the chain; its failure ends the whole synchronisation before any other entity
     * is requested.
     */
    private Boolean sincronizaEstados() {
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<Estado[]> response = null;

        try {
            response = restTemplate.getForEntity(URL + "estados", Estado[].class
            );
        } catch (RestClientException restClientException) {
            return false;
        }

        if (response == null || response.getBody() == null) {
            return false;
        }

        Estado estados[] = response.getBody();

        // Each estado is saved individually, so a MaximaException on one leaves the estados saved
        // before it in place and ends the run with false.
        for (Estado estado : estados) {
            try {
                estadoService.save(estado);
            } catch (MaximaException ex) {
                Logger.getLogger(SincronizacaoPdvServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Downloads companies from the empresas path and saves them in array order, with the same
     * fail-fast rule.
     */
    private Boolean sincronizaEmpresas() {
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<Empresa[]> response = null;

        try {
            response = restTemplate.getForEntity(URL + "empresas", Empresa[].class
            );
        } catch (RestClientException restClientException) {
            return false;
        }

        if (response == null || response.getBody() == null) {
            return false;
        }

        Empresa empresas[] = response.getBody();

        for (Empresa empresa : empresas) {
            try {
                empresaService.save(empresa);
            } catch (MaximaException ex) {
                Logger.getLogger(SincronizacaoPdvServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Downloads payment conditions from the condicaoRecebimentos path and saves each through
     * condicaoRecebimentoService. The local array named caixas holds CondicaoRecebimento records,
     * not Caixa.
     */
    private Boolean sincronizaCondicaoRecebimentos() {
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<CondicaoRecebimento[]> response = null;

        try {
            response = restTemplate.getForEntity(URL + "condicaoRecebimentos", CondicaoRecebimento[].class
            );
        } catch (RestClientException restClientException) {
            return false;
        }

        if (response == null || response.getBody() == null) {
            return false;
        }

        CondicaoRecebimento caixas[] = response.getBody();

        for (CondicaoRecebimento condicaoRecebimento : caixas) {
            try {
                condicaoRecebimentoService.save(condicaoRecebimento);
            } catch (MaximaException ex) {
                Logger.getLogger(SincronizacaoPdvServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Downloads cash registers from the caixas path. It runs after empresas and before centro de
     * custos, and it stops on the first save error.
     */
    private Boolean sincronizaCaixas() {
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<Caixa[]> response = null;

        try {
            response = restTemplate.getForEntity(URL + "caixas", Caixa[].class
            );
        } catch (RestClientException restClientException) {
            return false;
        }

        if (response == null || response.getBody() == null) {
            return false;
        }

        Caixa caixas[] = response.getBody();

        // Items are saved in the order the server sends them, and an empty array returns true
        // without saving anything.
        for (Caixa caixa : caixas) {
            try {
                caixaService.save(caixa);
            } catch (MaximaException ex) {
                Logger.getLogger(SincronizacaoPdvServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        return true;
    }
}
