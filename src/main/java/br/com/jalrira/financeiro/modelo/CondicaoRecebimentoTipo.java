package br.com.jalrira.financeiro.modelo;

/**
 * Indicador da forma de pagamento (indPag da NF-e): à vista ou a prazo.
 */
public enum CondicaoRecebimentoTipo {

    A_VISTA("0", "À Vista"),
    A_PRAZO("1", "A Prazo");

    private final String codigo;
    private final String descricao;

    CondicaoRecebimentoTipo(String codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public String getCodigo() {
        return codigo;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
