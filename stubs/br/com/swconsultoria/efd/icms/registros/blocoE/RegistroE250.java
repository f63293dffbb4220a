/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record E250, an ICMS-ST obligation to pay. */
package br.com.swconsultoria.efd.icms.registros.blocoE;

public class RegistroE250 {

    private String cod_or;
    private String vl_or;
    private String dt_vcto;
    private String cod_rec;
    private String mes_ref;

    public void setCod_or(String cod_or) {
        this.cod_or = cod_or;
    }

    public void setVl_or(String vl_or) {
        this.vl_or = vl_or;
    }

    public void setDt_vcto(String dt_vcto) {
        this.dt_vcto = dt_vcto;
    }

    public void setCod_rec(String cod_rec) {
        this.cod_rec = cod_rec;
    }

    public void setMes_ref(String mes_ref) {
        this.mes_ref = mes_ref;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "E250",
            cod_or,
            vl_or,
            dt_vcto,
            cod_rec,
            null /* NUM_PROC */,
            null /* IND_PROC */,
            null /* PROC */,
            null /* TXT_COMPL */,
            mes_ref
        };
    }
}
