/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record 0450, complementary information of a document. */
package br.com.swconsultoria.efd.icms.registros.bloco0;

public class Registro0450 {

    private String cod_inf;
    private String txt;

    public void setCod_inf(String cod_inf) {
        this.cod_inf = cod_inf;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "0450",
            cod_inf,
            txt
        };
    }
}
