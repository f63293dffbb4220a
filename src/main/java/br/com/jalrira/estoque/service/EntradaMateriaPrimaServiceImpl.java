/*
 * Records raw-material purchase entries and keeps each material's stock, last cost and stock
 * ledger in line with them, and reads entry data back for listings, reports and SPED tax output.
 * salva saves the entry header, then walks its items: new non-excluded items are saved and add
 * stock, and saved items flagged excluded are deactivated and subtract stock. Each stock change
 * writes a MateriaPrimaExtrato with the balance before and after, and the header total is then
 * rebuilt from the items. delete marks a whole entry excluded and reverses each item's stock the
 * same way. The SPED and report methods delegate to repository queries and turn positional
 * Object[] rows into beans.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.bean.EntradaProdutoItemOrderBy;
import br.com.jalrira.estoque.bean.RelatorioEntradaProdutoItemBean;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrimaItem;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.estoque.modelo.MateriaPrimaExtrato;
import br.com.jalrira.estoque.modelo.MateriaPrimaExtratoTipo;
import br.com.jalrira.estoque.repository.EntradaMateriaPrimaItemRepository;
import br.com.jalrira.estoque.repository.EntradaMateriaPrimaRepository;
import br.com.jalrira.estoque.repository.MateriaPrimaExtratoRepository;
import br.com.jalrira.estoque.repository.MateriaPrimaRepository;
import br.com.jalrira.estoque.repository.PedidoItemRepository;
import br.com.jalrira.estoque.repository.PedidoRepository;
import br.com.jalrira.financeiro.repository.ContaReceberParcelaRepository;
import br.com.jalrira.financeiro.repository.MovimentoCaixaRepository;
import br.com.jalrira.fiscal.sped.bean.BlocoCRegistro190;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.utils.MaximaNumber;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoImpostoTributacaoICMS;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs in a transaction that also rolls back on the checked MaximaException,
 * which Spring would otherwise commit; a few lookups override this with read-only transactions.
 */
@Service
@Transactional(rollbackFor = MaximaException.class)
public class EntradaMateriaPrimaServiceImpl implements EntradaMateriaPrimaService {

  @Autowired
  private EntradaMateriaPrimaRepository entradaMateriaPrimaRepository;

  @Autowired
  private EntradaMateriaPrimaItemRepository entradaMateriaPrimaItemRepository;

  @Autowired
  private ContaReceberParcelaRepository contaReceberParcelaRepository;

  @Autowired
  private PedidoRepository pedidoRepository;

  @Autowired
  private PedidoItemRepository pedidoItemRepository;

  @Autowired
  private MovimentoCaixaRepository movimentoCaixaRepository;

  /**
   * Repository of the MateriaPrima records whose stock and last cost salva and delete adjust.
   */
  @Autowired
  private MateriaPrimaRepository produtoRepository;

  /**
   * Stock ledger; each stock change made here writes one row to it.
   */
  @Autowired
  private MateriaPrimaExtratoRepository produtoExtratoRepository;

  @Override
  @Transactional(readOnly = true)
  public EntradaMateriaPrima getById(Long id) {

    Optional<EntradaMateriaPrima> entradaMateriaPrima = this.entradaMateriaPrimaRepository.findById(id);
    // An unknown id yields null rather than an exception, so callers must check for null.
    if (!entradaMateriaPrima.isPresent()) {
      return null;
    }
    return entradaMateriaPrima.get();
  }

  @Override
  public List<EntradaMateriaPrimaItem> itens(EntradaMateriaPrima entradaMateriaPrima) {
    return this.entradaMateriaPrimaItemRepository.lista(entradaMateriaPrima.getId());
  }
  
  @Override
  @Transactional(readOnly = true)
  public EntradaMateriaPrima getByChaveAcesso(String chaveAcesso) {
    return this.entradaMateriaPrimaRepository.getByChaveAcesso(chaveAcesso);
  }

  @Override
  public EntradaMateriaPrima salva(EntradaMateriaPrima entradaMateriaPrima, List<EntradaMateriaPrimaItem> itens)
      throws MaximaException {
    // The header is saved first so new items can point to a persisted entry; the saved instance
    // replaces the argument and is the one returned at the end.
    entradaMateriaPrima = this.entradaMateriaPrimaRepository.save(entradaMateriaPrima);
    BigDecimal valorMateriaPrimas = BigDecimal.ZERO;

    for (EntradaMateriaPrimaItem item : itens) {
      // An item with no id is new. A new item already flagged excluded is skipped entirely: it is
      // never saved, moves no stock and is left out of the total.
      if (item.getId() == null) {
        if (!item.getExcluido()) {
          item.setEntradaMateriaPrima(entradaMateriaPrima);
          item = this.entradaMateriaPrimaItemRepository.save(item);

          // get() throws NoSuchElementException if the item's material no longer exists, which
          // rolls the whole save back.
          MateriaPrima materiaPrima = this.produtoRepository.findById(item.getMateriaPrima().getId()).get();
          BigDecimal estoqueAnterior = materiaPrima.getEstoqueAtual();
          BigDecimal precoCusto = item.getPrecoCusto();
          // When the entry unit differs from the stock unit, quantity is converted into stock
          // units and cost is divided down to one stock unit. Example: factor 12, quantity 5, cost
          // 24.00 adds 60 to stock and sets cost 24.00 / 12 = 2.00, rounded HALF_EVEN to two
          // decimals.
          if (materiaPrima.getUnidadeEntrada() != null
              && !materiaPrima.getUnidadeEntrada().getId().equals(materiaPrima.getUnidade().getId())) {
            if (materiaPrima.getFatorConversaoEntrada() != null
                && materiaPrima.getFatorConversaoEntrada().compareTo(BigDecimal.ZERO) != 0) {
              materiaPrima.setEstoqueAtual(materiaPrima.getEstoqueAtual()
                  .add(item.getQuantidade().multiply(materiaPrima.getFatorConversaoEntrada())));
              precoCusto = precoCusto.divide(materiaPrima.getFatorConversaoEntrada(), 2, RoundingMode.HALF_EVEN);
            } else {
              materiaPrima.setEstoqueAtual(materiaPrima.getEstoqueAtual().add(item.getQuantidade()));
            }
          } else {
            materiaPrima.setEstoqueAtual(materiaPrima.getEstoqueAtual().add(item.getQuantidade()));
          }

          // The last cost is overwritten per item, so when one material appears on several items
          // the last one processed wins.
          materiaPrima.setUltimoCusto(precoCusto);

          materiaPrima = this.produtoRepository.save(materiaPrima);

          // The ledger stores the item quantity in entry units, while the before and after
          // balances are in stock units; with the factor-12 example it logs 5 while the balances
          // differ by 60.
          MateriaPrimaExtrato produtoExtrato = new MateriaPrimaExtrato(materiaPrima, LocalDate.now(),
              item.getQuantidade(), "", estoqueAnterior, materiaPrima.getEstoqueAtual(), MateriaPrimaExtratoTipo.COMPRA);

          this.produtoExtratoRepository.save(produtoExtrato);
        }
      } else {
        // A saved item only affects stock when it is being excluded; a saved item that stays
        // active is not applied again, so changing its quantity here does not move stock.
        if (item.getExcluido()) {
          // Exclusion keeps the row and only marks it inactive.
          item.setAtivo(Boolean.FALSE);
          item = this.entradaMateriaPrimaItemRepository.save(item);

          MateriaPrima materiaPrima = this.produtoRepository.findById(item.getMateriaPrima().getId()).get();
          BigDecimal estoqueAnterior = materiaPrima.getEstoqueAtual();

          // Mirrors the addition rule above so the same amount comes off stock; the material's
          // last cost is not restored.
          if (materiaPrima.getUnidadeEntrada() != null
              && !materiaPrima.getUnidadeEntrada().getId().equals(materiaPrima.getUnidade().getId())) {
            if (materiaPrima.getFatorConversaoEntrada() == null
                || materiaPrima.getFatorConversaoEntrada().compareTo(BigDecimal.ZERO) == 0) {
              materiaPrima.setEstoqueAtual(materiaPrima.getEstoqueAtual().subtract(item.getQuantidade()));
            } else {
              materiaPrima.setEstoqueAtual(materiaPrima.getEstoqueAtual()
                  .subtract(item.getQuantidade().multiply(materiaPrima.getFatorConversaoEntrada())));
            }
          } else {
            materiaPrima.setEstoqueAtual(materiaPrima.getEstoqueAtual().subtract(item.getQuantidade()));
          }

          materiaPrima = this.produtoRepository.save(materiaPrima);

          MateriaPrimaExtrato produtoExtrato = new MateriaPrimaExtrato(materiaPrima, LocalDate.now(),
              MaximaNumber.negativa(item.getQuantidade()), "", estoqueAnterior, materiaPrima.getEstoqueAtual(),
              MateriaPrimaExtratoTipo.COMPRA_DELETE);
          this.produtoExtratoRepository.save(produtoExtrato);

        }
      }
      // The total covers every non-excluded item in the given list, including unchanged saved
      // ones, so it reflects only the items passed in.
      if (!item.getExcluido()) {
        valorMateriaPrimas = valorMateriaPrimas.add(item.getTotalCusto());
      }
    }

    entradaMateriaPrima.setValorProdutos(valorMateriaPrimas);
    // Products value and entry total are set to the same sum; nothing else is added to the total.
    entradaMateriaPrima.setTotal(valorMateriaPrimas);

    return this.entradaMateriaPrimaRepository.save(entradaMateriaPrima);
  }

  @Override
  public EntradaMateriaPrima delete(EntradaMateriaPrima entradaMateriaPrima) throws MaximaException {
    // The entry is reloaded by id so the exclusion flag checked is the stored one, not the
    // caller's copy.
    entradaMateriaPrima = this.entradaMateriaPrimaRepository.findById(entradaMateriaPrima.getId()).get();

    // Blocks a second reversal of the same stock; the exception also rolls back the transaction.
    if (entradaMateriaPrima.getExcluida())
      throw new MaximaException("Entrada de produto já removida.");

    entradaMateriaPrima.setExcluida(Boolean.TRUE);
    entradaMateriaPrima.setDataExclusao(LocalDateTime.now());
    entradaMateriaPrima = this.entradaMateriaPrimaRepository.save(entradaMateriaPrima);

    List<EntradaMateriaPrimaItem> itens = this.entradaMateriaPrimaItemRepository.lista(entradaMateriaPrima.getId());

    for (EntradaMateriaPrimaItem item : itens) {
      MateriaPrima materiaPrima = this.produtoRepository.findById(item.getMateriaPrima().getId()).get();

      BigDecimal estoqueAnterior = materiaPrima.getEstoqueAtual();

      // Same conversion rule as the item exclusion in salva, applied to every item of the entry.
      if (materiaPrima.getUnidadeEntrada() != null
          && !materiaPrima.getUnidadeEntrada().getId().equals(materiaPrima.getUnidade().getId())) {
        if (materiaPrima.getFatorConversaoEntrada() == null
            || materiaPrima.getFatorConversaoEntrada().compareTo(BigDecimal.ZERO) == 0) {
          materiaPrima.setEstoqueAtual(materiaPrima.getEstoqueAtual().subtract(item.getQuantidade()));
        } else {
          materiaPrima.setEstoqueAtual(materiaPrima.getEstoqueAtual()
              .subtract(item.getQuantidade().multiply(materiaPrima.getFatorConversaoEntrada())));
        }
      } else {
        materiaPrima.setEstoqueAtual(materiaPrima.getEstoqueAtual().subtract(item.getQuantidade()));
      }

      materiaPrima = this.produtoRepository.save(materiaPrima);

      MateriaPrimaExtrato produtoExtrato = new MateriaPrimaExtrato(materiaPrima, LocalDate.now(),
          MaximaNumber.negativa(item.getQuantidade()), "", estoqueAnterior, materiaPrima.getEstoqueAtual(),
          MateriaPrimaExtratoTipo.COMPRA_DELETE);

      this.produtoExtratoRepository.save(produtoExtrato);
    }

    return entradaMateriaPrima;
  }

  @Override
  @Transactional(readOnly = true)
  public List<EntradaMateriaPrimaItem> listSpedItens(EntradaMateriaPrima entradaMateriaPrima) {
    return entradaMateriaPrimaItemRepository.lista(entradaMateriaPrima.getId());
  }

  @Override
  @Transactional(readOnly = true)
  public List<EntradaMateriaPrima> lista(LocalDate inicio, LocalDate fim, Boolean excluida, String filtro) {
    return this.entradaMateriaPrimaRepository.pesquisa(inicio, fim, excluida, filtro);
  }

  @Override
  public BigDecimal totalLista(LocalDate inicio, LocalDate fim, Boolean excluida, String filtro) {
    return this.entradaMateriaPrimaRepository.totalPesquisa(inicio, fim, excluida, filtro);
  }

  @Override
  public List<Fornecedor> listaSpedFornecedores(LocalDate inicio, LocalDate fim) {
    return this.entradaMateriaPrimaRepository.listaSpedFornecedores(inicio, fim);
  }

  @Override
  public List<String> listaSpedTipoUnidades(LocalDate inicio, LocalDate fim) {

    // Merges two unit-name lists without case-sensitive duplicates: names from the first query are
    // kept as they are, and a name from the second is appended only if no name already present
    // matches it ignoring case. Example: [UN, kg] and [KG, CX] give [UN, kg, CX]. The first list
    // is changed in place, so it must be modifiable.
    List<String> unidades = this.entradaMateriaPrimaItemRepository.listaSpedTipoUnidade(inicio, fim);

    List<String> lista = this.entradaMateriaPrimaItemRepository.listaSpedMateriaPrimaUnidades(inicio, fim);

    for (String un : lista) {
      Boolean existe = Boolean.FALSE;
      for (String unEntrada : unidades) {
        if (un.equalsIgnoreCase(unEntrada)) {
          existe = Boolean.TRUE;
          break;
        }
      }
      if (!existe) {
        unidades.add(un);
      }
    }

    return unidades;
  }

  @Override
  public List<MateriaPrima> listaSpedMateriaPrima(LocalDate inicio, LocalDate fim) {
    return this.entradaMateriaPrimaItemRepository.listaSpedMateriaPrima(inicio, fim);
  }

  @Override
  public List<EntradaMateriaPrima> listaSped(LocalDate inicio, LocalDate fim) {
    return this.entradaMateriaPrimaRepository.listaSped(inicio, fim);
  }

  @Override
  public List<BlocoCRegistro190> listaSpedRegistro190(EntradaMateriaPrima emp) {
    // Each row is read by position: CST from the ICMS taxation type, CFOP, ICMS rate, operation
    // value, ICMS base and value, ST base and value, base reduction and IPI value.
    List<Object[]> lista = this.entradaMateriaPrimaItemRepository.listaSpedRegistro190(emp.getId());
    List<BlocoCRegistro190> retorno = new ArrayList<>();
    lista.forEach(obj -> {
      BlocoCRegistro190 c190 = new BlocoCRegistro190();
      System.out.println("EMPPPPPPPPPPPPPPPPPP: " + emp.getId());
      c190.setCst(((NFNotaInfoImpostoTributacaoICMS) obj[0]).getCodigo());
      c190.setCfop(String.valueOf(obj[1]));
      c190.setAliquotaIcms((BigDecimal) obj[2]);
      c190.setValorOperacao((BigDecimal) obj[3]);

      c190.setBaseCalculoIcms((BigDecimal) obj[4]);
      c190.setValorIcms((BigDecimal) obj[5]);
      c190.setBaseCalculoIcmsST((BigDecimal) obj[6]);
      c190.setValorIcmsST((BigDecimal) obj[7]);
      c190.setReducaoBaseCalculo((BigDecimal) obj[8]);
      c190.setValorIpi((BigDecimal) obj[9]);
      retorno.add(c190);
    });
    return retorno;
  }

  @Override
  public BigDecimal valorIcmsSped(LocalDate inicio, LocalDate fim) {
    BigDecimal valorIcms = this.entradaMateriaPrimaRepository.valorIcmsSped(inicio, fim);
    // The sum query returns null when no entries match, so zero is returned instead.
    if (valorIcms == null)
      valorIcms = BigDecimal.ZERO;
    return valorIcms;
  }

  @Override
  public List<RelatorioEntradaProdutoItemBean> relatorioProdutos(LocalDate inicio, LocalDate fim,
      Fornecedor fornecedor, Boolean agruparProdutos, EntradaProdutoItemOrderBy orderBy) {
    // The row layout comes from the query and changes with the grouping and order options; only
    // the positions read below are used.
    List<Object[]> lista = this.entradaMateriaPrimaItemRepository.relatorio(inicio, fim, fornecedor, agruparProdutos,
        orderBy);

    List<RelatorioEntradaProdutoItemBean> retorno = new ArrayList<>();

    for (Object[] obj : lista) {
      RelatorioEntradaProdutoItemBean bean = new RelatorioEntradaProdutoItemBean();

      bean.setCodigo((String) obj[0]);
      bean.setProduto((String) obj[1]);
      bean.setQuantidade((BigDecimal) obj[3]);
      // The average value can come back as Double or as BigDecimal; a failed Double cast falls
      // back to reading a BigDecimal. new BigDecimal(double) keeps the full binary expansion of
      // the double.
      try {
        bean.setValorMedio(new BigDecimal((Double) obj[4]));
      } catch (Exception e) {
        bean.setValorMedio((BigDecimal) obj[4]);
      }
      bean.setTotal((BigDecimal) obj[5]);
      bean.setProdutoId((Long) obj[7]);
      bean.setUnidade((String) obj[9]);
      LocalDate dataCompra = null;
      // Only rows with an eleventh column carry a purchase date, formatted as dd/MM/yyyy; other
      // rows leave the date unset.
      if (obj.length == 11) {
        dataCompra = (LocalDate) obj[10];
        bean.setDataCompra(dataCompra.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
      }

      retorno.add(bean);
    }

    return retorno;
  }

}
