/*
 * Each constant ties a menu item id and a display label to the PermissaoControleAcao values that
 * its screen checks; the static import lets the constants list those actions unqualified. The
 * constructor turns the varargs into a list, so a constant declared with no actions, such as
 * Empresa, gets an empty list rather than null. toString returns the label, so any widget that
 * renders constants through toString shows descriptions instead of identifiers.
 * AutorizacaoController refers to Configuracao by name as the grant a supervisor must hold.
 */
package br.com.jalrira.administrativo.modelo;

import static br.com.jalrira.administrativo.modelo.PermissaoControleAcao.*;

import java.util.Arrays;
import java.util.List;

/**
 * Telas controladas pelo perfil de usuário: cada uma habilita o item de menu
 * (fx:id em Principal.fxml) e as ações que a tela verifica.
 */
public enum PermissaoControle {
    // Administrativo
    Usuario("mnUsuario", "USUÁRIOS", ADD, EDIT, DELETE),
    UsuarioPerfil("mnUsuarioPerfil", "PERFIL DE USUÁRIO", ADD, EDIT, DELETE),
    Empresa("mnEmpresa", "CADASTRO DA EMPRESA"),
    /**
     * AutorizacaoController accepts a supervisor only when getPerfilControle finds this constant
     * on the user's profile. It lists no actions, so only the grant itself matters there.
     */
    Configuracao("mnConfiguracao", "CONFIGURAÇÕES GERAIS"),
    // Geral
    Estado("mnEstado", "ESTADOS (UF)", ADD, EDIT, DELETE),
    Municipio("mnMunicipio", "MUNICÍPIOS", ADD, EDIT, DELETE),
    CategoriaCliente("mnCategoriaCliente", "CATEGORIAS DE CLIENTE"),
    Cliente("mnCliente", "CLIENTES", ADD, EDIT, DELETE),
    Fornecedor("mnFornecedor", "FORNECEDORES", ADD, EDIT, DELETE),
    Vendedor("mnVendedor", "VENDEDORES", ADD, EDIT, DELETE),
    Transportadora("mnTransportadora", "TRANSPORTADORAS", ADD, EDIT, DELETE),
    Veiculo("mnVeiculo", "VEÍCULOS"),
    // Estoque
    Unidade("mnUnidade", "TIPOS DE UNIDADE", ADD, EDIT, DELETE),
    BaixaProdutoMotivo("mnBaixaProdutoMotivo", "MOTIVOS BAIXA DE ESTOQUE", ADD, EDIT, DELETE),
    MateriaPrima("mnMateriaPrima", "MATÉRIA PRIMA"),
    EntradaMateriaPrima("mnEntradaMateriaPrima", "COMPRAS MATÉRIA PRIMA"),
    CategoriaProduto("mnCategoriaProduto", "CATEGORIAS DE PRODUTO", ADD, EDIT, DELETE),
    Produto("mnProduto", "PRODUTOS", ADD, EDIT, DELETE),
    EntradaProduto("mnEntradaProduto", "COMPRAS PRODUTO", ADD, EDIT, DELETE),
    VendaProduto("mnVendaProduto", "VENDAS", DELETE),
    EstoqueBalanco("mnEstoqueBalanco", "BALANÇOS ESTOQUE", ADD, DELETE),
    Orcamento("mnOrcamento", "ORÇAMENTOS", DELETE),
    Devolucao("mnDevolucao", "DEVOLUÇÕES"),
    BaixaProduto("mnBaixaProduto", "BAIXAS DE ESTOQUE", ADD, DELETE),
    // Financeiro
    BancoBoleto("mnBancoBoleto", "BANCOS BOLETO", ADD, EDIT, DELETE),
    CondicaoRecebimento("mnCondicaoRecebimento", "CONDIÇÕES DE RECEBIMENTO", ADD, EDIT, DELETE),
    CentroCusto("mnCentroCusto", "CENTROS DE CUSTOS", ADD, EDIT, DELETE),
    Mensalidade("mnMensalidade", "MENSALIDADES", ADD, EDIT, DELETE),
    /**
     * Actions are not limited to ADD, EDIT and DELETE: this screen lists four caixa actions plus
     * DELETE. getAcoes returns them in declaration order.
     */
    MovimentoCaixa("mnMovimentoCaixa", "MOVIMENTOS DE CAIXA", CAIXA_ABRIR, CAIXA_SUPRIMENTO, CAIXA_SANGRIA, CAIXA_IMPRIMIR, DELETE),
    ContaReceber("mnContaReceber", "CONTAS A RECEBER", ADD, EDIT, DELETE, RECEBIMENTO, BOLETO_EMITIR),
    /**
     * The menu id is not derived from the constant name: Recebimento maps to mnRecebimentos, and
     * CupomSAT maps to mnSatCFe.
     */
    Recebimento("mnRecebimentos", "RECEBIMENTOS", ADD, DELETE),
    BoletoEmitido("mnBoletoEmitido", "BOLETOS EMITIDOS"),
    BoletoBaixa("mnBoletoBaixa", "BAIXA DE BOLETOS"),
    ExtratoCliente("mnExtratoCliente", "EXTRATO CLIENTE", EDIT, DELETE, RECEBIMENTO),
    ContaPagar("mnContaPagar", "CONTAS A PAGAR", ADD, EDIT, DELETE, PAGAMENTO),
    Pagamento("mnPagamentos", "PAGAMENTOS", ADD, DELETE),
    // Fiscal
    ConfiguracaoFiscalEntradaSaida("mnConfiguracaoFiscalEntradaSaida", "CONFIGURAÇÃO FISCAL ENTRADA - SAÍDA"),
    Contador("mnContador", "CONTADORES"),
    CertificadoDigital("mnCertificadoDigital", "CERTIFICADO DIGITAL"),
    CupomSAT("mnSatCFe", "CUPOM FISCAL SAT", CANCELAR),
    NotaFiscal("mnNotaFiscal", "NOTA FISCAL", NFE_EMITIR, NFE_IMPRIMIR, NFE_CORRECAO, NFE_CANCELAR),
    // Vendas externas
    VendedorProduto("mnVendedorProduto", "VENDEDOR - ESTOQUE DE PRODUTOS"),
    VendedorProdutoLancamento("mnVendedorProdutoLancamento", "LANÇAMENTOS DE PRODUTOS POR VENDEDOR"),
    PedidoVendaExterna("mnPedidoVendaExterna", "PEDIDOS DE VENDAS EXTERNAS"),
    // Relatórios
    RelatorioCliente("mnRelatorioCliente", "RELATÓRIO DE CLIENTES"),
    RelatorioInventario("mnRelatorioInventario", "RELATÓRIO INVENTÁRIO"),
    RelatorioProdutos("mnRelatorioProdutos", "RELATÓRIO PRODUTOS"),
    RelatorioProdutosTabelaPreco("mnRelatorioProdutosTabelaPreco", "RELATÓRIO TABELA DE PREÇO"),
    RelatorioCompra("mnRelatorioCompra", "RELATÓRIO COMPRAS"),
    RelatorioCompraProduto("mnRelatorioCompraProduto", "RELATÓRIO ENTRADA PRODUTOS"),
    RelatorioVenda("mnRelatorioVenda", "RELATÓRIO VENDAS"),
    RelatorioVendasCategorias("mnRelatorioVendasCategorias", "RELATÓRIO VENDAS CATEGORIAS"),
    RelatorioVendaProduto("mnRelatorioVendaProduto", "RELATÓRIO PRODUTOS VENDIDOS"),
    RelatorioContaReceber("mnRelatorioContaReceber", "RELATÓRIO CONTA RECEBER"),
    RelatorioRecebimento("mnRelatorioRecebimento", "RELATÓRIO RECEBIMENTOS"),
    RelatorioContaPagar("mnRelatorioContaPagar", "RELATÓRIO CONTA PAGAR"),
    RelatorioPagamento("mnRelatorioPagamento", "RELATÓRIO PAGAMENTOS"),
    RelatorioVendasExternas("mnRelatorioVendasExternas", "RELATÓRIO DE VENDAS EXTERNAS"),
    RelatorioVendasExternasItens("mnRelatorioVendasExternasItens", "RELATÓRIO DE VENDAS EXTERNAS PRODUTOS"),
    RelatorioEstoqueVendedor("mnRelatorioEstoqueVendedor", "RELATÓRIO ESTOQUE VENDEDOR"),
    RelatorioNotaFiscal("mnRelatorioNotaFiscal", "RELATÓRIO DE NOTA FISCAL (NFE)"),
    RelatorioNotaFiscalProdutos("mnRelatorioNotaFiscalProdutos", "RELATÓRIO DE NOTA FISCAL - PRODUTOS");

    /**
     * Compared as plain text with a menu item id, so a renamed fx:id is not caught by the
     * compiler.
     */
    private final String menu;
    private final String descricao;
    private final List<PermissaoControleAcao> acoes;

    private PermissaoControle(String menu, String descricao, PermissaoControleAcao... acoes) {
        this.menu = menu;
        this.descricao = descricao;
        // Arrays.asList gives a fixed-size list, so add and remove throw
        // UnsupportedOperationException. getAcoes hands out this same list to every caller, so a
        // set call on it would change the constant for the whole application.
        this.acoes = Arrays.asList(acoes);
    }

    public String getMenu() {
        return menu;
    }

    public List<PermissaoControleAcao> getAcoes() {
        return acoes;
    }

    @Override
    public String toString() {
        // Only the display text changes; name() still returns the constant identifier, for example
        // "VendaProduto" for the label "VENDAS".
        return descricao;
    }
}
