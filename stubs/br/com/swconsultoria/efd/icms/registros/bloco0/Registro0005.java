/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record 0005, complementary data of the entity. */
package br.com.swconsultoria.efd.icms.registros.bloco0;

public class Registro0005 {

    private String fantasia;
    private String cep;
    private String end;
    private String num;
    private String compl;
    private String bairro;
    private String fone;
    private String email;

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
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

    public void setCompl(String compl) {
        this.compl = compl;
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

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "0005",
            fantasia,
            cep,
            end,
            num,
            compl,
            bairro,
            fone,
            null /* FAX */,
            email
        };
    }
}
