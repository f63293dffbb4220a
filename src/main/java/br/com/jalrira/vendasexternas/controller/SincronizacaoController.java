/*
 * Runs a repeating background synchronisation loop and shows a running log of it in a JavaFX
 * table. inicializa resets the log and starts sincroniza, which runs one cycle as a Task on its
 * own thread. Each cycle checks the server status and shows it in the label and circle. If the
 * server is on, the cycle pushes each kind of record through SincronizacaoService in a fixed
 * order. Every push adds a row to listaTabela and redraws the table. When a cycle ends, whether it
 * succeeds or fails, it schedules the next one, so the loop continues until the Finalizar button
 * ends the JVM.
 */
package br.com.jalrira.vendasexternas.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.dto.CategoriaProdutoDto;
import br.com.jalrira.estoque.dto.ProdutoDto;
import br.com.jalrira.estoque.dto.UnidadeDto;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.financeiro.dto.CondicaoRecebimentoDto;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;
import br.com.jalrira.geral.dto.ClienteDto;
import br.com.jalrira.geral.dto.EstadoDto;
import br.com.jalrira.geral.dto.MunicipioDto;
import br.com.jalrira.geral.dto.VendedorDto;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.geral.service.EstadoService;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.vendasexternas.dto.PedidoVendaExternaDto;
import br.com.jalrira.vendasexternas.dto.VendasExternasSincronizacaoDto;
import br.com.jalrira.vendasexternas.dto.VendedorProdutoDto;
import br.com.jalrira.vendasexternas.modelo.VendedorProduto;
import br.com.jalrira.vendasexternas.service.PedidoVendaExternaService;
import br.com.jalrira.vendasexternas.service.SincronizacaoService;
import br.com.jalrira.vendasexternas.service.VendedorProdutoService;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class SincronizacaoController extends MaximaController implements Initializable {

    /**
     * Shows a sorted copy of listaTabela, rebuilt by loadTabela; sorting uses the natural order of
     * VendasExternasSincronizacaoDto.
     */
    @FXML
    private TableView<VendasExternasSincronizacaoDto> tabela;
    /**
     * Bound to the row's dataOperacao property in setColumnProperties.
     */
    @FXML
    private TableColumn<VendasExternasSincronizacaoDto, String> colDataHora;
    @FXML
    private TableColumn<VendasExternasSincronizacaoDto, String> colDescricao;
    /**
     * The label and circle are written from the worker thread through Platform.runLater, once per
     * cycle.
     */
    @FXML
    private Label labelServidorStatus;
    @FXML
    private Circle iconeServidorStatus;
    @FXML
    private Button btnLimpar;
    @FXML
    private Button btnFinalizar;

    /**
     * Injected lazily, so the StageManager bean is resolved on first use; here it only serves as
     * the parent of the exit confirmation dialog.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private PedidoVendaExternaService pedidoVendaExternaService;
    /**
     * Performs every push and the server status check. Its MaximaException is the only failure
     * that each step catches per record.
     */
    @Autowired
    private SincronizacaoService sincronizacaoService;
    /**
     * The entity services below supply, through listaSincronizar and similar queries, the local
     * records that each step pushes.
     */
    @Autowired
    private EstadoService estadoService;
    @Autowired
    private MunicipioService municipioService;
    @Autowired
    private UnidadeService unidadeService;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    @Autowired
    private VendedorService vendedorService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private CondicaoRecebimentoService condicaoRecebimentoService;
    @Autowired
    private ClienteService clienteService;
    @Autowired
    private VendedorProdutoService vendedorProdutoService;

    /**
     * Log of every push across all cycles. It only grows, except when btnLimpar swaps in a new
     * empty list, and each loadTabela copies all of it.
     */
    private List<VendasExternasSincronizacaoDto> listaTabela;
    /**
     * Reset to false at the start of each cycle and set true after any successful push in it.
     */
    private Boolean existeSincronizacao;
    /**
     * Refreshed from the service at the start of every cycle and decides whether the push steps
     * run.
     */
    private Boolean servidorOn;

    /**
     * Columns are bound and buttons wired here, before inicializa starts any cycle, so the first
     * loadTabela already has its cell factories.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        setColumnProperties();
        carregaIcones();
        registraAcoes();
    }

    /**
     * Each call starts its own self-rescheduling chain of tasks, so calling it again runs a second
     * loop alongside the first.
     */
    @Override
    public void inicializa() {
        listaTabela = new ArrayList<>();
        servidorOn = false;

        sincroniza();
    }

    /**
     * One cycle per call. Both handlers run on the FX thread: success starts the next cycle at
     * once, and failure logs the exception and waits one second before starting it. Cycles are
     * therefore spaced by at least the one-second sleep at the end of call().
     */
    private void sincroniza() {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Per-cycle flag, reset before any step can set it.
                existeSincronizacao = false;
                // An exception thrown here skips every step and lands in the failure handler.
                servidorOn = sincronizacaoService.getServidorOn();

                if (servidorOn) {
                    // call() runs off the FX thread, so the controls may only be touched through
                    // runLater.
                    Platform.runLater(() -> labelServidorStatus.setText("Servidor ON"));
                    Platform.runLater(() -> iconeServidorStatus.setFill(Color.GREEN));
                } else {
                    Platform.runLater(() -> labelServidorStatus.setText("Servidor OFF"));
                    Platform.runLater(() -> iconeServidorStatus.setFill(Color.RED));
                }

                // With the server off, the sleep keeps the loop polling about once a second;
                // returning normally goes through the success handler into the next cycle.
                if (!servidorOn) {
                    Thread.sleep(1000);
                    return null;
                }

                // Reference data goes first, then products and sellers, then clients. The two
                // stock steps use the product and seller lists returned just before them, so they
                // must come after them. Orders go last.
                sincronizaEstados();
                sincronizaMunicipios();
                sincronizaUnidades();
                sincronizaCategoriaProdutos();
                sincronizaCondicaoRecebimento();
                // Holds only the products whose push succeeded in this cycle.
                List<ProdutoDto> produtos = sincronizaProdutos();
                // Holds only sellers with a login whose push succeeded and whose returned DTO is
                // active.
                List<VendedorDto> vendedores = sincronizaVendedores();
                sincronizaClientes();
                sincronizaEstoqueEmpresa(produtos, vendedores);
                sincronizaEstoqueVendedor(vendedores);
                sincronizaPedidos();
                
                Thread.sleep(1000);
                return null;
            }
        };
        // A new thread is created for each cycle; the previous one has finished by the time a
        // handler starts the next.
        Thread thread = new Thread(task);
        task.setOnSucceeded((WorkerStateEvent evt) -> {
            sincroniza();
        });
        // Any exception other than a caught MaximaException ends the rest of the cycle. This
        // includes a listing call that throws or a runtime error inside a loop. Rows already added
        // stay in the log.
        task.setOnFailed((WorkerStateEvent evt) -> {
            Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, task.getException());
            // A PauseTransition waits without blocking the FX thread, unlike Thread.sleep.
            PauseTransition espera = new PauseTransition(Duration.seconds(1));
            espera.setOnFinished(e -> sincroniza());
            espera.play();
        });
        thread.start();
    }

    /* SINCRONIZA ESTADOS */
    private void sincronizaEstados() {
        // Each record is pushed on its own. On success a row gets the name from the returned DTO.
        // On a MaximaException the error is logged, a FALHA row with the local name is added, and
        // the loop moves to the next record.
        List<Estado> estados = estadoService.listaSincronizar();
        System.out.println("===== Estados sincronizar: " + estados.size());
        estados.forEach(estado -> {
            try {
                EstadoDto estadoDto;
                estadoDto = sincronizacaoService.sincronizaEstado(estado);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== ESTADO: " + estadoDto.getNome()
                ));
                existeSincronizacao = true;
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== ESTADO FALHA: " + estado.getNome()
                ));
            }
            try {
                // A 50 ms pause per record: for example, 200 states add at least 10 seconds to the
                // cycle. An interrupt is only logged and the loop goes on.
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Redrawn after every record rather than once per step, so the table fills in as the
            // step runs.
            loadTabela();
        });
    }

    /* SINCRONIZA MUNICIPIOS */
    private void sincronizaMunicipios() {
        // Same pattern as the state step: a success row with the DTO name or a FALHA row with the
        // local name, a 50 ms pause and a redraw per record.
        List<Municipio> municipios = municipioService.listaSincronizar();
        System.out.println("===== Municipios sincronizar: " + municipios.size());
        municipios.forEach(municipio -> {
            try {
                MunicipioDto municipioDto = sincronizacaoService.sincronizaMunicipio(municipio);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== MUNICIPIO: " + municipioDto.getNome()
                ));
                existeSincronizacao = true;
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== MUNICIPIO FALHA: " + municipio.getNome()
                ));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            loadTabela();
        });
    }

    /* SINCRONIZA UNIDADES */
    private void sincronizaUnidades() {
        // Same per-record pattern, for units.
        List<Unidade> unidades = unidadeService.listaSincronizar();
        System.out.println("===== Unidades sincronizar: " + unidades.size());
        unidades.forEach(unidade -> {
            try {
                UnidadeDto unidadeDto = sincronizacaoService.sincronizaUnidade(unidade);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== UNIDADE: " + unidadeDto.getNome()
                ));
                existeSincronizacao = true;
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== UNIDADE FALHA: " + unidade.getNome()
                ));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            loadTabela();
        });
    }

    /* SINCRONIZA CATEGORIA PRODUTO */
    private void sincronizaCategoriaProdutos() {
        // Same per-record pattern, for product categories.
        List<CategoriaProduto> categoriaProdutos = categoriaProdutoService.listaSincronizar();
        System.out.println("===== CategoriaProdutos sincronizar: " + categoriaProdutos.size());
        categoriaProdutos.forEach(categoriaProduto -> {
            try {
                CategoriaProdutoDto categoriaProdutoDto = sincronizacaoService.sincronizaCategoriaProduto(categoriaProduto);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== CATEGORIA PRODUTO: " + categoriaProdutoDto.getNome()
                ));
                existeSincronizacao = true;
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== CATEGORIA PRODUTO FALHA: " + categoriaProduto.getNome()
                ));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            loadTabela();
        });
    }

    /* SINCRONIZA VENDEDOR */
    private List<VendedorDto> sincronizaVendedores() {
        // Collects only active, successfully pushed sellers; the company stock step pushes stock
        // for these.
        List<VendedorDto> lista = new ArrayList<>();
        List<Vendedor> vendedores = vendedorService.listaSincronizar();
        System.out.println("===== Vendedor sincronizar: " + vendedores.size());
        vendedores.forEach(vendedor -> {
            // Sellers with a null or empty login are skipped completely: no push, no row, no pause
            // and no redraw. The return only leaves this lambda call.
            if (vendedor.getLogin() == null || vendedor.getLogin().isEmpty()) {
                return;
            }
            try {
                VendedorDto vendedorDto = sincronizacaoService.sincronizaVendedor(vendedor);
                // An inactive seller still gets a success row and sets existeSincronizacao, but it
                // is left out of the returned list.
                if (vendedorDto.getAtivo()) {
                    lista.add(vendedorDto);
                }
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== VENDEDOR: " + vendedorDto.getNome()
                ));
                existeSincronizacao = true;
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== VENDEDOR FALHA: " + vendedor.getNome()
                ));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            loadTabela();
        });
        return lista;
    }

    /* SINCRONIZA CLIENTE */
    private void sincronizaClientes() {
        List<Cliente> clientes = clienteService.listaSincronizar();
        System.out.println("===== Cliente sincronizar: " + clientes.size());
        clientes.forEach(cliente -> {
            try {
                ClienteDto clienteDto = sincronizacaoService.sincronizaCliente(cliente);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== CLIENTE: " + clienteDto.getNome()
                ));
                existeSincronizacao = true;
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== CLIENTE FALHA: " + cliente.getNome()
                ));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            loadTabela();
        });
    }

    /* SINCRONIZA PRODUTOS */
    private List<ProdutoDto> sincronizaProdutos() {
        // Every successful product DTO is returned whatever its vendasExternas flag; the company
        // stock step filters on that flag.
        List<ProdutoDto> lista = new ArrayList<>();
        List<Produto> produtos = produtoService.listaSincronizar();
        System.out.println("===== Produto sincronizar: " + produtos.size());
        produtos.forEach(produto -> {
            try {
                ProdutoDto produtoDto = sincronizacaoService.sincronizaProduto(produto);
                lista.add(produtoDto);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== PRODUTO: " + produtoDto.getNome()
                ));
                existeSincronizacao = true;
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== PRODUTO FALHA: " + produto.getNome()
                ));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            loadTabela();
        });
        return lista;
    }

    /* SINCRONIZA ESTOQUE EMPRESA */
    private List<VendedorProdutoDto> sincronizaEstoqueEmpresa(List<ProdutoDto> produtoLista, List<VendedorDto> vendedorLista) {
        // Collects only the pairs pushed in the first phase; the second phase uses it to avoid
        // pushing the same pair twice.
        List<VendedorProdutoDto> lista = new ArrayList<>();

        // First phase, for products pushed this cycle and flagged for external sales: pushes one
        // seller-product pair for each seller from listaVendedorEstoqueEmpresa. A null or empty
        // product list skips the phase.
        if (produtoLista != null && !produtoLista.isEmpty()) {
            produtoLista.forEach(produtoDto -> {
                if (produtoDto.getVendasExternas()) {
                    // The seller list is queried again for each flagged product, so N flagged
                    // products mean N queries.
                    List<Vendedor> vendedores = vendedorService.listaVendedorEstoqueEmpresa();
                    vendedores.forEach(vendedor -> {
                        try {
                            VendedorProdutoDto vendedorProdutoDto = sincronizacaoService.sincronizaVendedorProduto(vendedor.getId(), produtoDto.getId());
                            lista.add(vendedorProdutoDto);
                            listaTabela.add(new VendasExternasSincronizacaoDto(
                                    LocalDateTime.now(),
                                    "== ESTOQUE EMPRESA: " + vendedorProdutoDto.getVendedor().getNome() + " | " + vendedorProdutoDto.getProduto().getNome()
                            ));
                            existeSincronizacao = true;
                        } catch (MaximaException ex) {
                            Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                            listaTabela.add(new VendasExternasSincronizacaoDto(
                                    LocalDateTime.now(),
                                    "== ESTOQUE EMPRESA FALHA: " + vendedor.getNome() + " | " + produtoDto.getNome()
                            ));
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        loadTabela();
                    });
                }
            });
        }
        
        // Second phase, for each active seller synced this cycle: pushes a pair for every product
        // in listaVendasExternas, except pairs the first phase already pushed. For example, if
        // company seller E got P1 and P2 in phase one, and seller V was synced with products P1,
        // P2 and P3 listed, V gets all three and E nothing more.
        if (vendedorLista != null && !vendedorLista.isEmpty()) {
            vendedorLista.forEach(vendedorDto -> {
                // Products are queried again for each seller, not once for the whole phase.
                List<Produto> produtos = produtoService.listaVendasExternas();
                produtos.forEach(produto -> {
                    boolean sincronizado = false;
                    for (VendedorProdutoDto dto : lista) {
                        // Ids are compared with equals on the ids nested in the returned DTOs, so
                        // a pair matches only when both the product id and the seller id match.
                        if (dto.getProduto().getId().equals(produto.getId()) && dto.getVendedor().getId().equals(vendedorDto.getId())) {
                            sincronizado = true;
                            break;
                        }
                    }
                    // Pairs pushed in this phase are not added to lista, so the check only
                    // reflects the first phase.
                    if (!sincronizado) {
                        try {
                            VendedorProdutoDto vendedorProdutoDto = sincronizacaoService.sincronizaVendedorProduto(vendedorDto.getId(), produto.getId());
                            listaTabela.add(new VendasExternasSincronizacaoDto(
                                    LocalDateTime.now(),
                                    "== ESTOQUE EMPRESA: " + vendedorProdutoDto.getVendedor().getNome() + " | " + vendedorProdutoDto.getProduto().getNome()
                            ));
                            existeSincronizacao = true;
                        } catch (MaximaException ex) {
                            Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                            System.out.println("==== FALHA SINCRONIZACAO: " + vendedorDto.getNome() + " | " + produto.getNome());
                            listaTabela.add(new VendasExternasSincronizacaoDto(
                                    LocalDateTime.now(),
                                    "== ESTOQUE EMPRESA FALHA: " + vendedorDto.getNome() + " | " + produto.getNome()
                            ));
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        loadTabela();
                    }
                });
            });
        }
        // Only the first phase's successes are returned.
        return lista;
    }

    /* SINCRONIZA ESTOQUE VENDEDOR */
    private void sincronizaEstoqueVendedor(List<VendedorDto> vendedores) {
        // Pushes every seller-product record that listaSincronizar returns. Records whose seller
        // has no login are skipped without a row, but they still take the 50 ms pause and a
        // redraw, because those sit outside the if.
        List<VendedorProduto> lista = vendedorProdutoService.listaSincronizar();
        lista.forEach(vendedorProduto -> {
            try {
                if (vendedorProduto.getVendedor().getLogin() != null && !vendedorProduto.getVendedor().getLogin().isEmpty()) {
                    VendedorProdutoDto vendedorProdutoDto = sincronizacaoService.sincronizaVendedorProduto(vendedorProduto);
                    listaTabela.add(new VendasExternasSincronizacaoDto(
                            LocalDateTime.now(),
                            "== ESTOQUE VENDEDOR: " + vendedorProdutoDto.getVendedor().getNome() + " | " + vendedorProdutoDto.getProduto().getNome()
                    ));
                    existeSincronizacao = true;
                }
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== ESTOQUE VENDEDOR FALHA: " + vendedorProduto.getVendedor().getNome() + " | " + vendedorProduto.getProduto().getNome()
                ));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            loadTabela();
        });
    }

    /* SINCRONIZA CONDICAO RECEBIMENTO */
    private void sincronizaCondicaoRecebimento() {
        // Same per-record pattern, for payment conditions; the failure row puts FALHA before the
        // kind name.
        List<CondicaoRecebimento> recebimentos = condicaoRecebimentoService.listaSincronizar();
        System.out.println("===== Condicções recebimentos sincronizar: " + recebimentos.size());
        recebimentos.forEach(recebimento -> {
            try {
                CondicaoRecebimentoDto condicaoRecebimentoDto = sincronizacaoService.sincronizaCondicaoRecebimento(recebimento);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== CONDICAO RECEBIMENTO: " + condicaoRecebimentoDto.getNome()
                ));
                existeSincronizacao = true;
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== FALHA CONDICAO RECEBIMENTO: " + recebimento.getNome()
                ));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            loadTabela();
        });
    }

    /* SINCRONIZA PEDIDOS */
    private void sincronizaPedidos() {
        // The open orders come from SincronizacaoService, not from a local service.
        List<PedidoVendaExternaDto> pedidos;
        try {
            pedidos = sincronizacaoService.listaPedidosEmAberto();
        } catch (MaximaException ex) {
            Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("== Falha ao listar pedidos em aberto ==");
            // If listing fails, the step ends with only a log entry and console line; no table row
            // is added, and the cycle goes on.
            return;
        }
        pedidos.forEach(pedidoDto -> {
            try {
                // A failure row also names the seller and carries the exception message, so the
                // reason is visible in the table.
                sincronizacaoService.sincronizaPedidos(pedidoDto);
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== SINCRONIZADO PEDIDO: " + pedidoDto.getId() + " | " + pedidoDto.getCliente().getNome()
                ));
                existeSincronizacao = true;
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaExternaController.class.getName()).log(Level.SEVERE, null, ex);
                System.out.println("===== FALHA SINCRONIZAR PEDIDO: " + pedidoDto.getId() + " | " + pedidoDto.getVendedor().getNome() + " | " + pedidoDto.getCliente().getNome() + " | " + ex.getMessage());
                listaTabela.add(new VendasExternasSincronizacaoDto(
                        LocalDateTime.now(),
                        "== FALHA SINCRONIZAR PEDIDO: " + pedidoDto.getId() + " | " + pedidoDto.getVendedor().getNome() + " | " + pedidoDto.getCliente().getNome() + " | " + ex.getMessage()
                ));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Logger.getLogger(SincronizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            }
            loadTabela();
        });
    }

    private void carregaIcones() {
    }

    /**
     * Limpar swaps in a new empty list, so later pushes by the worker go into the new list, and
     * then redraws. Finalizar asks yes/no, and on yes System.exit(0) ends the JVM, which also
     * stops any cycle in progress.
     */
    private void registraAcoes() {
        btnLimpar.setOnAction((ActionEvent evt) -> {
            listaTabela = new ArrayList<>();
            loadTabela();
        });
        btnFinalizar.setOnAction((ActionEvent evt) -> {
            if (MaximaAlert.SIM_NAO(stageManager, "Deseja encerrar o sistema de sincronização com o aplicativo?")) {
                System.exit(0);
            }
        });
    }

    /**
     * Copies the whole log into a new observable list, sorts it, and hands it to the table on the
     * FX thread. It may be called from either thread, because only the setItems call touches the
     * control.
     */
    private void loadTabela() {
        ObservableList<VendasExternasSincronizacaoDto> pedidoVendaExternaList = FXCollections.observableArrayList();

        pedidoVendaExternaList.addAll(listaTabela);
        Collections.sort(pedidoVendaExternaList);
        Platform.runLater(() -> tabela.setItems(pedidoVendaExternaList));
    }

    /**
     * PropertyValueFactory finds each value by reflection from the property name, through a
     * dataOperacaoProperty() method or a getDataOperacao() getter, and likewise for descricao.
     */
    private void setColumnProperties() {
        colDataHora.setCellValueFactory(new PropertyValueFactory<>("dataOperacao"));
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("descricao"));
    }
}
