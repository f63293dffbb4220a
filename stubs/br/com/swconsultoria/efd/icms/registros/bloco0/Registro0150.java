/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record 0150, a participant (supplier, customer, carrier). */
package br.com.swconsultoria.efd.icms.registros.bloco0;

public class Registro0150 {

    private String cod_part;
    private String nome;
    private String cod_pais;
    private String cnpj;
    private String cpf;
    private String ie;
    private String cod_mun;
    private String end;
    private String num;
    private String compl;
    private String bairro;

    public void setCod_part(String cod_part) {
        this.cod_part = cod_part;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setCod_pais(String cod_pais) {
        this.cod_pais = cod_pais;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public void setCod_mun(String cod_mun) {
        this.cod_mun = cod_mun;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setCompl(String compl) {
        this.compl = compl;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        // SUFRAMA always stays empty here; the library's record lets it be set.
        return new String[]{
            "0150",
            cod_part,
            nome,
            cod_pais,
            cnpj,
            cpf,
            ie,
            cod_mun,
            null /* SUFRAMA */,
            end,
            num,
            compl,
            bairro
        };
    }
}
