/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record 0190, a unit of measure. */
package br.com.swconsultoria.efd.icms.registros.bloco0;

public class Registro0190 {

    private String unid;
    private String descr;

    public void setUnid(String unid) {
        this.unid = unid;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "0190",
            unid,
            descr
        };
    }
}
