/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record 0100, the accountant. */
package br.com.swconsultoria.efd.icms.registros.bloco0;

public class Registro0100 {

    private String nome;
    private String cpf;
    private String crc;
    private String cep;
    private String end;
    private String num;
    private String bairro;
    private String fone;
    private String email;
    private String cod_mun;

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setCrc(String crc) {
        this.crc = crc;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public void setFone(String fone) {
        this.fone = fone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCod_mun(String cod_mun) {
        this.cod_mun = cod_mun;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        // CNPJ, COMPL and FAX always stay empty here; the library's record lets them be set.
        return new String[]{
            "0100",
            nome,
            cpf,
            crc,
            null /* CNPJ */,
            cep,
            end,
            num,
            null /* COMPL */,
            bairro,
            fone,
            null /* FAX */,
            email,
            cod_mun
        };
    }
}
