/*
 * Enumerates payment forms, each with a display description and two fiscal codes, and maps a SAT
 * code back to a form. Entities persist the constant name, while toString gives the description
 * for display.
 */
package br.com.jalrira.financeiro.modelo;

/**
 * Formas de pagamento, com os códigos do meio de pagamento da NF-e/NFC-e (tPag)
 * e do CF-e SAT (cMP).
 */
public enum FormaPagamento {

    DINHEIRO("Dinheiro", "01", "01"),
    CHEQUE("Cheque", "02", "02"),
    CARTAO_CREDITO("Cartão de Crédito", "03", "03"),
    CARTAO_DEBITO("Cartão de Débito", "04", "04"),
    PROMISSORIA("Promissória", "05", "05"),
    VALE_ALIMENTACAO("Vale Alimentação", "10", "10"),
    VALE_REFEICAO("Vale Refeição", "11", "11"),
    VALECOMPRA("Vale Compra", "12", "12"),
    VALE_COMBUSTIVEL("Vale Combustível", "13", "13"),
    /**
     * From here on several forms share one SAT code. valueOfCodigoSat cannot tell them apart and
     * maps that code back to OUTROS, whose NF-e code is the same.
     */
    BOLETO("Boleto", "15", "99"),
    DEPOSITO("Depósito Bancário", "16", "99"),
    PIX("PIX", "17", "99"),
    TRANSFERENCIA("Transferência Bancária", "18", "99"),
    BONUS("Bônus", "19", "99"),
    OUTROS("Outros", "99", "99");

    private final String descricao;
    private final String codigoNFe;
    private final String codigoSat;

    FormaPagamento(String descricao, String codigoNFe, String codigoSat) {
        this.descricao = descricao;
        this.codigoNFe = codigoNFe;
        this.codigoSat = codigoSat;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getCodigoNFe() {
        return codigoNFe;
    }

    public String getCodigoSat() {
        return codigoSat;
    }

    /**
     * Null or unmatched input gives OUTROS, so this method never returns null.
     */
    public static FormaPagamento valueOfCodigoSat(String codigo) {
        if (codigo == null) {
            return OUTROS;
        }
        // Trimming and left-padding a single digit let both " 1" and "1" match "01" (DINHEIRO). An
        // empty string stays empty and falls through to OUTROS.
        String cod = codigo.trim();
        if (cod.length() == 1) {
            cod = "0" + cod;
        }
        // o mesmo código SAT pode servir a várias formas: prefere a forma de mesmo código na NF-e
        for (FormaPagamento forma : values()) {
            if (forma.codigoSat.equals(cod) && forma.codigoNFe.equals(cod)) {
                return forma;
            }
        }
        for (FormaPagamento forma : values()) {
            if (forma.codigoSat.equals(cod)) {
                return forma;
            }
        }
        return OUTROS;
    }

    /**
     * Editing descricao changes only the display text, because JPA EnumType.STRING stores name()
     * and not toString().
     */
    @Override
    public String toString() {
        return descricao;
    }
}
